/*
 * Process-wide registry of virtual hosts by name, plus a list of IVHostNotify listeners told about
 * vhost lifecycle events. getInstance with addIfNew creates a VHost, hands it to the server if one
 * is set, and fires the create notification. init then starts that vhost and fires the init
 * notification. shutdown fires the start and complete notifications around stopping and removing
 * it. Adding and removing listeners, and each notification's copy of the list, lock the listener
 * list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{

	private static Map vhosts = new HashMap();
	private static List vhostListeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	public static IVHost getInstance(String vhostName, boolean addIfNew)
	{
		// A name mapped to null also counts as absent. Without addIfNew, an unknown name returns
		// null.
		if (vhosts.get(vhostName) == null && addIfNew)
		{
			VHost vhost = new VHost(vhostName);
			vhosts.put(vhostName, vhost);
			// onNewVHost is only called if setServer ran before the vhost was created, and the
			// server must then be a Server since it is cast.
			if (server != null)
				((Server) server).onNewVHost(vhost);

			notifyVHostCreate(vhost);
		}

		return (IVHost) vhosts.get(vhostName);
	}

	public static void init(String vhostName, String hostPort)
	{
		// Does nothing for a name that getInstance has not created. The vhost is initialized and
		// its logging set up before listeners get onVHostInit.
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null)
		{
			vhost.init(hostPort);
			WMSLoggerFactory.initContextLogging(vhost);

			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.insert("", 107 + 50), "vhost-start", 200, vhostName);

			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer _server)
	{
		server = _server;
	}

	public static void shutdown(String vhostName)
	{

		IVHost vhost = (IVHost) vhosts.get(vhostName);
		// Logs to the vhost's own logger when it exists, otherwise to the class logger.
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.insert("pogz~", 924 / 136), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.insert("ortoi", 106 - 49), "vhost-stop", 200, vhostName);

		// Listeners are told even when the name is unknown, and then receive null for both
		// shutdown events.
		notifyVHostShutdownStart(vhost);

		if (vhost != null)
			vhost.shutdown();

		// Removal comes after vhost.shutdown, so the name still resolves while the vhost is
		// stopping.
		vhosts.remove(vhostName);

		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}

	public static void remove(String vhostName)
	{
		// Drops the name without shutting the vhost down or telling listeners.
		vhosts.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	/**
	 * Removes a listener previously added with addVHostListener.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList appListenersLocal = null;
		synchronized (vhostListeners)
		{
			// Listeners are called on a copy taken under the lock. A listener may therefore add or
			// remove listeners during its callback without a ConcurrentModificationException and
			// without holding up other threads. An exception from one listener stops the rest from
			// being called, and the other notify methods below work the same way.
			appListenersLocal = new ArrayList(vhostListeners);
		}

		for (IVHostNotify listener : (ArrayList<IVHostNotify>) appListenersLocal)
		{
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList appListenersLocal = null;
		synchronized (vhostListeners)
		{
			appListenersLocal = new ArrayList(vhostListeners);
		}

		for (IVHostNotify listener : (ArrayList<IVHostNotify>) appListenersLocal)
		{
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList appListenersLocal = null;
		synchronized (vhostListeners)
		{
			appListenersLocal = new ArrayList(vhostListeners);
		}

		for (IVHostNotify listener : (ArrayList<IVHostNotify>) appListenersLocal)
		{
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList appListenersLocal = null;
		synchronized (vhostListeners)
		{
			appListenersLocal = new ArrayList(vhostListeners);
		}

		for (IVHostNotify listener : (ArrayList<IVHostNotify>) appListenersLocal)
		{
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList appListenersLocal = null;
		synchronized (vhostListeners)
		{
			appListenersLocal = new ArrayList(vhostListeners);
		}

		for (IVHostNotify listener : (ArrayList<IVHostNotify>) appListenersLocal)
		{
			listener.onVHostShutdownComplete(vhost);
		}
	}
}
