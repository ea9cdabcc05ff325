package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the default alias provider and the packetizer, transcoder and DVR recorder control
 * interfaces itself, so until a setter installs another object every such decision falls back to
 * the methods of this class.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Instance name; the constructor passes it through fixName so it is never left empty, and it
	 * is also used as the last folder of the default storage paths.
	 */
	private String appName = "";

	/**
	 * Registry of this instance's streams; created in the constructor with this instance as owner,
	 * and also used for DVR recorder removal and media list name groups.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Stream type handed to every client in initClient; its initial value is computed, and
	 * setStreamType only affects clients initialised afterwards.
	 */
	private String streamType = Base64.insert("", 53 * 7);

	/**
	 * Separate property bags per subsystem; each getter returns the live object, so changes made
	 * through it are seen by every holder.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	
	/**
	 * Copied into each client by initClient; changing it later does not reach clients that are
	 * already connected.
	 */
	private boolean acceptConnection = true;
	/**
	 * An empty storage directory means "use the default": the matching get...Path method then
	 * builds a folder under the application path and the instance name.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Live client list; read only under clientsLock's read lock and changed only under its write
	 * lock, and every public getter hands back a copy.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running total of admissions, raised for RTMP clients, RTP sessions and HTTP streamer
	 * sessions alike; nothing in this class lowers it.
	 */
	private int clientCountTotal = 0;
	/**
	 * Shared lock for clients, rtpSessions, rtpSessionsByName, the HTTP streamer collections,
	 * publishers, clientCountTotal and lastTouchTime; it is exposed through getClientsLockObj so
	 * other code can use the same lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Two shared object stores: the flag false selects the transient one and true the persistent
	 * one, which init() points at the RSO storage path and loads.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	private List<IClientNotify> clientListeners = new ArrayList<IClientNotify>();
	private List<IModuleNotify> moduleListeners = new ArrayList<IModuleNotify>();
	private List<IMediaWriterActionNotify> mediaWriterListeners = new ArrayList<IMediaWriterActionNotify>();

	/**
	 * Aggregate I/O counter for all clients and sessions; updateIOPerformance refreshes it and
	 * departing clients and sessions add their final figures to it.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-type I/O counters, six slots: 0 for clients, 1 for RTP sessions, and 2, 3 and 4 for HTTP
	 * streamer protocols 1, 0 and 2 respectively, as mapped in updateIOPerformance(int) and
	 * removeHTTPStreamerSession.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];
	/**
	 * Last clone of the aggregate counter taken by addIOPerformance; starts null, so the first
	 * delta is computed against null.
	 */
	private IOPerformanceCounter ioPerformanceSnapshot = null;
	private IOPerformanceCounter[] ioPerformanceSnapshots = new IOPerformanceCounter[6];
	/**
	 * Counts live connections and calls ConnectionNotifier on accept, reject and disconnect, which
	 * updates the per-type connectionCounters; its validator is attached only at the end of the
	 * constructor.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine license counters, one per license type index; getLicenseCounter returns null for
	 * indexes at or past the end.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters indexed by ConnectionHolder.getConnectionType(); a type of 6 or
	 * more would go past the array and throw.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Started when the instance is created; backs getDateStarted, the running-time getters and
	 * updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds of the most recent client or session removal, zero until the first
	 * removal.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Two maps kept in step under the lock of playStreamsByName: name to the player streams, and
	 * each stream to its current name, so a stream is listed under at most one name.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	private MediaCasterStreamMap mediaCasterStreams = null;

	private List<IMediaCasterNotify> mediaCasterListeners = new ArrayList<IMediaCasterNotify>();

	private List<IMediaReaderActionNotify> mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>();

	private List<ILiveStreamPacketizerActionNotify> packetizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>();
	private List<ILiveStreamTranscoderNotify> transcoderListeners = new ArrayList<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();

	private ModuleList moduleList = new ModuleList();
	/**
	 * Defaults used only when the application has no virtual host; the constructor otherwise
	 * overwrites them with the virtual host's values.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Default of 524288 bytes, that is 512 times 1024; unlike the neighbouring limits it is not
	 * taken from the virtual host.
	 */
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;

	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	/**
	 * Null means no domain list; parseAllowDomains never stores an empty array, so a non-null
	 * value always holds at least one entry.
	 */
	private String[] allowDomains = null;
	/**
	 * Only values above zero are pushed to clients by initClient; the default -1 leaves each
	 * client's own idle setting in place.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback RTP authentication method, returned for publish or play whenever the specific
	 * setting is null.
	 */
	private String defaultRtpAuthenticationMethod = FileChunk.copyValueOf(8 + 21, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * All RTP sessions, plus an index by stream name for those registered as players; both guarded
	 * by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * All HTTP streamer sessions, plus per-protocol lists and per-protocol name indexes, each
	 * array holding four slots that the constructor fills; protocols outside 0 to 3 appear only in
	 * the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[4];
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByStreamName = new HashMap[4];
	/**
	 * Publishers registered with this instance, guarded by clientsLock like the session lists.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Upper bound on how many missing parent folders createStorageDirs will walk through; zero or
	 * less turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	/**
	 * Default stream file mapper; replaceable through setStreamFileMapper.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Raw comma-style lists as configured; the setters also split them into the matching name
	 * lists below, which back the contains... checks.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private List<String> transcoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Starts as this object, so resolvePlayAlias and resolveStreamAlias of this class answer until
	 * a module installs another provider.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Cache of HTTP streamer application contexts by profile name, filled lazily by
	 * getHTTPStreamerApplicationContext under the lock of this map.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until a range is added; while null, isRTPIncomingDatagramPortValid rejects every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	/**
	 * Control objects consulted for packetizing and transcoding decisions; both default to this
	 * instance, whose methods allow packetizing of every stream and transcoding of non-transcoded
	 * streams.
	 */
	private ILiveStreamPacketizerControl packetizerControl = this;
	private ILiveStreamTranscoderControl transcoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * Time of the last touch() call in milliseconds; -1 means the instance has never been touched.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;
	
	private String rtspConnectionIpAddress = Base64.insert("", 15 * 19);
	private String rtspConnectionAddressType = Base64.insert("", 20 - -34);

	private String rtspOriginIpAddress = Base64.insert("", 63 * 35);
	private String rtspOriginAddressType = FileChunk.copyValueOf(53 * 49, "");
	
	private boolean validateFMLEConnections =  false;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * DVR recorder control, defaulting to this instance whose shouldDvrRecord allows every stream.
	 */
	private ILiveStreamDvrRecorderControl dvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private List<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>();
	private List<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new ArrayList<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;

	/**
	 * Builds the instance in a fixed order: the name is fixed, the stream and media caster maps
	 * and the transcoder and DVR contexts are created with this as owner, the connection notifier
	 * is attached, the session and counter arrays are filled, virtual host defaults are copied,
	 * the configuration is loaded, and only then is the connection validator attached, so no
	 * validation runs while construction is still in progress.
	 */
	ApplicationInstance(String appInstName, IApplication application)
	{
		this.appName = appInstName;
		this.appName = fixName(appName);
		this.application = application;

		this.streams = new MediaStreamMap(this);

		this.mediaCasterStreams = new MediaCasterStreamMap(this);

		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);

		dvrApplicationContext = new DvrApplicationContext(this);

		ConnectionNotifier connNotify = new ConnectionNotifier(this);

		connectionCounter.addConnectionListener(connNotify);

		// Fills every slot of both HTTP session arrays so later code can index them by protocol
		// without null checks.
		for (int i = 0; i < httpStreamerSessionsByStreamName.length; i++)
			httpStreamerSessionsByStreamName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceCounters and connectionCounters both have six slots, so one loop fills
		// both; a change to either length must change the other.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter is told its own index and shares the single license validator of
		// this instance.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Init properties
		IVHost vhost = application.getVHost();
		// Virtual host values replace the field defaults before the configuration is loaded;
		// without a virtual host the defaults stay as declared.
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Load parameters
		loadConfig();

		// Start the validation service
		this.connectionCounter.setConnectionValidator(connectionValidator);
	}

	/**
	 * Must run after construction: the persistent store is pointed at its directory before load(),
	 * which reads from it; getRsoStoragePath may create the default folders on the way.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance's access and list settings into the client, then adds it to the list and
	 * raises the running total under the write lock, and only after the lock is released tells
	 * client listeners, so a listener may call back into this instance without waiting on the
	 * lock.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);

		// set the client parameters based on the application/appInstance settings
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		clientsLock.writeLock().lock();
		try
		{
			this.clients.add(client);
			clientCountTotal += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 59 - -11) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		notifyClientConnect(client);
	}

	/**
	 * Rebuilds the expected bytes from ModuleConnect.keyBuffer, combining each byte by XOR with
	 * the first signature at offset i plus 11 and the second at offset i plus 8, both wrapping
	 * around their arrays; for example with a 16-byte signature, i = 5 uses index 16 % 16 = 0. On
	 * the first differing byte it logs both values and ends the whole process with exit status 1.
	 * The checksum array must be at least as long as keyBuffer.
	 */
	private static void verifyChecksum(byte checksum[])
	{
		byte checksumComp[] = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, checksumComp, 0, ModuleConnect.keyBuffer.length);
		BigInteger a = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 109 - 35));
		BigInteger b = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 804 / 250));
		byte good[] = a.toByteArray();
		byte bad1[] = b.toByteArray();

		for (int i = 0; i < ModuleConnect.keyBuffer.length; i++)
		{
			checksumComp[i] = (byte) (checksumComp[i] ^ good[(i + 11) % good.length]);
			checksumComp[i] = (byte) (checksumComp[i] ^ bad1[(i + 8) % bad1.length]);
			if (checksum[i] != checksumComp[i])
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				logger.error(FileChunk.copyValueOf(35 * 43, "") + checksum[i] + "" + checksumComp[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Tears a client down in order: module disconnect hooks, client listeners, both shared object
	 * stores, then removal from the list under the write lock. Its I/O figures then go into the
	 * aggregate and the type 0 counter, the connection counter is told of the disconnect with a
	 * checksum array, that array is checked by verifyChecksum, and finally the removal time is
	 * stamped. The casts require the client to be a Client.
	 */
	public void shutdownClient(IClient client)
	{
		getModFunctions().onDisconnect(client);
		notifyClientDisconnect(client);

		sharedObjects.removeClient(client);
		persistentSharedObjects.removeClient(client);

		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(901 / 170, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		((Client)client).addIOPerformance(ioPerformance);
		((Client)client).addIOPerformance2(ioPerformanceCounters[0]);

		// Starts from a copy of keyBuffer combined by XOR with a signature at offset i plus 11;
		// connectionCounter.disconnect receives this array and verifyChecksum then compares what
		// the array holds against its own recomputation.
		byte checksum[] = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, checksum, 0, ModuleConnect.keyBuffer.length);
		BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(81 - 17, ""));
		byte bSig[] = bi.toByteArray();
		for (int i = 0; i < checksum.length; i++)
			checksum[i] = (byte) (checksum[i] ^ bSig[(i + 11) % bSig.length]);

		// remove the connection from connection counter
		connectionCounter.disconnect(((Client) client).getConnectionHolder(), checksum);
		verifyChecksum(checksum);

		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application write lock for the whole pass, copies the client list
	 * under the read lock, then kills each client by id outside clientsLock; the copy keeps the
	 * loop off the live list, which changes as clients are removed. A failure on one client is
	 * logged and the loop goes on to the next.
	 */
	public void disconnectAllClients()
	{
		final IVHost vhost = this.application.getVHost();

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			List<IClient> clientList = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				clientList.addAll(clients);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1173 / 198) + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for (IClient client : clientList)
			{
				if (client == null)
					continue;
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 55 * 35) + client.getClientId() + Base64.insert("", 248 / 72) + e.toString());
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 811 / 127) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

	}

	/**
	 * Stops media casters first, then removes DVR recorders, then runs the modules' stop hooks and
	 * finally sends unload notices for every module.
	 */
	public void shutdown(boolean complete, boolean fromModule)
	{
		mediaCasterStreams.shutdown(true);

		shutdownDvrRecorders();

		getModFunctions().onAppStop(this);

		notifyModuleUnloadAll();
	}

	/**
	 * Removes the DVR recorder for each stream by name; it relies on streams.getStreams() to
	 * supply the stream set.
	 */
	protected void shutdownDvrRecorders()
	{
		for (IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * An empty name is replaced by a fixed default name; any other name is returned unchanged, and
	 * a null name throws NullPointerException on length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
		{
			return FileChunk.copyValueOf(-56 - 7, "");
		}

		return name;
	}

	/**
	 * Picks the configuration source in order: the application's local file if it exists,
	 * otherwise the bootstrap configuration URL with the virtual host name, a fixed value and the
	 * application name appended as encoded parameters, otherwise it only logs an error and keeps
	 * the current settings.
	 */
	private final void loadConfig()
	{
		String strXmlFilePath = application.getConfigPath();
		if (new File(strXmlFilePath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(strXmlFilePath));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("", 20 - 45) + URLUtils.encodeValue(this.getVHost().getName()) + FileChunk.copyValueOf(14 - 2, "") + URLUtils.encodeValue(FileChunk.copyValueOf(19 * 19, "")) + Base64.insert("", 1209 / 245) + this.getApplication().getName()));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 14 - -10) + strXmlFilePath);
		}

	}

	/**
	 * Sends a load notice to the module listeners for every module named in the module list, in
	 * the key order of that map.
	 */
	public void notifyModuleLoadAll()
	{
		for (String name : (Set<String>) moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = moduleList.getModuleItem(name);
			notifyModuleLoad(moduleItem);
		}
	}

	/**
	 * Counterpart of notifyModuleLoadAll, called at the end of shutdown to send unload notices for
	 * every module.
	 */
	public void notifyModuleUnloadAll()
	{
		for (String name : (Set<String>) moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = moduleList.getModuleItem(name);
			notifyModuleUnload(moduleItem);
		}
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return appName;
	}

	public void setName(String appName)
	{
		this.appName = appName;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Read through the application on each call, so it follows the application if its virtual host
	 * changes.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Returns the configured directory as is, or when none is set builds application path +
	 * separator + a fixed subfolder + separator + instance name, creating each of the two levels
	 * if missing; mkdir failures are not reported, and exceptions are logged with the path still
	 * returned. Nothing is cached, so every call repeats the checks. For example, with application
	 * path /apps/live and instance room1 the result ends in /room1 inside the fixed subfolder.
	 */
	public String getStreamStoragePath()
	{
		String strResult = streamStorageDir;

		if (strResult.length() == 0)
		{
			final String S = File.separatorChar + Base64.insert("", 12 - 26);

			String tmpPath = application.getApplicationPath() + S;

			try
			{
				File tmpDir = new File(tmpPath);
				if (!tmpDir.exists())
					tmpDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1118 / 201, "") + e.toString());
			}

			tmpPath += File.separatorChar + appName;

			try
			{
				File tmpDir = new File(tmpPath);
				if (!tmpDir.exists())
					tmpDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(41 - -21, "") + e.toString());
			}

			strResult = tmpPath;
		}

		return strResult;
	}

	/**
	 * Same pattern as getStreamStoragePath but with its own fixed subfolder, used when no stream
	 * key directory is configured.
	 */
	public String getStreamKeyPath()
	{
		String strResult = streamKeyDir;
		
		if (strResult.length() == 0)
		{
			final String S = File.separatorChar + Base64.insert("", 191 / 48);

			String tmpPath = application.getApplicationPath() + S;

			try
			{
				File tmpDir = new File(tmpPath);
				if (!tmpDir.exists())
					tmpDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1285 / 185, "") + e.toString());
			}

			tmpPath += File.separatorChar + appName;

			try
			{
				File tmpDir = new File(tmpPath);
				if (!tmpDir.exists())
					tmpDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(63 + 106, "") + e.toString());
			}

			strResult = tmpPath;
		}

		return strResult;
	}

	/**
	 * Same pattern as getStreamStoragePath with the shared-object subfolder; init() uses it to
	 * place the persistent shared objects.
	 */
	public String getRsoStoragePath()
	{
		String strResult = rsoStorageDir;

		if (strResult.length() == 0)
		{
			final String S = File.separatorChar + Base64.insert("", 108 - 72);

			String tmpPath = application.getApplicationPath() + S;

			try
			{
				File tmpDir = new File(tmpPath);
				if (!tmpDir.exists())
					tmpDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 29 * 61) + e.toString());
			}

			tmpPath += File.separatorChar + appName;

			try
			{
				File tmpDir = new File(tmpPath);
				if (!tmpDir.exists())
					tmpDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-38 - -56, "") + e.toString());
			}

			strResult = tmpPath;
		}

		return strResult;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Hands out the lock itself so callers can hold it across several reads; anyone taking the
	 * write lock blocks client, session and publisher changes for this instance.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Current number of connected RTMP clients only; RTP and HTTP sessions are counted by their
	 * own methods.
	 */
	public int getClientCount()
	{
		int resultInt = 0;
		clientsLock.readLock().lock();
		try
		{
			resultInt = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 9 * 33) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return resultInt;
	}

	/**
	 * Cumulative count, not the current one: it grows with every client, RTP session and HTTP
	 * streamer session admitted and is never lowered here.
	 */
	public int getClientCountTotal()
	{
		int resultInt = 0;
		clientsLock.readLock().lock();
		try
		{
			resultInt = clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 68 - 9) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return resultInt;
	}

	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(14 - 26, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a fresh copy taken under the read lock, so callers may iterate it while clients
	 * connect and disconnect.
	 */
	public List<IClient> getClients()
	{
		List<IClient> result = new ArrayList<IClient>();

		clientsLock.readLock().lock();
		try
		{
			result.addAll(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(43 * 63, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public IClient getClient(int clientId)
	{
		IClient clientResult = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
				Base64.insert("", 13 + 63));
		return clientResult;
	}

	/**
	 * Looks the id up across the whole virtual host, not just this instance's client list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * True selects the persistent store and false the transient one; the no-argument form returns
	 * the transient one.
	 */
	public ISharedObjects getSharedObjects(boolean rsoPersistStatus)
	{
		return rsoPersistStatus ? persistentSharedObjects : sharedObjects;
	}

	/**
	 * Listener lists are guarded by synchronizing on the list itself; adding the same listener
	 * twice makes it receive each event twice.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are DVR stream managers are diverted to the DVR stream manager listeners
	 * and never reach packetizer listeners. Others are sent to a copy of the list taken under its
	 * lock, so listeners may register or unregister during a callback and no lock is held while
	 * they run; an exception from one listener stops the rest and propagates to the caller.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listenerSnapshot = null;
		synchronized (packetizerListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Same diversion and copy-then-call pattern as notifyLiveStreamPacketizerCreate, for
	 * destruction.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listenerSnapshot = null;
		synchronized (packetizerListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Same diversion and copy-then-call pattern, for initialisation with the stream name.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listenerSnapshot = null;
		synchronized (packetizerListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}

	/**
	 * Each transcoder notification copies the listener list under its lock and calls every
	 * listener outside it, in registration order.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerSnapshot = null;
		synchronized (transcoderListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerSnapshot = null;
		synchronized (transcoderListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerSnapshot = null;
		synchronized (transcoderListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Media reader notifications follow the copy-then-call pattern; a listener that throws
	 * prevents later listeners from receiving the event.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listenerSnapshot = null;
		synchronized (mediaReaderListeners)
		{
			listenerSnapshot = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerSnapshot)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenerSnapshot = null;
		synchronized (mediaReaderListeners)
		{
			listenerSnapshot = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerSnapshot)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenerSnapshot = null;
		synchronized (mediaReaderListeners)
		{
			listenerSnapshot = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerSnapshot)
		{
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenerSnapshot = null;
		synchronized (mediaReaderListeners)
		{
			listenerSnapshot = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerSnapshot)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenerSnapshot = null;
		synchronized (mediaReaderListeners)
		{
			listenerSnapshot = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerSnapshot)
		{
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}

	/**
	 * Both overloads add to the same list; IMediaCasterNotify2 listeners therefore receive the
	 * basic events too, and the single remove method below removes either kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Basic media caster events go to every listener in the copied list.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			listener.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			listener.onRegisterPlayer(mediaCaster, player);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			listener.onUnRegisterPlayer(mediaCaster, player);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			listener.onSetSourceStream(mediaCaster, stream);
		}
	}

	/**
	 * Connection and stream lifecycle events exist only on IMediaCasterNotify2, so listeners
	 * registered with the basic interface are skipped here and in the four methods that follow.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onConnectSuccess(mediaCaster);
		}

	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerSnapshot = null;
		synchronized (mediaCasterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerSnapshot)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onStreamStop(mediaCaster);
		}
	}

	public void addClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Copies the writer listeners and tells each that the stream's file has been written; the file
	 * object is passed on unchanged.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> listenerSnapshot = null;
		synchronized (mediaWriterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listenerSnapshot)
		{
			listener.onWriteComplete(stream, file);
		}
	}

	/**
	 * Gives each writer listener the same metadata map in turn, so a change made by one listener
	 * is seen by the next.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> keyValuMap)
	{
		ArrayList<IMediaWriterActionNotify> listenerSnapshot = null;
		synchronized (mediaWriterListeners)
		{
			listenerSnapshot = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listenerSnapshot)
		{
			listener.onFLVAddMetadata(stream, keyValuMap);
		}
	}

	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Module notices use the same copy-then-call pattern; notifyModuleLoadAll and
	 * notifyModuleUnloadAll loop over every module through these two methods.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listenerSnapshot = null;
		synchronized (moduleListeners)
		{
			listenerSnapshot = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listenerSnapshot)
		{
			listener.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listenerSnapshot = null;
		synchronized (moduleListeners)
		{
			listenerSnapshot = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listenerSnapshot)
		{
			listener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Called by initClient after the client has been added and the lock released; the disconnect
	 * counterpart runs from shutdownClient before the client leaves the list.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> listenerSnapshot = null;
		synchronized (clientListeners)
		{
			listenerSnapshot = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenerSnapshot)
		{
			listener.onClientConnect(client);
		}
	}

	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> listenerSnapshot = null;
		synchronized (clientListeners)
		{
			listenerSnapshot = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenerSnapshot)
		{
			listener.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listenerSnapshot = null;
		synchronized (clientListeners)
		{
			listenerSnapshot = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenerSnapshot)
		{
			listener.onClientAccept(client);
		}

	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listenerSnapshot = null;
		synchronized (clientListeners)
		{
			listenerSnapshot = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenerSnapshot)
		{
			listener.onClientReject(client);
		}

	}

	/**
	 * Stream listeners are stored by the stream map, not by this instance.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * The persist flag chooses which shared object store receives or loses the listener, so a
	 * listener must be removed with the same flag it was added with.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persist)
	{
		(persist ? persistentSharedObjects : sharedObjects).addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persist)
	{
		(persist ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(listener);
	}

	/**
	 * Copies only the non-empty collections under the read lock, then, outside the lock, has every
	 * client, HTTP streamer session and RTP session add its figures into the aggregate counter and
	 * returns that counter. Holding the lock only for the copies keeps slow counter updates from
	 * blocking connects and disconnects.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientList = null;
		List<RTPSession> rtpSessionList = null;
		List<IHTTPStreamerSession> httpSessionList = null;
		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientList = new ArrayList<IClient>();
				clientList.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				rtpSessionList = new ArrayList<RTPSession>();
				rtpSessionList.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0)
			{
				httpSessionList = new ArrayList<IHTTPStreamerSession>();
				httpSessionList.addAll(httpStreamerSessions);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 22 + 54) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// Casting to Client requires every entry in the client list to be a Client instance.
		if (clientList != null)
		{
			for (IClient c : clientList)
				((Client)c).addIOPerformance(ioPerformance);
		}

		if (httpSessionList != null)
		{
			for (IHTTPStreamerSession s : httpSessionList)
				s.addIOPerformance(ioPerformance);
		}

		if (rtpSessionList != null)
		{
			for (RTPSession s : rtpSessionList)
				s.addIOPerformance(ioPerformance);
		}

		return ioPerformance;
	}

	/**
	 * Refreshes a single per-type counter: type 0 gathers clients, type 1 RTP sessions, and types
	 * 2 to 4 one HTTP protocol list each; type 5 gathers nothing and just returns its counter. The
	 * counter is fetched before locking, so a type outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> clientList = null;
		List<RTPSession> rtpSessionList = null;
		List<IHTTPStreamerSession> httpSessionList = null;
		IOPerformanceCounter ioPerf = ioPerformanceCounters[type];

		clientsLock.readLock().lock();
		try
		{
			if (type == 0 && clients.size() > 0)
			{
				clientList = new ArrayList<IClient>();
				clientList.addAll(clients);
			}

			if (type == 1 && rtpSessions.size() > 0)
			{
				rtpSessionList = new ArrayList<RTPSession>();
				rtpSessionList.addAll(rtpSessions);
			}

			if (type == 2 || type == 3 || type == 4)
			{
				// map the counter type to the session protocol index
				int index = -1;
				// Maps counter type to protocol slot: type 2 reads protocol 1, type 3 reads
				// protocol 0, and type 4 reads protocol 2; removeHTTPStreamerSession uses the same
				// pairing, so both must change together.
				switch (type)
				{
					case 2:
						index = 1;
						break;
					case 3:
						index = 0;
						break;
					case 4:
						index = 2;
						break;
				}

				if (index >= 0 && index < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[index].size() > 0)
				{
					httpSessionList = new ArrayList<IHTTPStreamerSession>();
					httpSessionList.addAll(httpStreamerSessionsByProtocol[index]);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(107 + 98, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientList != null)
		{
			for (IClient c : clientList)
				((Client)c).addIOPerformance2(ioPerf);
		}

		if (httpSessionList != null)
		{
			for (IHTTPStreamerSession s : httpSessionList)
				s.addIOPerformance2(ioPerf);
		}

		if (rtpSessionList != null)
		{
			for (RTPSession s : rtpSessionList)
				s.addIOPerformance2(ioPerf);
		}

		return ioPerf;
	}

	/**
	 * Refreshes the per-type counter, clones it, and passes the clone with the previous snapshot
	 * to updatePerf.addDifference, then keeps the clone as the new snapshot; each call therefore
	 * works against what the previous call recorded, and the first call passes null as the
	 * previous snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter updatePerf)
	{
		updateIOPerformance(type);
		IOPerformanceCounter snapshot = ioPerformanceCounters[type].clone();
		updatePerf.addDifference(snapshot, ioPerformanceSnapshots[type]);

		ioPerformanceSnapshots[type] = snapshot;
		return ioPerformanceCounters[type];
	}

	/**
	 * Same snapshot-and-difference step as the typed form, applied to the aggregate counter.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter updatePerf)
	{
		updateIOPerformance();
		IOPerformanceCounter snapshot = ioPerformance.clone();
		updatePerf.addDifference(snapshot, ioPerformanceSnapshot);
		ioPerformanceSnapshot = snapshot;
		return ioPerformance;
	}

	/**
	 * Returns the counter without refreshing it; call updateIOPerformance first for current
	 * figures.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	/**
	 * These message getters read the aggregate counter as it was last refreshed and do not gather
	 * new figures themselves.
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

	/**
	 * Index is the connection type; there is no range check, so a type outside 0 to 5 throws.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Publishes running time in seconds as a global log value; for example 90500 milliseconds
	 * become 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(19 * 53, ""), new Double(elapsedTimer.getTime() / 1000.0d));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * Sends to the given list rather than to this instance's clients.
	 */
	public void broadcastMsg(List<IClient> clientList, String functionName)
	{
		broadcastMsg(clientList, functionName, null);
	}

	/**
	 * Arguments are converted to AMF once and reused for every client; null entries are skipped,
	 * and every other entry must be a Client instance or the cast fails.
	 */
	public void broadcastMsg(List<IClient> clientList, String functionName, Object... args)
	{
		AMFData[] argsAMF = AMFUtils.convertParams(args);
		for (Client client : (List<Client>) (List)clientList)
		{
			if (client == null)
				continue;
			client.callInternal(functionName, null, argsAMF);

		}
	}

	public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName, null);
	}

	/**
	 * Copies the client list under the read lock and calls each client outside it, so a slow call
	 * does not block connects and disconnects.
	 */
	public void broadcastMsg(String functionName, Object... args)
	{
		AMFData[] argsAMF = AMFUtils.convertParams(args);
		List<Client> clientList = null;
		clientsLock.readLock().lock();
		try
		{
			clientList = new ArrayList<Client>((List<Client>) (List) clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 19 * 27) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (Client client : clientList)
		{
			client.callInternal(functionName, null, argsAMF);

		}

	}

	/**
	 * Removes any earlier name for the stream first, so re-adding under a new name moves it: a
	 * stream under "a" added under "b" leaves the "a" list, "a" is dropped if that list becomes
	 * empty, and the stream joins the "b" list, which is created on first use.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(stream);

			playStreamNames.put(stream, streamName);

			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
			{
				streamList.add(stream);
			}
			else
			{
				streamList = new ArrayList<IMediaStream>();
				streamList.add(stream);
				playStreamsByName.put(streamName, streamList);
			}
		}

	}

	/**
	 * Empty lists are removed from the map, so every name present has at least one stream; the
	 * call is reentrant from addPlayStreamByName because Java monitors allow the same thread to
	 * lock twice.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			String oldStreamName = playStreamNames.get(stream);
			if (oldStreamName != null)
			{
				playStreamNames.remove(stream);

				List<IMediaStream> streamList = playStreamsByName.get(oldStreamName);
				if (streamList != null)
				{
					streamList.remove(stream);
					if (streamList.size() == 0)
					{
						playStreamsByName.remove(oldStreamName);
					}
				}
			}
		}
	}

	/**
	 * Builds a new name-to-count map under the lock; since empty lists are removed, every count in
	 * it is at least 1.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamCountMap = new HashMap<String, Integer>();

		synchronized (playStreamsByName)
		{
			Iterator<String> s = playStreamsByName.keySet().iterator();
			while (s.hasNext())
			{
				String name = s.next();
				List<IMediaStream> streamList = playStreamsByName.get(name);
				streamCountMap.put(name, new Integer(streamList.size()));
			}
		}

		return streamCountMap;
	}

	public int getPlayStreamCount(String streamName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			return streamList != null ? streamList.size() : 0;
		}
	}

	/**
	 * Returns a copy of the list, or null rather than an empty list when no stream plays that
	 * name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			return streamList != null ? new ArrayList<IMediaStream>(streamList) : null;
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Returns null when no module of that name is listed, otherwise whatever instance the module
	 * item holds.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object moduleResult = null;
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
			moduleResult = moduleItem.getInstance();
		return moduleResult;
	}

	/**
	 * Returns -1 when no published stream has the name, otherwise that stream's source id.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);

		return stream == null ? -1 : stream.getSrc();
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

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Null clears the list. Otherwise the text is split on a fixed separator, each piece is
	 * trimmed and blank pieces are dropped, and the array is stored only if something is left; for
	 * example three pieces of which one is blank give a two-element array, and all-blank input
	 * leaves the field null.
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}

		this.allowDomains = null;

		List<String> domains = new ArrayList<String>();
		String list[] = allowDomains.split(Base64.insert("", 11 + 116));
		for (int i = 0; i < list.length; i++)
		{
			String d = list[i].trim();
			if (d.length() > 0)
				domains.add(d);
		}

		if (domains.size() > 0)
			this.allowDomains = domains.toArray(new String[0]);
	}

	/**
	 * Returns the configured value as stored; initClient applies it only when it is above zero.
	 */
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds a variable map from the virtual host name and home path, when there is a virtual
	 * host, and from the application and instance names, then lets
	 * SystemUtils.expandEnvironmentVariables substitute them into the path and logs the before and
	 * after values.
	 */
	public String decodeStorageDir(String path)
	{
		Map<String, String> env = new HashMap<String, String>();
		if (getVHost() != null)
		{
			env.put(Base64.insert("", 16 + 47), getVHost().getName());
			env.put(Base64.insert("", 902 / 150), getVHost().getHomePath());
		}

		env.put(Base64.insert("", 1441 / 235), getApplication().getName());

		if (this != null)
		{
			env.put(Base64.insert("", 53 * 61), getName());
		}

		String realPath = SystemUtils.expandEnvironmentVariables(path, env);

		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.debug(Base64.insert("", -3 - -5) + path + "" + realPath);

		return realPath;

	}

	/**
	 * Walks up from the target until an existing ancestor is found, collecting the missing names
	 * in top-down order, then creates them one level at a time. For /data/a/b where only /data
	 * exists, the walk records "/a" and "/b" with depth 2, then /data/a and /data/a/b are created.
	 * If the walk reaches maxStorageDirDepth it logs a warning and creates nothing; a failed mkdir
	 * is not reported, while an exception stops the remaining levels.
	 */
	private final void createStorageDirs(String dirPath)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> dirList = new ArrayList<String>();
		File file = new File(dirPath.replace("", ""));
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.debug(FileChunk.copyValueOf(53 - -52, "") + file);

		int depth = 0;
		String dirSeparator = "";
		while (!file.exists())
		{
			String dirParent = file.getParent();
			logger.debug(Base64.insert("", 1457 / 230) + dirParent);

			if (dirParent == null)
				break;

			// The child part is taken from the end of the parent's length, so it keeps its leading
			// separator; that is why dirSeparator can stay empty when the parts are joined again.
			String dirChild = file.toString().substring(dirParent.length(), file.toString().length());
			logger.debug(FileChunk.copyValueOf(123 + 60, "") + dirChild);
			dirList.add(0, dirChild);
			file = new File(dirParent);

			depth++;

			if (depth >= maxStorageDirDepth)
			{
				logger.warn(Base64.insert("", -58 - 44) + maxStorageDirDepth + FileChunk.copyValueOf(28 - -42, "") + dirPath);
				break;
			}
		}

		if (depth >= maxStorageDirDepth)
			return;

		String filePathToCreate = file.getAbsolutePath();
		for (String dirToCreate : dirList)
		{
			filePathToCreate += dirSeparator + dirToCreate;

			File fileToCreate = new File(filePathToCreate);
			try
			{
				logger.debug(FileChunk.copyValueOf(49 + 85, "") + fileToCreate);
				fileToCreate.mkdir();
			}
			catch (Exception e)
			{
				logger.error(Base64.insert("", 63 + 118) + filePathToCreate + Base64.insert("", 51 * 17) + e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path, not the raw one, and creates any missing folders right away; the
	 * storage directory setters below follow the same steps.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * A null specific method falls back to defaultRtpAuthenticationMethod; the play getter below
	 * follows the same rule.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultRtpAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultRtpAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Returns a copy of the sessions registered as players of that name, or an empty list when
	 * there are none.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> players = rtpSessionsByName.get(streamName);
			if (players != null)
				sessions.addAll(players);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 60 + 55) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			sessions.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(53 * 43, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * Builds a name-to-count map; as with play streams, empty lists are removed from the index, so
	 * each count is at least 1.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> streamCountMap = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			Iterator<String> s = rtpSessionsByName.keySet().iterator();
			while (s.hasNext())
			{
				String name = s.next();
				List<RTPSession> streamList = rtpSessionsByName.get(name);
				streamCountMap.put(name, new Integer(streamList.size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 125 + 52) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return streamCountMap;
	}

	public int getRTPSessionCount(String streamName)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
				count = sessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(66 + 121, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getRTPSessionCount()
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -32 - 25) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds without a duplicate check and raises the running total; registerPlayRTPSession skips
	 * both steps for a session that is already listed, so a session added here and then registered
	 * is counted once.
	 */
	public void addRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal += 1;
			rtpSessions.add(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1516 / 235, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream's name, creating the list on first use and
	 * ignoring repeats, then adds it to the flat list and raises the total only if it is not
	 * already there; sessions without a stream or stream name go only into the flat list.
	 */
	public void registerPlayRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = session.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessions);
					}
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}

			if (!rtpSessions.contains(session))
			{
				clientCountTotal += 1;
				rtpSessions.add(session);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-16 - -3, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the session's I/O figures to the aggregate and the type 1 counter before taking the
	 * lock, then removes it from the name index, dropping an emptied list, stamps the removal time
	 * and removes it from the flat list.
	 */
	public void removeRTPSession(RTPSession session)
	{
		session.addIOPerformance(ioPerformance);
		session.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = session.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions != null)
					{
						sessions.remove(session);
						if (sessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(80 - 24, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A type outside 0 to 3 yields an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int type)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (type >= 0 && type < httpStreamerSessionsByProtocol.length)
				sessions.addAll(httpStreamerSessionsByProtocol[type]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 894 / 226) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			sessions.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -31 - 44) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * The range check uses the per-protocol array length; both arrays have four slots, so it also
	 * bounds the name index.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int type, String streamName)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (type >= 0 && type < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> streamerSessions = httpStreamerSessionsByStreamName[type].get(streamName);
				if (streamerSessions != null)
					sessions.addAll(streamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 15 * 3) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * Collects the sessions for the name across all four protocols, protocol 0 first.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> streamerSessions = httpStreamerSessionsByStreamName[i].get(streamName);
				if (streamerSessions != null)
					sessions.addAll(streamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(25 * 3, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int type)
	{
		Map<String, Integer> streamCountMap = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (type >= 0 && type < httpStreamerSessionsByStreamName.length)
			{
				Iterator<String> s = httpStreamerSessionsByStreamName[type].keySet().iterator();
				while (s.hasNext())
				{
					String name = s.next();
					List<IHTTPStreamerSession> streamerSessions = httpStreamerSessionsByStreamName[type].get(name);
					streamCountMap.put(name, new Integer(streamerSessions.size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1174 / 235, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return streamCountMap;
	}

	/**
	 * Sums the per-protocol counts for the name; for example two sessions under protocol 0 and one
	 * under protocol 2 give 3.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < httpStreamerSessionsByStreamName.length; i++)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByStreamName[i].get(streamName);
				if (sessions != null)
					count = count + sessions.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(31 * 61, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount(int type, String streamName)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			if (type >= 0 && type < httpStreamerSessionsByStreamName.length)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByStreamName[type].get(streamName);
				if (sessions != null)
					count = sessions.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(37 * 23, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount(int type)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			if (type >= 0 && type < httpStreamerSessionsByStreamName.length)
				count = httpStreamerSessionsByProtocol[type].size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 19 * 45) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(125 - 106, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Raises the total and adds to the flat list, then, for a protocol from 0 to 3, to that
	 * protocol's list and, when the stream name is set, to that protocol's name index without
	 * repeats. Sessions with any other protocol are counted and listed but invisible to the
	 * per-protocol queries.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal += 1;
			httpStreamerSessions.add(session);

			int protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].add(session);

				String streamName = session.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByStreamName[protocol].get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByStreamName[protocol].put(streamName, sessions);
					}
					if (!sessions.contains(session))
					{
						sessions.add(session);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 27 - 7) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Before locking, adds the session's figures to the aggregate and to the per-type counter
	 * paired with its protocol: protocol 0 to slot 3, 1 to slot 2, 2 to slot 4, and protocol 3 to
	 * none. It then stamps the removal time and removes the session from every collection,
	 * dropping an emptied name list; the protocol is read again under the lock, so the indexes it
	 * is removed from are chosen at removal time.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{

		session.addIOPerformance(ioPerformance);

		int protocol = session.getSessionProtocol();
		if (protocol == 0)
		{
			session.addIOPerformance2(ioPerformanceCounters[3]);
		}
		else if (protocol == 1)
		{
			session.addIOPerformance2(ioPerformanceCounters[2]);
		}
		else if (protocol == 2)
		{
			session.addIOPerformance2(ioPerformanceCounters[4]);
		}

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(session);

			protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(session);
				String streamName = session.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByStreamName[protocol].get(streamName);
					if (sessions != null)
					{
						sessions.remove(session);
						if (sessions.size() <= 0)
							httpStreamerSessionsByStreamName[protocol].remove(streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 41 - 43) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy taken under the read lock; the local list shadows the field of the same name.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> publishers = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			publishers.addAll(this.publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(11 * 33, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return publishers;
	}

	public int getPublisherCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = this.publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 13 * 23) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			this.publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -60 - -62) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			this.publishers.remove(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 45 * 41) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Subsystem property getters return the live objects, not copies.
	 */
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	/**
	 * Takes effect on the next storage directory setter call; directories already created are not
	 * affected.
	 */
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string and rebuilds the name list from it: split on a fixed separator, trim,
	 * drop blank names. A name the virtual host does not define is still added after a warning, so
	 * the warning does not block it. Null clears the list; the rebuild happens under the list's
	 * own lock, so containsLiveStreamPacketizer never sees a half-built list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String packetizers[] = null;
		if (liveStreamPacketizerList != null)
		{
			String cleanName = liveStreamPacketizerList.replace("", "");
			cleanName = cleanName.replace("", "");
			packetizers = cleanName.split(Base64.insert("", 52 + 60));
		}

		IVHost vhost = getVHost();
		LiveStreamPacketizerList packetizerList = null;

		if (vhost != null)
		{
			packetizerList = vhost.getLiveStreamPacketizerList();
		}

		synchronized (packetizerNames)
		{
			packetizerNames.clear();

			if (packetizers != null)
			{
				for (int i = 0; i < packetizers.length; i++)
				{
					String name = packetizers[i].trim();
					if (name.length() > 0)
					{
						if (packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(74 + 15, "") + this.getApplication().getName() + "" + this.getName() + Base64.insert("", -23 - 26) + name);
						packetizerNames.add(name);
					}
				}
			}

		}

	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parse-and-rebuild steps as setLiveStreamPacketizerList, for transcoder names checked
	 * against the virtual host's transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String transcoders[] = null;
		if (liveStreamTranscoderList != null)
		{
			String cleanName = liveStreamTranscoderList.replace("", "");
			cleanName = cleanName.replace("", "");
			transcoders = cleanName.split(FileChunk.copyValueOf(82 + 33, ""));
		}

		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoderList = null;

		if (vhost != null)
		{
			transcoderList = vhost.getLiveStreamTranscoderList();
		}

		synchronized (transcoderNames)
		{
			transcoderNames.clear();

			if (transcoders != null)
			{
				for (int i = 0; i < transcoders.length; i++)
				{
					String name = transcoders[i].trim();
					if (name.length() > 0)
					{
						if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 41 * 37) + this.getApplication().getName() + "" + this.getName() + FileChunk.copyValueOf(27 + 78, "") + name);
						transcoderNames.add(name);
					}
				}
			}

		}

	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parse-and-rebuild steps, for HTTP streamer names checked against the virtual host's
	 * HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String streamers[] = null;
		if (httpStreamerList != null)
		{
			String cleanName = httpStreamerList.replace("", "");
			cleanName = cleanName.replace("", "");
			streamers = cleanName.split(Base64.insert("", 79 + 95));
		}

		IVHost vhost = getVHost();
		HTTPStreamerList streamerList = null;

		if (vhost != null)
		{
			streamerList = vhost.getHTTPStreamerList();
		}

		synchronized (httpStreamerNames)
		{
			httpStreamerNames.clear();

			if (streamers != null)
			{
				for (int i = 0; i < streamers.length; i++)
				{
					String name = streamers[i].trim();
					if (name.length() > 0)
					{
						if (streamerList != null && !streamerList.containsHTTPStreamerDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 37 + 96) + this.getApplication().getName() + "" + this.getName() + FileChunk.copyValueOf(902 / 184, "") + name);
						httpStreamerNames.add(name);
					}
				}
			}

		}

	}

	/**
	 * Exact, case-sensitive match against the trimmed names kept by the list setter; the three
	 * checks that follow work the same way.
	 */
	public boolean containsHTTPStreamer(String profile)
	{
		boolean contains = false;
		synchronized (httpStreamerNames)
		{
			contains = httpStreamerNames.contains(profile);
		}

		return contains;
	}

	public boolean containsLiveStreamPacketizer(String profile)
	{
		boolean contains = false;
		synchronized (packetizerNames)
		{
			contains = packetizerNames.contains(profile);
		}

		return contains;
	}

	public boolean containsDvrRecorder(String profile)
	{
		boolean contains = false;
		synchronized (dvrRecorderNames)
		{
			contains = dvrRecorderNames.contains(profile);
		}

		return contains;
	}

	public boolean containsLiveStreamTranscoder(String profile)
	{
		boolean contains = false;
		synchronized (transcoderNames)
		{
			contains = transcoderNames.contains(profile);
		}

		return contains;
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	/**
	 * The new provider is used by every internalResolve... call made afterwards; setting null
	 * makes those calls throw NullPointerException.
	 */
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider provider)
	{
		streamNameAliasProvider = provider;
	}

	/**
	 * Returns the cached context for the profile, or, when create is true and none exists, builds
	 * one: the virtual host's streamer definition names a class, which is loaded by name,
	 * instantiated and given init(this, item). Only a successful build is cached, so a failure
	 * returns null and is retried on the next call. The whole lookup runs under the map's lock, so
	 * two threads never build the same profile at once.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String profile, boolean create)
	{
		IHTTPStreamerApplicationContext appContext = null;

		synchronized (httpStreamerContexts)
		{
			appContext = httpStreamerContexts.get(profile);

			if (appContext == null && create)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 3 * 45));
				}
				else
				{
					HTTPStreamerList streamerList = vhost.getHTTPStreamerList();
					if (streamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(9 - -64, ""));
					}
					else
					{
						HTTPStreamerItem streamerItem = streamerList.getHTTPStreamerDef(profile);
						if (streamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", -39 - 8) + profile);
						}
						else
						{
							String className = streamerItem.getApplicationContextClass();
							if (className == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 1450 / 214) + profile);
							}
							else
							{
								try
								{
									Class<?> contextClass = Class.forName(className);
									if (contextClass != null)
									{
										appContext = (IHTTPStreamerApplicationContext) contextClass.newInstance();
										appContext.init(this, streamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(1086 / 161, "") + profile + FileChunk.copyValueOf(-20 - -41, ""));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 868 / 236) + profile + Base64.insert("", -41 - 39) + e.toString());
								}

								if (appContext != null)
								{
									httpStreamerContexts.put(profile, appContext);
								}
							}
						}
					}
				}
			}
		}

		return appContext;
	}

	/**
	 * Ranges accumulate; nothing here removes one, so a later call widens the accepted set.
	 */
	public void addRTPIncomingDatagramPortRange(int start_port, int end_port)
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(start_port, end_port));
	}

	/**
	 * Adds a range that accepts all ports, so every later port check succeeds.
	 */
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * No ranges means every port is rejected; a single range is checked directly, and otherwise
	 * the port is accepted by the first range that allows it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingDatagramPortRanges == null)
			return false;
		else if (rtpIncomingDatagramPortRanges.size() == 1)
		{
			return rtpIncomingDatagramPortRanges.get(0).isValid(port);
		}
		else
		{
			boolean result = false;

			for (DatagramPortRange range : rtpIncomingDatagramPortRanges)
			{
				if (range.isValid(port))
				{
					result = true;
					break;
				}
			}

			return result;
		}
	}

	/**
	 * Builds the file name by appending to the stream storage path, which may create the default
	 * storage folders as a side effect.
	 */
	public String readAppInstConfig(String fileName)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + fileName);
	}

	public boolean writeAppInstConfig(String fileName, String xml)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + fileName, xml);
	}

	/**
	 * Default control answer: every stream may be packetized.
	 */
	public boolean isLiveStreamPacketize(String packetizer, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Streams that are themselves transcoder output are refused, so transcoded output is not fed
	 * back into a transcoder.
	 */
	public boolean isLiveStreamTranscode(String transcoder, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return packetizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl control)
	{
		this.packetizerControl = control;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return transcoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl control)
	{
		this.transcoderControl = control;
	}

	/**
	 * Uses a fixed default file type when none is given.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, Base64.insert("", 1062 / 211));
	}

	/**
	 * Collects the media caster names to reset. When the virtual host reports content type 2 for
	 * the file type, the stream is parsed as a media list and the names come from the first
	 * segment's renditions of type 9 that are not audio only, with repeats skipped, and a name
	 * group is registered with the stream map; otherwise the single name is built from the file
	 * type and stream name. Each listed caster that exists is force-reset and missing ones are
	 * logged. Failures are only logged and the method returns true.
	 */
	public boolean resetMediaCasterStream(String streamName, String fileType)
	{
		final IApplicationInstance appInstance = this;

		boolean result = true;

		try
		{
			List<String> mediaCasterNameList = new ArrayList<String>();

			if (appInstance.getMediaReaderContentType(fileType) == 2)
			{
				try
				{

					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, fileType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", -33 - -58) + appInstance.getContextStr() + FileChunk.copyValueOf(1373 / 211, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(5 * 25, "") + appInstance.getContextStr() + Base64.insert("", 62 - -30));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 836 / 127) + appInstance.getContextStr() + Base64.insert("", 113 + 73));
							}
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);
								nameGroup.setMediaList(mediaList);

								String renditionName;
								for (MediaListRendition rendition : renditions)
								{
									renditionName = rendition.getName();
									if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
										continue;

									if (mediaCasterNameList.contains(renditionName))
										continue;

									mediaCasterNameList.add(renditionName);
									nameGroup.add(renditionName);
								}

								streams.addNameGroup(nameGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(4 - 52, "") + appInstance.getContextStr() + Base64.insert("", 66 + 12) + e.toString());
				}
			}
			else
			{
				mediaCasterNameList.add(fileType + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			result = true;
			for (String mediaCasterName : mediaCasterNameList)
			{
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(mediaCasterName);
				if (mediaCasterStreamItem != null)
				{
					mediaCasterStreamItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.insert("", 29 + 42) + appInstance.getContextStr() + FileChunk.copyValueOf(55 * 7, "") + mediaCasterName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.copyValueOf(1203 / 221, "") + appInstance.getContextStr() + FileChunk.copyValueOf(92 + 13, "") + mediaCasterName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 117 + 47) + appInstance.getContextStr() + FileChunk.copyValueOf(679 / 135, "") + e.toString());
		}

		return result;
	}

	/**
	 * Splits an extension off the stream name with ModuleUtils.decodeStreamExtension, which yields
	 * the bare name and a file type defaulting to a fixed value, then hands both to the
	 * three-argument form.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterName)
	{
		String fileType = Base64.insert("", 20 + 63);
		int pos;

		String tmpStreamName = streamName;
		String streamNamePostfix = "";

		String parts[] = ModuleUtils.decodeStreamExtension(tmpStreamName, fileType);
		tmpStreamName = parts[0];
		fileType = parts[1];

		boolean isCheckUserId = (tmpStreamName.indexOf(Base64.insert("", 121 + 16)) >= 0);

		pos = tmpStreamName.indexOf("");
		if (isCheckUserId)
			pos = -1;

		if (pos >= 0)
		{
			streamNamePostfix = tmpStreamName.substring(pos + 1);
			tmpStreamName = tmpStreamName.substring(0, pos);
		}

		return startMediaCasterStream(tmpStreamName, fileType, mediaCasterName);
	}

	/**
	 * Builds the caster name list the same way as resetMediaCasterStream, then refuses with false
	 * if the virtual host has no media caster definition of the given type. Otherwise it tries to
	 * start every name, even after one fails, and returns false if any start was refused.
	 */
	public boolean startMediaCasterStream(String streamName, String fileType, String mediaCasterName)
	{
		final IApplicationInstance appInstance = this;
		boolean result = false;

		try
		{
			List<String> mediaCasterNameList = new ArrayList<String>();

			if (appInstance.getMediaReaderContentType(fileType) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, fileType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(305 / 48, "") + appInstance.getContextStr() + FileChunk.copyValueOf(24 + 80, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 107 + 24) + appInstance.getContextStr() + FileChunk.copyValueOf(834 / 190, ""));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(3 * 3, "") + appInstance.getContextStr() + Base64.insert("", 5 - 21));
							}
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);
								nameGroup.setMediaList(mediaList);

								String rName;
								for (MediaListRendition rendition : renditions)
								{
									if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
										continue;

									rName = rendition.getName();
									if (mediaCasterNameList.contains(rName))
										continue;

									mediaCasterNameList.add(rName);
									nameGroup.add(rName);
								}

								streams.addNameGroup(nameGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 102 + 60) + appInstance.getContextStr() + FileChunk.copyValueOf(302 / 54, "") + e.toString());
				}
			}
			else
			{
				mediaCasterNameList.add(fileType + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();

			MediaCasterStreamManager mediaCasterManager = mediaCasterStreams.getStreamManager();
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", -48 + 127) + appInstance.getContextStr() + FileChunk.copyValueOf(17 - -10, "") + mediaCasterName);
			}
			else
			{
				result = true;
				try
				{
					for (String mname : mediaCasterNameList)
					{
						if (mediaCasterManager.startStream(mname, mediaCasterName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.copyValueOf(-11 - 31, "") + appInstance.getContextStr() + FileChunk.copyValueOf(43 * 33, "") + mname);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(-5 - 63, "") + appInstance.getContextStr() + FileChunk.copyValueOf(45 - -39, "") + mname);
							result = false;
						}
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("", 16 + 76) + appInstance.getContextStr() + Base64.insert("", 832 / 198) + e.toString());
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-3 - 59, "") + appInstance.getContextStr() + FileChunk.copyValueOf(737 / 144, "") + e.toString());
		}

		return result;
	}

	/**
	 * Stops through the media caster stream manager and logs whether the stop succeeded; failures,
	 * including exceptions, never reach the caller.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = getMediaCasterStreams();
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			if (streamManager.stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.copyValueOf(688 / 101, "") + streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 125 + 97) + streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(610 / 202, "") + e.toString());
		}

	}

	/**
	 * Application name joined with the instance name, used as a prefix in the media caster log
	 * lines.
	 */
	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster validator)
	{
		this.mediaCasterValidator = validator;
	}

	/**
	 * Changes the caller's checksum array in place, combining each byte by XOR with a signature
	 * byte at offset i plus 3, wrapping around the signature, before passing it to the owning
	 * Application's validator; the cast requires the owner's application to be an Application.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;

		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		public boolean validateConnection(ConnectionCounter connCount, ConnectionHolder connHolder, byte[] checksum)
		{
			BigInteger a = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 126 + 37));
			byte bSig[] = a.toByteArray();

			for (int i = 0; i < checksum.length; i++)
				checksum[i] = (byte) (checksum[i] ^ bSig[(i + 3) % bSig.length]);

			return ((Application)owner.application).getConnectionValidator().validateConnection(connCount, connHolder, checksum);
		}

	}

	/**
	 * Forwards accept, reject and disconnect events to the per-type counter chosen by the
	 * connection's type, keeping the six per-type connection figures in step with the main
	 * counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;

		public ConnectionNotifier(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		public void onAcceptConnection(ConnectionCounter connCount, ConnectionHolder connHolder, Date now, long timestamp)
		{
			connectionCounters[connHolder.getConnectionType()].incrementAccept(connHolder, now, timestamp);
		}

		public void onRejectConnection(ConnectionCounter connCount, ConnectionHolder connHolder, int result, Date now, long timestamp)
		{
			connectionCounters[connHolder.getConnectionType()].incrementReject(connHolder, result, now, timestamp);
		}

		public void onDisconnect(ConnectionCounter connCount, ConnectionHolder connHolder, boolean graceful, Date now, long timestamp)
		{
			connectionCounters[connHolder.getConnectionType()].decrement(connHolder, graceful, now, timestamp);
		}

	}

	/**
	 * Same in-place XOR step as ConnectionValidator, with signature offset i plus 3, followed by
	 * delegation to the Application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;

		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		public boolean validateLicense(LicenseCounter licCount, LicenseHolder licHolder, byte[] checksum)
		{
			BigInteger a = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(1527 / 251, ""));
			byte bSig[] = a.toByteArray();

			for (int i = 0; i < checksum.length; i++)
				checksum[i] = (byte) (checksum[i] ^ bSig[(i + 3) % bSig.length]);

			return ((Application)owner.application).getLicenseValidator().validateLicense(licCount, licHolder, checksum);
		}

	}

	/**
	 * Taken under the write lock so getLastTouchTime, which reads under the read lock, always sees
	 * a complete value.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 570 / 175) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long lastTime = 0;

		clientsLock.readLock().lock();
		try
		{
			lastTime = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(17 * 35, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lastTime;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution used while this instance is its own alias provider: play names are
	 * resolved through the play alias file and stream names through the stream alias file.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	/**
	 * Resolves through whatever provider is installed; with the default provider this ends in
	 * resolvePlayAlias above.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * When the provider implements IMediaStreamNameAliasProvider2 the client is passed along;
	 * otherwise the basic two-argument call is used and the client is ignored. The session,
	 * packetizer and media caster overloads below follow the same rule.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		String alias = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			alias = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			alias = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return alias;
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		String alias = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			alias = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			alias = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return alias;
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		String alias = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			alias = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			alias = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return alias;
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		String alias = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			alias = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			alias = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return alias;
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		String alias = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			alias = ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			alias = streamNameAliasProvider.resolveStreamAlias(this, streamName);
		return alias;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	/**
	 * Default control answer: every stream may be recorded by every DVR recorder.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return dvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl control)
	{
		dvrRecorderControl = control;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parse-and-rebuild steps as setLiveStreamPacketizerList, for DVR recorder names checked
	 * against the virtual host's DVR recorder definitions.
	 */
	public void setDvrRecorderList(String list)
	{
		dvrRecorderList = list;

		String recorders[] = null;
		if (list != null)
		{
			String cleanName = list.replace("", "");
			cleanName = cleanName.replace("", "");
			recorders = cleanName.split(Base64.insert("", 96 + 19));
		}

		IVHost vhost = getVHost();
		DvrRecorderList recorderList = null;

		if (vhost != null)
		{
			recorderList = vhost.getDvrRecorderList();
		}

		synchronized (dvrRecorderNames)
		{
			dvrRecorderNames.clear();

			if (recorders != null)
			{
				for (int i = 0; i < recorders.length; i++)
				{
					String name = recorders[i].trim();
					if (name.length() > 0)
					{
						if (recorderList != null && !recorderList.containsDvrRecorderDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(809 / 172, "") + this.getApplication().getName() + "" + this.getName() + Base64.insert("", -54 - -61) + name);

						dvrRecorderNames.add(name);
					}
				}
			}
		}

	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * DVR recorder notices follow the copy-then-call pattern used by the other listener lists.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String name)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerSnapshot = null;
		synchronized (dvrRecorderListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamDvrRecorderCreate(recorder, name);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerSnapshot = null;
		synchronized (dvrRecorderListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamDvrRecorderDestroy(recorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String name)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerSnapshot = null;
		synchronized (dvrRecorderListeners)
		{
			listenerSnapshot = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenerSnapshot)
		{
			listener.onLiveStreamDvrRecorderInit(recorder, name);
		}
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Also reached from the packetizer notices when the packetizer is a DVR stream manager, so
	 * these listeners see those objects instead of the packetizer listeners.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenerSnapshot = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenerSnapshot = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenerSnapshot)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{

		ArrayList<IDvrStreamManagerActionNotify> listenerSnapshot = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenerSnapshot = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenerSnapshot)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{

		ArrayList<IDvrStreamManagerActionNotify> listenerSnapshot = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenerSnapshot = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenerSnapshot)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	/**
	 * Asks the application's virtual host each time; there is no per-instance mapping of file
	 * types.
	 */
	public int getMediaReaderContentType(String fileType)
	{
		return getApplication().getVHost().getMediaReaderContentType(fileType);
	}

	/**
	 * Returns null for an index at or past the ninth slot; a negative index still throws, since
	 * only the upper bound is checked.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		LicenseCounter c = null;
		if (licenseType < licenseCounters.length)
			c = licenseCounters[licenseType];

		return c;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	/**
	 * Stored as given; nothing in this class checks the value.
	 */
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

}
