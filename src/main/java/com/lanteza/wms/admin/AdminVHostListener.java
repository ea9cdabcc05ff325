/*
 * Drives the virtual-host level of the admin registry across three callbacks. onVHostCreate
 * attaches an idle worker listener. onVHostInit registers the host and its watchdog thread, IO
 * scheduler, thread pools, counters, properties and stream types, then attaches application and
 * acceptor listeners. onVHostShutdownComplete unregisters those names and detaches all three
 * listeners. Three maps keyed by host hold the attached listeners between attach and detach; they
 * are only read or changed inside synchronized(this) blocks. Registry work depends on the enabled
 * flag, but listener attachment does not.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Registers the components of each virtual host with the admin registry and
 * attaches the application, acceptor and idle worker admin listeners to it.
 */
public class AdminVHostListener implements IVHostNotify
{
	
	static final public String VHOST_OBJECTNAME = "";
	static final public String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	/**
	 * The maps are raw HashMaps keyed by the IVHost instance, which is why the callbacks suppress
	 * unchecked warnings. Lookups rely on IVHost's equals and hashCode.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;
	
	/**
	 * Instantiates a new admin virtual host listener.
	 * 
	 * @param agent
	 *            the admin agent
	 */
	public AdminVHostListener(AdminAgent agent)
	{
		super();
		this.agent = agent;
		// Read once, so later changes to the admin interface object list have no effect on this
		// instance.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 12 + 78).toLowerCase());		
	}

	/**
	 * Builds the object name.
	 * 
	 * @param vh
	 *            the virtual host
	 * 
	 * @return the object name
	 */
	private final String buildObjectName(IVHost vh)
	{
		// Every name registered or unregistered for a host starts with this tag, followed by a
		// per-component suffix.
		String tag = FileChunk.copyValueOf(55 * 45, "")+vh.getName();
		return tag;
	}
	
	/*
	 * (non-Javadoc)
 	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostCreate(com.lanteza.wms.vhost.IVHost)
	 */
	@SuppressWarnings("unchecked")
	public void onVHostCreate(IVHost vh)
	{
		try
		{
			// This runs whether or not enabled is set, because the child listener checks its own
			// flag.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent,vh);
				idleWorkerListeners.put(vh,idleWorkerListener);
				// The listener is stored before it is attached, so onVHostShutdownComplete can
				// find and detach it even if it was attached later in the same block.
				vh.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.copyValueOf(275 / 68, "")+e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostInit(com.lanteza.wms.vhost.IVHost)
	 */
	@SuppressWarnings("unchecked")
	public void onVHostInit(IVHost vh)
	{
		try
		{
			if (enabled)
			{
				// The tag is computed once and combined with a distinct suffix for each component,
				// so each part gets its own registry entry.
				String tag = buildObjectName(vh);	
				Registry.getRegistry(null, null).registerComponent(vh, tag+Base64.insert("", 68 + 88), vh.getClass().getName());			
				// This casts to the concrete VHost class. Any exception in this block, such as a
				// ClassCastException, jumps to the catch below and skips the remaining
				// registrations and the application and acceptor listener attachment.
				Registry.getRegistry(null, null).registerComponent(((VHost)vh).getWatchDogThread(), tag+FileChunk.copyValueOf(-57 - 57, ""), ((VHost)vh).getWatchDogThread().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vh.getIOScheduler(), tag+Base64.insert("", -1 - 17), vh.getIOScheduler().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vh.getHandlerThreadPool(), tag+Base64.insert("", 31 * 43), vh.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getTransportThreadPool(), tag+Base64.insert("", 1044 / 157), vh.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getIoPerformanceCounter(), tag+FileChunk.copyValueOf(-28 - 41, ""), vh.getIoPerformanceCounter().getClass().getName());
				// Each indexed counter returned by getIoPerformanceCounter(int) is a separate
				// object registered under its own suffix, alongside the unindexed counter above.
				Registry.getRegistry(null, null).registerComponent(vh.getIoPerformanceCounter(0), tag+FileChunk.copyValueOf(61 * 9, ""), vh.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getIoPerformanceCounter(1), tag+Base64.insert("", 51 * 53), vh.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getIoPerformanceCounter(2), tag+FileChunk.copyValueOf(296 / 64, ""), vh.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getIoPerformanceCounter(4), tag+Base64.insert("", 4 + 125), vh.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getIoPerformanceCounter(3), tag+Base64.insert("", 86 + 87), vh.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getProperties(), tag+FileChunk.copyValueOf(256 / 79, ""), vh.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getConnectionCounter(), tag+Base64.insert("", 25 + 49), vh.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getConnectionCounter(0), tag+FileChunk.copyValueOf(61 - -51, ""), vh.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getConnectionCounter(1), tag+FileChunk.copyValueOf(1231 / 200, ""), vh.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getConnectionCounter(2), tag+Base64.insert("", 994 / 162), vh.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getConnectionCounter(4), tag+FileChunk.copyValueOf(39 * 49, ""), vh.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vh.getConnectionCounter(3), tag+FileChunk.copyValueOf(121 + 105, ""), vh.getConnectionCounter(3).getClass().getName());
				
				// When the host has no stream types, only the fixed components above are
				// registered.
				StreamList streamList = vh.getStreamTypes();
				if (streamList != null)
				{
					List<String> streamTypeNames = streamList.getStreamTypeNames();
					for(String streamTypeName:streamTypeNames)
					{
						StreamItem streamItem = streamList.getStreamDef(streamTypeName);
						// Each stream type is registered twice, once for its definition and once
						// for its properties. The type name sits between a prefix and a suffix and
						// is not encoded.
						Registry.getRegistry(null, null).registerComponent(streamItem, tag+FileChunk.copyValueOf(-57 - 22, "")+streamTypeName+Base64.insert("", 1177 / 211), streamItem.getClass().getName());
						
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), tag+FileChunk.copyValueOf(53 * 15, "")+streamTypeName+FileChunk.copyValueOf(49 * 31, ""), streamItem.getProperties().getClass().getName());
					}
				}
				
			}
		
			// This runs even when enabled is false, so application and acceptor listeners are
			// attached in every case unless registration threw.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent,vh);
				applicationListeners.put(vh,applicationListener);
				vh.addApplicationListener(applicationListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent,vh);
				acceptorListeners.put(vh,acceptorListener);
				vh.addAcceptorListener(acceptorListener);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.copyValueOf(239 / 35, "")+e.toString());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownComplete(com.lanteza.wms.vhost.IVHost)
	 */
	@SuppressWarnings("unchecked")
	public void onVHostShutdownComplete(IVHost vh)
	{
		try
		{
			if (enabled)
			{
				String tag = buildObjectName(vh);	
				// Each removal name is the tag plus a suffix. A component registered in
				// onVHostInit stays in the registry unless one of these calls produces exactly its
				// init-time name. An exception anywhere here skips the listener detachment below.
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(59 * 63, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 49 - -63));
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(1097 / 189, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(321 / 53, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 807 / 136));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 17 * 43));
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(882 / 134, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(1425 / 216, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", -22 - -54));
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(59 * 33, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 1174 / 170));
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(49 + 54, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 35 * 45));
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(11 * 53, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 111 - 75));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 40 - 49));
				Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(60 - 14, ""));
				Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 524 / 88));
					
				// The stream types are read again now. A type present at init but absent at
				// shutdown is not unregistered, because its name is no longer built.
				StreamList streamList = vh.getStreamTypes();
				if (streamList != null)
				{
					List<String> streamTypeNames = streamList.getStreamTypeNames();
					for(String streamTypeName:streamTypeNames)
					{
						Registry.getRegistry(null, null).unregisterComponent(tag + FileChunk.copyValueOf(40 - 38, "")+streamTypeName+Base64.insert("", 826 / 240));
						Registry.getRegistry(null, null).unregisterComponent(tag + Base64.insert("", 14 + 31)+streamTypeName+Base64.insert("", 59 - 63));
					}
				}
			}

			// The listeners are taken out of the maps under the lock, then detached after the lock
			// is released, so the host's remove methods are not called while this object's monitor
			// is held.
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;

			synchronized(this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vh);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vh);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vh);
			}

			// These are null when no listener was stored for this host, for example when
			// onVHostInit threw before reaching its attachment block.
			if (applicationListener != null)
				vh.removeApplicationListener(applicationListener);
			
			if (acceptorListener != null)
				vh.removeAcceptorListener(acceptorListener);
			
			if (idleWorkerListener != null)
				vh.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception e)
		{
			// Only the exception text is logged, and any listeners not yet detached stay attached.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.copyValueOf(33 - 23, "")+e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownStart(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostShutdownStart(IVHost vh)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostClientConnect(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.client.IClient, com.lanteza.wms.request.RequestFunction, com.lanteza.wms.amf.AMFDataList)
	 */
	public void onVHostClientConnect(IVHost vh, IClient client, RequestFunction function, AMFDataList params)
	{
	}

}
