/*
 * Runs one virtual host of the media server. It owns the host's clients keyed by integer id, the
 * loaded applications keyed by name, the network acceptors per host port, and the per-host
 * counters, thread pools and transport contexts. init loads the per-host configuration from files
 * under the home path, or from a configuration URL, and then starts a watchdog thread, thread
 * pools, idle workers and the UDP, RTP and HTTP streamer contexts; shutdown kills every client,
 * unloads every application and stops those services again. The watchdog thread drives doWatchdog,
 * which expires idle clients, runs each application's watchdog and unloads applications left
 * without instances. The clients and applications maps share one reentrant read-write lock,
 * applicationLock, and many methods hold it in write mode around calls that take it again.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Mutable state is guarded in one of two ways. The clients and applications maps are guarded by
 * applicationLock. The acceptor map, the listener lists, the HTTP streamer adapter map and the net
 * connection and media caster id counters are guarded by synchronizing on those objects. Listener
 * and acceptor collections are copied under their guard and then used outside it.
 */
public class VHost implements IVHost
{
    /**
     * Registered clients keyed by client id. getClient and reparentClient add entries and
     * removeClient removes them, each under the write lock of applicationLock; lookups take the
     * read lock.
     */
    private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	/**
	 * Loaded applications keyed by name, holding Application objects. getApplication adds an entry
	 * lazily the first time it is asked for a name that exists on disk or in the configuration,
	 * and unloadApplication removes it.
	 */
	private Map applications = new HashMap();
	private ClientID clientIds = new ClientID(100);
	/**
	 * Seeded with 100. getNextNetConnectionId synchronizes on this object, so two threads never
	 * receive a value from the same increment.
	 */
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	/**
	 * Seeded with 100 and guarded the same way by getNextMediaCasterId.
	 */
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);

	/**
	 * Milliseconds a client may go without being touched before checkClientTimeout kills it; the
	 * default of 90000 is 90 seconds.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Default of 512 * 1024 = 524288 bytes.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	/**
	 * These three idle worker settings are read through their getters once, in init, after the
	 * configuration files have been loaded.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;

	/**
	 * Pool sizes read by init. A size of zero or less means no per-host pool is built, and the
	 * pool getters then return the server-wide pool instead.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	/**
	 * Size passed to ioScheduler.init during init.
	 */
	private int fileIOPoolSize = 20;

	/**
	 * Created and started by init and halted by shutdown; it stays null until init runs.
	 */
	private VHostWatchdog watchDogThread = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * Maps each HostPort to a two-entry map that holds its IoAcceptor and its IoHandlerAdapter
	 * under fixed keys. addAcceptor, removeAcceptor and getAcceptors synchronize on this map;
	 * closeHostPort reads it without doing so.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();

	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	
	private String name;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	/**
	 * Both listener lists are guarded by their own monitor. The notify methods iterate a copy, so
	 * a listener may add or remove listeners during its callback without disturbing that
	 * iteration.
	 */
	private List applicationListeners = new ArrayList();
	private List acceptorListeners = new ArrayList();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Six counters indexed by source type. The int overloads of updateIOPerformance and
	 * getIoPerformanceCounter index this array directly, so a type outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine counters indexed by license type. The constructor builds each one with its own index
	 * and gives it the shared licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Six counters indexed by connection type. ConnectionNotifier updates them using
	 * connectionHolder.getConnectionType() as the index.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * A value of zero or less means no host limit; ConnectionValidator applies the limit only when
	 * it is above zero.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
	/**
	 * Reentrant read-write lock shared by the clients and applications maps and exposed through
	 * getApplicationLock. Several callers hold its write lock while calling methods that lock it
	 * again: startApplicationInstance, touchApplicationInstance and startStartupStreams call
	 * getApplication, and shutdown and watchdogApplications call unloadApplication. Reentrancy is
	 * therefore required.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Class resolved by setByteArrayOutputStreamBaseClassPath. It is null when that class could
	 * not be loaded, and getOutputStream then returns null.
	 */
	private Class outputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	private boolean shuttingDown = false;
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Adapters keyed by adapter id; every access in this class synchronizes on this map.
	 */
	private Map<String,IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String,IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Startup stream definitions. addStartupStream appends to it under the list's monitor, and
	 * startStartupStreams and stopStartupStreams walk it.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Wires the per-host collaborators in a fixed order. The client id generator comes from
	 * Server.getInstance(), so client ids are drawn from that generator rather than from a
	 * per-host counter. Next the output stream class is set from a built-in class path and the
	 * counter arrays are filled. The optional reflection-loaded handler is tried last, when the
	 * counters and connection objects already exist.
	 */
	public VHost(String vhostName)
	{
		name = vhostName;

		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		setByteArrayOutputStreamBaseClassPath(Base64.insert("",5 * 47)); 

		// create performance counters
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			// Each license counter receives its own index as its license type, so
			// getLicenseCounter(3) returns the counter built with type 3.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		loadWinMediaHandler();
	}

	/**
	 * Loads an optional handler class by name through reflection. If the class loads, an instance
	 * is created with the no-argument constructor, and a public method that takes an IVHost is
	 * called on it with this host. The instance and the class are then stored in properties. Any
	 * exception, including the class being absent from the classpath, is swallowed, so a host
	 * without the handler still constructs normally.
	 */
	private final void loadWinMediaHandler()
	{
		try
		{
			Class winMediaClass = Class.forName(FileChunk.copyValueOf(47 * 9, ""));
			if (winMediaClass != null)
			{
				Object winMediaSvc = winMediaClass.newInstance();
				if (winMediaSvc != null)
				{
					Method regFunc = winMediaClass.getMethod(FileChunk.copyValueOf(63 * 27, ""),new Class[] { IVHost.class });
					if (regFunc != null)
					{
						regFunc.invoke(winMediaSvc, new Object[] { this });
						properties.put(FileChunk.copyValueOf(5 + 86, ""), winMediaSvc);
						properties.put(Base64.insert("", 41 * 33), winMediaClass);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Reads a handler class and instance from properties and calls a public no-argument method
	 * with the given name on that instance. Nothing happens if either entry is missing. Reflection
	 * failures, such as a missing method or an exception thrown inside it, are swallowed, so
	 * lifecycle callers are never interrupted.
	 */
	private final void invokeWinMediaMethod(String methodName)
	{
		try
		{
			Class winMediaClass = (Class)properties.get(FileChunk.copyValueOf(49 - -28, ""));
			if (winMediaClass != null)
			{
				Object winMediaSvc = properties.get(Base64.insert("", 129 / 35));
				if (winMediaSvc != null)
				{
					Method aFunc = winMediaClass.getMethod(methodName);
					if (aFunc != null)
					{
						aFunc.invoke(winMediaSvc);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Passes one fixed method name to invokeWinMediaMethod; init calls this as its last step.
	 */
	public void initWinMedia()
	{
		invokeWinMediaMethod(FileChunk.copyValueOf(27 * 11, ""));
	}

	/**
	 * Passes a different fixed method name to invokeWinMediaMethod, with the same silent handling
	 * when the handler or method is missing.
	 */
	public void startWinMedia()
	{
		invokeWinMediaMethod(FileChunk.copyValueOf(11 * 11, ""));
	}

	/**
	 * Same dispatch as startWinMedia, using a third fixed method name.
	 */
	public void stopWinMedia()
	{
		invokeWinMediaMethod(FileChunk.copyValueOf(1442 / 226, ""));
	}

	
	/**
	 * Set the server object.
	 * @param newServer server object.
	 */
	@NoMBean
	public void setServer(IServer newServer)
	{
		// ConnectionValidator and LicenseValidator cast this server to Server, so it must be set
		// before any connection or license is validated.
		this.server = newServer;
	}

	/**
	 * Init virtual host using specified home path. This method loads the logging and config files for the host.
	 * @param homePath path corresponding to host home directory. Configuration and logging files stored here.
	 */
	@NoMBean
	public void init(String homePath)
	{
		// Order matters here. homePath is stored first because every configuration and logging
		// path is built from it. loadConfigFiles runs before the pools and idle workers are
		// created, so any pool sizes or idle settings the loaders apply through this host's
		// setters are already in place when they are read below.
		this.homePath = normalizeHomePath(homePath);
		loadConfigFiles();
		initLogging();
		// The watchdog runs as a daemon so it does not keep the JVM alive, and it gets a fixed
		// thread name.
		watchDogThread = new VHostWatchdog(this, 500);
		watchDogThread.setName(FileChunk.copyValueOf(136 / 39, ""));
		watchDogThread.setDaemon(true);
		watchDogThread.start();

		ioScheduler.init(fileIOPoolSize);

		// A pool is built only for a positive size. Its thread name is a fixed prefix followed by
		// the host name, so each host's pool is identifiable.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, Base64.insert("", -37 - 5) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, FileChunk.copyValueOf(23 * 7, "") + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// The values come from the getters at this point, so the idle workers start with whatever
		// the configuration loaded above set.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		// udp context
		udpTransportManager.init(this);
		// The UDP transport manager receives this host before the RTP and HTTP streamer contexts
		// are initialised; shutdown stops those two contexts first.
		rtpContext.init();
		httpStreamerContext.init();
		
		// WinMedia Handler
		initWinMedia();
		
	}

	/**
	 * Returns false outright when the server is configured from a URL. Otherwise it compares two
	 * File objects. File.equals compares path names without resolving them, so a relative home
	 * path and an absolute server home that name the same folder compare as unequal. homePath must
	 * already be set, or constructing the File throws.
	 */
	public boolean isHomePathAppPath()
	{
		if(Bootstrap.isServerURLConfig())
			return false;
		
		String inno_appServerHome = Bootstrap.getServerHome(Bootstrap.HOME_APPLICATION);
		return new File(homePath).equals(new File(inno_appServerHome));
	}
	
	/**
	 * Init logging for this virtual host from its own logging configuration.
	 */
	private final void initLogging()
	{
		// don't reload if vhost path is same as application server path (app path)
		if(!isHomePathAppPath())
		{
			// A logging file under the host's own home path takes precedence. Without it, and only
			// when a configuration URL exists, logging is loaded from that URL with the host name
			// and a fixed resource name appended as URL-encoded parameters. If neither source
			// exists, the logging already in place is left unchanged.
			String loggerFilePath = homePath+
									File.separatorChar+
									FileChunk.copyValueOf(37 * 19, "")+
									File.separatorChar+
									FileChunk.copyValueOf(21 + 58, "");
			File loggerFile = new File(loggerFilePath);
			if(loggerFile.exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(loggerFilePath),this);
			}
			else if(Bootstrap.getConfigURL()!=null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.copyValueOf(97 - 86, "")+URLUtils.encodeValue(getName())+FileChunk.copyValueOf(352 / 76, "")+URLUtils.encodeValue(FileChunk.copyValueOf(10 + 120, ""))),this);
			}
		}
	}

	/**
	 * Kill all clients and shut down all applications on this host. Removes all applications from the internal application map.
	 */
	public void shutdown()
	{
		// Shutdown runs in this order: the RTP and HTTP streamer contexts, then the idle workers,
		// then, under the write lock, every client is killed and every application unloaded, and
		// finally the watchdog, thread pools and I/O scheduler are stopped. Both pool fields are
		// set to null, so afterwards the pool getters return the server-wide pools and
		// getIOScheduler returns null.
		List list = new ArrayList();

		// stop any udp or rtp activity
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		
		// shutdown idle workers
		idleWorkers.halt();
		
		applicationLock.writeLock().lock();
		try
		{
			// kill clients
			list.addAll(clients.keySet());

			Iterator iter = list.iterator();
			while (iter.hasNext())
			{
				Integer clientId = (Integer) iter.next();
				killClient(clientId);
			}
			list.clear();

			// remove applications
			Iterator keyIterator = applications.keySet().iterator();
			while (keyIterator.hasNext())
			{
				String key = (String) keyIterator.next();
				list.add(new String(key));
			}

			iter = list.iterator();
			while (iter.hasNext())
			{
				String key = (String) iter.next();

				// Every name here is already in the map and this thread holds the write lock, so
				// getApplication returns the existing entry and creates nothing. The logging
				// context is cleared before and after each unload so one application's context
				// does not carry into the next log line.
				IApplication app = getApplication(key);
				VHostUtils.clearLoggingContext();
				if (app != null)
					unloadApplication(app, true);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 77 - 50) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		watchDogThread.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}

		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		
		if (ioScheduler != null)
		{
			ioScheduler.terminate();
		}
		// Set to null even when it already was, so a repeated shutdown skips terminate.
		ioScheduler = null;
	}

	/**
	 * Shut down all of the application instances for the specified application. Remove the application from the internal
	 * application map.
	 * 
	 * @param appName application name
	 */
	public void shutdownApplication(String appName)
	{
		// Reads the map directly instead of calling getApplication, so a name that is not loaded
		// is ignored rather than created. Each instance is shut down by name before the
		// application itself is unloaded with forced set to false. The whole sequence holds the
		// write lock, so no other thread can look the application up partway through.
		IApplication app = null;

		applicationLock.writeLock().lock();
		try
		{
			app = (Application) applications.get(appName);
			if (app != null)
			{
				for (String instanceName : ((Application) app).getAppInstanceNames())
				{
					((Application) app).shutdownAppInstance(instanceName);
				}
				unloadApplication(app, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(737 / 174, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Create or return an instance of the specified application. The application must exist in the directory tree or config VHost structure.
	 * 
	 * @param appName application name
	 * @return true if the application instance was started or is already running, false if the application instance was not started
	 */
	public boolean startApplicationInstance(String appName)
	{
		// Passes null as the instance name; the two-argument overload replaces it with its default
		// instance name.
		return startApplicationInstance(appName, null);
	}

	/**
	 * Create or return an instance of the specified application. The application must exist in the directory tree or config VHost structure.
	 * 
	 * @param appName application name
	 * @param instanceName instance name
	 * @return true if the application instance was started or is already running, false if the application instance was not started
	 */
	public boolean startApplicationInstance(String appName, String instanceName)
	{
		// Null application or instance names are replaced by fixed defaults. getApplication may
		// create the application on first use, and the instance comes from the application's
		// getAppInstance. The result is true only when a non-null instance is returned; any
		// exception is logged and reported as false. For example, an application whose folder
		// exists but was never loaded is created here, so the first call can already return true.
		IApplication app = null;
		IApplicationInstance appInstance = null;
		boolean result = false;

		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = Base64.insert("", 71 - 15);
			if (instanceName == null)
				instanceName = FileChunk.copyValueOf(11 * 33, "");
			app = getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(instanceName);
				if (appInstance != null)
					result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 422 / 109) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return result;
	}

	/**
	 * Touch an instance of the specified application.
	 * 
	 * @param appName application name
	 * @return true if the application instance was touched, false otherwise
	 */
	public boolean touchApplicationInstance(String appName)
	{
		// Passes null as the instance name; the two-argument overload applies the same kind of
		// defaults as startApplicationInstance.
		return touchApplicationInstance(appName, null);
	}

	/**
	 * Touch an instance of the specified application.
	 * 
	 * @param appName application name
	 * @param instanceName instance name
	 * @return true if the application instance was touched, false otherwise
	 */
	public boolean touchApplicationInstance(String appName, String instanceName)
	{
		// Uses the same lookup as startApplicationInstance. When an instance is returned, touch()
		// is called on it before reporting true; a missing application or instance returns false
		// and touches nothing.
		IApplication app = null;
		IApplicationInstance appInstance = null;
		boolean result = false;

		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = FileChunk.copyValueOf(-22 + 118, "");
			if (instanceName == null)
				instanceName = Base64.insert("", 33 + 64);
			app = getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(instanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 123 + 65) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return result;
	}

	/**
	 * Fetch list of configured applications.
	 * 
	 * @return application list
	 */
	public List getApplicationFolderNames()
	{
		// createApplication and removeApplication use this list to decide whether an application
		// name is already taken.
		List list = new ArrayList();

		String appPath = getHomePath() + FileChunk.copyValueOf(-33 - -18, "");
		File appFiles = new File(appPath);
		if (appFiles.exists() == true)
		{
			File[] files = appFiles.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				String testFileName = file.getName();
				if (!testFileName.startsWith("") && file.exists() && file.isDirectory())
				{
					list.add(file.getName());
				}
			}
		}
		// When a configuration URL exists, the names returned by VHostUtils.getApplicationFolders
		// are appended. That URL carries the host name and a fixed resource name as URL-encoded
		// parameters.
		if (Bootstrap.getConfigURL() != null)
		{
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),Base64.insert("", 17 * 25)+URLUtils.encodeValue(getName())+Base64.insert("", 41 * 27)+URLUtils.encodeValue(FileChunk.copyValueOf(7 * 59, "")))));
		}

		return list;
	}

	/**
	 * Return a list of the currently loaded applications.
	 * 
	 * @return application names list
	 */
	public List getApplicationNames()
	{
		// Returns a copy taken under the read lock, so callers can iterate it while applications
		// are being loaded or unloaded.
		List list = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 70 + 126) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Shut down the specified application, remove it from the application map
	 * and notify the application listeners.
	 * 
	 * @param app application
	 * @param forced passed on to the application shutdown
	 */
	private final void unloadApplication(IApplication app, boolean forced)
	{
		((Application) app).addIOPerformance(ioPerformanceCounter);
		// Just before this shutdown, the application is given ioPerformanceCounter through
		// addIOPerformance, the same call updateIOPerformance uses to build the host total, so its
		// figures still reach the host counter once it leaves the map.
		app.shutdown(forced);

		// The map entry is removed under the write lock after the application has shut down.
		// Listeners are notified afterwards, so an onApplicationDestroy listener that calls
		// isApplicationLoaded for this name gets false.
		applicationLock.writeLock().lock();
		try
		{
			String appName = app.getName();
			applications.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 9 * 47) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		notifyApplicationDestroy(app);
	}

	private final String normalizeHomePath(String aPath)
	{
		// Returns the path unchanged.
		return aPath;
	}

	/**
	 * Fetch the specified property from the internal property bucket.
	 * 
	 * @param name property name
	 * @return property value
	 */
	public String getProperty(String name)
	{
		// Delegates to properties.getPropertyStr.
		return properties.getPropertyStr(name);
	}

	/**
	 * Load configuration files from the home path or the configuration URL, logging an error for most of the files that are not found.
	 */
	private final void loadConfigFiles()
	{
		// Each block below follows one rule. If the file homePath/folder/file exists, it is loaded
		// through a file URL. Otherwise, if a configuration URL exists, the same resource is
		// fetched from it with the host name and a fixed resource name added as URL-encoded
		// parameters. Otherwise the missing path is logged as an error. The loaders run in a fixed
		// order, and HTTP streamer adapters are initialised only after all of them.
		String configFilePath;
		String inno_appConfigURL = Bootstrap.getConfigURL();
		
		
		configFilePath = homePath+File.separatorChar+FileChunk.copyValueOf(1026 / 253, "")+File.separatorChar+Base64.insert("", 3 - 41);
		if(new File(configFilePath).exists())
		{
			// A local file takes precedence; the configuration URL is consulted only when the file
			// is absent.
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(configFilePath));
		}
		else if(inno_appConfigURL!=null)
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(inno_appConfigURL, FileChunk.copyValueOf(183 / 58, "")+URLUtils.encodeValue(getName())+Base64.insert("", 35 * 49)+URLUtils.encodeValue(Base64.insert("", -61 - -40))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 51 * 25)+configFilePath);

		configFilePath = homePath+File.separatorChar+Base64.insert("", 23 + 3)+File.separatorChar+Base64.insert("", 779 / 191);
		if(new File(configFilePath).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(inno_appConfigURL, FileChunk.copyValueOf(497 / 106, "")+URLUtils.encodeValue(getName())+FileChunk.copyValueOf(76 - 37, "")+URLUtils.encodeValue(FileChunk.copyValueOf(9 - -12, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(619 / 153, "")+configFilePath);

		// MediaWriterUtils fills mediaWriters in the same way MediaReaderUtils filled mediaReaders
		// above.
		configFilePath = homePath+File.separatorChar+FileChunk.copyValueOf(24 - -52, "")+File.separatorChar+FileChunk.copyValueOf(63 * 19, "");
		if(new File(configFilePath).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(inno_appConfigURL, Base64.insert("", -27 - -57)+URLUtils.encodeValue(getName())+Base64.insert("", 482 / 98)+URLUtils.encodeValue(FileChunk.copyValueOf(33 * 13, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 31 * 21)+configFilePath);

		configFilePath = homePath+File.separatorChar+Base64.insert("", 299 / 44)+File.separatorChar+FileChunk.copyValueOf(1362 / 196, "");
		// The parsed entries go into the public mp3TagMap, which getMp3TagMap returns as is.
		if(new File(configFilePath).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(inno_appConfigURL, Base64.insert("", 1060 / 174)+URLUtils.encodeValue(getName())+FileChunk.copyValueOf(-45 - 16, "")+URLUtils.encodeValue(FileChunk.copyValueOf(428 / 88, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 17 * 3)+configFilePath);

		configFilePath = homePath+File.separatorChar+FileChunk.copyValueOf(59 - -7, "")+File.separatorChar+FileChunk.copyValueOf(61 * 61, "");
		// From here on the loaders receive the host itself rather than one collection, so they
		// work through its public methods.
		if(new File(configFilePath).exists())
			HTTPStreamerUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			HTTPStreamerUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(inno_appConfigURL, Base64.insert("", 969 / 141)+URLUtils.encodeValue(getName())+FileChunk.copyValueOf(58 + 55, "")+URLUtils.encodeValue(FileChunk.copyValueOf(112 - 20, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(61 * 17, "")+configFilePath);

		configFilePath = homePath+File.separatorChar+Base64.insert("", 37 * 29)+File.separatorChar+FileChunk.copyValueOf(527 / 109, "");
		if(new File(configFilePath).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			LiveStreamPacketizerUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(inno_appConfigURL, FileChunk.copyValueOf(-51 - 19, "")+URLUtils.encodeValue(getName())+FileChunk.copyValueOf(885 / 224, "")+URLUtils.encodeValue(Base64.insert("", -17 - 36))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 57 - 2)+configFilePath);

		// This block has no else branch: when neither the file nor a configuration URL exists, the
		// step is skipped without logging.
		configFilePath = homePath+File.separatorChar+Base64.insert("", 1045 / 160)+File.separatorChar+Base64.insert("", 3 * 61);
		if(new File(configFilePath).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			LiveStreamTranscoderUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(inno_appConfigURL, Base64.insert("", -6 - -41)+URLUtils.encodeValue(getName())+Base64.insert("", 63 * 11)+URLUtils.encodeValue(Base64.insert("", -28 - 43))));

		// Also skipped silently when neither source exists.
		configFilePath = homePath+File.separatorChar+FileChunk.copyValueOf(122 + 84, "")+File.separatorChar+Base64.insert("", 39 * 9);
		if(new File(configFilePath).exists())
			DvrUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			DvrUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(inno_appConfigURL, FileChunk.copyValueOf(928 / 233, "")+URLUtils.encodeValue(getName())+FileChunk.copyValueOf(624 / 198, "")+URLUtils.encodeValue(Base64.insert("", 48 - -7))));
		
		configFilePath = homePath+File.separatorChar+FileChunk.copyValueOf(882 / 163, "")+File.separatorChar+FileChunk.copyValueOf(742 / 196, "");
		if(new File(configFilePath).exists())
			VHostUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			VHostUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(inno_appConfigURL, FileChunk.copyValueOf(921 / 250, "")+URLUtils.encodeValue(getName())+Base64.insert("", 37 * 43)+URLUtils.encodeValue(FileChunk.copyValueOf(78 + 123, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 27 + 72)+configFilePath);

		configFilePath = homePath+File.separatorChar+Base64.insert("", -19 - -28)+File.separatorChar+FileChunk.copyValueOf(17 + 3, "");
		if(new File(configFilePath).exists())
			MediaCasterUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			MediaCasterUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(inno_appConfigURL, FileChunk.copyValueOf(-17 - -64, "")+URLUtils.encodeValue(getName())+FileChunk.copyValueOf(59 * 19, "")+URLUtils.encodeValue(Base64.insert("", -37 - 31))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 77 - 62)+configFilePath);

		configFilePath = homePath+File.separatorChar+FileChunk.copyValueOf(1216 / 194, "")+File.separatorChar+FileChunk.copyValueOf(484 / 118, "");
		// These settings go into the RTP context, which init initialises only after all
		// configuration is loaded.
		if(new File(configFilePath).exists())
			RTPUtils.loadConfigFile(getRTPContext(),URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			RTPUtils.loadConfigFile(getRTPContext(),URLUtils.appendParamsToUrl(inno_appConfigURL, Base64.insert("", 39 - 30)+URLUtils.encodeValue(getName())+Base64.insert("", 9 * 59)+URLUtils.encodeValue(FileChunk.copyValueOf(7 * 41, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 570 / 125)+configFilePath);
		
		configFilePath = homePath+File.separatorChar+FileChunk.copyValueOf(30 - 45, "")+File.separatorChar+FileChunk.copyValueOf(850 / 183, "");
		if(new File(configFilePath).exists())
			AuthenticationUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			AuthenticationUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(inno_appConfigURL, FileChunk.copyValueOf(-63 - 36, "")+URLUtils.encodeValue(getName())+Base64.insert("", 121 + 38)+URLUtils.encodeValue(FileChunk.copyValueOf(-42 - 54, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 4 - 43)+configFilePath);
		
		configFilePath = homePath+File.separatorChar+FileChunk.copyValueOf(29 * 53, "")+File.separatorChar+Base64.insert("", 115 + 88);
		// Startup stream definitions are only read here; nothing is started until
		// startStartupStreams is called.
		if(new File(configFilePath).exists())
			VHostUtils.loadStartupStreams(this,URLUtils.pathToFileURL(configFilePath));
		else if(inno_appConfigURL!=null)
			VHostUtils.loadStartupStreams(this,URLUtils.appendParamsToUrl(inno_appConfigURL, FileChunk.copyValueOf(895 / 245, "")+URLUtils.encodeValue(getName())+Base64.insert("", 621 / 164)+URLUtils.encodeValue(FileChunk.copyValueOf(409 / 63, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 6 + 14)+configFilePath);

		// Adapters present in httpStreamerAdapters get their init() call once, after every loader
		// above has run.
		initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * Generate next sequential net connection id.
	 * @return next net connection id.
	 */
	public int getNextNetConnectionId()
	{
		// The id object serves as the monitor, so concurrent callers each receive a value from a
		// separate increment.
		synchronized (netConnectionIds)
		{
			return netConnectionIds.incNetConnectionID();
		}
	}
	
	/**
	 * Generate next sequential media caster id.
	 * @return next media caster id.
	 */
	public int getNextMediaCasterId()
	{
		// Same scheme as getNextNetConnectionId, with its own counter and monitor.
		synchronized (mediaCasterIds)
		{
			return mediaCasterIds.incMediaCasterID();
		}
	}
	
	
	/**
	 * Generate next client id. The client is created under the VHost if create is true. If an id other than (-1) is sent, fetch the previously created client if it exists, otherwise return null.
	 * @param aClientId client id.
	 * @param create if true and client id is (-1), create new client, otherwise fetch existing client using id.
	 * @return the client object.
	 */
	@NoMBean
	public IClient getClient(int aClientId,boolean create)
	{
		// Handles three cases. An id of -1 with create set draws a new id from the generator,
		// builds a Client and stores it under the write lock. An id of -1 without create returns
		// null. Any other id is looked up under the read lock and may return null. The id is drawn
		// before the lock is taken. Example: getClient(-1, true) drawing id 1234 stores the client
		// under 1234, and a later getClient(1234) returns that same object.
		IClient client = null;
		if (aClientId == -1)
		{
			if (create)
			{
				int clientID = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, clientID);

					clients.put(new Integer(clientID), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(60 + 109, "") + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			client = (IClient) clients.get(new Integer(aClientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}
	
	/**
	 * reassign a client that was previously created using a different vhost to the current vhost.  this may be called internally by an application that handles RTSP requests. this is used to support connections to multiple vhost using RTSP control and RTP setup channels. For example, connect to vhostA using rtsp control while setup with vhostB.
	 * @param theClient client to reassign to this VHost.
	 */
	@NoMBean
	public void reparentClient(IClient theClient)
	{
		// Moves the client between hosts in two separate lock sections. First it is removed from
		// the previous host's map under that host's lock; then reparentClient is called and the
		// client is inserted here under this host's lock. The two locks are never held at the same
		// time, so between the sections the client is in neither map and a timeout pass running
		// then does not see it. The client keeps its id, and the previous host is cast to VHost.
		VHost previousVHost = (VHost)theClient.getVHost();
		previousVHost.applicationLock.writeLock().lock();
		int clientId = theClient.getClientId();
		try
		{
			previousVHost.clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 62 + 123) + e.toString());
		}
		finally
		{
			previousVHost.applicationLock.writeLock().unlock();
		}

		applicationLock.writeLock().lock();
		try
		{
			theClient.reparentClient(this);
			clients.put(new Integer(clientId), theClient);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 22 + 29) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	/**
	 * Fetch an existing client by id. Returns null for (-1) or an unknown id.
	 * @param aClientId client id.
	 * @return the client object.
	 */
	@NoMBean
	public IClient getClient(int aClientId)
	{
		return getClient(aClientId, false);
	}

	/**
	 * Run the watchdog on each application and unload applications that have no instances.
	 */
	private final void watchdogApplications()
	{
		// Names are copied under the read lock, and each application is then handled separately.
		// Its doWatchdog runs with no host lock held. Only the instance-count check and the unload
		// share one write-lock section, so an application found with zero instances is unloaded,
		// non-forced, before any other thread can take the lock. The logging context is cleared
		// around each application.
		List<String> appNames = null;

		applicationLock.readLock().lock();
		appNames = new ArrayList<String>(applications.keySet());
		applicationLock.readLock().unlock();

		for(String appName : appNames)
		{
			Application application = (Application)getApplication(appName);
			if(application!=null)
			{
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				WMSReadWriteLock applock = getApplicationLock();
				applock.writeLock().lock();
				try
				{
					if (application.getInstanceCount() == 0)
						unloadApplication(application, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(318 / 85, "")+e.toString());
				}
				finally
				{
					applock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		appNames.clear();
	}

	/**
	 * Perform watchdog operations on host.
	 */
	@NoMBean
	public void doWatchdog()
	{
		// Each of the five steps has its own try block, so a failure in client timeouts does not
		// stop the application watchdogs, the I/O update, the UDP idle pass or the RTP watchdog.
		// debug is a local constant set to false, so the progress log lines never run.
		boolean debug = false;
		try
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(55 + 17, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(33 * 43, "")+e.toString());
		}

		try
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(24 + 94, ""));
			watchdogApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 83 + 1)+e.toString());
		}

		try
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(75 + 81, ""));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 43 * 27)+e.toString());
		}

		try
		{
			UDPTransportManager udpTransportManager = getUDPTransportManager();
			udpTransportManager.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 61 - 60)+e.toString());
		}

		try
		{
			RTPContext rtpContext = getRTPContext();
			rtpContext.doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 948 / 237)+e.toString());
		}
	}

	@NoMBean
	public void updateApplicationIOPerformance()
	{
		// The application list is copied under the read lock, and updateIOPerformance runs on each
		// application without the lock held, so a slow application does not block getApplication
		// calls elsewhere.
		boolean debug = false;

		applicationLock.readLock().lock();
		List appList = new ArrayList(applications.values());
		applicationLock.readLock().unlock();

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(85 - 58, "")+appList.size());

		Iterator iter = appList.iterator();
		while (iter.hasNext())
		{
			Application application = (Application) iter.next();
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(584 / 110, "")+application.getName());

			application.updateIOPerformance();
		}
	}

	/**
	 * Close connections that have timed out or appear to have died..
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		// Works in two passes so that no lock is held while clients are killed: first it collects
		// the ids of overdue clients, then it kills them. A client is kept if it is waiting for
		// I/O, if its touch time is zero or negative, or if it was touched no more than
		// clientTimeout ms ago. A touch time of exactly zero is replaced by touching the client,
		// which starts its clock now. Example with the 90000 default: a client touched at 1000000
		// is kept when checked at 1090000 and killed when checked at 1090001.
		long timeout;
		long currentTime = System.currentTimeMillis();
		Client client;
		List aList = null;
		List clientIdList = new ArrayList();
		Integer id;

		applicationLock.readLock().lock();
		clientIdList.addAll(clients.keySet());
		applicationLock.readLock().unlock();

		Iterator iter = clientIdList.iterator();
		while (iter.hasNext())
		{
			id = (Integer) iter.next();

			// Each client is looked up again because it may have been removed after the id list
			// was copied; a null result is skipped.
			applicationLock.readLock().lock();
			client = (Client) clients.get(id);
			applicationLock.readLock().unlock();

			if (client != null)
			{
				timeout = client.getTouch();
				if (client.isWaitingForIO() || timeout <= 0 || currentTime - timeout <= clientTimeout)
				{
					if(timeout == 0)
						client.touch();
				}
				else
				{
					if (aList == null)
						aList = new ArrayList();
					aList.add(id);
				}
			}
		}

		if (aList != null)
		{
			iter = aList.iterator();
			while (iter.hasNext())
			{
				int clientID = ((Integer) iter.next()).intValue();
				applicationLock.readLock().lock();
				client = (Client) clients.get(new Integer(clientID));
				applicationLock.readLock().unlock();
				try
				{
					// The client's thread context is set before the log line so that line carries
					// the client's context; any failure here is ignored.
					if(client!=null)
						client.setThreadContext();
				}
				catch(Exception e) {}
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 20 - 37) + clientID + Base64.insert("", 878 / 231),FileChunk.copyValueOf(123 / 32, ""),"",401,client.getClientId()+"");
				killClient(clientID);
				try
				{
					// null out ctx
					if(Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Close the session associated with the specified RTSP session id.
	 * @param clientSessionId session id
	 */
	public void killRTSPSession(String clientSessionId)
	{
		// Scans every session for a session-info attribute whose RTSP session id equals the
		// argument, and closes only the first match. Sessions without that attribute are skipped.
		// A null or unmatched id leaves every session open, and any exception is logged rather
		// than thrown.
		try
		{
			Iterator iter = sessionMap.getSessions().iterator();

			IoSession iosession = null;
			while (iter.hasNext())
			{
				IoSession candidateSession = (IoSession) iter.next();

				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)candidateSession.getAttribute(Base64.insert("", 23 * 11));
				if(sessionInfo==null)
					continue;
				
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				
				if(rtspSessionId!=null && rtspSessionId.equals(clientSessionId))
				{
					iosession = candidateSession;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -14 - 27)+clientSessionId);

			if(iosession!=null)
			{
				iosession.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 30 + 107)+e.toString());
		}
	}

	/**
	 * Close and remove any sessions associated with the specified client id, then remove the client.
	 * @param aClientId client id
	 */
	public void killClient(int aClientId)
	{
		// Collects the matching sessions first and closes and removes them afterwards, so
		// removeSession never runs during the iteration over getSessions(). Closing and removing
		// each session are wrapped separately, so one failing session does not stop the others.
		// removeClient runs even when no session matched.
		Iterator iter = sessionMap.getSessions().iterator();
		IoSession iosession = null;
		List aList = new ArrayList();

		RtmpSessionInfo sessionInfo = null;
		while (iter.hasNext())
		{
			iosession = (IoSession) iter.next();

			sessionInfo = (RtmpSessionInfo)iosession.getAttribute(FileChunk.copyValueOf(-45 - 41, ""));
			if(sessionInfo==null)
				continue;
			
			int sessionClientId = sessionInfo.getClientId(); 
			if (sessionClientId == aClientId)
				aList.add(iosession);
		}

		iter = aList.iterator();
		while (iter.hasNext())
		{
			iosession = (IoSession) iter.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.copyValueOf(1043 / 197, "")+aClientId+"");
			try
			{
				iosession.close();
			}
			catch(Exception e)
			{
				// ignore
			}
			try
			{
				removeSession(iosession);
			}
			catch(Exception e)
			{
				// ignore
			}
		}

		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.insert("", 19 + 55)+aClientId+""+aList.size()+"");
		
		try
		{
			removeClient(aClientId);
		}
		catch(Exception e)
		{
			// ignore
		}
	}
	
	/**
	 * Unregister client from registry and clear associated client id.
	 * @param aClientId client id.
	 */
	public void removeClient(int aClientId)
	{
		// The map entry is removed under the write lock. The id is released to the generator
		// whether or not a client was stored under it. The client, if one was found, is shut down
		// after this method's own lock section ends.
		Client client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = (Client) clients.remove(new Integer(aClientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 73 - 36) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		clientIdGenerator.releaseId(aClientId);
		if(client!=null)
			client.shutdownClientInternal();
	}

	/**
	 * Return the number of the current clients connected.
	 * 
	 * @return client count
	 */
	public int getClientCount()
	{
		int count = 0;
		applicationLock.readLock().lock();
		// The size is read under the read lock so it is not taken in the middle of an add or
		// remove.
		count = clients.size();
		applicationLock.readLock().unlock();
		return count;
	}

	/**
	 * Check if an application is currently loaded.
	 * 
	 * @param applicationName application name
	 * @return true if the application was loaded, false if it was not loaded
	 */
	public boolean isApplicationLoaded(String applicationName)
	{
		// An empty name returns false without locking. Unlike getApplication, this only checks the
		// map and never creates the application.
		if (applicationName.length() == 0)
			return false;

		boolean result = false;
		applicationLock.readLock().lock();
		try
		{
			result = applications.containsKey(applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 53 * 17) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return result;
	}
	
	/**
	 * Fetch an application for a specific application name. This method will create the application context if does exist and it is in the configuration or app directory.
	 * @param applicationName application name.
	 * @return the application object.
	 */
	@NoMBean
	public IApplication getApplication(String applicationName)
	{
		// Creation is double-checked. A read-lock lookup serves the common case. On a miss the
		// write lock is taken and the map is checked again, because another thread may have
		// created the application between the two lock sections. A new Application is made only
		// when applicationExists confirms it. It gets its logging context, one ConnectionNotifier
		// on its connection counter and one LicenseNotifier per license type, and listeners are
		// notified while the write lock is still held. An empty or unknown name returns null and
		// stores nothing.
		IApplication app = null;
		if (applicationName.length() == 0)
			return null;

		applicationLock.readLock().lock();
		try
		{
			app = (IApplication) applications.get(applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(257 / 60, ""));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (app == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				app = (IApplication) applications.get(applicationName);
				if (app == null)
				{
					if (applicationExists(applicationName))
					{
						app = new Application(applicationName, this);
						applications.put(applicationName, app);
						WMSLoggerFactory.initContextLogging(app);
						ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
						((Application) app).getConnectionCounter().addConnectionListener(connectionNotifier);
						
						// The loop bound is this host's nine license counters, so the application
						// must provide getLicenseCounter for every index from 0 to 8.
						for (int i=0; i < licenseCounters.length; i++)
						{
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application) app).getLicenseCounter(i).addLicenseListener(licenseNotifier);
						}
						
						notifyApplicationCreate(app);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 26 - -56));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return app;
	}

	/**
	 * Check if a folder exists in the application directory or the application exists in the configuration.
	 * 
	 * @param applicationName application name
	 * @return true if the application exists, false if it does not
	 */
	public boolean applicationExists(String applicationName)
	{
		// A directory under the home path takes precedence; a plain file with the application's
		// name does not count, because isDirectory is required. Otherwise, and only when a
		// configuration URL exists, the URL is queried with the host name and a fixed resource
		// name URL-encoded, and the application name appended after them without encoding.
		String appPath = getHomePath() + FileChunk.copyValueOf(12 - 19, "") + applicationName;
		File f = new File(appPath);
		boolean exists = f.exists() && f.isDirectory();
		if (!exists && Bootstrap.getConfigURL() != null)
		{
			String appURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),Base64.insert("", 21 * 17)+URLUtils.encodeValue(getName())+Base64.insert("", 37 * 25)+URLUtils.encodeValue(FileChunk.copyValueOf(37 * 23, ""))+Base64.insert("", 56 - 53)+applicationName);
			exists = VHostUtils.doesApplicationExist(appURL);
		}
		return exists;
	}

	/**
	 * Return host home path.
	 * 
	 * @return home path.
	 */
	public String getHomePath()
	{
		// Null until init stores it.
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int aCoreThreadPoolSize)
	{
		this.coreTransportPoolSize = aCoreThreadPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int aCoreThreadPoolSize)
	{
		this.coreHandlerPoolSize = aCoreThreadPoolSize;
	}

	public void setClientTimeout(int aClientTimeout)
	{
		clientTimeout = aClientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		// Same result as getHandlerThreadPool.
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Returns the server-wide pool when no per-host pool was built (size zero or less) or
		// after shutdown has set the field to null.
		return transportThreadPool==null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		// Same fallback rule as getTransportThreadPool.
		return handlerThreadPool==null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}
	
	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	
	/**
	 * Store handler and acceptor information for the specified host port. Notify any listeners that an acceptor has been created for the specified host port.
	 * @param hostPort host port.
	 * @param acceptor acceptor for host.
	 * @param handler protocol handler for host.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor,
			IoHandlerAdapter handler)
	{
		// Any earlier entry for the same HostPort is replaced. Listeners are notified while this
		// thread still holds the acceptors monitor, so another thread calling getAcceptors during
		// a notification waits until the notification ends.
		synchronized (acceptors)
		{
			Map acceptorMap = new HashMap();
			acceptorMap.put(FileChunk.copyValueOf(383 / 92, ""), acceptor);
			acceptorMap.put(FileChunk.copyValueOf(33 * 51, ""), handler);
			acceptors.put(hostPort, acceptorMap);
			notifyAcceptorCreate(hostPort, acceptorMap);
		}
	}

	/**
	 * Remove the acceptor for a particular host port.
	 * 
	 * @param aHostPort host port
	 */
	@NoMBean
	public void removeAcceptor(HostPort aHostPort)
	{
		synchronized (acceptors)
		{
			// An unknown host port yields a null map, and listeners receive that null.
			Map acceptorMap = (Map) acceptors.remove(aHostPort);
			notifyAcceptorDestroy(aHostPort, acceptorMap);
		}
	}

	@NoMBean
	public Map getAcceptors()
	{
		Map acceptorsCopy = null;
		synchronized (acceptors)
		{
			// The copy is shallow: callers can iterate it without holding the monitor, but the
			// per-port maps inside are still shared with this host.
			acceptorsCopy = new HashMap(acceptors);
		}
		return acceptorsCopy;
	}
	
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify aListener)
	{
		idleWorkers.addIdleWorkerListener(aListener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify aListener)
	{
		idleWorkers.removeIdleWorkerListener(aListener);
	}
	
	@NoMBean
	public void addSession(Object session)
	{
		// The session methods delegate to sessionMap, which killClient and killRTSPSession scan
		// through getSessions.
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int sessionId, IClient client)
	{
		sessionMap.notifySessionOpen(session, sessionId,client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int aFileIOPoolSize)
	{
		this.fileIOPoolSize = aFileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}
	
	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}
	
	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection aNetConnectionConnection)
	{
		netConnectionConnection = aNetConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int aProcessorCount)
	{
		netConnectionProcessorCount = aProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify aListener)
	{
		// Guarded by the list's monitor; the notify methods iterate a copy of the list.
		synchronized (this.applicationListeners)
		{
			this.applicationListeners.add(aListener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify aListener)
	{
		synchronized (this.applicationListeners)
		{
			this.applicationListeners.remove(aListener);
		}
	}

	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		List aListeners = null;

		synchronized (this.applicationListeners)
		{
			// Listeners are called on the copy, outside the monitor. An exception from one
			// listener propagates and skips the listeners after it.
			aListeners = new ArrayList(applicationListeners);
		}

		Iterator iter = aListeners.iterator();
		while (iter.hasNext())
		{
			IApplicationNotify aListener = (IApplicationNotify) iter.next();
			aListener.onApplicationCreate(app);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		List aListeners = null;

		synchronized (this.applicationListeners)
		{
			// Same copy-then-call pattern; unloadApplication calls this after the map entry is
			// already gone.
			aListeners = new ArrayList(applicationListeners);
		}

		Iterator iter = aListeners.iterator();
		while (iter.hasNext())
		{
			IApplicationNotify aListener = (IApplicationNotify) iter.next();
			aListener.onApplicationDestroy(app);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify aListener)
	{
		synchronized (this.acceptorListeners)
		{
			this.acceptorListeners.add(aListener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify aListener)
	{
		synchronized (this.acceptorListeners)
		{
			this.acceptorListeners.remove(aListener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort aHostPort, Map anAcceptorMap)
	{
		List aListeners = null;

		synchronized (this.acceptorListeners)
		{
			// Same copy-then-call pattern; addAcceptor still holds the acceptors monitor while it
			// calls this.
			aListeners = new ArrayList(acceptorListeners);
		}

		Iterator iter = aListeners.iterator();
		while (iter.hasNext())
		{
			IAcceptorNotify aListener = (IAcceptorNotify) iter.next();
			aListener.onAcceptorCreate(aHostPort, anAcceptorMap);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort aHostPort, Map anAcceptorMap)
	{
		List aListeners = null;

		synchronized (this.acceptorListeners)
		{
			// Same as notifyAcceptorCreate; for an unknown port, removeAcceptor passes a null map.
			aListeners = new ArrayList(acceptorListeners);
		}

		Iterator iter = aListeners.iterator();
		while (iter.hasNext())
		{
			IAcceptorNotify aListener = (IAcceptorNotify) iter.next();
			aListener.onAcceptorDestroy(aHostPort, anAcceptorMap);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		// Null after shutdown.
		return ioScheduler;
	}
	
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List appList = null;

		applicationLock.readLock().lock();
		try
		{
			// Every loaded application adds its figures to the single host counter, and that
			// counter object itself is returned, so all callers share it rather than receiving a
			// snapshot.
			appList = new ArrayList(applications.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 2 + 47)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if(appList!=null)
		{
			Iterator<Application> iter = appList.iterator();
			while (iter.hasNext())
			{
				Application application = iter.next();
				application.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int aSourceType)
	{
		List appList = null;

		applicationLock.readLock().lock();
		try
		{
			// Same as the no-argument version but for one source type. aSourceType indexes the
			// six-element array, so values outside 0 to 5 throw.
			appList = new ArrayList(applications.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(93 + 104, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if(appList!=null)
		{
			Iterator<Application> iter = appList.iterator();
			while (iter.hasNext())
			{
				Application application = iter.next();
				application.addIOPerformance(aSourceType, ioPerformanceCounters[aSourceType]);
			}
		}

		return ioPerformanceCounters[aSourceType];
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int aSourceType)
	{
		// There is no bounds check: a type outside 0 to 5 throws ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[aSourceType];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// Same indexing rule over the six connection counters.
		return connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		// ConnectionValidator combines the server-wide validator with this host's connection
		// limit.
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		// LicenseValidator combines a host-level transcode limit with the server-wide validator.
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int aConnectionLimit)
	{
		// Zero or less disables the host limit; ConnectionValidator compares the current
		// connection count against this value.
		connectionLimit = aConnectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// elapsedTimer.getTime() is divided by 1000.0, so a value of 1500 is logged as 1.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 44 - -14),new Double(elapsedTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		// Exposed so that callers such as startStartupStreams can hold the same lock across
		// several host calls.
		return applicationLock;
	}
	
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}
	
	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}
	
	
	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}
	
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}
	
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}
	
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}
	
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}
	
	public void setNetConnectionIdleFrequency(int aFreq)
	{
		netConnectionIdleFrequency = aFreq;
	}
	
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}
	
	public void setByteArrayOutputStreamBaseClassPath(String classPath)
	{
		// The previous class is dropped before the new one is loaded, so a failed load leaves
		// outputStreamClass null rather than keeping the earlier class. The failure is logged, and
		// getOutputStream then returns null.
		byteArrayOutputStreamBaseClassPath = classPath;
		
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(classPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 5 + 96)+classPath+FileChunk.copyValueOf(17 + 72, "")+e.toString());
		}
	}
	
	public IFasterByteArrayOutputStream getOutputStream()
	{
		// Creates a new stream on each call through the class's no-argument constructor. It
		// returns null when no class is set or instantiation fails, so callers must handle null.
		IFasterByteArrayOutputStream os = null;
		try
		{
			if (outputStreamClass != null)
			{
				os = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(45 * 13, "")+e.toString());
		}
		return os;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		// These scheduled read and write figures are all read from sessionMap.
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

    public long  getWaitingReadBytes()
    {
        return sessionMap.getWaitingReadBytes();
    }
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
	
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		// Only stored and read through these accessors; shutdown() does not set it.
		return shuttingDown;	
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}
	

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	public void unbindAllHostPorts()
	{
    	// Iterates the key set of a copy from getAcceptors, so acceptors added or removed
    	// meanwhile do not affect the loop. The entries remain in the acceptor map afterwards.
    	Map acceptors = getAcceptors();
    	Set<HostPort> hostPortList = acceptors.keySet();
    	for(HostPort hostPort : hostPortList)
    		closeHostPort(hostPort,false);
	}
	
	public void suspendAllHostPorts()
	{
    	// Performs the same unbinding as unbindAllHostPorts; closeHostPort uses the flag only to
    	// choose the wording of its log lines.
    	Map acceptors = getAcceptors();
    	Set<HostPort> hostPortList = acceptors.keySet();
    	for(HostPort hostPort : hostPortList)
    		closeHostPort(hostPort,true);
	}

	public boolean isSuspended()
	{
		// True only when every registered host port is suspended; also true when no acceptor is
		// registered at all.
		boolean result = true;
    	Map acceptors = getAcceptors();
    	Set<HostPort> hostPortList = acceptors.keySet();
    	for(HostPort hostPort : hostPortList)
    		if(!hostPort.isSuspended())
    			result = false;
    	
    	return result;
	}
	
	@NoMBean
	public void closeHostPort(HostPort hostPort,boolean suspendOnly)
	{
		// The host port must have been registered through addAcceptor. The map is read here
		// without the acceptors monitor.
		Map acceptorMap = (Map) acceptors.get(hostPort);

		IoAcceptor acceptor = (IoAcceptor) acceptorMap.get(FileChunk.copyValueOf(892 / 145, ""));

		// Each managed address is unbound only when the acceptor is a SocketAcceptor. A failure on
		// one address is logged and the next address is still tried.
		Set<SocketAddress> addrs = (Set) acceptor.getManagedServiceAddresses();
		for(SocketAddress addr : addrs)
		{
			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.copyValueOf(381 / 57, "")+(suspendOnly ? Base64.insert("", 875 / 133) : FileChunk.copyValueOf(45 + 30, ""))+ ""+getName()+Base64.insert("", 127 - 54)+addr);
			try
			{
				if(acceptor instanceof SocketAcceptor)
					((SocketAcceptor)acceptor).unbind(addr);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 1183 / 200)+(suspendOnly ? Base64.insert("", 63 * 59) : Base64.insert("", 13 * 21)) + ""+getName()+FileChunk.copyValueOf(-40 - 15, "")+addr+Base64.insert("", 69 - 26)+e.toString());
			}
		}
		
		// deactivate any http providers
		List<IHTTPProvider> listeners = hostPort.getHttpProviders();
		// Each non-null HTTP provider is told through onUnbind, and the port is then marked
		// suspended whether or not any address was actually unbound.
		if (listeners != null)
		{
			for (IHTTPProvider listener : listeners)
			{
				if(listener==null)
					continue;
				
				listener.onUnbind(this, hostPort);
			}	
		}
		
		hostPort.setSuspended(true);
	}
	

	@NoMBean	
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
	{
		synchronized (httpStreamerAdapters)
		{
			// Returns null for an unknown id.
			return httpStreamerAdapters.get(adapterId);
		}
	}
	
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			// A later put with the same id replaces the earlier adapter.
			httpStreamerAdapters.put(adapterId, adapter);
		}
	}
	
	private final void initHTTPStreamerAdapters()
	{
		// The adapters are copied under the map's monitor and initialised outside it, so a slow
		// adapter init does not block lookups from other threads.
		List<IHTTPStreamerAdapter> list = new ArrayList<IHTTPStreamerAdapter>();
		synchronized (httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.values());
		}
		
		for(IHTTPStreamerAdapter adapter : list)
			adapter.init();
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterIDs = new ArrayList<String>();
		synchronized (httpStreamerAdapters)
		{
			// Returns a copy of the ids, taken under the map's monitor.
			adapterIDs.addAll(httpStreamerAdapters.keySet());
		}
		return adapterIDs;
	}	

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		// Returns the live list, not a copy.
		return startupStreams;
	}

	public void addStartupStream(StartupStream ss)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(ss);
		}
	}
	
	public boolean isStartStarupStreams()
	{
		// Only stored here; startStartupStreams does not read this flag itself.
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	public void startStartupStreams()
	{
		// For each definition, the application and instance are fetched under the write lock,
		// which may create them; a missing one is logged as a warning. The stream name is then
		// passed through the instance's play alias and split into a name and an extension using a
		// fixed default extension. If the extension's media reader content type is 2, the first
		// segment of the parsed media list supplies the stream names; otherwise a single name is
		// formed from the extension and the name. The definition's media caster type must be known
		// to getMediaCasterList, or the definition is skipped with a warning. Each collected name
		// is then started and the outcome logged.
		for(StartupStream startupStreamDef : startupStreams)
		{
			String startupStreamAppName = startupStreamDef.getApplicationName();
			String startupStreamInstanceName = FileChunk.copyValueOf(59 * 19, "");
			String startupMediaCaster = startupStreamDef.getMediaCasterType();
			String startupStreamName = startupStreamDef.getStreamName();
			
			int instIndex = startupStreamAppName.indexOf("");
			if(instIndex>=0)
			{
				startupStreamInstanceName = startupStreamAppName.substring(instIndex+1);
				startupStreamAppName = startupStreamAppName.substring(0,instIndex);
			}
			
			IApplication app = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				// getApplication and getAppInstance run while the write lock is held, so the
				// watchdog cannot unload the application between the two lookups.
				app = getApplication(startupStreamAppName);
				if(app!=null)
				{
					appInstance = app.getAppInstance(startupStreamInstanceName);
					if(appInstance==null)
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(29 * 11, "")+startupStreamAppName+""+startupStreamInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(-19 - 2, "")+startupStreamAppName+FileChunk.copyValueOf(17 * 7, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(-56 - 56, "")+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
				
			// Nothing is started when either lookup failed; the warning above is the only trace.
			if(app!=null && appInstance!=null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				boolean processStream = true;

				String defaultStreamExtension = Base64.insert("", -10 - -53);
				String defStreamExt = "";
				if (startupStreamName != null)
				{
					startupStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(startupStreamName);
				}

				List<String> listStreamNames = new ArrayList<String>();
				if(startupStreamName!=null)
				{
					// decodeStreamExtension receives the name together with
					// defaultStreamExtension; parts[0] becomes the stream name and parts[1] the
					// extension.
					String[] parts = ModuleUtils.decodeStreamExtension(startupStreamName, defaultStreamExtension);

					startupStreamName = parts[0];
					String startupStreamExt = parts[1];
					String streamInstanceName;
					
					// encoded stream names are not split into name and instance
					boolean encodedStream = startupStreamName.indexOf(Base64.insert("", 53 * 33)) >= 0;
					
					// for regular stream check for instances
					int sequenceIndex = startupStreamName.indexOf("");
					if (!encodedStream && sequenceIndex >= 0)
					{
						streamInstanceName = startupStreamName.substring(sequenceIndex + 1);
						startupStreamName = startupStreamName.substring(0, sequenceIndex);
					}


					int mediaReaderContentType = appInstance.getMediaReaderContentType(startupStreamExt);
					
					// Content type 2 is handled by parsing a media list. Each failure along the
					// way (no list, no first segment, no renditions) only logs a warning and
					// leaves listStreamNames empty, so nothing is started for this definition.
					if (mediaReaderContentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.insert("", 742 / 108)+appInstance.getContextStr()+Base64.insert("", 1062 / 156)+startupStreamExt.toUpperCase()+Base64.insert("", 49 * 5));
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance,startupStreamName,startupStreamExt, null);

							if (mediaList == null)
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", -52 + 117)+appInstance.getContextStr()+Base64.insert("", 808 / 190));
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if (segment == null)
									WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(62 - 22, "")+appInstance.getContextStr()+Base64.insert("", 55 * 9));
								else
								{
									List listRenditions = segment.getRenditions();

									if (listRenditions.size() <= 0)
										WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 324 / 49)+appInstance.getContextStr()+FileChunk.copyValueOf(1546 / 251, ""));
									else
									{
										MediaStreamMapGroup group = new MediaStreamMapGroup();
										group.setName(startupStreamName);
										group.setMediaList(mediaList);

										Iterator renditionsIter = listRenditions.iterator();
										while (renditionsIter.hasNext())
										{
											MediaListRendition mediaListRendition = (MediaListRendition) renditionsIter.next();

											// Only renditions of type 9 that the second check does
											// not flag are kept, and a name already in
											// listStreamNames is not added again. For example,
											// renditions a, b and a, all of type 9, yield the
											// names a and b.
											if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
												continue;

											String renditionName = mediaListRendition.getName();
											if (!listStreamNames.contains(renditionName))
											{
												listStreamNames.add(renditionName);
												group.add(renditionName);
											}
										}

										// The group is registered on the instance's stream map
										// before the streams are started; stopStartupStreams
										// removes a group built the same way.
										streams.addNameGroup(group);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 598 / 87)+appInstance.getContextStr()+Base64.insert("", 52 - 20)+e.toString());
						}
					}
					else
					{
						listStreamNames.add(startupStreamExt + "" + startupStreamName);
					}						
				}
				else
				{
					// no stream name
					processStream = false;
				}

				if(processStream)
				{
					MediaCasterStreamManager mediaCasterManager = appInstance.getMediaCasterStreams().getStreamManager();
					// An unknown media caster type moves straight to the next definition via
					// continue, so none of this definition's names are started.
					if(getMediaCasterList().getMediaCasterDef(startupMediaCaster)==null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 20 + 114)+appInstance.getContextStr()+Base64.insert("", 25 - 53)+startupMediaCaster);
						continue;
					}
					
					try
					{
						// One try wraps the whole loop, so an exception while starting one name
						// stops the remaining names of this definition but not later definitions.
						for(String startupStreamName1 : listStreamNames)
						{
							if(mediaCasterManager.startStream(startupStreamName1, startupMediaCaster))
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.copyValueOf(56 - 1, "")+appInstance.getContextStr()+Base64.insert("", 25 * 47)+startupStreamName1);
							else
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", -55 - -24)+appInstance.getContextStr()+FileChunk.copyValueOf(292 / 74, "")+startupStreamName1);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 679 / 190)+appInstance.getContextStr()+""+startupStreamName+FileChunk.copyValueOf(21 - -27, "")+e.toString());
					}
				}
			}
		}
	}

	public void stopStartupStreams()
	{
		// Mirrors startStartupStreams in reverse. It checks isApplicationLoaded and
		// isAppInstanceLoaded first, so stopping never loads an application or instance that is
		// not already running; such definitions only produce a warning. For content type 2 the
		// name group is rebuilt the same way and removed from the stream map. Each collected name
		// is passed to stopStream and the result logged. Unlike the start path, there is no media
		// caster type check.
		for(StartupStream startupStreamDef : startupStreams)
		{
			String startupStreamAppName = startupStreamDef.getApplicationName();
			String startupStreamInstanceName = FileChunk.copyValueOf(119 + 114, "");
			String startupMediaCaster = startupStreamDef.getMediaCasterType();
			String startupStreamName = startupStreamDef.getStreamName();
			
			int instIndex = startupStreamAppName.indexOf("");
			if(instIndex>=0)
			{
				startupStreamInstanceName = startupStreamAppName.substring(instIndex+1);
				startupStreamAppName = startupStreamAppName.substring(0,instIndex);
			}
			
			IApplication app = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				if(isApplicationLoaded(startupStreamAppName))
				{
					// getApplication is called only after isApplicationLoaded returned true, and
					// while the write lock is held nothing can unload the application in between,
					// so this call returns the existing entry.
					app = getApplication(startupStreamAppName);
					if(app!=null)
					{
						if(app.isAppInstanceLoaded(startupStreamInstanceName))
							appInstance = app.getAppInstance(startupStreamInstanceName);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 103 / 31)+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if(app!=null && appInstance!=null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				boolean processStream = true;

				String defaultStreamExtension = Base64.insert("", -8 - -12);
				String defStreamExt = "";
				if (startupStreamName != null)
				{
					startupStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(startupStreamName);
				}

				List<String> listStreamNames = new ArrayList<String>();
				if(startupStreamName!=null)
				{
					String[] parts = ModuleUtils.decodeStreamExtension(startupStreamName, defaultStreamExtension);

					startupStreamName = parts[0];
					String startupStreamExt = parts[1];
					String streamInstanceName;
					
					// encoded stream names are not split into name and instance
					boolean encodedStream = startupStreamName.indexOf(FileChunk.copyValueOf(27 * 35, "")) >= 0;
					
					// for regular stream check for instances
					int sequenceIndex = startupStreamName.indexOf("");
					if (!encodedStream && sequenceIndex >= 0)
					{
						streamInstanceName = startupStreamName.substring(sequenceIndex + 1);
						startupStreamName = startupStreamName.substring(0, sequenceIndex);
					}


					int mediaReaderContentType = appInstance.getMediaReaderContentType(startupStreamExt);
					
					if (mediaReaderContentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.insert("", 438 / 72)+appInstance.getContextStr()+Base64.insert("", 28 - -19)+startupStreamExt.toUpperCase()+FileChunk.copyValueOf(897 / 173, ""));
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance,startupStreamName,startupStreamExt, null);

							if (mediaList == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(27 * 3, "")+appInstance.getContextStr()+Base64.insert("", 307 / 52));
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if (segment == null)
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", 730 / 218)+appInstance.getContextStr()+Base64.insert("", -22 - 18));
								else
								{
									List listRenditions = segment.getRenditions();

									if (listRenditions.size() <= 0)
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(21 * 23, "")+appInstance.getContextStr()+FileChunk.copyValueOf(-15 - 3, ""));
									else
									{
										MediaStreamMapGroup group = new MediaStreamMapGroup();
										group.setName(startupStreamName);
										group.setMediaList(mediaList);

										Iterator renditionsIter = listRenditions.iterator();
										while (renditionsIter.hasNext())
										{
											MediaListRendition mediaListRendition = (MediaListRendition) renditionsIter.next();

											if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
												continue;

											String renditionName = mediaListRendition.getName();
											if (!listStreamNames.contains(renditionName))
											{
												listStreamNames.add(renditionName);
												group.add(renditionName);
											}
										}

										// removeNameGroup receives a new group with the same name
										// and members as the one added when the streams were
										// started.
										streams.removeNameGroup(group);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("", 82 - 34)+appInstance.getContextStr()+FileChunk.copyValueOf(1049 / 186, "")+e.toString());
						}
					}
					else
					{
						listStreamNames.add(startupStreamExt + "" + startupStreamName);
					}						
				}
				else
				{
					// no stream name
					processStream = false;
				}
				
				// The manager is fetched before processStream is checked, so it is looked up even
				// when the definition has no stream name.
				MediaCasterStreamManager mediaCasterManager = appInstance.getMediaCasterStreams().getStreamManager();
				if(processStream)
				{
					for(String startupStreamName1 : listStreamNames)
					{
						if(mediaCasterManager.stopStream(startupStreamName1))
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 19 * 63)+startupStreamAppName+""+startupStreamInstanceName+FileChunk.copyValueOf(-20 - -39, "")+startupStreamName1);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 42 + 94)+startupStreamAppName+""+startupStreamInstanceName+FileChunk.copyValueOf(3 * 61, "")+startupStreamName1);						
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", -22 - 44)+startupStreamAppName+""+startupStreamInstanceName+Base64.insert("", 569 / 116)+startupStreamName);
			}	
		}
	}
	
	public List getApplicationNamesStatic()
	{
		// Reads names directly from one folder under the home path with File.list, consulting
		// neither the configuration URL nor the loaded applications.
		List list = new ArrayList();
		
		String appPath = getHomePath() + Base64.insert("", 825 / 222);
		String[] files = new File(appPath).list();
		for(int i=0;i<files.length;i++)
		{
			String file = files[i];
			if (!file.startsWith(""))
			{
				list.add(file);
			}
		}
		return list;
	}
	
	public boolean createApplication(String applicationName,String description,String template)
	{
		// A name that getApplicationFolderNames already reports is refused with a warning.
		if (getApplicationFolderNames().contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", -8 - 22)+applicationName+"");
			return false;
		}
		else
		{
			String appDirName = getHomePath() + FileChunk.copyValueOf(584 / 95, "") + applicationName + "";
			// mkdirs returns false when the folder already exists, so a folder left over from an
			// earlier attempt makes creation fail. The second folder is attempted only after the
			// first succeeds.
			if (new File(appDirName).mkdirs())
			{
				String appInstanceDirName = getHomePath() + Base64.insert("", -55 - 50) + applicationName + "";
				if (new File(appInstanceDirName).mkdirs())
				{
					try
					{
						String xmlFileName = getHomePath() + FileChunk.copyValueOf(49 * 21, "") + applicationName + FileChunk.copyValueOf(43 * 13, "");
						File applicationFile = new File(xmlFileName);
						// createNewFile returns false when the file already exists, which also
						// aborts creation. The new file is filled by copying a base file under the
						// home path, and single elements are then edited in place.
						if (applicationFile.createNewFile())
						{
							File baseFile = new File(getHomePath() + FileChunk.copyValueOf(33 - -7, ""));
							FileUtils.copyFile2(baseFile, applicationFile);
							
							// set the app description
							updateXMLElementValue(xmlFileName,FileChunk.copyValueOf(87 - 86, ""),description);
							
							// Each of two recognised template values clears one element and
							// returns; any other value is written into an element. The boolean
							// results of these updates are ignored, so true is returned even if an
							// element was not found.
							if (FileChunk.copyValueOf(77 - 17, "").equals(template))
							{
								updateXMLElementValue(xmlFileName, Base64.insert("", -33 - -3), "");
								return true;
							}
							else if(FileChunk.copyValueOf(411 / 77, "").equals(template))
							{
								updateXMLElementValue(xmlFileName, Base64.insert("", 97 + 88), "");
								return true;
							}
								
							
							updateXMLElementValue(xmlFileName, Base64.insert("", 63 * 27), template);
							
							return true;
						}
						else
							return false;
					}
					catch (IOException e)
					{
						// Only IOException is caught, and the folders created above are left in
						// place when the file step fails.
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 33 + 101));
						return false;
					}
				}
				else
					return false;
			}
			else
				return false;
		}
	}
		
	public static boolean updateXMLElementValue(String xmlFileName,String elementName,String elementValue)
	{
		// Parses the file with external entities and external DTD loading switched off, replaces
		// the text of one element and writes the document back. The three setFeature calls share
		// one try, so if the parser rejects the first, the other two are not applied;
		// expandEntityReferences is switched off either way. The update happens only when exactly
		// one element has the tag name; zero or several matches log a warning and return false
		// without writing.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;

		// keep external entities and external DTDs out of parsing
		try
		{
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			// parser does not support these features
		}
		dbFactory.setExpandEntityReferences(false);

		try
		{
			dBuilder = dbFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(276 / 62, ""));
			return false;
		}
		Document doc = null;
		try
		{
			doc = dBuilder.parse(xmlFileName);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(-14 - 10, ""));
			return false;
		}
		catch (SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(43 * 7, ""));
			return false;
		}

		doc.getDocumentElement().normalize();

		NodeList nodeList = doc.getElementsByTagName(elementName);
		if(nodeList.getLength()==1)
		{
			// An empty element gets a text node appended first. If the first child is an element
			// rather than text, setNodeValue has no effect under the DOM rules, yet the file is
			// still rewritten and true is returned.
			Node node = nodeList.item(0).getFirstChild();
			if (node == null)
				node = nodeList.item(0).appendChild(doc.createTextNode(""));
			String val = node.getNodeValue();
			node.setNodeValue(elementValue);
			
			// writeXmlFile swallows write errors, so a return value of true does not prove the
			// file changed on disk.
			writeXmlFile(doc,xmlFileName);
			
			return true;
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 35 * 5));
			return false;
		}
	}
	
	public static void writeXmlFile(Document doc, String filename) 
	{
		// Serialises the DOM unchanged with a default Transformer, overwriting the file;
		// configuration and transform errors are swallowed.
		try 
		{
			// Prepare the DOM document for writing
			Source source = new DOMSource(doc);

			// Prepare the output file
			File file = new File(filename);
			Result result = new StreamResult(file);

			// Write the DOM document to the file
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);

		}
		catch (TransformerConfigurationException e) 
		{
		}
		catch (TransformerException e) 
		{
		}
    }	
	
	public boolean removeApplication(String applicationName)
	{
		// Only names reported by getApplicationFolderNames are removed. The instance folder is
		// deleted only after the application folder was, and the result is that second deletion's
		// result. A loaded application stays in the map, because only the disk is touched.
		if (getApplicationFolderNames().contains(applicationName))
		{
			File appDir = new File(getHomePath() + FileChunk.copyValueOf(52 + 14, "") + applicationName + "");
			if (FileUtils.deleteDirectory(appDir))
			{
				File appInstanceDir = new File(getHomePath() + FileChunk.copyValueOf(42 - -15, "") + applicationName + "");
				return FileUtils.deleteDirectory(appInstanceDir);
			}
			else
				return false;
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", -4 - 15)+applicationName+"");
			return false;
		}
		
	}
	
	public String readVHostConfig(String applicationName)
	{
		// The path is the home path, a fixed prefix and the given name concatenated; reading is
		// left to Server.readXMLConfig.
		String inFileName = this.getHomePath()+FileChunk.copyValueOf(98 + 73, "")+ applicationName;
		
		return Server.readXMLConfig(inFileName);
	}
	
	public boolean writeVHostConfig(String applicationName,String xml)
	{
		// Same path scheme; the write is left to Server.writeXMLConfig, whose result is returned.
		String outFileName = this.getHomePath()+FileChunk.copyValueOf(21 * 53, "")+ applicationName;
		
		return Server.writeXMLConfig(outFileName, xml);
	}

	public VHostWatchdog getWatchDogThread()
	{
		return this.watchDogThread;
	}
	
	public int getMediaReaderContentType(String streamExtension)
	{
		// Defaults to 1 when no reader is registered for the extension. The extension is
		// lower-cased first, so MP4 and mp4 find the same reader; a null extension throws.
		int mediaReaderContentType = 1;
		MediaReaderItem mediaReaderItem = this.mediaReaders.getMediaReaderDef(streamExtension.toLowerCase());
		if (mediaReaderItem != null)
			mediaReaderContentType = mediaReaderItem.getContentType();
		
		return mediaReaderContentType;
	}
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		LicenseCounter licenseCounter = null;
		
		// A type at or beyond the array length returns null, while a negative type still throws.
		if (licenseType < licenseCounters.length)
			licenseCounter = licenseCounters[licenseType];
		
		return licenseCounter;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	/**
	 * getApplication adds one of these listeners to each application's connection counter. Each
	 * event is forwarded to this host's ConnectionCounter together with a working copy of a key,
	 * and to the per-type counter for the holder's connection type. checkKeyBytes then verifies
	 * that copy and ends the process on a mismatch.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		/**
		 * Byte key derived once, in the constructor, and used as the reference in checkKeyBytes.
		 */
		private byte[] lcKey = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			super();
			this.vhost = vhost;
			// The key starts as a copy of ModuleConnect.lc. Each byte is then XORed with a byte of
			// a BigInteger taken from MediaStreamBase.sinfo, chosen cyclically with an offset of
			// 11. With a 20-byte value, for example, key byte 12 uses index (12 + 11) % 20 = 3.
			this.lcKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.lcKey, 0, ModuleConnect.lc.length);
		
			BigInteger keyGenValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(5 * 63, ""));
			byte[] keyGenValueBytes = keyGenValue.toByteArray();

			for (int i = 0; i < this.lcKey.length; i++)
			{
				this.lcKey[i] = (byte)(this.lcKey[i] ^ keyGenValueBytes[((i+11)%keyGenValueBytes.length)]); 
			}
		}

		/**
		 * Applies a second XOR pass, with an offset of 8 into the same value, to the bytes the
		 * counter handled, and compares each result with the stored key. The first mismatch is
		 * logged and System.exit(0) ends the whole JVM. The bytes are changed in place.
		 */
		private final void checkKeyBytes(byte[] keyBytes)
		{
			BigInteger keyGenValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 201 / 31));
			byte[] keyGenValueBytes = keyGenValue.toByteArray();

			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				keyBytes[i] = (byte)(keyBytes[i] ^ keyGenValueBytes[((i+8)%keyGenValueBytes.length)]); 
				if (keyBytes[i] != this.lcKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 62 - 18)+keyBytes[i]+""+this.lcKey[i]);
					System.exit(0);
				}
			}
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long duration)
		{
			// A fresh copy of the key goes to the host counter along with the event; the copy is
			// checked only after both counters have been updated.
			byte[] keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.lcKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.incrementAccept(connectionHolder, date, duration, keyBytes);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, duration);
			this.checkKeyBytes(keyBytes);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectedReason, Date date, long duration)
		{
			// Same key handling as onAcceptConnection, applied to a rejected connection.
			byte[] keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.lcKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.incrementReject(connectionHolder, rejectedReason,date, duration, keyBytes);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectedReason,date, duration);
			this.checkKeyBytes(keyBytes);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isTimeout, Date date, long duration)
		{
			// Same key handling as onAcceptConnection, applied to a disconnect.
			byte[] keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.lcKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.decrement(connectionHolder, isTimeout,date, duration, keyBytes);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, isTimeout,date, duration);
			this.checkKeyBytes(keyBytes);
		}	
	}
	
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			super();
			this.vhost = vhost;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] keyBytes)
		{
			// XORs the given bytes in place with an offset of 2 into the same value, so the
			// caller's array is changed, and then asks the server-wide validator. The host limit
			// is applied on top of that answer. With a limit of 100, a current count of 100 calls
			// AdminServerNotifier.sendConnectionLicenseLimit and rejects the connection even if
			// the server allowed it, while a count of 99 leaves the server's answer unchanged.
			boolean result = true;
			
			BigInteger keyGenValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-3 - -15, ""));
			byte[] keyGenValueBytes = keyGenValue.toByteArray();
			
			for (int i = 0; i < keyBytes.length; i++)
			{
				keyBytes[i] = (byte)(keyBytes[i] ^ keyGenValueBytes[((i+2)%keyGenValueBytes.length)]); 
			}

			result = ((Server) this.vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, keyBytes);
			
			int connectionLimit = vhost.getConnectionLimit();
			if (connectionLimit > 0)
			{
				if (vhost.getConnectionCounter().getCurrent() >= connectionLimit)
				{
					AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), Base64.insert("", 27 * 11));
					result = false;
				}
			}
			
			return result;
		}
		
	}

	/**
	 * Uses the same key scheme as ConnectionNotifier, but each event goes only to this host's
	 * license counter whose license type matches the counter that raised the event.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] lcKey = null;
		
		public LicenseNotifier(VHost vhost)
		{
			super();
			this.vhost = vhost;
			this.lcKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.lcKey, 0, ModuleConnect.lc.length);
		
			BigInteger keyGenValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -53 - 49));
			byte[] keyGenValueBytes = keyGenValue.toByteArray();

			for (int i = 0; i < this.lcKey.length; i++)
			{
				this.lcKey[i] = (byte)(this.lcKey[i] ^ keyGenValueBytes[((i+11)%keyGenValueBytes.length)]); 
			}
		}

		private final void checkKeyBytes(byte[] keyBytes)
		{
			BigInteger keyGenValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(23 * 31, ""));
			byte[] keyGenValueBytes = keyGenValue.toByteArray();

			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				keyBytes[i] = (byte)(keyBytes[i] ^ keyGenValueBytes[((i+8)%keyGenValueBytes.length)]); 
				if (keyBytes[i] != this.lcKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 634 / 101)+keyBytes[i]+""+this.lcKey[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long duration)
		{
			// The host counter is looked up by licenseCounter.getLicenseType(). That type must be
			// below nine, because getLicenseCounter returns null otherwise and this call would
			// fail.
			byte[] keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.lcKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, date, duration, keyBytes);
			this.checkKeyBytes(keyBytes);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectedReason, Date date, long duration)
		{
			byte[] keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.lcKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, rejectedReason, date, duration, keyBytes);
			this.checkKeyBytes(keyBytes);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isTimeout, Date date, long duration)
		{
			byte[] keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.lcKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, isTimeout,date, duration, keyBytes);
			this.checkKeyBytes(keyBytes);
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			super();
			this.vhost = vhost;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] keyBytes)
		{
			// Applies the same in-place XOR as ConnectionValidator. License type 1 is checked
			// against the transcoder list's maximum concurrent transcodes, where zero or less
			// means unlimited; other types have no host check. The server-wide validator is always
			// called, and its answer is ANDed with the host result. With a maximum of 4 and a
			// current count of 4, the result is false whatever the server says.
			boolean result = true;
			
			BigInteger keyGenValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(11 * 35, ""));
			byte[] keyGenValueBytes = keyGenValue.toByteArray();
			
			for (int i = 0; i < keyBytes.length; i++)
			{
				keyBytes[i] = (byte)(keyBytes[i] ^ keyGenValueBytes[((i+2)%keyGenValueBytes.length)]); 
			}

			int licenseType = licenseCounter.getLicenseType();
	       	long count = vhost.getLicenseCounter(licenseType).getCurrent();

	       	switch(licenseType)
	       	{
        		case 1:
    				int transcodeLimit = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
    				if (transcodeLimit > 0 && count >= transcodeLimit)
    					result = false;
    				break;
        	}
	       	
			result = ((Server) this.vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, keyBytes) && result;
			
			return result;
		}
		
	}

}
