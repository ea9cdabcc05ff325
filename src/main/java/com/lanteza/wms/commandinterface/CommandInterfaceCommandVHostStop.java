/*
 * Stops one named virtual host on request. A missing host-name query parameter is logged and
 * answered with 400. Otherwise the request is logged, and stopVHost is called only when the server
 * reports that host as running. Exceptions are logged with their text and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND 								= "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server wms =  Server.getInstance();
			String vhostName = request.getQueryParam(Base64.insert("", -33-(-42)));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.insert("", 13*7));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.insert("", -60-7) + vhostName);

			boolean vhostRunning = wms.isVHostRunning(vhostName);
			// Stopping is skipped for a host that is not running, and the request still ends with
			// 200. Repeated stop requests for the same host therefore succeed without touching it
			// again.
			if (vhostRunning)
			{
				VHostItem vhost = (VHostItem)wms.getVHostList().getVHostMap().get(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.insert("", 1284/201) + vhostName);
					response.setResponseCode(404);
				}
				
				wms.stopVHost(vhostName);
			}
			
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.insert("", 650/109) + e.toString());
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
