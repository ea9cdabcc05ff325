/*
 * Starts a virtual host named by a query parameter. A missing parameter gives 400. A host that is
 * already running gets 200 with no further work. Otherwise the configuration is reloaded, the name
 * is checked in the host map (404 if absent), and startVHost is called before 200 is set. Any
 * exception gives 500.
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			
			String vhostName = request.getQueryParam(Base64.insert("", 101 + 10));
			if (vhostName == null)
			{
        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.copyValueOf(62 - 9, ""));
            	response.setResponseCode(400);
			}
			else
			{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.copyValueOf(52 + 59, "") + vhostName);
				
	    		// Reload and start happen only for a host that is not running, so repeating the
	    		// command on a running host returns 200 and changes nothing.
	    		if (!server.isVHostRunning(vhostName))
	    		{
					server.reloadVHostConfig();
					VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 61 + 22) + vhostName);
	        			response.setResponseCode(404);
	        			return;
					}

					// 200 follows only if startVHost returns normally; a throw goes to the catch
					// and answers 500.
					server.startVHost(vhostName);
	    		}
				
				response.setResponseCode(200);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.copyValueOf(581 / 128, "") + e.toString());
        	response.setResponseCode(500);
		}
	}
	
	/**
	 * Returns true for every request.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
}
