/*
 * Server-wide services offered to the rest of the system. They cover configuration properties,
 * dynamic log settings, UDP port management, the command-interface handler, I/O and connection
 * counters (as totals and per type) and the handler and transport thread pools. In Server, the
 * implementation here, the per-type getters index fixed six-slot arrays, so their int argument
 * must lie in 0..5.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String contextName);
	public UDPPortManager getUDPPortManager();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int sourceType);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
}
