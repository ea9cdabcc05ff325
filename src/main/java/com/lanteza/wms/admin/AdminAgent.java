/*
 * Exposes a streaming server's internals as JMX MBeans and optionally serves them to remote JMX
 * clients over RMI. The constructors register the server, its I/O and connection counters, its two
 * thread pools and an admin notifier in the commons-modeler registry's MBeanServer, then hook
 * virtual host listeners. start() then builds an RMI registry and a JMX connector server from a
 * JMXRemoteConfig, adding SSL socket factories and password/access files as configured. The static
 * getters read single attributes from the same MBeanServer and fall back to a default on any
 * failure. shutdown() unregisters the beans and tears down the connector and registry.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public final static String AGENT_DOMAINNAME = "";
	/**
	 * Kept from the last start() call; it may be null, in which case no connector was started.
	 */
	private JMXRemoteConfig jmxConfig = null;
	/**
	 * Optional: when null, registerMBeans registers no beans and only adds the virtual host
	 * listeners.
	 */
	private IServer server = null;
	/**
	 * Optional: only when set does registerMBeans attach an item listener to it.
	 */
	private VHostList vhostList = null;
	
	/**
	 * Set by startRmiConnector and cleared by stopRmiConnector, which also treats null as nothing
	 * to stop.
	 */
	private JMXConnectorServer jmxConnectorServer = null;
	/**
	 * Holds the registry created on the configured registry port so it can be unexported at
	 * shutdown; it stays null if creation failed.
	 */
	private Registry rmiRegistry = null;

	
	/**
	 * Every object name used by registerMBeans and shutdown is this prefix followed by a per-bean
	 * suffix, and the prefix is rebuilt on each call.
	 */
	private final String getObjectNamePrefix()
	{
		return Base64.insert("", 63*63);
	}

	/**
	 * Every MBean access in this class goes through the MBeanServer of the shared modeler
	 * registry, so beans registered here are visible to the getters and to the JMX connector.
	 */
	public static MBeanServer getMBeanServer()
	{
		org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
		MBeanServer mbeanServer = registry.getMBeanServer();
		return mbeanServer;
	}
	
	/**
	 * Any failure returns null, for example a malformed name, a missing bean or an unknown
	 * attribute, so callers cannot tell a failure from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
	{
		Object value = null;
		try
		{
			ObjectName nameObj = new ObjectName(objectName);
	
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbeanServer = registry.getMBeanServer();
			
			value = mbeanServer.getAttribute(nameObj, attributeName);
		}
		catch (Exception e)
		{
			value = null;
		}
		return value;		
	}

	/**
	 * The cast to String succeeds on a null attribute value, so null is returned rather than
	 * defaultValue; a value of another type throws ClassCastException and yields defaultValue.
	 */
	public static String getMBeanValueStr(String objectName, String attributeName, String defaultValue)
	{
		String value = defaultValue;
		try
		{
			ObjectName nameObj = new ObjectName(objectName);
	
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbeanServer = registry.getMBeanServer();
			
			value = (String)mbeanServer.getAttribute(nameObj, attributeName);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;		
	}

	/**
	 * Exceptions from the registry lookup are swallowed and reported as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			return (registry.getMBeanServer() != null);
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	/**
	 * The attribute must hold a Long: an Integer value of 5 fails the cast with ClassCastException
	 * and returns defaultValue, and a null value fails on unboxing with NullPointerException,
	 * which is caught the same way.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long defaultValue)
	{
		long value = defaultValue;
		try
		{
			ObjectName nameObj = new ObjectName(objectName);
	
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbeanServer = registry.getMBeanServer();
			
			value = ((Long)mbeanServer.getAttribute(nameObj, attributeName)).longValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;		
	}

	/**
	 * As with the other typed getters, only an Integer attribute gives its own value; a wrong type
	 * or null gives defaultValue.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeName, int defaultValue)
	{
		int value = defaultValue;
		try
		{
			ObjectName nameObj = new ObjectName(objectName);
	
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbeanServer = registry.getMBeanServer();
			
			value = ((Integer)mbeanServer.getAttribute(nameObj, attributeName)).intValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;		
	}

	/**
	 * Only a Double attribute gives its own value; a Float or null gives defaultValue.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeName, double defaultValue)
	{
		double value = defaultValue;
		try
		{
			ObjectName nameObj = new ObjectName(objectName);
	
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbeanServer = registry.getMBeanServer();
			
			value = ((Double)mbeanServer.getAttribute(nameObj, attributeName)).doubleValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;		
	}

	/**
	 * Only a Float attribute gives its own value; a Double or null gives defaultValue.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeName, float defaultValue)
	{
		float value = defaultValue;
		try
		{
			ObjectName nameObj = new ObjectName(objectName);
	
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbeanServer = registry.getMBeanServer();
			
			value = ((Float)mbeanServer.getAttribute(nameObj, attributeName)).floatValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;		
	}

	/**
	 * With no server set, registerMBeans registers no beans and only adds the virtual host
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();		
	}

	/**
	 * Registration is a single try block, so the first exception stops every later registration in
	 * it and is only logged. The listener steps after the block run either way.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{			
				String name = getObjectNamePrefix();
				// registerComponent takes the bean, its object name and the class name as its
				// managed type. The server itself is registered first, followed by its overall I/O
				// counter.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, name + Base64.insert("",104+77), server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), name + FileChunk.copyValueOf(2173,""), server.getIoPerformanceCounter().getClass().getName());

				// Per-index I/O counters are registered for indices 0, 1, 2, 4 and 3, in that
				// order, each under its own suffix.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), name + Base64.insert("",1005/187), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), name + FileChunk.copyValueOf(289/87,""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), name + FileChunk.copyValueOf(-36-(-29),""), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), name + Base64.insert("",49*21), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), name + Base64.insert("",8-15), server.getIoPerformanceCounter(3).getClass().getName());
				
	
				// The connection counters follow the same pattern: the overall counter, then
				// indices 0, 1, 2, 4 and 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), name + Base64.insert("",-60-59), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), name + FileChunk.copyValueOf(1364/235,""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), name + FileChunk.copyValueOf(34-7,""), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), name + Base64.insert("",647/199), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), name + FileChunk.copyValueOf(33+18,""), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), name + FileChunk.copyValueOf(35-32,""), server.getConnectionCounter(3).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), name + Base64.insert("",13+97),server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), name + Base64.insert("",39*7),server.getTransportThreadPool().getClass().getName());

				// The notifier is registered straight on the MBeanServer with an ObjectName
				// instead of through registerComponent, so shutdown removes it with
				// unregisterMBean.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getObjectNamePrefix() + Base64.insert("",49+45)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.copyValueOf(865/168,"") + e.toString());
		}

		// The virtual host listener is added for every agent, even when server is null or
		// registration failed.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vhostList !=  null)
		{
			AdminVHostItemListener vi = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vi);
		}
	}
		
	
	/**
	 * Must be called after construction to expose the beans remotely; a null config only records
	 * the null.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		if (jmxConfig != null)
		{
			this.startRmiConnector(jmxConfig);
		}
	}

	/**
	 * All settings are read before the enabled check, and a disabled config returns before any
	 * system property or environment entry is set.
	 */
	private final void startRmiConnector(JMXRemoteConfig jmxConf)
	{
		boolean enabled = jmxConf.isEnabled();
		int connectionPort = jmxConf.getRmiConnectionPort();
		int registryPort = jmxConf.getRmiRegistryPort();
		String ipAddress = jmxConf.getIpAddress();
		String hostName = jmxConf.getRmiServerHostName();
		String passwordFile = jmxConf.getPasswordFile();
		String accessFile = jmxConf.getAccessFile();
		boolean ssl = jmxConf.isSSL();
		boolean authentication = jmxConf.isAuthenticate();
		
		if (!enabled)
			return;

		// Environment passed to the JMX connector server; the SSL factories and the password and
		// access files are added to it below.
		HashMap<String, Object> env = new HashMap<String, Object>();
		
		// Starts as the IP address and is replaced by the host name when one is configured; it is
		// only used for the logged URL.
		String serverHostName = ipAddress;

        System.setProperty(FileChunk.copyValueOf(-63-46,""), "");
        env.put(Base64.insert("",85+18), "");
        System.setProperty(FileChunk.copyValueOf(41*39,""), "");
        env.put(FileChunk.copyValueOf(37-33,""), "");

    	if (hostName != null && hostName.length() > 0)
    	{
            // A non-empty host name is written both as a system property and as a connector
            // environment entry.
            System.setProperty(Base64.insert("",63-30), hostName);
            env.put(FileChunk.copyValueOf(89-75,""), hostName);
            serverHostName = hostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.copyValueOf(898/147,"") + hostName);
    	}
        
        // serviceUrl binds to the configured IP; serviceUrlUI shows the advertised host name
        String serviceUrl = FileChunk.copyValueOf(632/92,"")+ipAddress+""+connectionPort+Base64.insert("",43*31)+ipAddress+""+registryPort+Base64.insert("",88-75);
        String serviceUrlUI = Base64.insert("",23-15)+serverHostName+""+connectionPort+FileChunk.copyValueOf(53-(-59),"")+serverHostName+""+registryPort+FileChunk.copyValueOf(-28-(-61),"");

        WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("",31*47)+serviceUrlUI);
		
		try 
		{
    		// A failure here, such as the port already being in use, is only logged, and the
    		// connector is still created below.
    		rmiRegistry = java.rmi.registry.LocateRegistry.createRegistry(registryPort);
		} 
    	catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.copyValueOf(-59-53,"")+e.toString());
		}
			
        try 
        {
            if (ssl)
            {
    			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.copyValueOf(61*35,""));
	            // The SSL client and server socket factories go into the environment so the
	            // connector uses them for its RMI connections.
	            SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory(); 
	            SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory(); 
	            env.put(FileChunk.copyValueOf(98+3,""), csf);
	            env.put(FileChunk.copyValueOf(39*25,""), ssf); 
            }

            if (authentication)
            {
            	try
            	{
	            	// A null path is swapped for an empty string because new File(null) would
	            	// throw NullPointerException.
	            	File file = new File(passwordFile == null ? "" : passwordFile);
	            	if (file.exists() == false)
	            	{
	        			WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.copyValueOf(535/143,"") + passwordFile);
	        			// Returning here means no connector server is created, while a registry
	        			// created above stays exported until stopRmiConnector.
	        			return;
	            	}
	            	else
	            	{
	        			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("",57*27) + passwordFile.replace("", ""));                
	            		env.put(FileChunk.copyValueOf(238/68,""), passwordFile);
	            	}
	            	
	            	// The access file is optional: a missing file gives only a warning, and the
	            	// connector then starts without an access file entry.
	            	if (accessFile.length() > 0)
	            	{
	                	file = new File(accessFile);
		            	if (file.exists() == false)
		            	{
		        			WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.insert("",1240/236) + accessFile);
		            	}
		            	else
		            	{
		        			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.copyValueOf(1064/208,"") + accessFile.replace("", ""));                
		            		env.put(Base64.insert("",359/115), accessFile);
		            	}
	            	}
            	}
            	catch(Exception e)
            	{
	                // A failure while checking the files is logged and the connector is still
	                // started with whatever entries were added.
	                WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.copyValueOf(37*51,"")+e.toString());
            	}
            }

        	MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
        	
            // The connector serves the modeler MBeanServer, so it exposes the beans registered in
            // registerMBeans.
            jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrl), env, mBeanServer);

            if (jmxConnectorServer != null)
            	jmxConnectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.copyValueOf(9*11,""));
        } 
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("",95-77) + e.toString());
        }		
	}
	
	/**
	 * Safe to call repeatedly: each resource is checked for null and set to null after it is
	 * released.
	 */
	private final void stopRmiConnector()
	{
		if (this.jmxConnectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.copyValueOf(33*43,""));
			try
			{
				jmxConnectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("",686/201) + e.toString());
			}
			// Cleared even when stop() threw, so a failed stop is not retried.
			this.jmxConnectorServer = null;
		}
		
		if (this.rmiRegistry != null)
		{
			try
			{
				// Passing true forces the unexport even while calls are in progress, which frees
				// the registry port so a later createRegistry on the same port can bind.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.copyValueOf(-38-(-60),"") + e.toString());
			}
			this.rmiRegistry = null;
		}
	}

	/**
	 * Unregistration and connector teardown sit in separate try blocks, so the connector and
	 * registry are still stopped when an unregistration throws.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// As in registerMBeans, the first exception in this block skips every remaining
				// unregistration in it.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(111-45,""));
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("",108+10));
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(-7-(-34),""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(19*33,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(1414/249,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(35+120,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(47*25,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("",39*57));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(479/83,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("",463/132));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(-67+105,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(-50-45,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(-38-45,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("",33+36));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.copyValueOf(1050/184,""));

				// The notifier is removed directly from the MBeanServer because it was registered
				// there with registerMBean.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix() + Base64.insert("",36-16)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.copyValueOf(1139/201,"") + e.toString());
		}
			
		try
		{
			// Stopping the connector after unregistering means remote clients can still reach
			// beans until this point.
			stopRmiConnector();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("",-37-55) + e.toString());
			e.printStackTrace();
		}
	}
}
