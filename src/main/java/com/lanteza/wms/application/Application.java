/*
 * Manages the named application instances of one virtual host: it creates them on demand, closes
 * them at shutdown or after an idle timeout, and gathers their I/O, connection and license
 * statistics. Every read or change of the instance map happens under the virtual host's shared
 * read/write lock. Lookups and copies take the read lock, while creation, removal and the
 * per-instance watchdog check take the write lock. Each new instance gets inner notifier objects
 * that forward its connection and license events into this object's counters, masking and checking
 * a key around each forward.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Application implements IApplication
{
	private String appName = "";
	/**
	 * Keys are the names stored by getAppInstance after ApplicationInstance.fixName. The map is a
	 * plain HashMap, so every access must hold the virtual host's application lock.
	 */
	private Map<String, IApplicationInstance> instances = new HashMap<String, IApplicationInstance>();

	private IVHost vhost = null;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Guarded by synchronizing on the list itself; the notify methods copy it under that monitor
	 * and call listeners outside it, so a listener may add or remove listeners during a callback.
	 */
	private List<IApplicationInstanceNotify> instanceListeners = new ArrayList<IApplicationInstanceNotify>();
	
	/**
	 * Running total for the whole application: updateIOPerformance feeds it from live instances,
	 * and closeInstance feeds it from each instance as it is removed.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Indexed by media stream type, slots 0 to 5; any other index throws
	 * ArrayIndexOutOfBoundsException in the per-type methods.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[6];
	/**
	 * Baseline from the previous addIOPerformance call; it is null until the first call, and that
	 * null is passed on as the first baseline.
	 */
	private IOPerformanceCounter lastIoPerformance = null;

	private IOPerformanceCounter lastIoPerformanceByType[] = new IOPerformanceCounter[6];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine counters indexed by license type; LicenseNotifier picks a slot with
	 * counter.getLicenseType(), so that value must be below 9.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[9];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Indexed by ConnectionHolder.getConnectionType(); only types 0 to 5 have a slot.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration all read
	 * this timer, which is created together with the object.
	 */
	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	/**
	 * Application class constructor.
	 * 
	 * @param appName Application name.
	 * @param vhost IVHost reference to the VHost that owns the application.
	 */
	public Application(String appName, IVHost vhost)
	{
		this.appName = appName;
		this.vhost = vhost;
		
		// One loop fills both arrays because both have length 6; if either size changes, this loop
		// must be split or one array is left short or overrun.
		for(int i=0;i<ioPerformanceByType.length;i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each counter receives its own index as its license type and shares the single
		// licenseValidator.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	/**
	 * Internal function.
	 */
	public static byte[] getX()
	{
		return KeyHolder.keyData;
	}

	static class KeyHolder
	{
		static byte keyData[] = {};
	}		

	/**
	 * Called when server is shutting down.
	 * 
	 * @param shutdownClient the <code>shutdownClient</code> on parameter is passed to the application instance's shutdown method
	 */
	public void shutdown(boolean shutdownClient)
	{
		// Names are copied first because closeInstance removes entries from instances; removing
		// while iterating the live keySet would throw ConcurrentModificationException.
		List<String> instNames = new ArrayList<String>();

		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		
		// The write lock is held across every close, and closeInstance takes the same write lock
		// again inside, so no instance can be created or looked up halfway through shutdown.
		appLock.writeLock().lock();
		try
		{

			Iterator<String> iter = instances.keySet().iterator();
			while(iter.hasNext())
			{
				String instName = iter.next();
				instNames.add(new String(instName));
			}
	
			iter = instNames.iterator();
	
			while (iter.hasNext())
			{
				String instName = (String)iter.next();
	
				// The name comes from the map while the write lock is held, so this finds the
				// existing instance rather than creating a new one.
				IApplicationInstance appInstance = getAppInstance(instName);	
				// The logging context is cleared before and after each close so that one
				// instance's context does not carry into log lines for the next.
				VHostUtils.clearLoggingContext();
				
				if (appInstance != null)
				{
					closeInstance(appInstance, shutdownClient);
				}
				VHostUtils.clearLoggingContext();
			}
	
			instNames.clear();
			
		} 
		catch (Exception e)
		{
			// An exception here stops the remaining closes; the finally block still releases the
			// write lock.
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(2 * 4, "") + e.toString());
		}
        finally 
        {
        	appLock.writeLock().unlock();
         }
	}
	
	/**
	 * Called when server is shutting down a dynamically loaded application.
	 * 
	 * @param appInstanceName name of the application instance to shut down
	 */
	public void shutdownAppInstance(String appInstanceName)
	{
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try {
			// Normalized the same way getAppInstance does, so the lookup matches the stored key.
			appInstanceName = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance)instances.get(appInstanceName);
			
			if (appInstance != null)
			{
				// Clients are disconnected explicitly first, and the instance is then closed with
				// shutdownClient set to false.
				appInstance.disconnectAllClients();
				closeInstance(appInstance, false);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(-37 - -11, "") + e.toString());
		}
        finally 
        {
			appLock.writeLock().unlock();
		 }
	}
	/**
	 * Returns the number of loaded application instances.
	 */
	public int getInstanceCount()
	{
		int instanceCount = 0;
		
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		
		try {
			// Returns 0 if reading the size fails.
			instanceCount = instances.size();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", -19 - 63) + e.toString());
		}
        finally 
        {
			appLock.readLock().unlock();
		 }

		return instanceCount;
	}
	/**
	 * Returns a snapshot copy of the names; later creations and removals are not reflected in the
	 * list.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> list = new ArrayList<String>();
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
		
			list.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(63 - 19, "") + e.toString());
		}
		finally {
			appLock.readLock().unlock();
		}
			
		return list;
	}

	/**
	 * This method removes the specified application instance.
	 * 
	 * @param appInstance IApplicationInstance An application instance.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// The name is taken from the instance inside closeInstance, so no name normalization
		// happens here.
		closeInstance(appInstance, false);
	}
	
	/**
	 * Folds the instance's I/O into ioPerformance so its traffic stays in the application totals,
	 * logs the close, shuts the instance down, and notifies destroy listeners. Only then does it
	 * remove the instance from the map. Listeners run under the write lock while the instance is
	 * still in the map. If shutdown throws, the removal is skipped and the instance stays
	 * registered.
	 */
	private final void closeInstance(IApplicationInstance appInstance, boolean shutdownClient)
	{
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		
		try
		{
			String appInstanceName = appInstance.getName();

			((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);
			
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, FileChunk.copyValueOf(103 + 31, ""), "", 200, appInstanceName);
			
			appInstance.shutdown(shutdownClient, true);
	
			notifyApplicationInstanceDestroy(appInstance);
			instances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(59 * 27, "") + e.toString());
			e.printStackTrace();
		}
        finally 
        {
			appLock.writeLock().unlock();
		 }
	}
	/**
	 * Called periodically to test if any application instances are still working and to check
	 * for dynamically loaded application instances timeouts.
	 * 
	 */
	public void doWatchdog()
	{
		// Works in two phases: it copies the names under the read lock, then handles each name
		// under its own write lock, so other threads can get in between instances.
		List<String> instList = new ArrayList<String>();
		long nowTS = System.currentTimeMillis();

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
		
			instList.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 32 - 19) + e.toString());
		}
		finally {
			appLock.readLock().unlock();
		}

		
		for(String instName: instList)
		{
			boolean instClosed = false;
			
			IApplicationInstance appInstance = null;
			
			VHostUtils.clearLoggingContext();

			appLock.writeLock().lock();
			try {
				
				// Looked up again because the instance may have been closed since the names were
				// copied; a null result is skipped.
				appInstance = (IApplicationInstance)instances.get(instName);
				
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();
					int clientCount = 0;
					int totalClientCount = 0;
					long clientRemoveTS = 0;
					long mediaCasterCount = 0;
					long rtpSessionCount = 0;
					long httpSessionCount = 0;
					long publisherCount = 0;
					
					long touchDiff = 0;
					long clientRemoveDiff = 0;
					long clientRemoveTimeout = 0;
					
					// The instance's clients lock is held while the counts are read, so clients
					// cannot join or leave between the checks below.
					clientsLock.writeLock().lock();
					
					try
					{
						clientCount = appInstance.getClientCount();
						totalClientCount = appInstance.getClientCountTotal();

						clientRemoveTS = ((ApplicationInstance)appInstance).getClientRemoveTime();

						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount  = appInstance.getRTPSessionCount();
						httpSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();

						long touchTS = appInstance.getLastTouchTime();
						int touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						
						clientRemoveDiff = nowTS - clientRemoveTS;
						clientRemoveTimeout = appInstance.getApplicationTimeout();		
						
						touchDiff = nowTS - touchTS;
						
						// close an idle instance once its timeout after the last client removal has passed
						if (clientCount == 0 && mediaCasterCount == 0 && 
							rtpSessionCount == 0 && httpSessionCount == 0 &&
							publisherCount == 0)
						{
							// An instance that never had a client is not closed by this check,
							// however long it has been idle.
							if (totalClientCount > 0)
							{		
								// A timeout of 0 or less turns closing off, and a removal time of
								// 0 means no client removal has been recorded. Example: timeout
								// 60000 and last removal 90000 ms ago gives 90000 > 60000, so the
								// check goes on to the touch test.
								if (clientRemoveTimeout > 0 &&
									clientRemoveTS > 0 &&
									clientRemoveDiff > clientRemoveTimeout)
								{
									// A negative touch time counts as never touched. Otherwise the
									// instance must also be untouched for longer than its touch
									// timeout, e.g. touched 30000 ms ago with a 20000 ms timeout.
									if (touchTS < 0 || touchDiff > touchTimeout)
									{
										// Runs while both this write lock and the clients lock are
										// held; closeInstance takes the application write lock
										// again inside.
										closeInstance(appInstance, false);
										instClosed = true;		
									}
								}
							}
						}
							
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(41 * 29, "") + e.toString());
					}
		            finally 
		            {
		            	clientsLock.writeLock().unlock();
		             }
				}
			
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 52 - -29) + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			// The instance's own watchdog runs outside the application lock, and only for
			// instances that were found and not closed in this pass.
			if (appInstance != null && !instClosed)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}			
			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * This method returns the file system path to the applications home directory.
	 * 
	 * @return String path to application directory
	 */
	public String getApplicationPath()
	{
		// The directory is only created if missing and only its last level is made; the path is
		// returned whether or not the directory exists afterwards.
		String appPath = vhost.getHomePath() + Base64.insert("", 153 / 39) + appName;

		try
		{
			File f = new File(appPath);

			if (!f.exists())
				f.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", -17 - 11) + e.toString());
		}

		return appPath;
	}

	public String getConfigPath()
	{
		// If the application-specific file is missing, the method falls back to a path under the
		// virtual host home, and it returns that path without checking whether it exists.
		String cfgPath = vhost.getHomePath() + FileChunk.copyValueOf(7 + 18, "") + appName + FileChunk.copyValueOf(35 * 23, "");
		
		File f = new File(cfgPath);
		
		if (!f.exists())
		{
			cfgPath = vhost.getHomePath() + FileChunk.copyValueOf(704 / 113, "");
		}
		
		return cfgPath;
	}
	/**
	 * This method determines if a specified dynamically loaded application instance is loaded.
	 * 
	 * @param appInstanceName String name of the application instance
	 * @return True if app instance is loaded
	 */
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean result = false;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			// The name is not passed through ApplicationInstance.fixName, so a caller must pass
			// the same form that getAppInstance stores, or this returns false.
			result = instances.containsKey(appInstanceName);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(55 * 49, "") + e.toString());
		}
		finally {
			appLock.readLock().unlock();
		}
			
		return result;
	}

	/**
	 * This method returns the application instance with the specified name.
	 * 
	 * @param appInstanceName String application instance name
	 * @return IApplicationInstance Returns an application instance by a name.  If no application instance
	 * with the name is loaded yet, it is created and started.
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		IApplicationInstance appInstance = null;		

		// Lookup and creation happen under one write lock, so two threads asking for the same new
		// name cannot both create an instance.
		appInstanceName = ApplicationInstance.fixName(appInstanceName);

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();

		try
		{
		
			appInstance = instances.get(appInstanceName);
	
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(appInstanceName, this);
				IApplicationInstance newInstance = appInstance;
				// Stored before init and the start callbacks run, so code they reach on this
				// thread already finds the instance by name. If a later step throws, the partly
				// started instance stays in the map and is still returned.
				instances.put(appInstanceName, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);
				
				ConnectionNotifier connNotifier = new ConnectionNotifier(this);
				// Connection events from the new instance flow through ConnectionNotifier into
				// this application's aggregate and per-type counters.
				appInstance.getConnectionCounter().addConnectionListener(connNotifier);
				
				for(int i=0;i < licenseCounters.length;i++)
				{
					// One notifier per license type, matching the nine slots of licenseCounters;
					// each notifier builds its own masked key in its constructor.
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}
	
				((ApplicationInstance)appInstance).init();
				// Start order matters: the instance is initialized first, then modules get
				// onAppStart, then create listeners run, then modules are told that loading is
				// complete.
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(newInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
	
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.insert("", 9 - 4), "", 200, appInstanceName);
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", -24 - 58) + e.toString());
		}
        finally 
        {
			appLock.writeLock().unlock();
		 }

		return appInstance;
	}

	/**
	 * Return the name of the application.
	 * 
	 * @return name of application
	 */
	public String getName()
	{
		return appName;
	}

	/**
	 * Sets the name of the application.
	 * 
	 * @param name of application
	 */
	public void setName(String name)
	{
		this.appName = name;
	}

	/**
	 * Retrieve ,reference to the VHost where the application is located.
	 * 
	 * @return IVHost reference to the VHost where the application is located.
	 */
	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Get WMSProperties that has values for an applications properties.
	 * 
	 * @return WMSProperties name/value pairs representing values for an application's properties.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{			
			instanceListeners.add(listener);
		}
	}
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;
		
		synchronized (instanceListeners)
		{
			// Copied under the monitor so listeners run without holding it; creation callbacks
			// from getAppInstance still run while the application write lock is held.
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);			
		}
		
		Iterator<IApplicationInstanceNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IApplicationInstanceNotify listener = iter.next();
			listener.onApplicationInstanceCreate(appInstance);
		}
	}
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;
		
		synchronized (instanceListeners)
		{
			// Same copy-then-call pattern as creation; this is called from closeInstance before
			// the instance leaves the map.
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);			
		}
		
		Iterator<IApplicationInstanceNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IApplicationInstanceNotify listener = (IApplicationInstanceNotify)iter.next();
			listener.onApplicationInstanceDestroy(appInstance);
		}
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;
		
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();

		try
		{
			
			// The raw Collection cast lets the map values fill a list typed ApplicationInstance; a
			// value of any other class would fail with ClassCastException in the loop below.
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection)instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(41 - 7, "") + e.toString());
		}
		finally {
			appLock.readLock().unlock();
		}
		
		if (appInstances != null)
		{
			if (debug) { WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 4) + appInstances.size()); }			
			
			// Instances are updated outside the lock, so one may be closed during this loop; it is
			// then still updated from the copied list.
			for(ApplicationInstance appInstance: appInstances)
			{
				if (debug) { WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 13 * 19) + appInstance.getName()); }
						
                appInstance.addIOPerformance(ioPerformance);
			}
		}
		
		return ioPerformance;
	}
	public IOPerformanceCounter updateIOPerformance(int mediaStreamType)
	{
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();

		try
		{
			
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection)instances.values());
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 45 + 31) + e.toString());
		}
		finally {
			appLock.readLock().unlock();
		}
		
		if (appInstances != null)
		{			
			for(ApplicationInstance appInstance: appInstances)
			{
				// mediaStreamType selects both the instance's counters and the application slot,
				// so it must be 0 to 5.
				appInstance.addIOPerformance(mediaStreamType, ioPerformanceByType[mediaStreamType]);
			}
		}
		
		return ioPerformanceByType[mediaStreamType];
	}
	

	/**
	 * Refreshes the running total, takes a clone of it as a snapshot, and passes the snapshot and
	 * the previous baseline to perf.addDifference. It then keeps the snapshot as the next
	 * baseline, so each call reports only the change since the previous call.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		updateIOPerformance();
		
		// The clone keeps the saved baseline a different object from ioPerformance, which later
		// refreshes keep changing.
		IOPerformanceCounter ioPerformanceNow = ioPerformance.clone();
		perf.addDifference(ioPerformanceNow, lastIoPerformance);
		lastIoPerformance = ioPerformanceNow;
		
		return ioPerformance;
	}
	

	public IOPerformanceCounter addIOPerformance(int mediaStreamType, IOPerformanceCounter perf)
	{
		updateIOPerformance(mediaStreamType);
		
		// Same snapshot-and-difference pattern as above, but with a separate baseline per media
		// stream type.
		IOPerformanceCounter ioPerformanceNow = ioPerformanceByType[mediaStreamType].clone();
		perf.addDifference(ioPerformanceNow, lastIoPerformanceByType[mediaStreamType]);
		lastIoPerformanceByType[mediaStreamType] = ioPerformanceNow;
		
		return ioPerformanceByType[mediaStreamType];
	}
	
	/**
	 * These getters read ioPerformance without refreshing it, so they show the state at the last
	 * update or close.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}
	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}
	public long getMessagesOutBytes() 
	{
		return ioPerformance.getMessagesOutBytes();
	}
	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}	
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application owner = null;
		private byte[] key=null;
		/**
		 * Builds the reference key by copying ModuleConnect.lc and XOR-ing each byte with a byte
		 * of a BigInteger value from MediaStreamBase.sinfo, offset by 11. Example: with a 4-byte
		 * value, key byte 0 uses value byte 3.
		 */
		public ConnectionNotifier(Application owner)
		{
			this.owner = owner;
			this.key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.key, 0, ModuleConnect.lc.length);
			byte[] keyData = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(31 * 15, ""))).toByteArray();
			
			for(int i=0;i<this.key.length;i++)
			{
				this.key[i]^=keyData[(i+11)%(keyData.length)];
			}
		}
		/**
		 * XORs each data byte with the sinfo value at offset 8 and compares it with the reference
		 * key; any mismatch logs both bytes and ends the JVM with System.exit(1).
		 */
		private final void unmaskAndVerify(byte[] data)
		{
			byte[] tmpKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -64 - 23))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				data[i]^=tmpKey[(i+8)%(tmpKey.length)];
				if (data[i]!=this.key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 50 + 64) + data[i] + "" + this.key[i]);
					System.exit(1);
				}
			}			
		}
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date startTime, long duration)
		{
			// Each event uses a fresh copy of the key, so the aggregate counter may change it
			// without touching this.key.
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmpKey, 0, ModuleConnect.lc.length);
			
			// The aggregate counter is given the key copy; afterwards that copy must unmask at
			// offset 8 back to this.key, or the process exits.
			owner.connectionCounter.incrementAccept(holder, startTime, duration, tmpKey);
			// The per-type counter is updated without a key, and a connection type outside 0 to 5
			// throws here.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, startTime, duration);
			
			unmaskAndVerify(tmpKey);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int rejectCode, Date startTime, long duration)
		{
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmpKey, 0, ModuleConnect.lc.length);
			
			owner.connectionCounter.incrementReject(holder, rejectCode, startTime, duration, tmpKey);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, rejectCode, startTime, duration);
			
			unmaskAndVerify(tmpKey);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date startTime, long duration)
		{
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmpKey, 0, ModuleConnect.lc.length);
			
			owner.connectionCounter.decrement(holder, accepted, startTime, duration, tmpKey);
			connectionCounters[holder.getConnectionType()].decrement(holder, accepted, startTime, duration);
			
			unmaskAndVerify(tmpKey);
		}	
	}
	class ConnectionValidator implements IConnectionValidator
	{
		private Application owner = null;
		public ConnectionValidator(Application owner)
		{
			this.owner = owner;
		}		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			// The caller's key array is XORed in place at offset 8 before delegation, so the
			// caller sees the changed bytes after this returns.
			byte[] tmpKey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(33 * 27, ""))).toByteArray();
			for(int i=0;i<key.length;i++)
			{
				key[i]^=tmpKey[(i+8)%(tmpKey.length)];
			}
			
			// Delegation casts the virtual host to VHost; any other IVHost implementation causes a
			// ClassCastException.
			VHost vhostObj = (VHost)owner.vhost;
			return vhostObj.getConnectionValidator().validateConnection(counter, holder, key);
		}		
	}
	class LicenseNotifier implements ILicenseNotify
	{
		private Application owner = null;
		private byte[] key=null;
		/**
		 * Builds its reference key exactly as ConnectionNotifier does: a copy of ModuleConnect.lc
		 * XORed with an sinfo value at offset 11.
		 */
		public LicenseNotifier(Application owner)
		{
			this.owner = owner;
			this.key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.key, 0, ModuleConnect.lc.length);
			byte[] keyData = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(11 * 29, ""))).toByteArray();
			
			for(int i=0;i<this.key.length;i++)
			{
				this.key[i]^=keyData[(i+11)%(keyData.length)];
			}
		}
		/**
		 * Same check as ConnectionNotifier.unmaskAndVerify: it XORs at offset 8, compares with the
		 * reference key, and exits the process on any mismatch.
		 */
		private final void unmaskAndVerify(byte[] data)
		{
			byte[] tmpKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 100))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				data[i]^=tmpKey[(i+8)%(tmpKey.length)];
				if (data[i]!=this.key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 53 - 17) + data[i] + "" + this.key[i]);
					System.exit(1);
				}
			}			
		}
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date startTime, long duration)
		{
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmpKey, 0, ModuleConnect.lc.length);
			
			// The target counter is chosen by the reporting counter's license type, so the
			// instance-level event lands in the matching application slot.
			owner.licenseCounters[counter.getLicenseType()].incrementAccept(holder, startTime, duration, tmpKey);
			
			unmaskAndVerify(tmpKey);
		}
		
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int rejectCode, Date startTime, long duration)
		{
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmpKey, 0, ModuleConnect.lc.length);
			
			owner.licenseCounters[counter.getLicenseType()].incrementReject(holder, rejectCode, startTime, duration, tmpKey);

			unmaskAndVerify(tmpKey);
		}
		
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean accepted, Date startTime, long duration)
		{
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tmpKey, 0, ModuleConnect.lc.length);
			
			owner.licenseCounters[counter.getLicenseType()].decrement(holder, accepted, startTime, duration, tmpKey);

			unmaskAndVerify(tmpKey);
		}	
	}
	class LicenseValidator implements ILicenseValidator
	{
		private Application owner = null;
		public LicenseValidator(Application owner)
		{
			this.owner = owner;
		}		
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			// Like ConnectionValidator, this changes the key in place at offset 8 and then hands
			// it to the VHost license validator.
			byte[] tmpKey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-17 - -45, ""))).toByteArray();
			for(int i=0;i<key.length;i++)
			{
				key[i]^=tmpKey[(i+8)%(tmpKey.length)];
			}
			
			VHost vhostObj = (VHost)owner.vhost;
			return vhostObj.getLicenseValidator().validateLicense(counter, holder, key);
		}		
	}
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Only the upper bound is checked: licenseType 9 returns null, while a negative type
		// throws ArrayIndexOutOfBoundsException.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public String getDateStarted()
	{
		return uptimeTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Converts milliseconds to seconds as a double, e.g. 90500 ms gives 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 28 - -2), new Double(uptimeTimer.getTime() / 1000d));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int mediaStreamType)
	{
		// Returns the stored counter without refreshing it first; call updateIOPerformance with
		// the same type to bring it up to date.
		return ioPerformanceByType[mediaStreamType];
	}

	public String readAppConfig(String appName)
	{
		// Reads from the path chosen by getConfigPath, so when the application-specific file is
		// missing it reads the virtual host fallback instead.
		return Server.readXMLConfig(getConfigPath());
	}
	
	public boolean writeAppConfig(String appName, String data)
	{
		// Writes to the path chosen by getConfigPath, so while the application-specific file is
		// missing, data goes to the virtual host fallback path.
		return Server.writeXMLConfig(getConfigPath(), data);
	}

}
