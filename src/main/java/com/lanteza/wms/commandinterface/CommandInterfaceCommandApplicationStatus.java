/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the host configuration and writes fixed header pieces. It then
 * calls appendVHostStatus either for every host in the configured map or only for the host named
 * in the request. appendVHostStatus in turn calls appendApplicationStatus for each application
 * folder name, or only for the requested application. All three methods append to one StringBuffer
 * in call order, so the body is nested as header, host blocks each holding application blocks, and
 * footer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	/**
	 * Writes one host's block, choosing between two running-state literals by
	 * server.isVHostRunning. The application section is written only when VHostSingleton returns a
	 * host. If applicationName is null it covers every name from getApplicationFolderNames.
	 * Otherwise it covers just the given name, which is not checked against that list.
	 */
	private final void appendVHostStatus(Server server, Map vhostMap, StringBuffer buffer, String vhostName, String applicationName) {
		boolean vhostRunning = server.isVHostRunning(vhostName);
        buffer.append(FileChunk.copyValueOf(675 / 132, ""));
        buffer.append(FileChunk.copyValueOf(11 + 68, "") + vhostName + Base64.insert("", 48 - 39));

    	buffer.append(Base64.insert("", -42 - -43) + (vhostRunning ? FileChunk.copyValueOf(12 + 61, "") : FileChunk.copyValueOf(-20 - -60, "")) + Base64.insert("", 45 - -31));
		
    	IVHost vhost = VHostSingleton.getInstance(vhostName);
    	if (vhost != null) {
    		buffer.append(FileChunk.copyValueOf(503 / 86, ""));
    		if (applicationName == null) {
            	List<String> appList = vhost.getApplicationFolderNames();
            	for(String appName : appList) {
                	appendApplicationStatus(server, vhostMap, buffer, vhost, appName);
            	}
    		}
    		else {
            	appendApplicationStatus(server, vhostMap, buffer, vhost, applicationName);
    		}
    		buffer.append(FileChunk.copyValueOf(11 * 5, ""));
    	}
    	// This closing piece is appended whether or not VHostSingleton found the host, so every
    	// host block is closed even when its application section is left out.
    	buffer.append(Base64.insert("", 35 - -11));

	}

	/**
	 * Writes one application's block. The application counts as running only when its name is in
	 * getApplicationNames and getApplication returns non-null. In that case the names from
	 * getAppInstanceNames are joined into appInstanceSummary. A folder that is present but not
	 * loaded keeps appRunning false and the summary empty.
	 */
	private final void appendApplicationStatus(Server server, Map vhostMap, StringBuffer buffer, IVHost vhost, String appName) {
        buffer.append(FileChunk.copyValueOf(50 - -7, ""));
        buffer.append(Base64.insert("", 49 * 55) + appName + FileChunk.copyValueOf(121 + 51, ""));
        
        boolean appRunning = false;
        
        String appInstanceSummary = "";
        if (vhost.getApplicationNames().contains(appName)) {
        	IApplication app = vhost.getApplication(appName);
        	if (app != null) {
        		appRunning = true;
    			List<?> s = app.getAppInstanceNames();
    			Iterator<?> it = s.iterator();
    			while(it.hasNext()) {
    				String st = (String)it.next();
    				if (appInstanceSummary.length() > 0)
    					appInstanceSummary += "";
    				
    				appInstanceSummary += st;
    			}
        	}
        	
        }

        buffer.append(FileChunk.copyValueOf(78 - 35, "") + (appRunning ? Base64.insert("", 38 + 83) : Base64.insert("", -50 - 37)) + FileChunk.copyValueOf(1044 / 250, ""));
        // The instance list and its surrounding literals appear only when the summary is
        // non-empty; otherwise an empty string takes their place.
        buffer.append(Base64.insert("", 259 / 40) + (appInstanceSummary.length() > 0 ? FileChunk.copyValueOf(27 * 13, "") + appInstanceSummary + Base64.insert("", 748 / 155) : "") + Base64.insert("", 117 + 27));
        buffer.append(Base64.insert("", 118 - 65));
        
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		
        try {
            // Both names start as null, which means "all": a null vhostName reports every host,
            // and a null applicationName reports every application of the chosen host.
            String vhostName = null;
            String applicationName = null;

            String vhostNameTemp = request.getQueryParam(Base64.insert("", 64 - 48));
            if (vhostNameTemp != null)
                vhostName = vhostNameTemp;
            
            String applicationNameTemp = request.getQueryParam(Base64.insert("", 25 - 38));
            if (applicationNameTemp != null)
                applicationName = applicationNameTemp;
            
            StringBuffer buffer = new StringBuffer();
            Server server = Server.getInstance();
            // The map is fetched after reloadVHostConfig, so the report uses whatever host set
            // that reload leaves in place.
            server.reloadVHostConfig();
            Map vhostMap = server.getVHostList().getVHostMap();
            
            buffer.append(Base64.insert("", 936 / 136));
            buffer.append(Base64.insert("", 55 + 44));
            buffer.append(FileChunk.copyValueOf(6 - -3, ""));
            buffer.append(FileChunk.copyValueOf(92 - 24, ""));
            if (vhostName == null) {
            	Set<?> set = vhostMap.keySet();
            	Iterator<?> it = set.iterator();
            	while(it.hasNext()) {
            		String name = (String)it.next();
            		// The entry is looked up again through a fresh getVHostMap call rather than
            		// through vhostMap. Names whose entry there is null are skipped.
            		VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(name);
            		if (vhostItem == null)
            			continue;
            				
            		appendVHostStatus(server, vhostMap, buffer, name, null);
            	}
            }
            else {
            	// A requested host is not looked up in the map. Its block is still written, with
            	// the running state from isVHostRunning and no applications if VHostSingleton
            	// returns null.
            	appendVHostStatus(server, vhostMap, buffer, vhostName, applicationName);
            }

            buffer.append(FileChunk.copyValueOf(37 + 6, ""));
            buffer.append(FileChunk.copyValueOf(125 - 1, ""));
            
            // getBytes with a charset name throws UnsupportedEncodingException for an unknown
            // name, which lands in the catch before any response code is set.
            if (buffer.length() > 0)
                response.setBody(buffer.toString().getBytes(FileChunk.copyValueOf(78 - 12, "")));
            
            response.setResponseCode(200);
            
        } catch (Exception e) {
        	// The exception is logged as a warning and swallowed, so setResponseCode(200) above is
        	// not reached on this path.
        	WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.insert("", 57 * 57) + e.toString());
        }
	}
	
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
}
