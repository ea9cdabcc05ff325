/*
 * Manages the DVR stream stores of one live stream, on top of the live packetizer base class. init
 * merges packetizer, store-definition and application DVR properties, then resolves the storage
 * directory, sets up encryption and checks or creates storage. Stores live in a TreeMap keyed by
 * the version parsed from their stream names. The recording store and the default streaming store
 * point into that set. Recording controls lock on this and notify recording listeners after
 * leaving the lock. Repeater calls change stores under lock and append numbered DvrRepeaterHolder
 * items, which getRepeaterItemsDvr replays from a given sequence number, while subclasses build
 * stores in constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Class handed to WMSLoggerFactory for this class's log messages.
	 */
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;
	
	/**
	 * Turns on entry logging in many methods. initProperties overwrites it from a property, so the
	 * checks in init that run before initProperties see this initial value.
	 */
	protected boolean debugMethods = false;
	/**
	 * When set, setRecordingStreamStore and createStreamStore log the caller's stack trace at
	 * error level. It is read from a property in initProperties.
	 */
	private boolean debugStackTraces = false;
	protected static final boolean debugRepeater = false;
	
	/**
	 * These flags are static, so they switch notification logging for every instance at once.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	

	/**
	 * Only ever set on recorders, because setRecordingStreamStore ignores other managers.
	 * stopRecording clears it, and so does removeStreamStore when the removed store has the same
	 * stream name.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store that playback requests fall back to. startRecording sets it, and initialManifest sets
	 * it when none is set yet. It is kept after stopRecording, so the finished recording stays
	 * playable.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Version number to store. Because it is a TreeMap, lastKey is the highest version, which
	 * getHighestVersion and determineNextStreamName rely on. Negative versions are never added.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	/**
	 * Both listener lists are guarded by locking the list itself. Notifications iterate over
	 * copies, so a listener can add or remove listeners during a callback.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * Holds the storage path after environment expansion in init, not the raw configured value.
	 */
	protected String dvrStorageDirectory="";
	protected String archiveStrategy="";
	protected int dvrWindowSeconds=0;
	/**
	 * initProperties forces this to at least 3.
	 */
	protected int dvrMinimumAvailableChunks=3;
	/**
	 * This and the following class-name fields are replaced in initProperties by property values
	 * that default to an empty string. Code that reads them afterwards never sees these initial
	 * values.
	 */
	protected String chunkReaderClass=FileChunk.copyValueOf(414 / 104, "");
	protected String chunkWriterClass=Base64.insert("", -60 - 24);
	protected String dvrFileSystemClass=FileChunk.copyValueOf(78 - 17, "");
	
	protected String manifestPersisterClass=FileChunk.copyValueOf(798 / 129, "");
	protected String manifestWriterClass=Base64.insert("", 386 / 83);
	protected String manifestReaderClass=Base64.insert("", 43 * 13);
	protected String chunkMemoryCacheClass=Base64.insert("", 19 - 61);
	
	protected String dvrRecordingsLoaderClass=Base64.insert("", 21 * 3);

	/**
	 * Picks an existing store to resume recording into and decides which other stores to delete
	 * when recording starts. setStreamVersionHandler can replace it.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion=0;

	/**
	 * Monitor for the repeater state (repeaterHolders, repeaterSequence) and for store resets and
	 * manifest changes made through the repeater path. Recording controls lock on this object
	 * instead.
	 */
	protected Object lock = new Object();
	
	/**
	 * Increased before each holder is created, so the first holder gets 1 and the numbers run
	 * without gaps. getRepeaterItemsDvr depends on that to find a holder by offset.
	 */
	private long repeaterSequence = 0;
	/**
	 * Holders in the order they were appended, which is ascending sequence order. Read and written
	 * only under lock.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
	
	/**
	 * True when the application instance has a non-empty DVR recorder list. Managers without it
	 * refuse every recording control.
	 */
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * Set by initStorage. When false, loadArchivedStore returns null.
	 */
	protected boolean hasStorage;
	
	/**
	 * Guards swaps of cupertinoEncInfo between key setup and key rotation.
	 */
	protected Object encLock = new Object();
	/**
	 * Increased once per storeChunks call before keys rotate, so the first stored chunk uses
	 * number 1.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Default delegate. initProperties replaces it with a factory-made instance when a delegate
	 * class is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	/**
	 * Sets the timeouts that checkTimeout uses: 300000 ms (five minutes) without a stream update,
	 * or 60000 ms (one minute) to start up.
	 */
	public DvrStreamManagerBase()
	{
		super();
		streamTimeout = 1000*60*5;	// default time out
		streamStartupTimeout = 1000*60;
	}
	
	/**
	 * Merges the DVR properties before super.init so that the base class sees them. The order of
	 * the steps after that matters: initStorage uses dvrFileSystemClass and initEncryption uses
	 * the encryption settings, and both are read in initProperties.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 715 / 216), FileChunk.copyValueOf(27 * 7, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));
		}

		// first grab the properties we need, then pass to super.init
		
		this.properties.putAll(appInstance.getDvrProperties());
		
		super.init(streamName, packetizerName, appInstance, packItem);

		IVHost vhost = appInstance.getVHost();
		
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();

		// expand the root path by using environment variables
		Map<String, String> envMap = buildEnvironmentVariables();
		// Replaces the ${..} placeholders in the configured storage directory with values from
		// buildEnvironmentVariables, such as the vhost and application names.
		this.dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(dvrApplicationContext.getStorageDir(),envMap);
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(75 + 66, ""), Base64.insert("", 61 * 53), getContextStr(), dvrStorageDirectory));
		}

		storeItemName = dvrApplicationContext.getStoreName();
		DvrStoreList dvrStoreList = vhost.getDvrStoreList();
		
		// Without a store name, dvrStoreItem stays null and initStorage leaves hasStorage false. A
		// name that the vhost's store list does not know is only logged and has the same effect.
		if (storeItemName!=null)
		{
			dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
			if (dvrStoreItem==null)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(3 + 42, "")+storeItemName);
		}
		
		this.isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		this.archiveStrategy = dvrApplicationContext.getArchiveStrategy();
		this.dvrWindowSeconds = dvrApplicationContext.getWindowDuration();
		// Looked up by packetizer name and may be null. initProperties checks for null before
		// merging its properties.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		initProperties();
		
		initEncryption();
		
		initStorage();
	}
	
	/**
	 * Decides hasStorage. There is no storage without a store definition. Recorders create the DVR
	 * file system when it is missing, and other managers only check that it already exists.
	 */
	protected void initStorage()
	{
		
		hasStorage = false;
		
		if (dvrStoreItem==null)
		{
			hasStorage = false;
		}
		else
		{
			// We need to build the dvr filesystem
			String contextStr = this.appInstance.getContextStr();
			
			// Built from the file-system class name and the expanded directory that init and
			// initProperties set before this runs.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrFileSystemClass, this.dvrStorageDirectory, contextStr);
			
			if (isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// A failed creation leaves hasStorage false, and the only sign of the failure
					// is the warning logged below.
					hasStorage = fileSystem.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(113 - 83, ""), Base64.insert("", 8 + 101), getContextStr(), fileSystem.getBasePath()));
				}
			}
			else
			{
				// Managers that are not recorders never create storage, so playback works only
				// once a recorder has created it.
				hasStorage = fileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -46 - 18), Base64.insert("", -48 - 50), getContextStr(), fileSystem.getBasePath()));
			}
		}


		// The summary line is logged on every path, including when there is no store definition.
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(-64 - 22, ""), Base64.insert("", 4 + 48), getContextStr(), storeItemName, isRecorder, hasStorage));
	}
	
	// this needs to be used after everything has been set
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		// Merges in the order packetizer, then store definition, then application DVR properties.
		// Each putAll overwrites keys set earlier, so application DVR properties win even though
		// init already merged them once.
		if (packItem!=null)
			properties.putAll(packItem.getProperties());
		
		if (dvrStoreItem!=null)
			properties.putAll(dvrStoreItem.getProperties());

		properties.putAll(appInstance.getDvrProperties());
		
		// keep the repeater shared secret out of the log
		String sharedSecret = properties.getPropertyStr(Base64.insert("", 175 / 57), null);
		// The logged text is the whole property map as a string with every occurrence of the
		// secret replaced by ****. The secret is read with the same key as
		// dvrEncryptionRepeaterSharedSecret below.
		String propertiesStr = String.valueOf(properties);
		if (!StringUtils.isEmpty(sharedSecret))
			propertiesStr = propertiesStr.replace(sharedSecret, "****");
		logger.info(FileChunk.copyValueOf(394 / 100, "")+propertiesStr);
		
		// Defaults to 3 and is clamped. For example, a configured 2 logs a warning and becomes 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.insert("", 70 + 25), 3);
		if (dvrMinimumAvailableChunks<3)
		{
			logger.warn(String.format(Base64.insert("", 37 - 26), FileChunk.copyValueOf(11 - 8, ""), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
			
		// An empty or missing class name keeps the delegate the field already holds.
		String dvrEncryptionClass = properties.getPropertyStr(FileChunk.copyValueOf(43 * 21, ""), "");
		if (!StringUtils.isEmpty(dvrEncryptionClass))
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrEncryptionClass);
		
		// The current field value is the default, so a missing property leaves it unchanged,
		// normally null.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.insert("", 175 / 57), dvrEncryptionRepeaterSharedSecret);
		
		// Missing properties keep the current values, which are null and false unless a subclass
		// sets them first.
		cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.copyValueOf(34 + 32, ""), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.insert("", 1659 / 254), cupertinoEncryptionAPIBased);
		
		// All eight class-name fields fall back to an empty string when their property is missing.
		chunkReaderClass = properties.getPropertyStr(FileChunk.copyValueOf(31 - 24, ""), "");
		chunkWriterClass = properties.getPropertyStr(FileChunk.copyValueOf(-29 - 45, ""), "");
		dvrFileSystemClass = properties.getPropertyStr(FileChunk.copyValueOf(498 / 106, ""), "");
		
		manifestPersisterClass = properties.getPropertyStr(FileChunk.copyValueOf(72 + 30, ""),"");
		manifestWriterClass = properties.getPropertyStr(Base64.insert("", -43 - 31),"");
		manifestReaderClass = properties.getPropertyStr(Base64.insert("", 835 / 249),"");
		chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.copyValueOf(829 / 212, ""),"");
		
		dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.insert("", 208 / 67),"");
		
		// These two debug flags are read last, so the logging inside this method does not depend
		// on them.
		debugMethods = properties.getPropertyBoolean(Base64.insert("", 44 + 67), false);
		
		debugStackTraces = properties.getPropertyBoolean(FileChunk.copyValueOf(-42 - -61, ""), false);
	}
	
	// basic strings to be used with ${..} substitution. 
	private final Map<String,String> buildEnvironmentVariables()
	{
		// Builds four substitution entries: vhost name, vhost home path, application name and
		// application instance name. init passes the map to SystemUtils.expandEnvironmentVariables
		// for the storage directory.
		IVHost vhost = appInstance.getVHost();
		Map<String, String> envMap = new HashMap<String, String>();
		
		String key = FileChunk.copyValueOf(747 / 182, "");
		String val = vhost.getName();
		
		envMap.put(key,val);
		
		key = Base64.insert("", -17 - -51);
		val = vhost.getHomePath();
		
		envMap.put(key,val);
		
		key = FileChunk.copyValueOf(72 - 25, "");
		val = appInstance.getApplication().getName();
		
		envMap.put(key,val);
		
		key = FileChunk.copyValueOf(1141 / 242, "");
		val = appInstance.getName();
		
		envMap.put(key,val);
		
		return envMap;
	}
	
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	// Recording store:
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * Accepts null, which clears the store. On a manager that is not a recorder the call only logs
	 * a warning and keeps the current value.
	 */
	public void setRecordingStreamStore(IDvrStreamStore s)
	{
		if (debugStackTraces)
		{
			String stack = DebugUtils.stackTraceToString(new Exception(Base64.insert("", 4 - 11)));
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(51 + 36, ""), FileChunk.copyValueOf(18 - -20, ""), getContextStr(), s, stack));
		}
		
		if (this.isRecorder)
		{
			this.recordingStore = s;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 358 / 54), Base64.insert("", -2 - 40), getContextStr()));
		}
	}
	
	// Default store used for streaming
	public void setDefaultStreamingStore(IDvrStreamStore s)
	{
		// No check on the argument, so null clears the default store. removeStreamStore relies on
		// that.
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(52 + 120, ""), Base64.insert("", 49 * 41), getContextStr(), s));
		
		this.streamingStore = s;
	}
	
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(-24 - 16, ""), FileChunk.copyValueOf(38 - -26, ""), getContextStr(), streamingStore));

		return streamingStore;
	}
	
	//
	// Stream Stores Management
	//
	
	protected void addStreamStore(IDvrStreamStore store)
	{
		// called under synch
		
		if (store==null)
			return;
		
		// Expected to be called while holding this, as createStreamStore does. A null store is
		// ignored.
		String storeStreamName = store.getStreamName();
		
		// A negative result means the name carries no version. Such a store is logged and never
		// registered.
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeStreamName);
		if (version<0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(40 - -31, ""), FileChunk.copyValueOf(123 + 48, ""), getContextStr(), version, storeStreamName));
			return;
		}
		
		// The store already registered for a version keeps its slot, so a second store with the
		// same version is logged and dropped.
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -20 - 11), FileChunk.copyValueOf(12 - -57, ""), getContextStr(), storeStreamName));
			return;
		}
			
		
		synchronized(streams)
		{
			streams.put(version, store);
		}
	}
	
	/**
	 * Removes by the version parsed from the store's name, not by object identity. Then it clears
	 * the recording and default references when their stream names match.
	 */
	protected void removeStreamStore(IDvrStreamStore store)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(51 * 35, ""), FileChunk.copyValueOf(7 * 17, ""), getContextStr(), store));
		
		if (store==null)
			return;
		
		String storeStreamName = store.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeStreamName);
		
		// A version that is not present is only logged. The reference clearing below still runs.
		if (!streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 59 * 47), Base64.insert("", 264 / 56), getContextStr(), storeStreamName));
		}
		else
		{
			streams.remove(version);
		}
			
		// Compares stream names, so a different store object with the same name is cleared as
		// well.
		if (getRecordingStreamStore()!=null)
		{
			if (storeStreamName.equals(getRecordingStreamStore().getStreamName()))
			{
				setRecordingStreamStore(null);
			}
		}
		
		if (getDefaultStreamingStore()!=null)
		{
			if (storeStreamName.equals(getDefaultStreamingStore().getStreamName()))
			{
				setDefaultStreamingStore(null);
			}
		}
	}
	
	/**
	 * Returns a new list in ascending version order. Callers may change it, as startRecording
	 * does, without touching the map.
	 */
	public List<IDvrStreamStore> getStreamStores()
	{
		List<IDvrStreamStore> list = new ArrayList<IDvrStreamStore>(streams.values());
		return list;
	}

	/**
	 * Returns null when no store is registered.
	 */
	public IDvrStreamStore getHighestVersionedStore()
	{
		if (this.streams == null || this.streams.isEmpty())
			return null;
		
		return this.streams.get(streams.lastKey());
	}


	/**
	 * Returns -1 when empty, so determineNextStreamName then produces version 0.
	 */
	public int getHighestVersion()
	{
		if (this.streams == null || this.streams.isEmpty())
			return -1;
		
		return (this.streams.lastKey());
	}
	
	/**
	 * Calls touch to keep the manager from timing out, then looks the store up by the name's
	 * parsed version. Any name that parses to the same version finds the same store.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		// see if we have this version in the stream stores
		
		if (streamName==null)
			return null;
		
		touch();

		if (streams==null)
			return null;
		
		// An unversioned name parses negative and finds nothing, because addStreamStore never
		// stores negative keys.
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		return streams.get(version);
	}

	
	//
	// Recording controls
	//
	
	public IDvrStreamStore startRecording()
	{
		

		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(-44 - -22, ""), Base64.insert("", 37 * 29), getContextStr(), this));

		// Returns null on a manager that is not a recorder, and also while recording is already
		// running, without returning the active store.
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(21 - 61, ""), FileChunk.copyValueOf(38 - 41, ""), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -20 - 10), Base64.insert("", 105 + 123), getContextStr()));
			return null;
		}
		
		// start and stop recording are synchronized so that only one recording store is started
		
		IDvrStreamStore store = null;
		
		// Chooses the store in a fixed order: the current recording store, then an existing store
		// offered by the version handler, then a new store with the next version.
		synchronized (this)
		{
			
			store = getRecordingStreamStore();
			
			// If there is no current recording store, ask the version handler for an existing one
			
			if (store==null)
				store = this.getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);

			// if we could not find existing one to use, just make a new one

			if (store==null)
			{
				// Example: with versions 0 to 2 registered, the new store gets version 3, appended
				// to the base stream name.
				String nextName = determineNextStreamName();
				store = createStreamStore(nextName);
				if (store==null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(-59 - 9, ""), Base64.insert("", 96 + 73), getContextStr(), nextName));
					return null;
				}
			}
			
			// attempt to start the store recording
			
			if (!store.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(47 * 27, ""), FileChunk.copyValueOf(55 * 31, ""), getContextStr(), store.getStreamName()));
				return null;
			}
			
			// The started store becomes both the recording store and the default streaming store,
			// so requests without a versioned name reach it.
			this.setRecordingStreamStore(store);
			// Making this the default streaming stream so requests w/o the correct stream name in it
			//  will go somewhere
			this.setDefaultStreamingStore(store);
			
			// The store is told whether Cupertino or PlayReady encryption is configured for this
			// manager.
			store.setHasEncryption(hasEncryption());
			
			// The purge candidates are every other registered store. The version handler decides
			// for each one whether to delete it.
			if (this.streamVersionHandler != null)
			{
				List<IDvrStreamStore> streamStores = this.getStreamStores();
				streamStores.remove(store);
				this.removeStoresOnRecord(streamStores);
			}
		}
		
		// Listeners are notified after the monitor is released, and only after a successful start.
		notifyRecordingStarted(store);
		
		return store;
	}
	
	/**
	 * Deletes each store the handler approves. deleteArchivedStore removes stores from the map,
	 * which is safe here because the loop walks a copy.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> streamStores)
	{
		if (this.streamVersionHandler==null)
			return;
			
		for (IDvrStreamStore store : streamStores)
		{
			String streamName = store.getStreamName();
			boolean purge = this.streamVersionHandler.shouldDeleteArchivedStream(this, store);
			if (purge)
			{
				this.deleteArchivedStore(streamName);
			}
		}
	}

	/**
	 * Appends the highest version plus one to the base stream name. With no stores, -1 + 1 gives
	 * version 0.
	 */
	private final String determineNextStreamName()
	{
		int highestVersion = getHighestVersion();
		String nextName = String.format(Base64.insert("", 23 * 35), this.streamName, highestVersion + 1);
		return nextName;
	}
	
	/**
	 * Returns the stopped store, or null when the manager is not a recorder, no store is
	 * recording, or the store refuses to stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(16 - 38, ""), Base64.insert("", 33 * 61), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(23 + 107, ""), FileChunk.copyValueOf(29 * 57, ""), getContextStr()));
			return null;
		}
		
		
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			store = getRecordingStreamStore();
			if (store == null)
				return null;
			
			// A recording store that reports it is not recording is left in place, and the method
			// returns null.
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 59 - 57), FileChunk.copyValueOf(1040 / 170, ""), getContextStr()));
				return null;
			}
			
			if (!store.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 109 - 21), FileChunk.copyValueOf(-30 - -12, ""), getContextStr(), store.getStreamName()));
				return null;
			}
			
			// Only the recording reference is cleared. The default streaming store still points at
			// this store, so it stays playable.
			setRecordingStreamStore(null);
		}
			
		// As in startRecording, listeners hear of the stop after the monitor is released.
		notifyRecordingStopped(store);
		
		return store;
	}
	
	public IDvrStreamStore pauseRecording()
	{
		// sync protected against start and stop recording
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 59 * 13), Base64.insert("", 660 / 166), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(-53 - 59, ""), Base64.insert("", -49 - -31), getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		
		// Locks on this like start and stop, so a pause cannot interleave with a store change.
		// Listeners are told only when the store accepts the pause.
		synchronized (this)
		{
			store = getRecordingStreamStore();
			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(33 * 27, ""), Base64.insert("", 13 + 114), getContextStr()));
				return null;
			}
			if (!store.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 38 - -53), Base64.insert("", -15 - 30), getContextStr(), store.getStreamName()));
				return null;
			}
		}
		notifyRecordingPaused(store);
		
		return store;
	}
	
	public IDvrStreamStore resumeRecording()
	{
		// sync protected against start and stop recording
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 44 - -40), FileChunk.copyValueOf(-18 - -47, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(289 / 55, ""), Base64.insert("", 57 + 52), getContextStr()));
			return null;
		}
		
		
		IDvrStreamStore store = null;
		
		// Mirrors pauseRecording: the store must exist and accept the resume before listeners are
		// notified, outside the lock.
		synchronized (this)
		{
			store = getRecordingStreamStore();
			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 255 / 43), Base64.insert("", 31 * 29), getContextStr()));
				return null;
			}
			
			if (!store.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(21 + 50, ""), FileChunk.copyValueOf(545 / 94, ""), getContextStr(), store.getStreamName()));
				return null;
			}
		}
		notifyRecordingResumed(store);
		
		return store;
	}
	
	/**
	 * Rebuilds a store from storage. The three flags come from the main manifest given by the
	 * caller. The recorded entries and the chunk group duration come from the manifest in the
	 * store's own file system.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifest)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 502 / 110), FileChunk.copyValueOf(29 * 9, ""), getContextStr()));
			// no storage
			return null;
		}
		
		boolean canRecord = mainManifest.getPropertyBoolean(FileChunk.copyValueOf(325 / 55, ""), false);
		boolean canPlay = mainManifest.getPropertyBoolean(FileChunk.copyValueOf(85 - 66, ""), false);

		boolean hasEncryption = mainManifest.getPropertyBoolean(Base64.insert("", -28 - -27), false);
		
		IDvrStreamStore store = null;

		// createStreamStore already runs the create and init notifications and init itself. The
		// manifest import and the flags below are applied after those notifications.
		synchronized(this)
		{
			store = createStreamStore(streamName);
			if (store!=null)
			{
				IDvrFileSystem fileSystem = store.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, this.appInstance);
				// If the manifest does not load, the store stays empty but still gets the flags
				// from the main manifest.
				if (manifestReader.loadManifestFromFileSystem())
				{
					IDvrManifest manifest = manifestReader.getManifest();
					
					// put the recorded entries into the store's manifest
					store.getManifest().importManifest(manifest, false);

					DvrManifestHolder infoManifest = manifestReader.getMainManifestInfo();
					int duration = infoManifest.getPropertyInt(FileChunk.copyValueOf(-45 - 8, ""), 0);
					// Only a positive duration overrides the chunker's group duration. A missing
					// property reads as 0 and leaves it unchanged.
					if (duration>0)
					{
						IDvrChunker chunker = store.getChunker();
						chunker.setChunkGroupDuration(duration);
					}
					
				}
				
				// Set the state based on what the manifest properties told us initially
				
				store.setCanRecord(canRecord);
				// The flags are applied after the manifest import whether or not it succeeded.
				store.setCanPlay(canPlay);
				store.setHasEncryption(hasEncryption);
			}
		}
		
		// notify any listeners about the stream being loaded. 
		if (store!=null)
			notifyDvrStreamStoreLoaded(store);
		
		return store;
	}
	
	/**
	 * Removes any loaded store of that name, renames its folder to a free name, then deletes that
	 * folder on the vhost handler thread pool. The caller returns before deletion finishes, and
	 * any exception is only logged.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 37 * 57), FileChunk.copyValueOf(29 * 31, ""), getContextStr(), streamName));

		// first, check if we have a loaded stream store with this name, if so, remove it from our cache...
		IDvrStreamStore streamStore = getStreamStore(streamName);
		if (streamStore!=null)
		{
			removeStreamStore(streamStore);
		}
		
		try
		{
			String contextStr = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr);
			
			String deleteStreamName = determineUniqueDeleteFolderName(fileSystem, streamName);
			
			// If the rename fails, deletion goes ahead on the original folder name.
			if (fileSystem.rename(streamName, deleteStreamName))
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 59 * 51), FileChunk.copyValueOf(68 - 61, ""), getContextStr(), streamName, deleteStreamName));
			else
				deleteStreamName = streamName;
			
			// The deleting file system is rooted at the context path plus the separator plus the
			// folder name, so the runnable works only inside that folder. It may receive a null
			// store when none was loaded.
			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr+IDvrFileSystem.separator+deleteStreamName);
			
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, deleteFileSystem));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(41 * 37, ""), Base64.insert("", 55 * 19), getContextStr()));
		}

	}

	/**
	 * Tries the stream name plus a suffix first. If that exists, it tries the stream name followed
	 * by a counter from 0 upward, and it returns the first name that does not exist. Example: when
	 * the plain candidate and counter 0 both exist, counter 1 is used.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String streamName)
	{
		String baseString = streamName+FileChunk.copyValueOf(2 + 117, "");
		if (!fileSystem.exists(baseString))
			return baseString;
		
		int i = 0;
		while(true)
		{
			baseString = streamName+""+i+Base64.insert("", 23 * 47);
			if (!fileSystem.exists(baseString))
				return baseString;
			++i;
		}
	}
	
	@Override
    public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(1276 / 213, ""), Base64.insert("", 48 + 118), getContextStr(), stream));

		
		super.resetStream(stream);
	}
	
	/**
	 * Routes the base class's reset into the no-argument resetStream, which resets the recording
	 * store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(35 + 111, "")+getContextStr()+"");

		resetStream();
	}
	
	
	/**
	 * Resets the recording store under the repeater lock so that it does not interleave with
	 * manifest changes from repeaters. Recording is not restarted.
	 */
	public void resetStream()
	{
		// Resets the recording store if any, does not restart it

		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 36 - -64), FileChunk.copyValueOf(-31 - 29, ""), getContextStr()));

		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store!=null)
		{
			synchronized (lock)
			{
				store.reset();
			}
			
			
		}
		
		// Listeners are notified even when there is no recording store, and then they receive
		// null.
		notifyRecordingReset(store);
	}
	
	//
	// isRecording/isRecordingPaused
	//
	
	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False for managers that are not recorders or that have no recording store. Otherwise the
	 * store's own state decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		
		if (store==null)
			return false;
		
		return store.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store==null)
			return false;
		
		return store.isRecordingPaused();
	}

	//
	// Stream Store Life Cycle
	//
	
	protected IDvrStreamStore createStreamStore(String storeStreamName)
	{
		// Builds, registers and initializes a store. The return value is null when construction
		// throws or returns null.
		if (debugStackTraces)
		{
			String stack = DebugUtils.stackTraceToString(new Exception(FileChunk.copyValueOf(719 / 179, "")));
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(1121 / 177, ""), Base64.insert("", 463 / 146), getContextStr(), storeStreamName, stack));
		}
		
		IDvrStreamStore store = null;
		
		synchronized(this)
		{
			
			try
			{
				// A failure in the subclass is logged as a warning, and the store stays null.
				store = constructStreamStore(storeStreamName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 9 - -23), FileChunk.copyValueOf(86 - 42, ""), getContextStr(), streamName, e.toString()));
			}
			
			// Registration happens inside the monitor. A store that addStreamStore refuses for a
			// duplicate or unversioned name is still returned, initialized and announced below.
			if (store!=null)
				addStreamStore(store);

		}

		
		// only notify if not null
		if (store!=null)
		{
			// Outside the lock the order is: create notification, then store.init, then init
			// notification, so create listeners see the store before it is initialized.
			notifyDvrStreamStoreCreate(store);
			store.init();
			notifyDvrStreamStoreInit(store);
			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 61 + 80), Base64.insert("", 1107 / 185), getContextStr(), store));

		}
		
		
		return store;
	}
	
	/**
	 * Subclasses build the concrete store here. It may throw or return null, and createStreamStore
	 * handles both.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String storeStreamName);

	/**
	 * Shuts down the base class first, then the recording store, then every other store. Each
	 * shutdownStore removes its store from the map, which is safe because the loop walks a copy.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 39 * 21), Base64.insert("", 11 * 53), getContextStr()));

		super.shutdown();
		 
		IDvrStreamStore recordingStore;
		
		// Stop the recording first if possible
		
		recordingStore = getRecordingStreamStore();
		if (recordingStore!=null)
		{
			shutdownStore(recordingStore);
		}
		
		// now any others
		
		List<IDvrStreamStore> streamStores = getStreamStores();
		if (streamStores.isEmpty())
			return;
		
		for(IDvrStreamStore store: streamStores)
		{
			// The recording store is skipped by identity, since it was already shut down above.
			if (store==recordingStore)
				continue;
			
			shutdownStore(store);
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out. Before the first stream update, the first call
	 * records a start time and later calls compare against streamStartupTimeout. After an update,
	 * streamTimeout applies. Example: start recorded at 0 ms and no update by 60001 ms means a
	 * timeout.
	 */
	@Override
	protected void checkTimeout(long time)
	{
		// repeaters do not time out

		if (isRepeater)
		{
			return;
		}
		
		if (isRepeaterEdge)
		{
			return;
		}
		
		boolean timedout = false;
		
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (this.lastStreamStartTime == -1)
				{
					this.lastStreamStartTime = time;
				}
				else
				{
					if (time - this.lastStreamStartTime > streamStartupTimeout)
						timedout = true;
				}
			}
			else
			{
				if (time - lastStreamUpdate > streamTimeout)
					timedout = true;
			}
		}
		
		// The removal calls run outside timeoutLock and take out both this DVR recorder and its
		// packetizer.
		if (timedout)
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
			
	}

	/**
	 * Shuts down the store, unregisters it, and then tells store listeners it was destroyed.
	 */
	protected void shutdownStore(IDvrStreamStore s)
	{
		s.shutdown();
		
		removeStreamStore(s);
		notifyDvrStreamStoreDestroy(s);
	}
	
	/**
	 * The first chunk starts recording automatically. The result is -1 when recording is paused,
	 * could not start, or has no store. Otherwise it is the store's own result.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoChunk, int audioDuration, DvrPacketHolder audioChunk, int dataDuration, DvrPacketHolder dataChunk)
	{
		touch();
		
		if (isRecordingPaused())
			return -1;
		
		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return -1;
		
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -27 - -54), FileChunk.copyValueOf(723 / 134, ""), FileChunk.copyValueOf(32 + 70, ""), getContextStr()));
			return -1;
		}
		
		
		// if we are using encryption info, add the associated info to this chunk
		
		
		nextChunkId++ ; 
		// Keys rotate with the new chunk number before the current encryptions are read. They are
		// attached to audio and video chunks only, and the data chunk gets none.
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		if (audioChunk!=null)
			audioChunk.addEncryptions(encryptions);
		if (videoChunk!=null)
			videoChunk.addEncryptions(encryptions);
		
		return recordingStore.storeChunks(videoDuration, videoChunk, audioDuration, audioChunk, dataDuration, dataChunk);
	}
	
	/**
	 * The pause check comes before the null check, and a null packet is rejected before any
	 * automatic start, so bad metadata never starts a recording.
	 */
	public boolean storeOnMetadata(long time, AMFPacket onMetaData)
	{
		touch();
		
		if (isRecordingPaused())
			return false;

		if (onMetaData==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(570 / 84, ""), FileChunk.copyValueOf(1531 / 223, ""), Base64.insert("", 168 / 38), getContextStr()));
			return false;
		}

		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return false;
		
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(49 * 13, ""), FileChunk.copyValueOf(257 / 71, ""), FileChunk.copyValueOf(5 - -18, ""), getContextStr()));
			return false;
		}
		
		return recordingStore.storeOnMetadata(time, onMetaData);
	}

	//
	// recording listeners
	//
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		// Adds and removes lock the list so that they do not race with getRecordingListenersCopy.
		synchronized(dvrRecordingListeners)
		{
			this.dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the list under its lock, so a notification loop never holds the lock while a listener
	 * runs.
	 */
	private final ArrayList<IDvrRecordingListener> getRecordingListenersCopy()
	{
		ArrayList<IDvrRecordingListener> list = null;
		synchronized(dvrRecordingListeners)
		{
			list = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return list;
	}
	
	/**
	 * Calls each listener in the order it was registered, on the calling thread. An exception from
	 * one listener ends the loop, and the remaining listeners are not called.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 25 * 3)+store);

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStarted(this, store);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 43 * 27)+store);

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingPaused(this, store);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 39 * 47)+store);

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingResumed(this, store);
		}
	}
	
	protected void notifyRecordingReset(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 2 - 22)+store);

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingReset(this, store);
		}
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 49 * 31)+store);

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStopped(this, store);
		}		
	}
	
	/**
	 * Passes the old and new times and offsets through unchanged to every recording listener.
	 */
	public void notifyTimeReset(IDvrStreamStore store, long prevTime, long newTime, long prevOffset, long newOffset)
	{
		
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(49 - 31, ""),store, prevTime, newTime, prevOffset, newOffset));

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.timeReset(this, store, prevTime, newTime, prevOffset, newOffset);
		}
	}
	
	//
	// StorageListeners
	//

	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		// Store listeners use the same pattern: add and remove lock the list, and notifications
		// iterate over a copy.
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}

	/**
	 * Called from createStreamStore before store.init, so listeners here must not expect an
	 * initialized store.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(81 + 121, "")+store);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();

		for(IDvrStoreListener listener: listeners)
		{
			listener.dvrStreamStoreCreate(this, store);
		}
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(57 - -60, "")+store);
		
		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		
		for(IDvrStoreListener listener: listeners)
		{
			listener.dvrStreamStoreInit(this, store);
		}		
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(65 + 113, "")+store);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		
		for(IDvrStoreListener listener: listeners)
		{
			listener.dvrStreamStoreDestroy(this, store);
		}
	}
	

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 428 / 67)+store);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		
		for(IDvrStoreListener listener: listeners)
		{
			listener.dvrStreamStorageLoaded(this, store);
		}
	}

	/**
	 * Passes on the file system that was deleted from and whether the deletion succeeded. The
	 * store may be null.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean successfullyDeleted)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(33 * 27, "")+successfullyDeleted+FileChunk.copyValueOf(11 - -19, "")+store+FileChunk.copyValueOf(370 / 82, "")+fileSystem);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		
		for(IDvrStoreListener listener: listeners)
		{
			listener.dvrStreamStorageDeleted(this, store, fileSystem, successfullyDeleted);
		}
	}
	
	private final ArrayList<IDvrStoreListener> getStoreListenersCopy()
	{
		ArrayList<IDvrStoreListener> list = null;
		synchronized(dvrStoreListeners)
		{
			list = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return list;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	/**
	 * At least 3 once initProperties has run.
	 */
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
	}

	/**
	 * Returns the path after environment expansion, not the configured value.
	 */
	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * The handler set here is used the next time recording starts, both to pick an existing store
	 * and to decide which stores to delete.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return this.chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return this.chunkWriterClass;
	}
	
	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}
	
	@Override
    public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Packets are ignored here. internalHandlePacket only touches the manager to keep it alive.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// packets are not handled here
	}

	
	/**
	 * Starting a stream only logs, and the stores react to chunks and manifest calls instead.
	 */
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(100 + 80, ""), Base64.insert("", 53 - -9), getContextStr(), stream.getName()));

		return;
	}

	
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// just touch the dvr instance to keep it from timing out
		touch();
	}

	/**
	 * Returns the sequence of the newest holder, or -1 when there is none, read under the repeater
	 * lock.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			int s = repeaterHolders.size();
			if (s<=0)
				return -1;
		
			DvrRepeaterHolder last = repeaterHolders.get(s-1);
			return last.getSequence();
		}
	}
	
	/**
	 * Applies a full manifest from a repeater source. It creates the store if it is missing, makes
	 * it playable and sets it as the default when there is none, or otherwise resets the existing
	 * store. It then appends a kind-4 holder with the next sequence number.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(742 / 110, ""), Base64.insert("", 633 / 156), getContextStr(), isRepeater));

		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			
			if (store==null)
			{
				store = createStreamStore(streamName);
				
				store.setCanRecord(isRecorder);
				store.setCanPlay(true);
				
				if (this.getDefaultStreamingStore() == null)
				{
					this.setDefaultStreamingStore(store);
				}
			}
			else
			{
				store.reset();
			}
			
			// The counter is increased before the holder is built, under the same lock, so
			// sequence numbers stay unique and in order.
			++this.repeaterSequence;
			DvrRepeaterHolder mr = new DvrRepeaterHolder(4, this.repeaterSequence, streamName, manifest);
			
			this.repeaterHolders.add(mr);
		}
	}
	
	
	// The default streaming store is used to build the list

	public void getInitialRepeaterItems(List<DvrRepeaterHolder> initialEvents)
	{
		// build the repeater items needed to get a client up to speed from the
		// default streaming store, manifest first
		
		IDvrStreamStore streamStore = getDefaultStreamingStore();
		// Without a default streaming store nothing is added, and the caller's list stays as it
		// was.
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(-20 - 9, ""), Base64.insert("", 33 * 29), getContextStr(), streamStore));
			return;
		}
			
		IDvrManifest manifest = null;
		
		manifest = streamStore.getManifest();
		
		// Every initial item carries the current last sequence, or -1 when there is none. The
		// client then continues from that number with getRepeaterItemsDvr.
		long seq = getRepeaterLastSeqence();
		String streamName = streamStore.getStreamName();


		String contributingStreamName = streamStore.getStreamName();
		
		// must put first so repeaters will set their reference to predictable.
		initialEvents.add(new DvrRepeaterHolder(4, seq, contributingStreamName, manifest));
		
		// Recorded entries are read from the manifest for six fixed kinds in this order and
		// appended after the kind-4 manifest holder.
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, initialEvents, manifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, initialEvents, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, initialEvents, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, initialEvents, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, initialEvents, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, initialEvents, manifest.getRecordedEntries(18));
	}
	
	/**
	 * A null or empty group and a null name are logged and dropped with no holder. Otherwise the
	 * holder is appended even when no store matches, so downstream repeaters still receive the
	 * purge.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup purgeGroup)
	{
		touch();
		
		if (purgeGroup == null || purgeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(5 * 29, ""), FileChunk.copyValueOf(1112 / 174, ""), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(120 - 101, ""), FileChunk.copyValueOf(83 + 124, ""), getContextStr(), streamName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			
			if (store==null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 7 + 104), FileChunk.copyValueOf(45 * 17, ""), getContextStr(), streamName));
			}
			else
			{
				store.purgeEntries(purgeGroup);
			}
			
			// Kind 6 marks purge holders, next to kind 4 for full manifests and kind 5 for added
			// entries.
			++this.repeaterSequence;
			DvrRepeaterHolder mr = new DvrRepeaterHolder(6, this.repeaterSequence, streamName, purgeGroup);
			
			this.repeaterHolders.add(mr);
		}
	}
	
	/**
	 * Same pattern as purgeManifestEntries: empty input and a null name are dropped, and a missing
	 * store is only logged before the kind-5 holder is appended.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries)
	{
		touch();
		
		if (entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 42 + 32), Base64.insert("", 1450 / 245), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(822 / 207, ""), Base64.insert("", 35 * 25), getContextStr(), streamName));
			return;
		}
		
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			
			if (store==null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 50 + 14), FileChunk.copyValueOf(23 * 41, ""), getContextStr(), streamName));
			}
			else
			{
				store.addManifestEntries(entries);
				
			}
			++this.repeaterSequence;
			DvrRepeaterHolder mr = new DvrRepeaterHolder(5, this.repeaterSequence, streamName, entries);
			
			this.repeaterHolders.add(mr);
		}
	}
	
	/**
	 * A negative seqNo copies every holder. Otherwise seqNo minus the first holder's sequence
	 * gives a list offset. Example: holders 5 to 9 and seqNo 7 give offset 2, which adds 7, 8 and
	 * 9.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> mrs, long seqNo)
	{
		// a negative seqNo returns all items, otherwise the items from seqNo on
		
		synchronized (lock)
		{
			if (seqNo<0)
			{
				mrs.addAll(this.repeaterHolders);
			}
			else
			{
				int s = this.repeaterHolders.size();
				if (s<=0)
					return;
				
				DvrRepeaterHolder holder = this.repeaterHolders.get(0);
				
				long firstSeq = holder.getSequence();
				int offset = (int)(seqNo - firstSeq);
				
				// A seqNo older than the first held item yields nothing. One past the last item
				// also yields nothing, because the loop does not run.
				if (offset<0)
				{
					// seqNo occured before our first, so nothing to send
					return;
				}
				
				for(int i=offset; i<s; ++i)
				{
					holder = this.repeaterHolders.get(i);
					mrs.add(holder);
				}
			}
		}
	}

	/**
	 * Feeds the current wall-clock time to the base class's touch, the timestamp that checkTimeout
	 * compares against.
	 */
	protected void touch()
	{
		long now = System.currentTimeMillis();
		touch(now);
	}
	
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return this.encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * Builds a new list on each call, with the Cupertino info first and the PlayReady info second.
	 * Each is present only when set, so the list is empty without encryption.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
		if (this.cupertinoEncInfo!=null)
			encryptions.add(this.cupertinoEncInfo);
		if (this.playReadyKeyInfo!=null)
			encryptions.add(this.playReadyKeyInfo);
		
		return encryptions;
	}
	
	/**
	 * Runs Cupertino setup first and PlayReady setup second. Each sets its own field and does not
	 * depend on the other.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only Cupertino keys rotate per chunk. PlayReady key info is fixed after init.
	 */
	protected void rotateEncryptionKeys(long chunkNo)
	{
		rotateCupertinoKeys(chunkNo);
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	/**
	 * Counts as encrypted when API mode is on, a base URL is configured, or key info exists, even
	 * if no key was obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (!this.cupertinoEncryptionAPIBased && this.cupertinoEncryptionBaseURL == null && this.cupertinoEncInfo == null)
			return false;
		
		return true;
	}
	
	/**
	 * Uses one of three sources, in order: API mode, where module functions fill the info for
	 * chunk -1 and it is kept only if valid; a base URL, which uses the vhost key and a URL built
	 * from application, instance and stream names; or the packetizer's settings. Afterwards it
	 * logs whatever was set.
	 */
	private final void initCupertinoEncryption()
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);
			if (encInfo.isValid())
			{
				synchronized(encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			// Without a key from the vhost nothing is set, and Cupertino encryption stays without
			// key info.
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);
				
				String baseUrl = cupertinoEncryptionBaseURL;
				if (!baseUrl.endsWith(""))
					baseUrl += "";
				
				String encUrl = baseUrl + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.copyValueOf(-52 - -15, "");
				
				synchronized(encLock)
				{
					// The info holds the key as a hex string, the raw key bytes and the key URL,
					// and is flagged as internal.
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encUrl);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		
		
		CupertinoEncInfo encInfo = null;
		synchronized(encLock)
		{
			// Takes a snapshot under encLock so that the logging below sees one consistent object.
			encInfo = this.cupertinoEncInfo;
		}
		
		if (encInfo != null)
		{
			// only the tail of the key is logged
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(9 * 53, "")+getContextStr() + Base64.insert("", 1501 / 253) + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(76 - 52, "")+getContextStr() + FileChunk.copyValueOf(54 - -39, "") + encInfo.getEncUrl());
		}
	}
	
	/**
	 * Works only in API mode. The module changes a clone, or a fresh object when none exists,
	 * outside the lock. The result replaces the current info only when it is valid and differs
	 * from it.
	 */
	private final void rotateCupertinoKeys(long chunkNo)
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfoOld = null;
			synchronized(encLock)
			{
				if (this.cupertinoEncInfo == null)
					encInfoOld = new CupertinoEncInfo();
				else
					encInfoOld = this.cupertinoEncInfo.clone();
			}
			
			CupertinoEncInfo encInfo = encInfoOld;
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkNo, 3);
			
			if (encInfo.isValid())
			{
				synchronized(encLock)
				{
					if (!encInfo.equals(this.cupertinoEncInfo))
						this.cupertinoEncInfo = encInfo;
				}
			}
		}
	}
	
	/**
	 * Starts from the packetizer's key info, or an empty one, and lets module functions fill it
	 * in. It is kept only when complete, otherwise PlayReady stays off.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (encInfo == null)
			encInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, encInfo);
		if (!encInfo.isComplete())
			encInfo = null;
		
		if (encInfo!=null)
		{
			this.playReadyKeyInfo = encInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 61 * 39)+getContextStr()+FileChunk.copyValueOf(-21 + 63, "")+PlayReadyUtils.algorithmIdToString(encInfo.getAlgorithmId()) +Base64.insert("", 43 * 3)+encInfo.getKeyIdAsString());
		}
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		return this.playReadyKeyInfo!=null;
	}

	/**
	 * Includes the base name, both store references, the version map and nextVersion.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 117 - 81), FileChunk.copyValueOf(63 * 45, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}

	
}
