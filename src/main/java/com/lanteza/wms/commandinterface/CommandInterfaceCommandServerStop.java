/*
 * Handles a server-stop request by answering 200 at once and doing the shutdown on a separate
 * thread, so invoke returns before the server goes down. ServerStopper closes the requesting
 * session if there is one, waits half a second, then calls stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(FileChunk.copyValueOf(27 * 39, ""));
    	response.setResponseCode(200);
    	// The session is assigned before start(), and Thread.start guarantees the new thread sees
    	// that assignment when run begins.
    	ServerStopper th = new ServerStopper();
    	th.session = request.getIoSession();
    	th.start();
	}
	
    class ServerStopper extends Thread
    {
    	/**
    	 * A null session is allowed: run skips the close and goes straight to the pause and
    	 * stopServer.
    	 */
    	IoSession session = null;
        public void run()
        {
			try {
				if (session != null)
					session.close();
	            Thread.currentThread();
	            // The fixed 500 ms pause separates closing the session from stopping the server.
	            Thread.sleep(500);
				Server.getInstance().stopServer();
			} catch (Exception e) {
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.insert("", 906 / 197) + e.toString());
			}
        }
    }
    
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
}
