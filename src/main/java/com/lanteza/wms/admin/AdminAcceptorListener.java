/*
 * Registers an acceptor's I/O performance counter as a managed component in the Commons Modeler
 * registry when a virtual host's acceptor is created, and unregisters it when the acceptor is
 * destroyed. Whether any of this happens is decided once, in the constructor, from the server's
 * admin interface object list. Both callbacks build the component name from the vhost name and the
 * host/port.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "" ;
	public static final String ACCEPTOR_FILTERNAME = "" ;
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Read by both callbacks; when false they do nothing.
	 */
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Later changes to the admin interface object list are not seen by this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 53 - 7).toLowerCase());
	}
	
	private final String buildObjectName(HostPort hp)
	{
		return Base64.insert("", 62 + 85) + vhost.getName() + "" + Base64.insert("", 331 / 55) + hp.toString(true);
	}

	/**
	 * Unwraps a threaded handler to its inner ServerHandler; any other adapter type gives null, so
	 * nothing is registered or unregistered.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter file)
	{
		ServerHandler obj = null;
		if (file instanceof ServerHandler)
			obj = (ServerHandler) file;
		else if (file instanceof ServerHandlerThreaded)
			obj = ((ServerHandlerThreaded) file).getServerHandler();
		return obj;
	}
	
	public void onAcceptorCreate(HostPort hp, Map eventParams)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor) eventParams.get(Base64.insert("", -95 + 112));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) eventParams.get(FileChunk.copyValueOf(883 / 239, ""));
	
				String name = buildObjectName(hp);
				ServerHandler obj = resolveServerHandler(ioHandlerAdapter);
				// The counter's class name is passed as the component type.
				if (obj != null)
					Registry.getRegistry(null, null).registerComponent(obj.getIoPerformanceCounter(), name + FileChunk.copyValueOf(1487 / 227, ""), obj.getIoPerformanceCounter().getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged with a stack trace and do not reach the caller.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.copyValueOf(29 * 59, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hp, Map eventParams)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor) eventParams.get(Base64.insert("", 61 * 57));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) eventParams.get(Base64.insert("", 41 - 11));
	
				String name = buildObjectName(hp);
				ServerHandler obj = resolveServerHandler(ioHandlerAdapter);
				if (obj != null)
					Registry.getRegistry(null, null).unregisterComponent(name + FileChunk.copyValueOf(61 * 39, ""));
			}
		}
		catch (Exception e)
		{
			// Unlike creation, failures here are logged without printing a stack trace.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("", 25 * 33) + e.toString());
		}
	}
}
