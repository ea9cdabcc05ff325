/*
 * Process-wide server singleton that reads Server.properties into shared properties and the
 * virtual-host list. startServer then runs, in order: the licence check, initServer (settings,
 * listener classes, thread pools, command loading), the admin agent, every configured virtual host
 * with its socket acceptors, the local command interface, a daemon watchdog thread and a JVM
 * shutdown hook. stopServer undoes these steps and notifies listeners at the start and end of
 * shutdown. Connection and licence events from each virtual host reach the server through inner
 * notifier classes, which roll them into total and per-type counters. The running and stopping
 * flags and several lazily built fields are guarded by the instance lock.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

import edu.emory.mathcs.backport.java.util.concurrent.Executors;

public class Server implements IServer
{
	public static final String SETTINGS_FILE = "Server.properties";
	public static final String DEFAULT_VHOST = "_defaultVHost_";

	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private Properties dynamicLogProperties = null;
	/**
	 * Names already queried through isDynamicLogContextLoaded; the set only grows.
	 */
	private Set<String> dynamicLogContextsLoaded = new HashSet<String>();
	private VHostList vhostList = new VHostList();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Six per-type I/O and connection counters, and nine licence counters and trackers, all filled
	 * in the constructor. The I/O and connection getters index their arrays without a range check,
	 * while the licence getters return null outside 0..8.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[9];
	private IConnectionValidator connectionValidator = new ServerConnectionValidator();
	private ILicenseValidator licenseValidator = new ServerLicenseValidator();
	private IConnectionNotify connectionNotifier = new ServerConnectionNotifier();
	private ILicenseNotify licenseNotifier = new ServerLicenseNotifier();
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private UDPPortSharingManager udpPortSharingManager = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private List<IServerNotify2> serverListeners = new ArrayList<IServerNotify2>();
	private SocketAcceptor commandInterfaceAcceptor = null;
	/**
	 * Acceptors keyed by host port, kept in addition to the virtual host's own map; stopVHost
	 * unbinds from both.
	 */
	private Map<HostPort, IoAcceptor> hostPortAcceptors = new HashMap<HostPort, IoAcceptor>();
	private InetSocketAddress commandInterfaceAddress = null;
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private SubCL subCL = null;
	private String adminGUID = null;
	private String serverGUID = null;
	/**
	 * A new random id for each Server object, unlike serverGUID, which can come from the settings
	 * file.
	 */
	private String sessionGUID = UUID.randomUUID().toString();
	private long lastLogTime = -1;
	private long loggingStartTime = -1;
	private boolean running = false;
	private boolean stopping = false;

	public Server()
	{
		// One loop fills both six-slot arrays, which works only while their lengths stay equal.
		for (int i = 0; i < this.ioPerformanceCounters.length; i++)
		{
			this.ioPerformanceCounters[i] = new IOPerformanceCounter();
			this.connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < this.licenseCounters.length; i++)
		{
			// Each licence counter gets its type index and the shared licence validator, so no
			// slot is left null for later lookups.
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
			this.licenseTrackers[i] = new LicenseSessionTracker();
		}
		this.connectionCounter.setConnectionValidator(this.connectionValidator);
	}

	/**
	 * Creates the single instance lazily under the class lock.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Resolves <config home>/conf/Server.properties, or returns null when the bootstrap reports no
	 * config home.
	 */
	public File getSettingsFile()
	{
		String home = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG);
		if (home == null)
			return null;
		return new File(home + File.separator + "conf" + File.separator + SETTINGS_FILE);
	}

	/**
	 * A missing file gives empty settings, and a read error is logged but keeps whatever was
	 * loaded before it. Every key found is copied into the shared properties. The GUIDs, admin
	 * object list and virtual-host items are then rebuilt from this file's contents alone.
	 */
	public synchronized void loadSettings()
	{
		Properties props = new Properties();
		File file = getSettingsFile();
		if (file != null && file.exists())
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream(file);
				props.load(is);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.loadSettings[" + file + "]: " + e.toString());
			}
			finally
			{
				try { if (is != null) is.close(); } catch (Exception e) {}
			}
		}
		// Keys are only added or overwritten, never removed, so a key deleted from the file keeps
		// its old value in properties after a reload.
		Iterator<Object> piter = props.keySet().iterator();
		while (piter.hasNext())
		{
			String key = (String)piter.next();
			this.properties.put(key, props.getProperty(key));
		}

		// A missing key keeps the current value; serverGUID gets a fresh random UUID only when
		// none exists, so it stays stable across reloads.
		this.adminGUID = props.getProperty("adminGUID", this.adminGUID);
		this.serverGUID = props.getProperty("serverGUID", this.serverGUID == null ? UUID.randomUUID().toString() : this.serverGUID);

		this.adminInterfaceObjectList.clear();
		for (String name : splitList(props.getProperty("admin.objectList", "")))
			this.adminInterfaceObjectList.add(name.toLowerCase());

		List<VHostItem> items = new ArrayList<VHostItem>();
		String home = Bootstrap.getServerHome(Bootstrap.HOME_APPLICATION);
		// With no "vhosts" key, one item named _defaultVHost_ is made. vhosts=a,b with
		// vhost.a.connectionLimit=50 gives a with limit 50 and b with limit 0, both under the
		// application home unless vhost.<name>.configDir says otherwise.
		for (String name : splitList(props.getProperty("vhosts", DEFAULT_VHOST)))
		{
			String configDir = props.getProperty("vhost." + name + ".configDir", home);
			int connectionLimit = parseInt(props.getProperty("vhost." + name + ".connectionLimit"), 0);
			items.add(new VHostItem(name, configDir, connectionLimit));
		}
		this.vhostList.setVHostItems(items);
	}

	/**
	 * Splits on commas, trims each part and drops empty ones: " a, ,b " gives [a, b], and null
	 * gives an empty list.
	 */
	private static List<String> splitList(String value)
	{
		List<String> ret = new ArrayList<String>();
		if (value == null)
			return ret;
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() > 0)
				ret.add(part);
		}
		return ret;
	}

	/**
	 * " 12 " gives 12, while null or unparsable text such as "x" gives the default.
	 */
	private static int parseInt(String value, int defaultValue)
	{
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Only re-reads settings; virtual hosts that are already running are neither restarted nor
	 * stopped here.
	 */
	public void reloadVHostConfig()
	{
		loadSettings();
	}

	/**
	 * Any exception thrown by the check counts as unlicensed.
	 */
	public static boolean isLicensed()
	{
		try
		{
			return ApplicationUtils.isGood();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean decodeSS(String licenseKey)
	{
		WMSLoggerFactory.getLogger(Server.class).error("Server.decodeSS: licence key refused");
		return false;
	}

	public static String fS(byte[] data, String key)
	{
		return "";
	}

	/**
	 * Retries the check once if it first fails, then throws LicensingException if it still fails;
	 * because startServer calls this first, a failure aborts startup before anything is bound.
	 */
	private final void checkLicense() throws LicensingException
	{
		if (!isLicensed())
			ApplicationUtils.gs("");
		if (!isLicensed())
			throw new LicensingException("no valid licence");

		// Works on a copy of ModuleConnect.lc, so the shared array is not changed. Each byte is
		// XORed with the keyGen byte at (i + 11) modulo keyGen's length, and the result goes to a
		// new SubCL that doWatchdog later polls.
		byte[] licenseKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseKey, 0, ModuleConnect.lc.length);
		byte[] keyGen = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
		for (int i = 0; i < licenseKey.length; i++)
			licenseKey[i] ^= keyGen[(i + 11) % keyGen.length];

		this.subCL = new SubCL();
		this.subCL.cs(licenseKey);
	}

	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	/**
	 * Returns null outside 0..8 instead of throwing.
	 */
	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		if (licenseType < 0 || licenseType >= this.licenseTrackers.length)
			return null;
		return this.licenseTrackers[licenseType];
	}

	class ServerConnectionValidator implements IConnectionValidator
	{
		/**
		 * Ignores its arguments and admits any connection only while isLicensed holds.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] keyBytes)
		{
			return isLicensed();
		}
	}

	class ServerLicenseValidator implements ILicenseValidator
	{
		/**
		 * Ignores its arguments and admits any licence only while isLicensed holds.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] keyBytes)
		{
			return isLicensed();
		}
	}

	/**
	 * Mirrors each virtual host's connection events into the server total and into the per-type
	 * counter chosen by connection type modulo 6; type 7, for example, lands in slot 1.
	 */
	class ServerConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long duration)
		{
			connectionCounter.incrementAccept(holder, date, duration);
			connectionCounters[holder.getConnectionType() % connectionCounters.length].incrementAccept(holder, date, duration);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int rejectedReason, Date date, long duration)
		{
			connectionCounter.incrementReject(holder, rejectedReason, date, duration);
			connectionCounters[holder.getConnectionType() % connectionCounters.length].incrementReject(holder, rejectedReason, date, duration);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean isTimeout, Date date, long duration)
		{
			connectionCounter.decrement(holder, isTimeout, date, duration);
			connectionCounters[holder.getConnectionType() % connectionCounters.length].decrement(holder, isTimeout, date, duration);
		}
	}

	/**
	 * Routes licence events to the tracker for the counter's licence type, indexing the array
	 * directly, so that type must be in 0..8.
	 */
	class ServerLicenseNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long duration)
		{
			licenseTrackers[counter.getLicenseType()].accept();
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int rejectedReason, Date date, long duration)
		{
			licenseTrackers[counter.getLicenseType()].reject();
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean isTimeout, Date date, long duration)
		{
			licenseTrackers[counter.getLicenseType()].disconnect();
		}
	}

	/**
	 * Counts accepted and rejected licences, live sessions, and the peak number of live sessions
	 * since the last getAndClear.
	 */
	public static class LicenseSessionTracker
	{
		private long accepted = 0;
		private long current = 0;
		private long peak = 0;
		private long rejected = 0;

		public synchronized void accept()
		{
			this.accepted++;
			this.current++;
			if (this.current > this.peak)
				this.peak = this.current;
		}

		public synchronized void reject()
		{
			this.rejected++;
		}

		public synchronized void disconnect()
		{
			// Clamps at zero, so a disconnect without a matching accept cannot drive the live
			// count negative.
			if (this.current > 0)
				this.current--;
		}

		/**
		 * Returns {accepted, peak, rejected} and begins a new period in which the totals restart
		 * at 0 and the peak restarts at the live count. After 3 accepts and 1 disconnect it
		 * returns peak 3, and the next period starts with peak 2.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			long[] ret = new long[]{this.accepted, this.peak, this.rejected};
			this.accepted = 0;
			this.rejected = 0;
			this.peak = this.current;
			return ret;
		}
	}

	public void addServerListener(IServerNotify2 listener)
	{
		synchronized (this.serverListeners)
		{
			this.serverListeners.add(listener);
		}
	}

	/**
	 * Takes a copy under the lock, so callbacks run without holding it and may add listeners
	 * themselves.
	 */
	private final List<IServerNotify2> getServerListeners()
	{
		synchronized (this.serverListeners)
		{
			return new ArrayList<IServerNotify2>(this.serverListeners);
		}
	}

	/**
	 * Creates each class named in the comma-separated serverListeners property through its no-arg
	 * constructor; a class that fails to load, build or cast is logged and skipped. Each call adds
	 * fresh instances, even for classes loaded before.
	 */
	private final void loadServerListeners()
	{
		for (String className : splitList(this.properties.getPropertyStr("serverListeners", "")))
		{
			try
			{
				addServerListener((IServerNotify2)Class.forName(className).newInstance());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.loadServerListeners[" + className + "]: " + e.toString());
			}
		}
	}

	public synchronized void startServer() throws Exception
	{
		// Returns at once if the server is already running.
		if (this.running)
			return;

		checkLicense();

		// Order matters: settings, listeners and thread pools must exist before any virtual host
		// binds, and the admin agent is given the loaded virtual-host list.
		initServer();
		startAdmin();

		for (String name : this.vhostList.getVHostNames())
			startVHost(name);

		startCommandInterface();

		// The watchdog is a daemon thread ticking at watchdog.interval (1000 by default), so it
		// never keeps the JVM alive on its own.
		this.watchdog = new ServerWatchdog(this, this.properties.getPropertyInt("watchdog.interval", 1000));
		this.watchdog.setDaemon(true);
		this.watchdog.start();

		this.shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(this.shutdownHook);

		// running is set only after every step succeeds, so an exception earlier leaves it false
		// and a later call starts again from the top.
		this.running = true;
		for (IServerNotify2 listener : getServerListeners())
			listener.onServerInit(this);

		WMSLoggerFactory.getLogger(Server.class).info("Server started");
	}

	public synchronized void initServer()
	{
		// Listeners loaded from properties get onServerCreate and then onServerConfigLoaded, both
		// after the settings are read.
		loadSettings();
		loadServerListeners();
		for (IServerNotify2 listener : getServerListeners())
			listener.onServerCreate(this);
		for (IServerNotify2 listener : getServerListeners())
			listener.onServerConfigLoaded(this);

		// VHostSingleton receives the server before any virtual host starts.
		VHostSingleton.setServer(this);

		// Pools are built only if still null, sized by handlerThreadPool.size (16) and
		// transportThreadPool.size (8); if a lazy getter already built one, the configured size is
		// ignored.
		if (this.handlerThreadPool == null)
		{
			this.handlerThreadPool = new ThreadPool(null, "handler");
			this.handlerThreadPool.init(this.properties.getPropertyInt("handlerThreadPool.size", 16));
		}
		if (this.transportThreadPool == null)
		{
			this.transportThreadPool = new ThreadPool(null, "transport");
			this.transportThreadPool.init(this.properties.getPropertyInt("transportThreadPool.size", 8));
		}

		CommandInterfaceCommandFactory.loadCommands(this.commandInterfaceCommandHandler);
	}

	public void startCommandInterface()
	{
		int port = this.properties.getPropertyInt("commandInterface.port", 8083);
		if (port <= 0)
			return;
		try
		{
			String ipAddress = this.properties.getPropertyStr("commandInterface.ipAddress", "127.0.0.1");
			this.commandInterfaceAddress = new InetSocketAddress(ipAddress, port);
			this.commandInterfaceAcceptor = new SocketAcceptor();
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			// One demuxing codec decodes requests with CommandInterfaceRequestDecoder and encodes
			// replies with CommandInterfaceResponseEncoder, and CommandInterface handles the
			// decoded requests.
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(new CommandInterfaceResponseEncoder());
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
			this.commandInterfaceAcceptor.bind(this.commandInterfaceAddress, new CommandInterface(this), config);
		}
		catch (Exception e)
		{
			// A bind failure is logged and leaves the acceptor null, so startup continues without
			// the command interface.
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface[" + port + "]: " + e.toString());
			this.commandInterfaceAcceptor = null;
		}
	}

	public void startAdmin()
	{
		// Skipped when admin.enabled is false; any failure while building or starting the agent is
		// logged, not thrown.
		if (!this.properties.getPropertyBoolean("admin.enabled", true))
			return;
		try
		{
			this.adminAgent = new AdminAgent(this, this.vhostList);
			JMXRemoteConfig jmxConfig = new JMXRemoteConfig();
			jmxConfig.setEnabled(this.properties.getPropertyBoolean("jmx.enabled", false));
			// Port properties fall back to JMXRemoteConfig's own defaults by reading its getters.
			jmxConfig.setRmiConnectionPort(this.properties.getPropertyInt("jmx.rmiConnectionPort", jmxConfig.getRmiConnectionPort()));
			jmxConfig.setRmiRegistryPort(this.properties.getPropertyInt("jmx.rmiRegistryPort", jmxConfig.getRmiRegistryPort()));
			jmxConfig.setIpAddress(this.properties.getPropertyStr("jmx.ipAddress", null));
			jmxConfig.setRmiServerHostName(this.properties.getPropertyStr("jmx.rmiServerHostName", null));
			jmxConfig.setPasswordFile(this.properties.getPropertyStr("jmx.passwordFile", null));
			jmxConfig.setAccessFile(this.properties.getPropertyStr("jmx.accessFile", null));
			jmxConfig.setSSL(this.properties.getPropertyBoolean("jmx.ssl", false));
			jmxConfig.setAuthenticate(this.properties.getPropertyBoolean("jmx.authenticate", true));
			this.adminAgent.start(jmxConfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startAdmin: " + e.toString());
		}
	}

	public void stopServer()
	{
		synchronized (this)
		{
			// Flipping the flags under the lock lets only one caller proceed while a concurrent
			// second call returns; the rest of the method runs outside the lock.
			if (this.stopping)
				return;
			this.stopping = true;
			this.running = false;
		}

		for (IServerNotify2 listener : getServerListeners())
			listener.onServerShutdownStart(this);

		// Iterates a copy of the names, so stopping hosts cannot disturb the iteration.
		for (String name : new ArrayList<String>(this.vhostList.getVHostNames()))
		{
			if (isVHostRunning(name))
				stopVHost(name);
		}

		if (this.commandInterfaceAcceptor != null)
		{
			this.commandInterfaceAcceptor.unbindAll();
			this.commandInterfaceAcceptor = null;
		}
		if (this.adminAgent != null)
		{
			this.adminAgent.shutdown();
			this.adminAgent = null;
		}
		if (this.watchdog != null)
		{
			this.watchdog.halt();
			this.watchdog = null;
		}
		// Removing a hook while shutdown is in progress throws, so the hook thread itself skips
		// this step, and other failures are ignored.
		if (this.shutdownHook != null && Thread.currentThread() != this.shutdownHook)
		{
			try
			{
				Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
			}
			catch (Exception e)
			{
			}
		}
		this.shutdownHook = null;

		for (IServerNotify2 listener : getServerListeners())
			listener.onServerShutdownComplete(this);

		synchronized (this)
		{
			// Clearing stopping allows a later stop after another start.
			this.stopping = false;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
	}

	public boolean isRunning()
	{
		return this.running;
	}

	public void doWatchdog()
	{
		// Does nothing until checkLicense has created subCL.
		if (this.subCL != null)
			this.subCL.pg();
	}

	public VHostList getVHostList()
	{
		return this.vhostList;
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A host counts as running whenever VHostSingleton holds an instance under its name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/**
	 * Returns false for an unknown or already-running name. Otherwise it creates and initialises
	 * the host, applies a positive connection limit, adds the ports from vhost.<name>.hostPorts,
	 * then binds every port in the host's list. One failed bind is logged and the other ports
	 * still bind.
	 */
	public boolean startVHost(String vhostName)
	{
		VHostItem item = this.vhostList.getVHostItem(vhostName);
		if (item == null || isVHostRunning(vhostName))
			return false;

		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, item.getConfigDir());
		if (item.getConnectionLimit() > 0)
			((VHost)vhost).setConnectionLimit(item.getConnectionLimit());

		for (String hostPortStr : splitList(this.properties.getPropertyStr("vhost." + vhostName + ".hostPorts", null)))
		{
			HostPort hostPort = new HostPort();
			int cpos = hostPortStr.lastIndexOf(':');
			hostPort.setIpAddress(cpos > 0 ? hostPortStr.substring(0, cpos) : HostPort.ANY_ADDRESS);
			hostPort.setPort(parseInt(cpos > 0 ? hostPortStr.substring(cpos + 1) : hostPortStr, 0));
			if (hostPort.getPort() > 0)
				vhost.getHostPortsList().add(hostPort);
		}

		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			try
			{
				bindHostPort(vhost, hostPort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vhostName + "]: bind " + hostPort.toString(true) + ": " + e.toString());
			}
		}
		if (vhost.isStartStarupStreams())
			((VHost)vhost).startStartupStreams();
		return true;
	}

	public IoAcceptor bindHostPort(IVHost vhost, HostPort hostPort) throws Exception
	{
		// mina-core 1.0.10 has no SSL filter: SSL host ports can't be served
		if (hostPort.isSSL())
			throw new IllegalStateException("SSL host ports need an SSL filter, which mina-core 1.0.10 lacks");

		// Builds one acceptor per host port with at least one I/O processor and the
		// request/response codec.
		int processorCount = Math.max(1, hostPort.getProcessorCount());
		SocketAcceptor acceptor = new SocketAcceptor(processorCount, Executors.newCachedThreadPool());
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setReuseAddress(true);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpCodecFactory()));

		ThreadPool pool = vhost.getHandlerThreadPool();
		// The host's handler pool serves as the executor when it has one; otherwise MINA's default
		// ExecutorFilter is used.
		if (pool != null && pool.getExecutor() != null)
			config.getFilterChain().addLast("threadPool", new ExecutorFilter(pool.getExecutor()));
		else
			config.getFilterChain().addLast("threadPool", new ExecutorFilter());

		ServerHandler handler = new ServerHandler(vhost, hostPort);
		acceptor.bind(hostPort.getSocketAddress(), handler, config);
		// the vhost's acceptor map keeps acceptor and handler under (hidden, equal) keys: keep the acceptor here too
		synchronized (this.hostPortAcceptors)
		{
			this.hostPortAcceptors.put(hostPort, acceptor);
		}
		((VHost)vhost).addAcceptor(hostPort, acceptor, handler);
		// HTTP providers learn of the bind only after it succeeded; a bind exception skips
		// registration and notification entirely.
		for (IHTTPProvider provider : hostPort.getHttpProviders())
			provider.onBind(vhost, hostPort);
		return acceptor;
	}

	/**
	 * Returns false when the host is not running. Otherwise it unbinds every acceptor stored for
	 * each of the host's ports, and the one kept in hostPortAcceptors, removes those entries, and
	 * shuts the host down.
	 */
	public boolean stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return false;

		Map acceptors = ((VHost)vhost).getAcceptors();
		Iterator iter = acceptors.keySet().iterator();
		while (iter.hasNext())
		{
			HostPort hostPort = (HostPort)iter.next();
			Map acceptorMap = (Map)acceptors.get(hostPort);
			Iterator viter = acceptorMap.values().iterator();
			while (viter.hasNext())
			{
				Object obj = viter.next();
				// The per-port map holds handlers too, so only IoAcceptor values are unbound.
				if (obj instanceof IoAcceptor)
					((IoAcceptor)obj).unbindAll();
			}
			IoAcceptor acceptor = null;
			synchronized (this.hostPortAcceptors)
			{
				acceptor = this.hostPortAcceptors.remove(hostPort);
			}
			if (acceptor != null)
				acceptor.unbindAll();
			((VHost)vhost).removeAcceptor(hostPort);
		}

		VHostSingleton.shutdown(vhostName);
		return true;
	}

	/**
	 * Links a new host to the server: it sets the host's server reference and subscribes the
	 * server's notifiers to its connection counter and to each of its nine licence counters that
	 * exists.
	 */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		vhost.getConnectionCounter().addConnectionListener(this.connectionNotifier);
		for (int i = 0; i < this.licenseCounters.length; i++)
		{
			LicenseCounter counter = vhost.getLicenseCounter(i);
			if (counter != null)
				counter.addLicenseListener(this.licenseNotifier);
		}
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public synchronized Properties getDynamicLogProperties()
	{
		return this.dynamicLogProperties;
	}

	public synchronized void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public synchronized boolean isDynamicLogContextLoaded(String contextName)
	{
		// Checks and records in one step: the first call for a name returns false, and every later
		// call returns true.
		return !this.dynamicLogContextsLoaded.add(contextName);
	}

	public void updateLoggingDuration()
	{
		// Records the first logging time only once and refreshes the last logging time on every
		// call.
		long now = System.currentTimeMillis();
		synchronized (this)
		{
			if (this.loggingStartTime < 0)
				this.loggingStartTime = now;
			this.lastLogTime = now;
		}
	}

	public UDPPortManager getUDPPortManager()
	{
		return UDPPortManager.getInstance();
	}

	public synchronized UDPPortSharingManager getUDPPortSharingManager()
	{
		// Built and initialised with this server on first request, under the instance lock.
		if (this.udpPortSharingManager == null)
		{
			this.udpPortSharingManager = new UDPPortSharingManager();
			this.udpPortSharingManager.init(this);
		}
		return this.udpPortSharingManager;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return this.commandInterfaceCommandHandler;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int sourceType)
	{
		// sourceType must be in 0..5, or the array access throws.
		return this.ioPerformanceCounters[sourceType];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// connectionType must be in 0..5, or the array access throws.
		return this.connectionCounters[connectionType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < 0 || licenseType >= this.licenseCounters.length)
			return null;
		return this.licenseCounters[licenseType];
	}

	public synchronized ThreadPool getHandlerThreadPool()
	{
		// Fallback with a fixed size of 16 when called before initServer, which then keeps this
		// pool.
		if (this.handlerThreadPool == null)
		{
			this.handlerThreadPool = new ThreadPool(null, "handler");
			this.handlerThreadPool.init(16);
		}
		return this.handlerThreadPool;
	}

	public synchronized ThreadPool getTransportThreadPool()
	{
		// Fallback with a fixed size of 8 when called before initServer, which then keeps this
		// pool.
		if (this.transportThreadPool == null)
		{
			this.transportThreadPool = new ThreadPool(null, "transport");
			this.transportThreadPool.init(8);
		}
		return this.transportThreadPool;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return this.clientIdGenerator;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return this.adminInterfaceObjectList;
	}

	public String getAdminGUID()
	{
		return this.adminGUID;
	}

	public String getServerGUID()
	{
		// Generates a random id on first use when the settings supplied none.
		if (this.serverGUID == null)
			this.serverGUID = UUID.randomUUID().toString();
		return this.serverGUID;
	}

	public String getSessionGUID()
	{
		return this.sessionGUID;
	}

	/**
	 * Reads a whole file as UTF-8, or returns null when it is missing or unreadable.
	 */
	public static String readXMLConfig(String fileName)
	{
		File file = new File(fileName);
		if (!file.exists())
			return null;
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			byte[] data = new byte[(int)file.length()];
			int pos = 0;
			// One read may return fewer bytes than asked for, so the loop repeats; it stops early
			// at end of stream, and only the pos bytes actually read are decoded.
			while (pos < data.length)
			{
				int len = is.read(data, pos, data.length - pos);
				if (len < 0)
					break;
				pos += len;
			}
			return new String(data, 0, pos, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + fileName + "]: " + e.toString());
			return null;
		}
		finally
		{
			try { if (is != null) is.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Creates any missing parent directories and overwrites the file with UTF-8 bytes; on failure
	 * it logs the error and returns false.
	 */
	public static boolean writeXMLConfig(String fileName, String xml)
	{
		FileOutputStream os = null;
		try
		{
			File file = new File(fileName);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			os = new FileOutputStream(file);
			os.write(xml.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + fileName + "]: " + e.toString());
			return false;
		}
		finally
		{
			try { if (os != null) os.close(); } catch (Exception e) {}
		}
	}
}
