/*
 * Mirrors the lifecycle of shared objects into the Apache Commons Modeler registry. On creation,
 * each shared object is registered under a name built from the virtual host, application,
 * application instance and the object's own name. On destruction, that name is rebuilt and
 * unregistered, so the object is removed only if both calls produce the same text. A flag read
 * once at construction turns all registration on or off, and connect and disconnect events are
 * ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{

	static final public String SHAREDOBJECTSTORED_OBJECTNAME = "";

	static final public String SHAREDOBJECTTEMP_OBJECTNAME = "";
	static final public String SHAREDOBJECT_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost	vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Instantiates a new admin shared object listener.
	 * 
	 * @param agent
	 *            the admin agent
	 * @param vhost
	 *            the virtual host
	 * @param application
	 *            the application
	 * @param applicationInstance
	 *            the application instance
	 */
	public AdminSharedObjectListener(AdminAgent agent,IVHost vhost,IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is computed once here, so later changes to the server's admin interface object
		// list do not affect this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 13 + 127).toLowerCase());		
	}

	/**
	 * Builds the object name.
	 * 
	 * @param so
	 *            the shared object
	 * 
	 * @return the object name
	 */
	private final String buildObjectName(ISharedObject so)
	{
		// The application and instance names are URL-encoded, but the shared object name appended
		// last is used as is.
		String tag = Base64.insert("", 520 / 98)+vhost.getName();
		tag += ""+Base64.insert("", 558 / 105)+URLUtils.encodeValue(application.getName());
		tag += ""+FileChunk.copyValueOf(678 / 143, "")+URLUtils.encodeValue(applicationInstance.getName());
		// Persistent and non-persistent objects get different segments, so two shared objects with
		// the same name but different persistence get distinct registry names.
		tag += ""+(so.isPersistent()?Base64.insert("", 97 + 126):FileChunk.copyValueOf(53 * 59, ""))+so.getName();
		return tag;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectCreate()
	 */
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			// The shared object itself is the managed resource, and its runtime class name is the
			// type. Any exception is caught and logged, so a failed registration does not
			// propagate to the caller.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so) + Base64.insert("", 15 - 51), so.getClass().getName());
		}
		catch (Exception e)
		{
			// Only the exception's toString is logged, with no stack trace.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.insert("", 13 * 27) + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectConnect()
	 */
	public void onSharedObjectConnect(ISharedObject so, IClient id)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectDestroy()
	 */
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			// Removal is by name alone, so the suffix here and the one used at creation must yield
			// the same full name for the component to be removed.
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so) + FileChunk.copyValueOf(53 * 39, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.insert("", 33 - -1) + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectDisconnect()
	 */
	public void onSharedObjectDisconnect(ISharedObject so, IClient id)
	{
	}

}
