/*
 * Keeps MediaCaster streams in step with the files in the stream storage directories of selected
 * application instances. onServerInit reads server properties, resolves each listed entry to an
 * application instance under the vhost's application write lock, and wraps each one in a
 * StartupStreamsAppInstance keyed by vhost name plus context string. If at least one is resolved,
 * it starts a daemon StartupStreamsMonitorThread. The thread calls each wrapper's run when the
 * monitor frequency has elapsed. Each run rescans the directory, starts streams for new matching
 * files and stops streams for known files that are gone. onServerShutdownStart ends the loop
 * through a synchronized flag.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Server listener that watches the stream storage directory of the configured application instances.<br>
 * <br>
 * A MediaCaster stream is started when a matching file is added to the directory and stopped when the file is removed.
 * </p>
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2 {
	
	/**
	 * A file this monitor has started a stream for, named by its path relative to the storage
	 * directory; touched records whether the current scan found it again.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		public boolean isTouched() 
		{
			return touched;
		}
		public void setTouched(boolean touched) 
		{
			this.touched = touched;
		}
		public String getFileName() {
			return fileName;
		}
	}
	
	/**
	 * Per-instance scan state; files holds exactly the names whose streams this monitor started
	 * and has not yet stopped.
	 */
	class StartupStreamsAppInstance
	{
		String instanceName = "";
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		/**
		 * Field defaults come from fixed strings; setters and then init may replace them.
		 */
		String streamPrefix = FileChunk.copyValueOf(395 / 105, ""); 
		String mediaCasterType = FileChunk.copyValueOf(6 + 35, "");
		String[] extensionFilters = new String[0];
		String extensionFilterText = FileChunk.copyValueOf(1137 / 194, "");

		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance)
		{
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}

		/**
		 * Each property lookup passes the current field value as its default, so values set
		 * through the setters before init are kept unless the application instance's own
		 * properties override them. Call the setters first, then init.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(FileChunk.copyValueOf(35 * 61, ""), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.insert("", 35 + 121), mediaCasterType);
			extensionFilterText = props.getPropertyStr(FileChunk.copyValueOf(9 * 59, ""), extensionFilterText);
			parseExtensionFilters();

			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(
					FileChunk.copyValueOf(80 - 9, "")+instanceName+FileChunk.copyValueOf(39 - -5, "")+streamStoragePath);
		}

		/**
		 * Splits the filter text on a fixed separator, trims each piece and drops empty ones, so
		 * pieces " a ", "" and "b" give ["a", "b"]. An empty result makes scanDirectory skip every
		 * file.
		 */
		private final void parseExtensionFilters()
		{
			String[] tmpExtensionFilters = extensionFilterText.split(FileChunk.copyValueOf(402 / 63, ""));
			List<String> tmpExtensionFilterList = new ArrayList<String>();
			String str;
			for(int i=0;i<tmpExtensionFilters.length;i++)
			{
				str = tmpExtensionFilters[i].trim();
				if (str.length()>0)
					tmpExtensionFilterList.add(str);
			}

			if (tmpExtensionFilterList.size()>0)
			{
				extensionFilters = new String[tmpExtensionFilterList.size()];
				int count=0;
				for(String ext :tmpExtensionFilterList)
				{
					extensionFilters[count++] = ext;
				}
			}
			else
				extensionFilters = new String[0];
		}
		
		private final void resetTouched()
		{
			for(StartupStreamsFile ssf : files.values())
				ssf.setTouched(false);
		}

		/**
		 * Only meaningful after scanDirectory in the same pass; anything still untouched was not
		 * found on disk.
		 */
		private final List<String> findUntouchedFiles()
		{
			List<String> deleteFileList = new ArrayList<String>();
			for(StartupStreamsFile ssf : files.values())
				if(!ssf.isTouched())
					deleteFileList.add(ssf.getFileName());

			return deleteFileList;
		}

		/**
		 * Recurses into subdirectories, building each file's relative name from the directory
		 * names above it. Known files that still match are marked touched, and new ones are
		 * appended to addFileList. Any exception ends the scan of that directory quietly, so its
		 * known files stay untouched and will be stopped.
		 */
		private final void scanDirectory(File f, String prefixStr, List<String> addFileList)
		{
			try
			{
				File[] files = null;
				try
				{
					// listFiles returns null when the path cannot be listed; that case is treated
					// like an empty directory.
					files = f.listFiles();
				}
				catch (Exception e)
				{
				}
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						File tmp = files[i];
						String name = tmp.getName();
						if (name.equals("") || name.equals(FileChunk.copyValueOf(759 / 125, "")))
							continue;
						if (tmp.isDirectory())
						{
							String addPrefix = prefixStr;
							if (addPrefix.length() > 0)
								addPrefix += "";
							scanDirectory(tmp, addPrefix + name, addFileList);
						}
						else if (tmp.isFile())
						{
							// only files matching one of the extension filters are used
							int idx = 0;
							// Case-insensitive suffix match; break leaves idx below the length.
							// With two filters, a name ending in the second gives idx 1 and is
							// kept, while a name matching neither gives idx 2, equal to the
							// length, and is skipped.
							for (idx = 0; idx < extensionFilters.length; idx++)
							{
								if (name.toLowerCase().endsWith(extensionFilters[idx].toLowerCase()))
								{
									break;
								}
							}
							if (idx==extensionFilters.length)
								continue;

							if(prefixStr.length() > 0)
								name = prefixStr + "" + name;
							
							// Lookup uses the same relative name that startStreams stores, so a
							// file seen on an earlier pass is only marked and not started again.
							StartupStreamsFile ssf = this.files.get(name);
							if(ssf != null)
								ssf.setTouched(true);
							else
								addFileList.add(name);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * The file is registered before the start attempt, so a failed start is logged but not
		 * retried on later passes until the file disappears and returns.
		 */
		private final void startStreams(List<String> addFileList)
		{
			for(String fileName : addFileList)
			{
				StartupStreamsFile ssf = new StartupStreamsFile(fileName);
				files.put(fileName, ssf);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(
						Base64.insert("", 21 - -32)+instanceName+Base64.insert("", 71 + 85)+fileName);
	            try
	            {
	            	appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
	            }
	            catch(Exception e)
	            {
	                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.copyValueOf(27 + 70, "")+instanceName+""+fileName+FileChunk.copyValueOf(77 + 116, "")+e.toString());
	            }
			}
		}
		
		/**
		 * The entry is removed before the stop attempt, so a failed stop is logged and not
		 * retried.
		 */
		private final void stopStreams(List<String> deleteFileList)
		{
			for(String fileName : deleteFileList)
			{
				files.remove(fileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(
						FileChunk.copyValueOf(32 + 65, "")+instanceName+FileChunk.copyValueOf(21 * 43, "")+fileName);
	            try
	            {
	            	appInstance.stopMediaCasterStream(fileName);
	            }
	            catch(Exception e)
	            {
	                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 581 / 146)+instanceName+""+fileName+Base64.insert("", 39 * 49)+e.toString());
	            }
			}
		}		
		
		/**
		 * A null path or a missing directory returns before resetTouched, so no streams are
		 * stopped in that case. Otherwise the order is reset, scan, collect untouched, start,
		 * stop.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath==null)
					return;
				
				File storageFile = new File(streamStoragePath);
				
				if (storageFile.exists() == false)
					return;
	
				resetTouched();
	
				List<String> addFileList = new ArrayList<String>();
				scanDirectory(storageFile, "", addFileList);
				
				// Must come before startStreams: new entries are created untouched and would
				// otherwise be stopped in the same pass.
				List<String> deleteFileList = findUntouchedFiles();
				
				// start streams
				startStreams(addFileList);
				// stop streams
				stopStreams(deleteFileList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(
						Base64.insert("", 668 / 128)+instanceName+Base64.insert("", 14 + 97)+e.toString());
			}
		}

		public String getStreamPrefix() 
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix) 
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType() 
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType) 
		{
			this.mediaCasterType = mediaCasterType;
		}

		/**
		 * Returns the internal array itself, not a copy.
		 */
		public String[] getExtensionFilter() 
		{
			return extensionFilters;
		}

		public void setExtensionFilter(String[] extensionFilter) 
		{
			this.extensionFilters = extensionFilter;
		}

		/**
		 * Only stores the text; it is parsed into extensionFilters when init runs.
		 */
		public void setExtensionFilter(String extensionFilterText)
		{
			this.extensionFilterText = extensionFilterText;
		}
	}

	/**
	 * Polls every sleepInterval milliseconds and scans all instances once monitorFrequency
	 * milliseconds have passed since the previous pass ended.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * A negative value makes the first loop iteration scan at once.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * The flag is read under the same monitor at the top of the loop and before each sleep, so
		 * the thread exits within about one sleep interval after any scan in progress finishes.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency) {
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.copyValueOf(41 * 21, ""));
			while(true)
			{
				synchronized(this)
				{
					if (!this.running)
						break;
				}
				
				long currTime = System.currentTimeMillis();
				
				// lastRunTime is set after the scans finish, so with frequency 1000 and sleep 250
				// a pass ending at t=0 is followed by the next one at the first check at or after
				// t=1000, typically around t=1000 to 1250.
				if (lastRunTime < 0 || (currTime - lastRunTime) >= monitorFrequency)
				{
					for(StartupStreamsAppInstance ssai : appInstances.values())
					{
						ssai.run();
					}
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					synchronized(this)
					{
						if (!this.running)
							break;
					}
					// sleep is static and pauses the current thread. An interrupt is caught,
					// logged, and the loop goes on.
					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.copyValueOf(303 / 48, "")+e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.copyValueOf(528 / 150, ""));
		}
	}
	
	/**
	 * Filled only in onServerInit before the thread starts; the thread then iterates its values on
	 * every pass.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;

    public ServerListenerStartupStreamsMonitor() 
    {
	}

	public void onServerCreate(IServer server)
    {
    }

    public void onServerConfigLoaded(IServer server)
    {
    }

	/**
	 * Server properties give the defaults for all instances; each instance can override prefix,
	 * caster type and filter text in its own properties during init.
	 */
	public void onServerInit(IServer server)
	{
        WMSProperties serverProps = server.getProperties();
        
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(-22 - 60, ""));
		
		// predefine the default values
		String prop_startup_monitorList = "";
		int prop_startup_monitor_frequency = 1000;
		String prop_startup_monitor_streamPrefix = FileChunk.copyValueOf(36 - -22, "");
		String prop_startup_monitor_mediaCasterType = Base64.insert("", 7 * 63);
		String prop_startup_monitor_extensionFilter = Base64.insert("", 21 + 64);

		// pull in the properties
		prop_startup_monitorList = serverProps.getPropertyStr(Base64.insert("", -31 - 1), prop_startup_monitorList);
		prop_startup_monitor_frequency = serverProps.getPropertyInt(Base64.insert("", 397 / 95), prop_startup_monitor_frequency);
		prop_startup_monitor_streamPrefix = serverProps.getPropertyStr(FileChunk.copyValueOf(33 + 102, ""), prop_startup_monitor_streamPrefix);
		prop_startup_monitor_mediaCasterType = serverProps.getPropertyStr(Base64.insert("", 21 + 14), prop_startup_monitor_mediaCasterType);
		prop_startup_monitor_extensionFilter = serverProps.getPropertyStr(FileChunk.copyValueOf(43 * 31, ""), prop_startup_monitor_extensionFilter);

		// validate the property
		if (prop_startup_monitorList==null)
			prop_startup_monitorList = "";
		
		// With no entries listed, no thread is created and shutdown has nothing to stop.
		if (prop_startup_monitorList.length()<=0)
		{
			// if no apps have been specified then we can just skip trying to monitor anything
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(15 - -49, ""));
			return;
		}
		
		// what apps to be monitored
		String monitorAppStr = prop_startup_monitorList.trim();
		String monitorAppArray[] = monitorAppStr.split(Base64.insert("", 61 * 13));
		
		for(int i=0;i<monitorAppArray.length;i++)
		{
			// Fixed defaults stand in when an entry gives only an application name.
			String vhostName = FileChunk.copyValueOf(96 + 93, "");
			String appName = "";
			String instanceName = FileChunk.copyValueOf(37 * 45, "");
			String tmp = monitorAppArray[i].trim();
			if (tmp.length()<=0)
				continue;
			appName = tmp;
			
			int p1 = tmp.indexOf("");
			if (p1>=0)
			{
				vhostName = tmp.substring(0,p1);
				appName = tmp.substring(p1+1);
			}
			int p2 = appName.indexOf("");
			if (p2>=0)
			{
				instanceName = appName.substring(p2+1);
				appName = appName.substring(0,p2);
			}
			
			IApplicationInstance appInstance = null;
			IApplication appObj = null;
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 61 * 7)+vhostName);
			}
			else
			{
				// look up the application instance while holding the vhost's application lock
	            WMSReadWriteLock applicationLock = vhost.getApplicationLock();
	            // The write lock is held while the application and instance are looked up and
	            // released in finally, even if the lookup throws.
	            applicationLock.writeLock().lock();
	            try
	            {
	            	appObj = vhost.getApplication(appName);
	            	if (appObj != null)
	            	{
	            		appInstance = appObj.getAppInstance(instanceName);
	            		if (appInstance != null)
	            			appInstance.setApplicationTimeout(0);
	            	}
	        		else
	        			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 17 * 43)+appName+Base64.insert("", 62 - 50));
	            }
	            catch(Exception e)
	            {
	                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 11 * 21)+e.toString());
	            }
	            finally
	            {
	                applicationLock.writeLock().unlock();
	            }
			}
            
            if (appInstance!=null)
            {
            	// This id is both the map key and the name each wrapper puts in its log lines; a
            	// repeated entry for the same instance replaces the earlier wrapper.
            	String id = vhost.getName()+""+appInstance.getContextStr();
            	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.copyValueOf(718 / 134, "")+id);
            	StartupStreamsAppInstance ssai = new StartupStreamsAppInstance(id, appInstance);
            	// Setters run before init so that instance-level properties read in init take
            	// precedence over these server-level values.
            	ssai.setMediaCasterType(prop_startup_monitor_mediaCasterType);
            	ssai.setStreamPrefix(prop_startup_monitor_streamPrefix);
            	ssai.setExtensionFilter(prop_startup_monitor_extensionFilter);
            	ssai.init();
            	appInstances.put(id, ssai);            	
            }
            else
            	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 15 * 55)+
            			tmp+""+instanceName);
		}

		// The thread starts only if at least one entry resolved to an instance.
		if (appInstances.size()>0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 21 * 3));
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(prop_startup_monitor_frequency);
			monitorThread.setName(FileChunk.copyValueOf(9 * 47, ""));
			// As a daemon thread it does not keep the JVM alive if shutdown never stops it.
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	/**
	 * stopRunning only sets the flag and does not wait for the thread, so a scan may still be
	 * running when this returns. Clearing the field makes a second call do nothing.
	 */
	public void onServerShutdownStart(IServer server)
    {
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(95 - 35, ""));
		if (monitorThread!=null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
    }

    public void onServerShutdownComplete(IServer server)
    {
    }

}
