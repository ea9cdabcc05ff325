/*
 * A Thread whose run casts the IServer to Server and calls stopServer, so starting it stops the
 * server.
 */
package com.lanteza.wms.server;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		super();
		
		this.server = server;
	}
	
	public void run()
	{
		Server jserver = (Server)this.server;
		jserver.stopServer();
	}	
}
