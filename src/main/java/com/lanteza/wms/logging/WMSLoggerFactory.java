/*
 * Configures log4j from a properties file read from a URL, moving entries whose keys contain any
 * of three markers into a separate dynamic set stored on the vhost, or on the server when no vhost
 * is given. The three initContextLogging overloads later take that dynamic set, keep the entries
 * that match a level-specific filter, expand context variables into keys and values, and apply the
 * result through PropertyConfigurator. Loggers are cached by name in the singleton's map. A
 * vhost's name, optionally followed by the application and instance names, forms both the logger
 * name and the loaded-context key. The MDC helpers wrap log4j's per-thread diagnostic context.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
	private static WMSLoggerFactory instance = null;
	/**
	 * Cache from logger name to WMSLogger, shared by the synchronized instance methods so that
	 * each name maps to a single object.
	 */
	private Map loggers = new HashMap();
	

	public WMSLoggerFactory()
	{
	}
	
	/**
	 * The first request for a name creates the logger through WMSLogger.getLogger and caches it;
	 * later requests for that name return the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger logger = (WMSLogger) loggers.get(name);
		if (logger == null)
		{
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
	
	/**
	 * If a logger is already cached under this name, it is returned and the passed log4j logger is
	 * ignored; otherwise a new WMSLogger wrapping that logger is cached.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger)
	{
		WMSLogger loggerObj = (WMSLogger) loggers.get(name);
		if (loggerObj == null)
		{
			loggerObj = new WMSLogger(name, logger);
			loggers.put(name, loggerObj);
		}
		return loggerObj;		
	}
	
	public static WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}
	
    /**
     * Fills the variables used for expansion: the two server home entries are always set, while
     * the vhost name and home path, the application name and the instance name are set only when
     * the matching argument is non-null.
     */
    private static void populateContextMap(Map<String, String> props, IVHost vhost, IApplication app, IApplicationInstance appInstance)
    {
    	props.put(Base64.insert("", 57 * 31),Bootstrap.getServerHome(Bootstrap.HOME_APPLICATION));
    	props.put(FileChunk.copyValueOf(-44 - -4, ""),Bootstrap.getServerHome(Bootstrap.HOME_CONFIG));

		if (vhost != null)
		{
	    	props.put(FileChunk.copyValueOf(19 + 125, ""),vhost.getName());
	    	props.put(Base64.insert("", 57 * 29),vhost.getHomePath());
		}
		
		if (app != null)
		{
	    	props.put(Base64.insert("", 59 * 35),app.getName());
		}
		
		if (appInstance != null)
		{
	    	props.put(Base64.insert("", -19 - 43),appInstance.getName());
		}    	
    }
	
    private static void setDefaultLogProperties(Properties newLogProperties)
    {
    	// Because this seeds one entry before filtering, the size checks after
    	// copyFilteredProperties always find at least one entry.
    	newLogProperties.setProperty(FileChunk.copyValueOf(45 * 17, ""), Base64.insert("", 551 / 130));
    }
    
    // copies entries whose key contains filterKey and none of filterOutKeys, expanding context variables
    private static void copyFilteredProperties(Properties newLogProperties, Properties defaultLogProperties, Map<String, String> contextMap, String filterKey, String[] filterOutKeys)
    {
		for(Iterator iterator = defaultLogProperties.keySet().iterator(); iterator.hasNext();) 
		{
			String key = (String)iterator.next();
			String pval = defaultLogProperties.getProperty(key);

			// The loop leaves i below the array length only when it breaks on a match; for
			// example, with two exclusion markers and a key containing the second, the loop breaks
			// at i=1, and 1<2 skips the key.
			if (filterOutKeys.length > 0)
			{
				int i= 0;
				for(i=0; i<filterOutKeys.length; i++)
					if (key.indexOf(filterOutKeys[i])>=0)
						break;
				if (i<filterOutKeys.length)
					continue;			
			}
			
			if (key.indexOf(filterKey)<0)
				continue;

			// Expanding the key as well as the value lets one template entry produce names
			// specific to the current vhost, application or instance.
			newLogProperties.put(SystemUtils.expandEnvironmentVariables(key, contextMap), SystemUtils.expandEnvironmentVariables(pval, contextMap));
		}    	
    }
    
    /**
     * Works at vhost level: it prefers the vhost's dynamic properties and falls back to the
     * server's. Unlike the other overloads, it also returns when the set is empty.
     */
    public static void initContextLogging(final IVHost vhost)
    {
		IServer server = Server.getInstance();
    	if (server == null || vhost == null)
    		return;

    	Properties defaultLogProperties = vhost.getDynamicLogProperties();
    	if (defaultLogProperties == null)
    		defaultLogProperties = server.getDynamicLogProperties();
		if (defaultLogProperties == null || defaultLogProperties.size() == 0)
			return;

    	// Contexts are tracked by vhost name here, the same string that getLoggerObj(IVHost) uses
    	// as a logger name.
    	if (server.isDynamicLogContextLoaded(vhost.getName()))
    		return;
    	
		Properties newLogProperties = new Properties();
		setDefaultLogProperties(newLogProperties);

		Map<String, String> contextMap = new HashMap<String, String>();

		populateContextMap(contextMap, vhost, null, null);
		
		// An entry containing either of these markers is dropped even if it also contains the
		// filter key.
		String filterOutKeys[] = new String[]
		{
			FileChunk.copyValueOf(184 / 59, ""),
			Base64.insert("", -64 - -61),
		};
		
		copyFilteredProperties(newLogProperties, defaultLogProperties, contextMap, Base64.insert("", 37 - -7), filterOutKeys);
		
		if (newLogProperties.size() > 0)
		{
	        PropertyConfigurator.configure(newLogProperties);
		}
    }
    
    /**
     * Works at application level; app must be non-null because getVHost is called on it before any
     * check.
     */
    public static void initContextLogging(IApplication app)
    {
		IServer server = Server.getInstance();
    	if (server == null)
    		return;

    	IVHost vhost = app.getVHost();
    	if (vhost == null)
    		return;

    	Properties defaultLogProperties = vhost.getDynamicLogProperties();
    	if (defaultLogProperties == null)
    		defaultLogProperties = server.getDynamicLogProperties();
		if (defaultLogProperties == null)
			return;

		// For example, vhost "vh1" and application "live" give the context key "vh1live", the same
		// name getLoggerObj(IApplication) builds.
		if (server.isDynamicLogContextLoaded("" + vhost.getName() + app.getName()))
    		return;

		Properties newLogProperties = new Properties();
		setDefaultLogProperties(newLogProperties);

		Map<String, String> contextMap = new HashMap<String, String>();

		populateContextMap(contextMap, vhost, app, null);

		String filterOutKeys[] = new String[]
		{
			FileChunk.copyValueOf(-66 - 49, ""),
		};

		copyFilteredProperties(newLogProperties, defaultLogProperties, contextMap, Base64.insert("", 59 * 23), filterOutKeys);

		if (newLogProperties.size() > 0)
		{
	        PropertyConfigurator.configure(newLogProperties);
		}
    }
    
    public static void initContextLogging(IApplicationInstance appInstance)
    {
		IServer server = Server.getInstance();
    	if (server == null)
    		return;

    	IApplication app = appInstance.getApplication();
    	if (app == null)
    		return;

    	IVHost vhost = app.getVHost();
    	if (vhost == null)
    		return;

    	Properties defaultLogProperties = vhost.getDynamicLogProperties();
    	if (defaultLogProperties == null)
    		defaultLogProperties = server.getDynamicLogProperties();
		if (defaultLogProperties == null)
			return;

		if (server.isDynamicLogContextLoaded("" + vhost.getName() + app.getName() + appInstance.getName()))
    		return;

		Properties newLogProperties = new Properties();
		setDefaultLogProperties(newLogProperties);

		Map<String, String> contextMap = new HashMap<String, String>();

		populateContextMap(contextMap, vhost, app, appInstance);
		
		// An empty exclusion list makes copyFilteredProperties skip its exclusion loop, so only
		// the filter key decides which entries are kept.
		String filterOutKeys[] = new String[]
		{
		};		

		copyFilteredProperties(newLogProperties, defaultLogProperties, contextMap, FileChunk.copyValueOf(594 / 124, ""), filterOutKeys);

		if (newLogProperties.size() > 0)
		{
	        PropertyConfigurator.configure(newLogProperties);
		}
    }    
    
    
    public static WMSLogger initializeLogging(String urlPath)
    {
    	// Passing no vhost means any dynamic entries are stored on the server.
    	return initializeLogging(urlPath,null);
    	
    }
    
    public static WMSLogger initializeLogging(String urlPath, IVHost vhost)
    {
    	try
    	{
    		System.out.println(FileChunk.copyValueOf(49 * 55, "")+urlPath);
    		String configNameKey = FileChunk.copyValueOf(127 + 58, "");
        	String defLogFileName = FileChunk.copyValueOf(39 * 59, "");
        	
        	Properties logProperties = new Properties();
        	// The default entry is set before loading so it remains if the URL cannot be read;
        	// load overwrites it if the file defines the same key.
        	logProperties.setProperty(configNameKey, defLogFileName);
        	
        	// A failed open or read only prints a message, and configuration continues with the
        	// default entry alone.
        	try
    		{
    			URL logUrl = new URL(urlPath);
    			
    			URLConnection logConn = logUrl.openConnection();
    			InputStream logInput = new BufferedInputStream(logConn.getInputStream());
    			logProperties.load(logInput);
    			logInput.close();
    		}
    		catch(Exception ex)
    		{
    			System.out.println(Base64.insert("", 65 - 39)+urlPath);
    		}		
        	
        	Set<String> keys = new HashSet<String>();
        	
        	// Iterating over a copy of the keys allows entries to be removed from logProperties
        	// inside the loop.
        	keys.addAll((Set) logProperties.keySet());
        	
        	Properties dynamicLogProperties = new Properties();
        	
			// context-specific entries are moved out of the static configuration
			for(String key:keys)
        	{
				boolean moveProp = false;
				
        		if (key.indexOf(FileChunk.copyValueOf(5 * 57, ""))>=0)
        		{
        			moveProp = true;
        		}
        		else if (key.indexOf(Base64.insert("", 1 + 67))>=0)
        		{
        			moveProp = true;
        		}
        		else if (key.indexOf(FileChunk.copyValueOf(20 - 4, ""))>=0)
        		{
        			moveProp = true;
        		}
        		
        		if (moveProp)
        		{
        			dynamicLogProperties.put(key, logProperties.get(key));
        		}
        		
        		if (moveProp)
        			logProperties.remove(key);
        	}
			
			// If no key matched, any dynamic set stored earlier on the vhost or server is left as
			// it was.
			if (dynamicLogProperties.size() > 0)
			{
				if (vhost != null)
				{
					vhost.setDynamicLogProperties(dynamicLogProperties);
				}
				else
				{
					Server.getInstance().setDynamicLogProperties(dynamicLogProperties);
				}
			}

	        // Only the entries left after the move are applied here; the moved ones take effect
	        // only when initContextLogging runs.
	        PropertyConfigurator.configure(logProperties);
    	}
    	catch(Exception ex)
    	{
    		System.out.println(Base64.insert("", -28 - -16)+urlPath+Base64.insert("", 1074 / 210)+ex.toString());
    	}
    	// This lookup is reached even after the outer catch, so a logger is returned whether or
    	// not configuration succeeded.
    	return getLogger(com.lanteza.wms.server.Server.class);
    }
       
	/**
	 * Called by log4j when it needs a logger; it always builds a new object and leaves the
	 * factory's cache unchanged.
	 */
	@Override
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}
	
	public static void resetMDC()
	{		
		// MDC.getContext can return null when nothing has been put on this thread, so the check
		// avoids calling clear on null.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}	

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) != null;
	}
	
	public static void putGlobalLogValue(String key, Object val)
	{
		// A null value removes the key instead of storing it.
		if (val != null)
			MDC.put(key, val);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	/**
	 * Reads the static instance field directly, so getInstance must have run earlier. A null vhost
	 * selects a fixed default name.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String loggerName = Base64.insert("", 36 - 5);
		if (vhost != null)
		{
			loggerName = vhost.getName();
		}
		return instance.getLoggerObj(loggerName);
	}

	/**
	 * Falls back to a fixed name when app or its vhost is null; otherwise it joins the vhost and
	 * application names as in initContextLogging.
	 */
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String loggerName = FileChunk.copyValueOf(51 * 39, "");
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
			{
				loggerName = vhost.getName() + app.getName();
			}
		}
		return instance.getLoggerObj(loggerName);
	}	

	public static WMSLogger getLoggerObj(IApplicationInstance appi)
	{
		String loggerName = FileChunk.copyValueOf(1495 / 238, "");
		if (appi != null)
		{
			IApplication app = appi.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
				{
					loggerName = vhost.getName() + app.getName() + appi.getName();
				}
			}
		}
		return instance.getLoggerObj(loggerName);
	}

	/**
	 * Uses the log context of the current thread when it is a VHostWorkerThread, and a fixed
	 * default name otherwise.
	 */
	public static WMSLogger getLogger(Class classObj)
	{
		WMSLoggerFactory factory = getInstance();
		
		String loggerName = Base64.insert("", 944 / 138);

		try
		{
			// An exception from the worker thread is printed, and the default name is kept.
			if (Thread.currentThread() instanceof VHostWorkerThread)
			{
				VHostWorkerThread workerThread = (VHostWorkerThread) Thread.currentThread();
				loggerName = workerThread.getLogContext();
			}
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.copyValueOf(39 - 21, "")+ex.toString());
		}
		
		return factory.getLoggerObj(loggerName);
	}
}
