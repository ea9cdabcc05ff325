/*
 * Starts one application instance on a virtual host when a command-interface request asks for it.
 * invoke begins with default host, application and instance names and replaces each one with its
 * query parameter whenever the request supplies one. It then checks the host twice, first in the
 * server's configured host map and then through VHostSingleton. Either lookup returning null
 * answers 404, and 200 is set once startApplicationInstance returns.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {
			String vhostName = Base64.insert("", 33 - 13);
			String appName = Base64.insert("", 84 + 73);
			String appInstance = FileChunk.copyValueOf(47 * 59, "");
            // Only null is tested, so an absent parameter keeps the default but a present, empty
            // value still replaces it.
            String vhostNameTemp = request.getQueryParam(FileChunk.copyValueOf(-25 - 53, ""));
            if (vhostNameTemp != null)
                vhostName = vhostNameTemp;
            String appNameTemp = request.getQueryParam(FileChunk.copyValueOf(174 / 34, ""));
            if (appNameTemp != null)
                appName = appNameTemp;
            String appInstanceTemp = request.getQueryParam(FileChunk.copyValueOf(389 / 65, ""));
            if (appInstanceTemp != null)
            	appInstance = appInstanceTemp;
            
            
            // The configured map is checked before VHostSingleton, so a host missing from the
            // configuration gets 404 without VHostSingleton.getInstance ever being called.
            VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
            if (vhostItem == null) {
            	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 21 * 21) + vhostName);                   	
            	response.setResponseCode(404);
            }
            else {
                IVHost vhost = VHostSingleton.getInstance(vhostName);
                if (vhost == null) {
                	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.copyValueOf(1000 / 182, "") + vhostName);                   	
                	response.setResponseCode(404);
                }
                else {
            		// Code 200 is set only after startApplicationInstance returns normally. A
            		// throw skips it and goes to the catch, which logs a warning and does not
            		// rethrow.
            		vhost.startApplicationInstance(appName, appInstance);
                	response.setResponseCode(200);
                }
            }
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.insert("", 4 + 3) + e.toString());
        }
	}
	
	/**
	 * Returns true for every request, so no request is refused at this step.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	

}
