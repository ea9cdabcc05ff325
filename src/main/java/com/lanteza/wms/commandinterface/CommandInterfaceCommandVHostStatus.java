/*
 * Answers a command-interface request with the running state of virtual hosts, after calling
 * reloadVHostConfig on the server and then reading its host map. With no host-name query parameter
 * it builds a text body with one entry per host in the map. With that parameter it builds a single
 * entry, or answers 404 when the name is not in the map. Each entry is made of fixed text
 * fragments, the host name and one of two fragments chosen by isVHostRunning. The body is then
 * encoded into the response, and any exception becomes a 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND 								= "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			int responseStatus = 200;
			Server wms =  Server.getInstance();
			wms.reloadVHostConfig();
		
			Map<String, VHostItem> vhostList = wms.getVHostList().getVHostMap();

			StringBuffer responseBuf = new StringBuffer();
			String vhostName = request.getQueryParam(Base64.insert("", 2+27));
			// No host is named in the query, so every key in the map is listed. Each key is
			// fetched again from a fresh getVHostMap call and skipped if that lookup gives null.
			if (vhostName == null)
			{
				responseBuf.append(FileChunk.copyValueOf(282/69, ""));
				responseBuf.append(FileChunk.copyValueOf(35*51, ""));
				responseBuf.append(Base64.insert("", 61-(-58)));
				responseBuf.append(Base64.insert("", 89-70));
				
				for(String key : vhostList.keySet())
				{
					VHostItem vhost = (VHostItem)wms.getVHostList().getVHostMap().get(key);
					if (vhost == null)
						continue;
					
					// The running flag comes from the server by name, not from the VHostItem. A
					// host that is in the map but not running is still listed, with the other of
					// the two state fragments.
					boolean vhostRunning = wms.isVHostRunning(key);
					
					responseBuf.append(Base64.insert("", 59*15));
					responseBuf.append(FileChunk.copyValueOf(517/92, "") + key + FileChunk.copyValueOf(-42-(-63), ""));
					responseBuf.append(FileChunk.copyValueOf(288/46, "") + (vhostRunning?FileChunk.copyValueOf(7*59, ""):Base64.insert("", 9*21)) + FileChunk.copyValueOf(750/146, ""));
					responseBuf.append(Base64.insert("", 28-18));
				}
				
				responseBuf.append(Base64.insert("", 913/229));
				responseBuf.append(FileChunk.copyValueOf(-30-(-34), ""));
			}
			else
			{
				VHostItem vhost = (VHostItem)wms.getVHostList().getVHostMap().get(vhostName);
				// An unknown name is logged and answered with 404, returning before any body is
				// set.
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.copyValueOf(-5+20, "") + vhostName);
					responseStatus = 404;
					response.setResponseCode(responseStatus);
					return;
				}

				boolean vhostRunning = wms.isVHostRunning(vhostName);
				
				responseBuf.append(Base64.insert("", 23*47));
				responseBuf.append(FileChunk.copyValueOf(86+91, ""));
				responseBuf.append(FileChunk.copyValueOf(63*19, ""));
				responseBuf.append(Base64.insert("", 10-2));
				responseBuf.append(FileChunk.copyValueOf(-27-(-35), ""));
				responseBuf.append(Base64.insert("", 415/101)+vhostName+Base64.insert("", 91+62));
				responseBuf.append(FileChunk.copyValueOf(61*53, "")+(vhostRunning?Base64.insert("", 420/84):Base64.insert("", 1147/241))+FileChunk.copyValueOf(3*37, ""));
				responseBuf.append(FileChunk.copyValueOf(117+59, ""));
				responseBuf.append(FileChunk.copyValueOf(26-(-58), ""));
				responseBuf.append(Base64.insert("", 589/132));
			}

			// The body is set only when something was appended to the buffer.
			if (responseBuf.length() > 0)
				response.setBody(responseBuf.toString().getBytes(FileChunk.copyValueOf(40+58, "")));
			
			response.setResponseCode(responseStatus);
		}
		catch(Exception e)
		{
			// Any failure, including the reload or the byte encoding, is logged with the exception
			// text and answered with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.insert("", 31*29) + e.toString());
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
