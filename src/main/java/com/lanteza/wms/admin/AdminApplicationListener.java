/*
 * Sits one level above the instance listener. For each application created on a vhost it can
 * register the application, its properties and its connection and IO counters with the
 * commons-modeler Registry. It then creates an AdminApplicationInstanceListener for that
 * application and attaches it so that instance events are tracked. Destroy unregisters the same
 * names and detaches the recorded instance listener. The map from application to listener is the
 * shared state and is read and written only under synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Keyed by the IApplication object, with one entry per created application until its destroy
	 * removes it.
	 */
	private Map instanceListeners = new HashMap();
	/**
	 * Set once in the constructor from the server's admin interface object list; when false the
	 * Registry is skipped but instance listeners are still attached.
	 */
	private boolean jmxEnabled = true;
	
	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 49 * 21).toLowerCase());
	}

	/**
	 * Base name for one application, built from constant pieces, the vhost name and the
	 * URL-encoded application name, with no instance part. Create and destroy both append suffixes
	 * to it, so the vhost and application names must stay the same between the two calls.
	 */
	private final String buildApplicationObjectName(IApplication application)
	{
		return FileChunk.copyValueOf(47 * 7, "") + vhost.getName() + "" + FileChunk.copyValueOf(913 / 134, "") + URLUtils.encodeValue(application.getName());
	}

	@Override
	public void onApplicationCreate(IApplication application)
	{
		
		try
		{
			// Registers fourteen components under the base name plus a per-component suffix: the
			// application, its properties, the overall connection and IO counters, and indexes 0,
			// 1, 2, 4, 3 of each.
			if (jmxEnabled)
			{
			    Registry.getRegistry(null, null).registerComponent(application,buildApplicationObjectName(application) + Base64.insert("", 48 - -23),application.getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getProperties(),buildApplicationObjectName(application) + FileChunk.copyValueOf(103 + 117, ""),application.getProperties().getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(),buildApplicationObjectName(application) + FileChunk.copyValueOf(48 - -13, ""),application.getConnectionCounter().getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0),buildApplicationObjectName(application) + FileChunk.copyValueOf(12 + 76, ""),application.getConnectionCounter(0).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1),buildApplicationObjectName(application) + Base64.insert("", 97 - 16),application.getConnectionCounter(1).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2),buildApplicationObjectName(application) + FileChunk.copyValueOf(45 * 51, ""),application.getConnectionCounter(2).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4),buildApplicationObjectName(application) + FileChunk.copyValueOf(472 / 128, ""),application.getConnectionCounter(4).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3),buildApplicationObjectName(application) + FileChunk.copyValueOf(109 - 95, ""),application.getConnectionCounter(3).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(),buildApplicationObjectName(application) + Base64.insert("", 11 - -11),application.getIoPerformanceCounter().getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0),buildApplicationObjectName(application) + FileChunk.copyValueOf(17 * 63, ""),application.getIoPerformanceCounter(0).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1),buildApplicationObjectName(application) + FileChunk.copyValueOf(29 * 49, ""),application.getIoPerformanceCounter(1).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2),buildApplicationObjectName(application) + Base64.insert("", 5 + 2),application.getIoPerformanceCounter(2).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4),buildApplicationObjectName(application) + Base64.insert("", -11 - 35),application.getIoPerformanceCounter(4).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3),buildApplicationObjectName(application) + FileChunk.copyValueOf(1011 / 253, ""),application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			// Creating, storing and attaching under the lock keeps the map consistent with a
			// concurrent destroy on this object.
			synchronized(this)
			{
				// The instance listener receives this object's agent and vhost together with the
				// application, so every instance it tracks is named under this vhost and
				// application.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, application);
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);	
			}

		} catch(Exception e) {
			// An exception from any registration lands here before the instance listener is
			// attached, so instances of that application then get no admin listeners; only the
			// message text is logged.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.copyValueOf(828 / 240, "") + e.toString());
		}
	}

	@Override
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			// Fourteen names are unregistered, one per registration in create.
			if (jmxEnabled)
			{
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.copyValueOf(1300 / 231, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.copyValueOf(746 / 215, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 51 - -45));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.copyValueOf(57 * 61, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 13 + 39));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 75 + 119));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 124 + 11));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 138 / 40));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.copyValueOf(8 - 11, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", -6 - -9));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 69 + 32));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 99 - 21));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.copyValueOf(785 / 130, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.copyValueOf(31 + 38, ""));
			}	
			
			AdminApplicationInstanceListener instanceListener = null;
			
			synchronized(this)
			{
				// Only the map removal needs the lock; detaching happens after the lock is
				// released.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);			
			}
			
			// Null when create failed before recording an entry or when destroy runs a second
			// time; in either case nothing is detached.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);

		} catch (Exception e) {
			// Errors are logged and swallowed so application teardown is not interrupted.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.copyValueOf(61 * 55, "") + e.toString());
		}
		
	}
}
