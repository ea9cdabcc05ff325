/*
 * Resolves the server home, configuration home, configuration URL and native library directory,
 * then starts the server. Each getter first uses the value from its setter, if one ran. Otherwise
 * it reads a system property with a fallback and caches the result in a static field. main applies
 * its command-line overrides before calling startServer, so those overrides take precedence over
 * the system properties.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;

public class Bootstrap
{
	public static final int HOME_APPLICATION = 1;
	public static final int HOME_CONFIG = 2;

	private static String serverHome = null;
	private static String configHome = null;
	private static String configURL = null;
	private static String nativeLibPath = null;

	/**
	 * HOME_CONFIG returns the config home, which falls back to the server home when
	 * "lanteza.confighome" is unset. Any other type returns the server home, which defaults to the
	 * absolute path of the working directory. Once a value is cached, later property changes are
	 * ignored, and setting the server home does not change a config home that is already cached.
	 */
	public static synchronized String getServerHome(int type)
	{
		if (serverHome == null)
			serverHome = System.getProperty("lanteza.home", new File(".").getAbsolutePath());
		if (type == HOME_CONFIG)
		{
			if (configHome == null)
				configHome = System.getProperty("lanteza.confighome", serverHome);
			return configHome;
		}
		return serverHome;
	}

	public static synchronized void setServerHome(String home)
	{
		serverHome = home;
	}

	public static synchronized void setConfigHome(String home)
	{
		configHome = home;
	}

	public static synchronized String getConfigURL()
	{
		if (configURL == null)
			configURL = System.getProperty("lanteza.configurl");
		return configURL;
	}

	public static synchronized void setConfigURL(String url)
	{
		configURL = url;
	}

	/**
	 * True when a configuration URL came from setConfigURL or from the "lanteza.configurl"
	 * property.
	 */
	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static synchronized String getNativeLibPath()
	{
		// The default is the application home plus "lib-native". For example, a home of "/opt/wms"
		// on a Unix-like system gives "/opt/wms/lib-native".
		if (nativeLibPath == null)
			nativeLibPath = System.getProperty("lanteza.nativelib", getServerHome(HOME_APPLICATION) + File.separator + "lib-native");
		return nativeLibPath;
	}

	public static synchronized void setNativeLibPath(String path)
	{
		nativeLibPath = path;
	}

	public static void main(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			// Each recognized flag takes the following argument as its value. A flag with no value
			// after it, and any unknown argument, is skipped without an error.
			if (arg.equals("-home") && i + 1 < args.length)
				setServerHome(args[++i]);
			else if (arg.equals("-confighome") && i + 1 < args.length)
				setConfigHome(args[++i]);
			else if (arg.equals("-configurl") && i + 1 < args.length)
				setConfigURL(args[++i]);
			else if (arg.equals("-nativelib") && i + 1 < args.length)
				setNativeLibPath(args[++i]);
		}

		try
		{
			// If startup throws, the failure is logged and the process exits with status 1.
			Server.getInstance().startServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Bootstrap.class).error("Bootstrap.main: server not started: " + e.toString());
			System.exit(1);
		}
	}
}
