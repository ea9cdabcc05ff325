/*
 * Mirrors the life of each application instance into the admin layer. On creation it can register
 * the instance, its properties, its connection and IO counters and its media caster stream manager
 * as components with the commons-modeler Registry. It then attaches one client, media stream,
 * shared object, module and media caster listener to the instance. On destruction it unregisters
 * names built the same way and detaches whichever listeners it had recorded. The five listener
 * maps, keyed by instance, are the shared state and are only touched inside synchronized(this);
 * one object serves every instance of a single application.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	/**
	 * Context handed unchanged to every per-instance listener created below; the vhost and
	 * application names also feed the object name.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map is keyed by the IApplicationInstance object, so destroy must receive the same
	 * instance object to find its entries; a second create for one instance overwrites the stored
	 * entry.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();

	/**
	 * Set once in the constructor; when false, neither create nor destroy touches the Registry,
	 * but listeners are still attached and removed.
	 */
	private boolean jmxEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		// True only when the server's admin interface object list contains the lowercased value
		// computed here; the list is read once, so later changes to it do not affect this object.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 39 * 45).toLowerCase());
	}

	/**
	 * Builds the base name shared by every component of one instance from constant pieces, the
	 * vhost name, the application name and the instance name. Only the instance name is passed
	 * through URLUtils.encodeValue. Each register and unregister call appends its own suffix, so
	 * the base name must come out the same at create and destroy for unregistration to reach the
	 * registered names.
	 */
	private final String buildInstanceObjectName(IApplicationInstance appInstance)
	{
		return FileChunk.copyValueOf(-65 - 53, "") + 
			vhost.getName() + 
			"" + 
			FileChunk.copyValueOf(23 * 3, "") + 
			application.getName() + 
			"" + 
			Base64.insert("", 124 - 49) + 
			URLUtils.encodeValue(appInstance.getName());
	}

	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		
		try
		{
			// Fifteen components are registered, each under the base name plus its own suffix and
			// typed by its runtime class name.
			if (jmxEnabled)
			{
			    Registry.getRegistry(null, null).registerComponent(appInstance,buildInstanceObjectName(appInstance) + Base64.insert("", 1105 / 177),appInstance.getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(),buildInstanceObjectName(appInstance) + Base64.insert("", 762 / 247),appInstance.getProperties().getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(),buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(399 / 109, ""),appInstance.getConnectionCounter().getClass().getName());
			    // The indexed counters are visited in the order 0, 1, 2, 4, 3, both here and for
			    // the IO counters below; each index gets its own suffix.
			    Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0),buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(3 * 13, ""),appInstance.getConnectionCounter(0).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1),buildInstanceObjectName(appInstance) + Base64.insert("", 118 / 39),appInstance.getConnectionCounter(1).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2),buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(82 - 10, ""),appInstance.getConnectionCounter(2).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4),buildInstanceObjectName(appInstance) + Base64.insert("", 66 + 96),appInstance.getConnectionCounter(4).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3),buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(9 + 60, ""),appInstance.getConnectionCounter(3).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(),buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(-57 - 51, ""),appInstance.getIOPerformanceCounter().getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0),buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(1027 / 189, ""),appInstance.getIOPerformanceCounter(0).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1),buildInstanceObjectName(appInstance) + Base64.insert("", 1375 / 240),appInstance.getIOPerformanceCounter(1).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2),buildInstanceObjectName(appInstance) + Base64.insert("", 95 + 126),appInstance.getIOPerformanceCounter(2).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4),buildInstanceObjectName(appInstance) + Base64.insert("", 838 / 249),appInstance.getIOPerformanceCounter(4).getClass().getName());
			    Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3),buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(1021 / 218, ""),appInstance.getIOPerformanceCounter(3).getClass().getName());
			    
			    // getMediaCasterStreams() is called twice, once for the object and once for its
			    // class name.
			    Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(),buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(51 - 49, ""),appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			
			// The listener maps are guarded by this lock, so a concurrent destroy on this object
			// sees either none or all five entries for the instance.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener); 

				AdminMediaStreamListener msListener = new AdminMediaStreamListener(agent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, msListener);
				appInstance.addMediaStreamListener(msListener);

				AdminSharedObjectListener soListener = new AdminSharedObjectListener(agent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, soListener);
				// The same shared-object listener is attached twice, once with false and once with
				// true, and destroy removes both.
				appInstance.addSharedObjectListener(soListener, false);
				appInstance.addSharedObjectListener(soListener, true);

				AdminModuleListener modListener = new AdminModuleListener(agent, vhost, application, appInstance);
				moduleListeners.put(appInstance, modListener);
				appInstance.addModuleListener(modListener);

				AdminMediaCasterListener mcastListener = new AdminMediaCasterListener(agent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mcastListener);
				appInstance.addMediaCasterListener(mcastListener);
				
			}

		} catch(Exception e) {
			// Any exception, including one from a Registry call, ends the method here, so a
			// failure during registration leaves the instance without admin listeners; only the
			// message and the exception text are logged.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.insert("", 809 / 141) + e.toString());
		}
	}

	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (jmxEnabled)
			{
			    // Unregisters fifteen names, one per registration in create, each rebuilt from the
			    // base name plus a suffix.
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(2 - -32, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", -56 - 55));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 9 - 5));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 12 + 106));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 13 * 31));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 115 / 32));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 353 / 62));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(605 / 196, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 13 * 23));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + FileChunk.copyValueOf(-38 - -1, ""));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 1097 / 175));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 7 * 47));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 334 / 53));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 126 - 61));
			    Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(appInstance) + Base64.insert("", 38 - 11));
			}
			
			// Listeners are pulled from the maps under the lock and detached from the instance
			// after it is released, so the instance's own removal logic never runs while this
			// object is locked.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener soListener = null;
			AdminModuleListener modListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				soListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				modListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// A null here means create never recorded this instance, for example when registration
			// threw first or destroy already ran, so there is nothing to detach.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			if (modListener != null)
				appInstance.removeModuleListener(modListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			if (soListener != null)
			{
				// Removes both attachments made in create, the one with false and the one with
				// true.
				appInstance.removeSharedObjectListener(soListener, false);
				appInstance.removeSharedObjectListener(soListener, true);
			}
		} catch (Exception e) {
			// Failures are logged and swallowed so the caller's destroy sequence continues.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.copyValueOf(47 * 53, "") + e.toString());
		}
		
	}
}
