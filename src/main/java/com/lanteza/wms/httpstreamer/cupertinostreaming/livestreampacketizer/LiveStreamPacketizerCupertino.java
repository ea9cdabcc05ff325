/*
 * Turns a live media stream into a rolling set of in-memory chunks and text playlists, with an
 * optional second, audio-only rendition. Packets enter through internalHandlePacket into a
 * CupertinoPacketHandler, which calls back into this class as its chunk writer. startChunk opens a
 * chunk, addToChunk converts holders to bytes with CupertinoTSPacketizer, sortTS puts them in
 * timecode order, encryptTS encrypts them one block behind, and endChunk files the chunk and
 * rebuilds the playlist from the newest entries. Chunk starts, ends, blocks and codec changes are
 * also appended as sequence-numbered repeater holders, which getRepeaterItems replays. chunkLock,
 * playlistMonitor and encryptionLock split the shared state between them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own ICupertinoChunkWriter by default. The per-chunk fields below are read and
 * written without a lock, so the chunk-writing calls must not run at the same time as each other.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Values for streamMode. addToChunk picks audioPacketsToMP3, audioPacketsToAAC or
	 * audioPacketsToTS from them, and startChunk writes a transport-stream header only in TS mode
	 * and an audio ID3 header in the other two.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	/**
	 * Defaults for the settings fields below, each of which init can override from properties.
	 * Durations and tolerances are in milliseconds, the unit that millisToSecondsDuration converts
	 * from when the playlists are built.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	// Settings
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Zero logs every chunk end; any other value logs only chunks whose index is at most this
	 * value, e.g. 10 logs chunks 1 through 10.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * Number of newest stored chunks listed in each playlist, e.g. 10 stored with a value of 3
	 * lists only the last 3.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * trimChunks drops repeater holders whose chunk id is more than this many chunks behind the
	 * chunk that just ended.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	/**
	 * Sent to the packet handler, and also the reference for the playlist target duration, which
	 * is reset whenever it grows past five times this value.
	 */
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	/**
	 * Sent both to tsPacketizer and to codecInfoVideoToCodecsStr, so the advertised codec string
	 * matches the stream that is written.
	 */
	private boolean forceH264BaselineProfile = false;
	
	/**
	 * Turns on the parallel audio rendition: startChunk opens audioChunk, addToChunk builds a
	 * second holder for each audio or data packet, and initEncryptors makes a separate audio
	 * encryptor.
	 */
	private boolean audioOnly = false;
	/**
	 * -1 leaves the AAC profile alone; any value of 0 or more is sent to tsPacketizer and logged
	 * by name.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * These packet-handler settings are only stored here and copied across by
	 * configurePacketHandler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * Used only when encryptionEnabled is false; init then builds the key URL from it.
	 */
	private String encryptionUrlPrefix = null;
	private boolean encryptionEnabled = false;
	/**
	 * When set, updateRepeaterBytes derives repeater bytes from the key with it, and the
	 * start-chunk methods can turn stored repeater bytes back into a key.
	 */
	private String repeaterKey = null;
	/**
	 * Both playlist builders use this to choose between two segment line formats.
	 */
	private boolean playlistTagsEnabled = true;
	private boolean debugChunkStats = false;		// debug info at the end of each chunk
	/**
	 * Appended to every segment duration line in both playlists.
	 */
	private String title = "";
	/**
	 * Copied onto each new chunk and also chooses the value of one playlist header line.
	 */
	private boolean cacheable = false;
	
	// Chunk queue
	private Object chunkLock = new Object();
	/**
	 * Filed chunks keyed by chunk index. TreeMap order lets the trims drop firstKey, which is the
	 * oldest. Both maps are guarded by chunkLock.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at the start of each startChunk before use, so the first chunk index is 1. The
	 * same value is passed as the key-refresh timecode.
	 */
	private int chunkCounter = 0;
	private int completedChunkCount = 0;
	
	// Playlist
	String playlist = Base64.insert("", (59-(-18)));
	/**
	 * The published playlist text and its derived codec and resolution strings, replaced together
	 * under playlistMonitor by buildPlaylist.
	 */
	String codecsStr = null;
	String resolutionStr = null;
	
	/**
	 * Audio-rendition counterparts, published together by buildAudioPlaylist.
	 */
	String playlistAudio = Base64.insert("", (281/41));
	String codecsAudioStr = null;
	/**
	 * Guards the published playlist strings. getPlaylistLock hands it out so that callers can read
	 * several of them from the same build.
	 */
	private Object playlistMonitor = new Object();
	
	// Encryption
	private boolean repeaterKeyApplied = false;
	
	// Packetizers
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Splits incoming packets into chunks and calls back through chunkWriter. internalResetStream
	 * replaces it with a fresh, reconfigured instance.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	// Repeater
	private long repeaterSequence = 0L;
	/**
	 * Ordered log of repeater holders with consecutive sequence numbers. It is guarded by
	 * chunkLock and is only ever trimmed from the front.
	 */
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	
	// Per chunk variables
	private int streamMode = -1;
	/**
	 * -1 means that track is absent; sortTS interleaves holders only when both ids are set.
	 */
	private int codecIdVideo = -1;
	private int codecIdAudio = -1;
	/**
	 * The chunk being filled; it is null from endChunkTS until the next startChunkTS.
	 */
	private LiveStreamPacketizerCupertinoChunk tsChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	/**
	 * Codec info of the previous filed chunk, used to flag format changes. resetStream clears it,
	 * so the first chunk after a reset is never flagged.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastTSAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	/**
	 * Guards encInfo, tsEncryptor and audioEncryptor.
	 */
	private Object encryptionLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private CupertinoEncryptor tsEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	/**
	 * The single holder that encryptTS keeps back, so the encryptor can be told whether a block is
	 * the last one of the chunk.
	 */
	private CupertinoTSHolder pendingTSHolder = null;
	private CupertinoTSHolder pendingAudioTSHolder = null;
	/**
	 * Audio and video holders waiting for sortTS to interleave them by timecode.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders = new ArrayList<CupertinoTSHolder>();
	/**
	 * Rolling bitrate windows, fed by endChunkTS and endChunkAudioTS under chunkLock and read
	 * under the same lock.
	 */
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	/**
	 * ID3 frame sets serialized at each chunk start (header) and chunk end (footer), for the TS
	 * and the audio rendition. An empty set writes nothing.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();

	/**
	 * configurePacketHandler hands this to the packet handler, so a later setChunkWriter only
	 * reaches the handler at the next configurePacketHandler call.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional. While it is null, data packets produce no chunk output.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	/**
	 * Running maximum chunk duration for each playlist's target duration line; -1 until the first
	 * build.
	 */
	private long maxTsDuration = -1;
	private long maxAudioDuration = -1;
	
	/*
	 * Access properties directly, e.g when a LiveStreamPacketizerCupertino instance is not available
	 */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
    {
        WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
        
    	WMSProperties streamProp = null;
    	// Stream-level properties come from the vhost's packetizer definition for this stream
    	// name. With no match streamProp stays null and both stream lookups are skipped.
    	LiveStreamPacketizerItem p = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
    	if (p != null)
    		streamProp = p.getProperties();

    	// Each lookup uses the result so far as its default, so the last key present wins, in this
    	// order: stream key, app key, second stream key, second app key. E.g. a stream value of
    	// 6000 alone gives 6000, and an app value under the last key replaces it.
    	int ret = CHUNKDURATIONTARGET;
    	if (streamProp != null)
    		ret = streamProp.getPropertyInt(Base64.insert("", (43*35)), CHUNKDURATIONTARGET);

    	ret = appProps.getPropertyInt(FileChunk.copyValueOf((51*59), ""), ret);

    	if (streamProp != null)
    		ret = streamProp.getPropertyInt(FileChunk.copyValueOf((205/47), ""), ret);

    	ret = appProps.getPropertyInt(Base64.insert("", (21-43)), ret);

    	return ret;
    }
	
	/**
	 * Reads the settings, configures the packet handler and packetizer, then resolves the
	 * encryption key. It must run before any packets arrive, since this is the first call to
	 * configurePacketHandler.
	 */
	@Override
	public void init(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamPacketizerItem instanceItem)
	{
		super.init(streamName,streamExt,appInstance, instanceItem);
		
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties vhostProps = appInstance.getHTTPStreamerProperties();
		
		// Settings 
		
		title = props.getPropertyStr(Base64.insert("", (-17-(-39))), title);
		
		// Each setting is read as a chain in which a later lookup uses the current value as its
		// default, so the last key present wins. For playlistTagsEnabled, an application-level
		// value beats both packetizer-level keys.
		playlistTagsEnabled = props.getPropertyBoolean(Base64.insert("", (221/32)), playlistTagsEnabled);
		playlistTagsEnabled = props.getPropertyBoolean(FileChunk.copyValueOf((285/75), ""), playlistTagsEnabled);
		playlistTagsEnabled = appProps.getPropertyBoolean(FileChunk.copyValueOf((117-32), ""), playlistTagsEnabled);
		playlistTagsEnabled = appProps.getPropertyBoolean(Base64.insert("", (26+24)), playlistTagsEnabled);
		
		maxChunkCount = props.getPropertyInt(FileChunk.copyValueOf((33-16), ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.copyValueOf((52+9), ""), maxChunkCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.copyValueOf((23*29), ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.copyValueOf((5-(-5)), ""), maxChunkLogCount);
		playlistChunkCount = props.getPropertyInt(Base64.insert("", (2+7)), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.insert("", (118+20)), playlistChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.insert("", (807/138)), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.insert("", (7+68)), repeaterChunkCount);
		chunkDurationTarget = props.getPropertyInt(FileChunk.copyValueOf((13-11), ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.copyValueOf((718/116), ""), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.copyValueOf((47-24), ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.copyValueOf((1017/146), ""), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(FileChunk.copyValueOf((391/91), ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.copyValueOf((-31-(-13)), ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.copyValueOf((-25-23), ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.copyValueOf((-35-37), ""), maxSaveHolderSize);		
		maxChunkKeyCount = props.getPropertyInt(Base64.insert("", (57*17)), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.insert("", (5-(-15))), maxChunkKeyCount);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.copyValueOf((-50-(-37)), ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.copyValueOf((140/40), ""), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(Base64.insert("", (63-4)), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.insert("", (703/188)), packetSortTime);
		forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.copyValueOf((-14-(-4)), ""), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.insert("", (7*49)), forceH264BaselineProfile);
		// The vhost HTTP streamer properties are read last, so they override the packetizer-level
		// values for this flag.
		forceH264BaselineProfile = vhostProps.getPropertyBoolean(FileChunk.copyValueOf((1000/221), ""), forceH264BaselineProfile);
		forceH264BaselineProfile = vhostProps.getPropertyBoolean(Base64.insert("", (30+57)), forceH264BaselineProfile);
		
		audioOnly = props.getPropertyBoolean(Base64.insert("", (-36-18)), audioOnly);
        // The vhost-level value overrides the packetizer-level one here as well.
        audioOnly = vhostProps.getPropertyBoolean(Base64.insert("", (529/87)), audioOnly);
        
		forceAACProfile = props.getPropertyInt(Base64.insert("", (1046/222)), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.insert("", (-57+104)), forceAACProfile);

		debugAACTimecodes = props.getPropertyBoolean(FileChunk.copyValueOf((-50-(-11)), ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.insert("", (35+110)), debugAACTimecodes);
		debugMP3Timecodes = props.getPropertyBoolean(Base64.insert("", (16-(-50))), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(Base64.insert("", (927/173)), debugMP3Timecodes);
		debugChunkStats = props.getPropertyBoolean(Base64.insert("", (61*19)), debugChunkStats);
		cacheable = props.getPropertyBoolean(FileChunk.copyValueOf((24+66), ""), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.copyValueOf((-29-36), ""), cacheable);
		
		
		audioGroupCount = props.getPropertyInt(FileChunk.copyValueOf((900/242), ""), audioGroupCount);
		audioGroupCount = props.getPropertyInt(FileChunk.copyValueOf((761/245), ""), audioGroupCount);
		
		// For all three encryption settings, application properties are read after packetizer
		// properties and so override them.
		encryptionUrlPrefix = props.getPropertyStr(FileChunk.copyValueOf((566/154), ""), encryptionUrlPrefix);
		encryptionUrlPrefix = appProps.getPropertyStr(Base64.insert("", (24+125)), encryptionUrlPrefix);
		encryptionEnabled = props.getPropertyBoolean(Base64.insert("", (7+40)), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(FileChunk.copyValueOf((11*49), ""), encryptionEnabled);
		repeaterKey = props.getPropertyStr(Base64.insert("", (36-(-62))), repeaterKey);
		repeaterKey = appProps.getPropertyStr(Base64.insert("", (414/132)), repeaterKey);

		// Configure stream packetizer
		configurePacketHandler();
		// configurePacketHandler has to run after the reads above, because it copies their current
		// values.
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);

		String contextStr = this.getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf((928/246), "")+contextStr+Base64.insert("", (-39-32))+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (54+112))+contextStr+Base64.insert("", (-64-38))+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (274/89))+contextStr+FileChunk.copyValueOf((76+5), "")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (44-43))+contextStr+FileChunk.copyValueOf((800/179), "")+playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (316/82)) + contextStr + FileChunk.copyValueOf((41*43), ""));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf((108+12), "")+contextStr+Base64.insert("", (90+81))+AACUtils.profileObjectTypeToString(forceAACProfile));

		// Encryption - pull the key from the encryption providers
		if (encryptionEnabled)
		{
			// With encryption enabled, a module hook fills an empty info (arguments -1 and 1). The
			// result is kept only if it reports itself valid.
			CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpEncInfo, -1, 1);
			
			if (tmpEncInfo.isValid())
			{	
				// save key
				synchronized(encryptionLock)
				{
					this.encInfo = tmpEncInfo;
				}
			}
		}
		else
		{
			// take the encryption key from the HTTP streamer context and build the url from properties
			if (encryptionUrlPrefix != null)
			{
				// Without the enabled flag but with a URL prefix, the key comes from the vhost's
				// HTTP streamer context. A null key leaves encInfo unset.
				byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
				if (encKey != null)
				{
					// Modules are told about the new key before it is stored.
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
					
					String encUrlStr = encryptionUrlPrefix;
					if (!encUrlStr.endsWith(""))
						encUrlStr += "";
					// The key URL is the prefix followed by the application name, the instance
					// name and the URL-encoded stream name.
					encUrlStr += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.copyValueOf((-53-(-14)), "");
					
					synchronized(encryptionLock)
					{
						// The key's hex encoding becomes the key string. Only this path calls
						// setInternal(true).
						encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlStr);
						encInfo.setInternal(true);
					}			
				}
			}
			else
			{
				// Otherwise a utility lookup supplies the info, and null leaves encryption off.
				CupertinoEncInfo tmpEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

				// save key
				if (tmpEncInfo != null)
				{
					synchronized(encryptionLock)
					{
						this.encInfo = tmpEncInfo;
					}
				}
			}			
		}

		// Reads encInfo back under the lock to set up the repeater bytes and log the key details.
		CupertinoEncInfo tmpEncInfo = null;
		synchronized(encryptionLock)
		{
			tmpEncInfo = this.encInfo;
		}
		if (tmpEncInfo != null)
		{
			// This runs only with encInfo non-null, which updateRepeaterBytes needs whenever
			// repeaterKey is set.
			updateRepeaterBytes();

			// log encryption key and url
			if (tmpEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (41-(-33)))+contextStr+FileChunk.copyValueOf((-16-59), "")+tmpEncInfo.getEncKey().substring(28));
			if (tmpEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf((-7-(-16)), "")+contextStr+Base64.insert("", (23*59))+tmpEncInfo.getEncUrl());
		}
	}
	
	/**
	 * Derives repeater bytes from the current key bytes with repeaterKey and stores them on
	 * encInfo. With no repeaterKey, or when the derivation returns null, encInfo is left
	 * unchanged. Callers must make sure encInfo is non-null when repeaterKey is set.
	 */
	private final void updateRepeaterBytes()
	{
		synchronized(encryptionLock)
		{
			byte[] bytes = null;
			if (repeaterKey != null)
				bytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			if (bytes != null)
				encInfo.setEncRepeaterBytes(bytes);
		}
	}
	
	/**
	 * Closes and drops both encryptors. endChunk and resetStream both call this, so no encryptor
	 * outlives its chunk.
	 */
	private final void closeEncryptors()
	{
		synchronized(encryptionLock)
		{
			if (tsEncryptor != null)
				tsEncryptor.close();
			tsEncryptor = null;
	
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds fresh encryptors for one chunk from the current key, seeded with the chunk counter
	 * cast to int. With no valid encInfo both stay null, and encryptTS then adds blocks
	 * unencrypted.
	 */
	private final void initEncryptors(long chunkTimecode)
	{
		synchronized(encryptionLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				tsEncryptor = new CupertinoEncryptor();
				tsEncryptor.init(encInfo, (int)chunkTimecode);
				if (audioOnly)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)chunkTimecode);
				}
			}
		}
	}
	
	/**
	 * Per-chunk key rotation when encryptionEnabled. The module hook edits a clone, or a new info
	 * if none exists yet, so the live encInfo is untouched until the result is valid and differs
	 * by equals. Only then is it swapped in and the repeater bytes derived again.
	 */
	private final void refreshEncInfo(long chunkTimecode)
	{
		if (encryptionEnabled)
		{
			// 1. initialize the current key or generate an initial key if required
			CupertinoEncInfo tmpEncInfo = null;
			synchronized(encryptionLock)
			{
				if (encInfo == null)
					tmpEncInfo = new CupertinoEncInfo();
				else
					tmpEncInfo = encInfo.clone();
			}

			// 2. let the module api update the key for this chunk
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpEncInfo, chunkTimecode, 3);
			
			// 3. if valid and changed, update the key
			if (tmpEncInfo.isValid())
			{
				synchronized(encryptionLock)
				{
					if (!tmpEncInfo.equals(encInfo))
					{
						encInfo = tmpEncInfo;
						updateRepeaterBytes();
					}
				}
			}			
		}
	}
	
	// Stream handling

	private final void configurePacketHandler()
	{
		// setup packet handler
		packetHandler.setChunkWriter(chunkWriter);
		// Copies the current settings into packetHandler. Values changed later are not seen until
		// this runs again.
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	/**
	 * May return null when no key was set up in init or by refreshEncInfo.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo ret = null;
		synchronized(encryptionLock)
		{
			ret = encInfo;
		}
		return ret;
	}

    /**
     * Hands the stream to the packet handler, which then drives the chunk callbacks below.
     */
    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }

    /**
     * Throws away the packet handler and its buffered state, builds a new one with the current
     * settings, then clears this class's chunk state.
     */
    public void internalResetStream(IMediaStream stream)
    {
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.insert("", (23*27))+stream.getContextStr()+"");
    	packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
    	resetStream();
    }
    
    /**
     * Drops the chunks in progress without filing them, empties both chunk maps and publishes an
     * empty playlist. It then appends a plain repeater holder unless the newest holder is already
     * of type TYPE_RESET.
     */
    public void resetStream()
    {
    	// reset input stream
    	tsChunk = null;
    	audioChunk = null;
    	pendingTSHolder = null;
    	pendingAudioTSHolder = null;
    	pendingAudioHolders.clear();
    	pendingVideoHolders.clear();
    	lastVideoCodecInfo = null;
    	lastTSAudioCodecInfo = null;
    	lastAudioCodecInfo = null;
    	closeEncryptors();

    	synchronized(chunkLock)
    	{
        	// buildPlaylist runs under chunkLock, as it does for its other caller, because it
        	// reads videoChunks.
        	videoChunks.clear();
        	audioChunks.clear();
    		
    		buildPlaylist();
    	}

		synchronized(chunkLock)
		{
			boolean insertRepeaterDataHolder = true;
			int repeaterSize = repeaterHolders.size();
			if (repeaterSize > 0)
			{
				CupertinoRepeaterHolder lastRepeaterHolder = repeaterHolders.get(repeaterSize-1);
				if (lastRepeaterHolder.getRepeaterType() == CupertinoRepeaterHolder.TYPE_RESET)
					insertRepeaterDataHolder = false;
			}
			if (insertRepeaterDataHolder)
			{
				CupertinoRepeaterHolder repeaterHolderData = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(repeaterHolderData);
			}
		}
    }
    
    /**
     * Records the activity time with touch before passing the packet on.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
    	touch(System.currentTimeMillis());
    	packetHandler.handlePacket(stream, packet);
    }
    
	/**
	 * Opens the next chunk for the TS rendition and, with audioOnly, for the audio rendition, then
	 * seeds each with header holders. The order matters: the key is refreshed before the chunks
	 * copy its URL and repeater bytes, and the encryptors exist before the first header holder is
	 * sorted.
	 */
	public void startChunk(int streamMode, int codecIdVideo, int codecIdAudio, long segmentTime)
	{
		//	start segment
		chunkCounter++;
		
		this.streamMode = streamMode;
		this.codecIdVideo = codecIdVideo;
		this.codecIdAudio = codecIdAudio;
		
		// The new chunk counter also serves as the key-refresh timecode.
		refreshEncInfo(chunkCounter);

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		synchronized(encryptionLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
			}
		}
		
		// Passing newCodec as false skips the repeater-key restore branch.
		startChunkTS(chunkCounter, false, streamMode, codecIdVideo, codecIdAudio, segmentTime, encUrl, encRepeaterBytes);
		if (audioOnly)
		{
			int audioStreamMode = STREAMMODE_MP3;
			// Codec id 2 selects MP3 mode; every other id selects AAC.
			if (codecIdAudio == 2)
				audioStreamMode = STREAMMODE_MP3;
			else
				audioStreamMode = STREAMMODE_AAC;
			
			startChunkAudioTS(chunkCounter, false, audioStreamMode, codecIdVideo, codecIdAudio, segmentTime, encUrl, encRepeaterBytes);
		}
		initEncryptors(chunkCounter);
		
		if (streamMode == STREAMMODE_TS)
		{
			// TS chunks begin with a transport-stream header for the audio codec. The holder is
			// typed 18 (data), so sortTS passes it straight through instead of queueing it.
			byte[] tsHeader = tsPacketizer.getTSHeader(7, codecIdAudio);
			
			// The second timecode is the millisecond time times 90, e.g. 2000 ms gives 180000.
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, segmentTime, segmentTime * (long)90);
			sortTS(tsHolder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			// MP3 and AAC chunks begin with an ID3 tag that carries the same 90-scaled start time.
			byte[] tsHeader = tsPacketizer.getAudioID3TagHeader(segmentTime*(long)90);

			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, segmentTime, segmentTime * (long)90);
			sortTS(tsHolder, false);
		}
		
		// write ID3 timecode chunk at start
		if (!id3FramesHeader.isEmpty())
		{
			// The serialized header frames follow the stream header as their own data holder.
			byte[] framesBytes = id3FramesHeader.serialize(true, true, 0);
			
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, framesBytes, 0, framesBytes.length, segmentTime, segmentTime * (long)90);
			sortTS(tsHolder, false);
		}
		
		// audioOnly is for audio renditions
		if (audioOnly)
		{
			// The audio rendition gets its own ID3 time header and optional header frames through
			// sortAudioTS.
			byte[] tsHeader = tsPacketizer.getAudioID3TagHeader(segmentTime*(long)90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, segmentTime, segmentTime * (long)90);
			sortAudioTS(tsHolder, false);
			
			if (!id3FramesHeaderAudio.isEmpty())
			{
				byte[] framesBytes = id3FramesHeaderAudio.serialize(true, true, 0);
				
				tsHolder = new CupertinoTSHolder(18, -1, framesBytes, 0, framesBytes.length, segmentTime, segmentTime * (long)90);
				sortAudioTS(tsHolder, false);
			}
		}
	}
	    
	/**
	 * Closes the current chunks. Footer frames come first. A flush then encrypts and adds the
	 * queued and held-back holders, with the last block marked final. Only then are the chunks
	 * filed and the encryptors closed. The flush must come before endChunkTS, which clears
	 * tsChunk.
	 */
	public void endChunk(long segmentTime)
	{
		// write ID3 timestamp footer
		if (!id3FramesFooter.isEmpty())
		{
			byte[] framesBytes = id3FramesFooter.serialize(true, true, 0);
			
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, framesBytes, 0, framesBytes.length, segmentTime, segmentTime * (long)90);
			sortTS(tsHolder, false);
		}
		
		if (audioOnly && !id3FramesFooterAudio.isEmpty())
		{
			byte[] framesBytes = id3FramesFooterAudio.serialize(true, true, 0);
			
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, framesBytes, 0, framesBytes.length, segmentTime, segmentTime * (long)90);
			sortAudioTS(tsHolder, false);
		}

		// encrypt and send out any pending TS holders
		sortTS(null, true);	// final flush
		sortAudioTS(null, true);	// final flush

		// complete chunk
		endChunkTS(segmentTime);
		if (audioOnly)
			endChunkAudioTS(segmentTime);
		closeEncryptors();
	}
	
	/**
	 * The audio rendition has one track, so nothing is interleaved. Each holder goes straight to
	 * the one-behind encryptor, and flush releases the last one.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		if (flush)
			encryptAudioTS(null);
	}
	
	/**
	 * Merges audio and video holders into timecode order before encryption. Holders of any other
	 * type skip the queues and go to encryptTS at once.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		// interleave audio and video pushed from the packet handler
		if (codecIdVideo == -1 || codecIdAudio == -1)
		{
			// With a track absent there is nothing to interleave.
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8:
						pendingAudioHolders.add(tsHolder);
						break;
					case 9:
						pendingVideoHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
				}
			}

	        boolean hasHolders = false;
			// Without flush, a holder is emitted only while both queues hold one, so the emitted
			// holder cannot be newer than the head of the other track. Flush drains whatever is
			// left.
			if (flush)
				hasHolders = (pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0);
			else
				hasHolders = (pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0);
			
	        // E.g. audio queue 100, 123 and video queue 110 emits audio 100, then video 110, then
	        // stops with audio 123 waiting for the next video.
	        while(hasHolders)
	        {
	            long audioTc = Long.MAX_VALUE;
	            long videoTc = Long.MAX_VALUE;
	            
	            if (pendingAudioHolders.size() > 0)
	            {
	            	CupertinoTSHolder audioTSHolder = pendingAudioHolders.get(0);
	                audioTc = audioTSHolder.getTimecode();
	            }
	            if (pendingVideoHolders.size() > 0)
	            {
	            	CupertinoTSHolder videoTSHolder = pendingVideoHolders.get(0);
	                videoTc = videoTSHolder.getTimecode();
	            }

	            // Ties go to audio. An empty queue reads as Long.MAX_VALUE, so the other side is
	            // taken.
	            if (videoTc < audioTc)
	            	encryptTS(pendingVideoHolders.remove(0));
	            else
	            	encryptTS(pendingAudioHolders.remove(0));
	            
				if (flush)
					hasHolders = (pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0);
				else
					hasHolders = (pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0);	            
	        }
		}
		// encryptTS(null) releases the held-back holder and marks it as the chunk's final block.
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Keeps one holder back. Each call encrypts and adds the holder held before, passing final as
	 * true only when the new holder is null, then holds the new one. Without the delay the
	 * encryptor could not tell which block ends the chunk.
	 */
	public void encryptTS(CupertinoTSHolder nextHolder)
	{
		// encrypt, then add to chunk
		if (pendingTSHolder != null)
		{
			synchronized(encryptionLock)
			{
				if (tsEncryptor != null)
				{
					byte[] tsBlock = pendingTSHolder.getBlock();
					int tsOff = pendingTSHolder.getOffset();
					int tsLen = pendingTSHolder.getLen();
					// A null result keeps the holder's original bytes.
					byte[] encBlock = tsEncryptor.encryptChunk(tsBlock, tsOff, tsLen, nextHolder == null ? true : false);
					
					if (encBlock != null)
					{
						pendingTSHolder.setBlock(encBlock);
						pendingTSHolder.setOffset(0);
						pendingTSHolder.setLen(encBlock.length);
					}
				}	
			}
			// The holder is added even when no encryptor exists, and the adding happens outside
			// encryptionLock.
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = nextHolder;
	}
	
	/**
	 * Uses the same one-behind scheme as encryptTS, with audioEncryptor and the audio chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder nextAudioHolder)
	{
		if (pendingAudioTSHolder != null)
		{
			synchronized(encryptionLock)
			{
				if (audioEncryptor != null)
				{
					byte[] tsBlock = pendingAudioTSHolder.getBlock();
					int tsOff = pendingAudioTSHolder.getOffset();
					int tsLen = pendingAudioTSHolder.getLen();
					byte[] encBlock = audioEncryptor.encryptChunk(tsBlock, tsOff, tsLen, nextAudioHolder == null ? true : false);

					if (encBlock != null)
					{
						pendingAudioTSHolder.setBlock(encBlock);
						pendingAudioTSHolder.setOffset(0);
						pendingAudioTSHolder.setLen(encBlock.length);
					}
				}
			}

			addToChunkAudioTS(pendingAudioTSHolder);
			pendingAudioTSHolder = null;
		}
		pendingAudioTSHolder = nextAudioHolder;
	}
	
	/**
	 * Converts a packet-handler holder into byte holders and routes them. Audio and data go to the
	 * TS rendition in the format given by streamMode and, with audioOnly, also to the audio
	 * rendition according to the packet codec. Video goes only to the TS rendition.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		// add TS to chunk, e.g video to mpeg ts chunk in mixed mode
		
		if (packetHolder.getType() == 8)
		{
			// audio
			byte[] bytes = null;
			CupertinoTSHolder tsHolder = null;
			CupertinoTSHolder audioTsHolder = null;
			
			// The TS rendition's format follows streamMode, not the packet's codec.
			if (streamMode == STREAMMODE_MP3) 
				bytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == STREAMMODE_AAC) 
				bytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else
				bytes = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			if (bytes != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}

			// The audio rendition follows the packet codec: 2 takes the MP3 path, 10 the AAC path,
			// and any other codec produces no audio holder.
			if (audioOnly)
			{
				byte[] audioBytes = null;
				if (packetHolder.getCodec() == 2)
					audioBytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (packetHolder.getCodec() == 10) 
					audioBytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				
				if (audioBytes != null)
				{
					audioTsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), audioBytes, 0, audioBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTsHolder.setDataLen(packetHolder.getDataLen());
				}
			}

			// A null conversion result skips that rendition for this packet.
			if (tsHolder != null)
				sortTS(tsHolder, false);
			if(audioTsHolder != null)
				sortAudioTS(audioTsHolder, false);
		}
		else if (packetHolder.getType() == 9)
		{
			// video
			CupertinoTSHolder tsHolder = null;
			
			// Codec config packets only update the packetizer's video config and add no bytes.
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] bytes = tsPacketizer.videoPacketToTS(packetHolder);
				if (bytes != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// The key-frame flag is kept so that the add-to-chunk methods can count key
					// frames.
					tsHolder.setKey(packetHolder.isKey());
				}
			}

			if (tsHolder != null)
				sortTS(tsHolder, false);
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			// data, to be written into the mpeg ts chunk in mixed mode
			CupertinoTSHolder tsHolder1 = null;
			CupertinoTSHolder tsHolder2 = null;

			ID3Frames id3Frames = null;
			// The handler is read once into a local, so a concurrent setDataHandler cannot swap it
			// partway through this call.
			IHTTPStreamerCupertinoLivePacketizerDataHandler handler = dataHandler;
			if (handler != null)
			{
				id3Frames = new ID3Frames();
				
				handler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
				// A handler that adds no frames (size 0 or less) means nothing is written for this
				// packet.
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}
			
			if (id3Frames != null)
			{
				byte[] bytes = null;
				
				// Data frames use the same format choice as audio: MP3 or AAC by streamMode,
				// otherwise TS with the packet's 90-scaled time.
				if (streamMode == STREAMMODE_MP3) 
					bytes = tsPacketizer.dataPacketsToMP3(id3Frames);
				else if (streamMode == STREAMMODE_AAC) 
					bytes = tsPacketizer.dataPacketsToAAC(id3Frames);
				else 
					bytes = tsPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
				
				if (bytes != null)
				{
					tsHolder1 = new CupertinoTSHolder(18, packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder1.setDataLen(packetHolder.getDataLen());
				}

				if (audioOnly)
				{
					byte[] audioBytes = null;
					if (packetHolder.getCodec() == 2)
						audioBytes = tsPacketizer.dataPacketsToMP3(id3Frames);
					else if (packetHolder.getCodec() == 10) 
						audioBytes = tsPacketizer.dataPacketsToAAC(id3Frames);
					
					if (audioBytes != null)
					{
						tsHolder2 = new CupertinoTSHolder(18, packetHolder.getCodec(), audioBytes, 0, audioBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsHolder2.setDataLen(packetHolder.getDataLen());
					}
				}
			}
			
			if (tsHolder1 != null)
				sortTS(tsHolder1, false);
			if (tsHolder2 != null)
				sortAudioTS(tsHolder2, false);
		}
	}

	/**
	 * Applies new audio codec info to whichever chunks are open and logs it as a repeater holder,
	 * so a replay reproduces codec changes in order.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		// set audio codec info in chunks
		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(codecInfoAudio);
		if (tsChunk != null)
			tsChunk.setCodecInfoAudio(codecInfoAudio);

		CupertinoRepeaterHolder repeaterDataHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterDataHolder.setRepeaterType(CupertinoRepeaterHolder.TYPE_CODECINFOAUDIO);
		repeaterDataHolder.setCodecInfoAudio(codecInfoAudio);
		// The sequence is bumped outside chunkLock. The list keeps consecutive numbers only
		// because the chunk-writing calls do not overlap.
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterDataHolder);
		}
	}
	
	/**
	 * Video counterpart of setCodecInfoAudio, with a TYPE_CODECINFOVIDEO repeater holder.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		// set video codec info in chunks
		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(codecInfoVideo);
		if (tsChunk != null)
			tsChunk.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder repeaterDataHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterDataHolder.setRepeaterType(CupertinoRepeaterHolder.TYPE_CODECINFOVIDEO);
		repeaterDataHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterDataHolder);
		}
	}

	/**
	 * Creates the audio chunk from the given settings and logs them as a TYPE_STARTCHUNKAUDIO
	 * repeater holder.
	 */
	public void startChunkAudioTS(int chunkCounter, boolean newCodec, int streamMode, int codecIdVideo, int codecIdAudio, long segmentTime, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		// add chunk and repeater info to store during stream
		if (newCodec && !repeaterKeyApplied)
		{
			// apply loaded repeaterBytes
			synchronized(encryptionLock)
			{
				// With newCodec set, the first call restores the key from the stored repeater
				// bytes using repeaterKey. repeaterKeyApplied then blocks later restores whether
				// or not this one worked.
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}

			repeaterKeyApplied = true;
		}
		
		// Replaces any previous audioChunk without filing it.
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkCounter);
		audioChunk.setStartTimecode(segmentTime);
		audioChunk.setCacheable(cacheable);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		audioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterDataHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkCounter, streamMode, codecIdVideo, codecIdAudio, encUrl, segmentTime, encRepeaterBytes);
		repeaterDataHolder.setRepeaterType(CupertinoRepeaterHolder.TYPE_STARTCHUNKAUDIO);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterDataHolder);
		}
	}

	/**
	 * TS counterpart of startChunkAudioTS. Its repeater holder keeps the type the constructor
	 * gives it.
	 */
	public void startChunkTS(int chunkCounter, boolean newCodec, int streamMode, int codecIdVideo, int codecIdAudio, long segmentTime, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		// add chunk and repeater info to store during stream
		if (newCodec && !repeaterKeyApplied)
		{
			// apply loaded repeaterBytes
			synchronized(encryptionLock)
			{
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}

			repeaterKeyApplied = true;
		}
		
		tsChunk = new LiveStreamPacketizerCupertinoChunk(chunkCounter);
		tsChunk.setStartTimecode(segmentTime);
		tsChunk.setCacheable(cacheable);
		tsChunk.setEncUrl(encUrl);
		tsChunk.setEncRepeaterBytes(encRepeaterBytes);
		tsChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterDataHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkCounter, streamMode, codecIdVideo, codecIdAudio, encUrl, segmentTime, encRepeaterBytes);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterDataHolder);
		}
	}

	/**
	 * Files the audio chunk in three separately guarded steps: repeater end marker, duration and
	 * format flag, then queue insert, trim and playlist rebuild. A failure in one step still lets
	 * the others run, and audioChunk is cleared at the end either way.
	 */
	public void endChunkAudioTS(long segmentTime)
	{
		touch(System.currentTimeMillis());
		
		// add chunk and repeater info to store during stream
		try
		{
			if (audioChunk != null)
			{
				// repeater items
				CupertinoRepeaterHolder repeaterDataHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), segmentTime);
				repeaterDataHolder.setRepeaterType(12);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterDataHolder);
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", (383/65))+getContextStr()+Base64.insert("", (19*27))+e.toString());
		}
		
		// calculate start/duration timecodes for playlist
		long duration = 0;
		try
		{
			if (audioChunk != null)
			{
				// The duration is the end time minus the start time, e.g. 12000 − 2000 = 10000 ms.
				duration = segmentTime - audioChunk.getStartTimecode();
				
				// check for audio format changes between the current and last audio chunk
				boolean newFormat = false;
				// A format change is flagged only when both the previous and the current info
				// exist and differ by equals. A chunk without info leaves the flag false.
				if (lastAudioCodecInfo != null)
				{
					if (audioChunk.getCodecInfoAudio() != null)
					{
						if (!lastAudioCodecInfo.equals(audioChunk.getCodecInfoAudio()))
							newFormat = true;
					}
				}
				// Stored even when null, so a chunk without info also clears the comparison base
				// for the next chunk.
				lastAudioCodecInfo = audioChunk.getCodecInfoAudio();
				audioChunk.setNewCodecInfo(newFormat);
				
				audioChunk.setDuration(duration);
				if (maxChunkLogCount == 0 || audioChunk.getChunkIndex() <= maxChunkLogCount)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (27+55))+getContextStr()+Base64.insert("", (841/197))+ audioChunk.getChunkIndex()+FileChunk.copyValueOf((19*35), "")+audioChunk.getAudioCount() +FileChunk.copyValueOf((18-20), "")+duration);
				}
				
				// debug chunks
				if (debugChunkStats)
				{
					long len = 0;
					long dataSize = audioChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> blockList = audioChunk.getBlockList();
					for(LiveStreamingCupertinoBlock block: blockList)
						len += block.getLen();
					
					// Overhead percentage to two decimals: len 1100000 over dataSize 1000000 gives
					// 100000 × 10000 / 1000000 = 1000, then 10.0. A dataSize of zero throws
					// ArithmeticException, which the catch below logs.
					double pctOvr = (len-dataSize) * 10000L / dataSize / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (61-10))+getContextStr()+FileChunk.copyValueOf((37*27), "")+audioChunk.getChunkIndex()+Base64.insert("", (38-(-57)))+len+"" + dataSize+ FileChunk.copyValueOf((53*27), "")+pctOvr +"");
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf((27*3), "")+getContextStr()+Base64.insert("", (107+3))+e.toString());
		}
		
		// push audio chunk info
		try
		{
			// With no chunk to file, the trim uses the running chunkCounter instead.
			int removeChunkCounter = chunkCounter;
	
			synchronized(chunkLock)
			{
				// add current item to queue
				if (audioChunk != null)
				{					
					// save combined chunk data
					audioBitrate.addChunk(audioChunk.getSize(), duration);

					// The keys are the indexes that getChunkAudioByFilename looks up.
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					
					removeChunkCounter = audioChunk.getChunkIndex();
				}
	
				// remove expired items from queue
				trimAudioChunks(removeChunkCounter);

				// update playlist
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", (83+110))+getContextStr()+FileChunk.copyValueOf((37*31), "")+e.toString());
		}
		
		// clear current item
		audioChunk = null;
	}
	

	/**
	 * Files the TS chunk in the same three steps as endChunkAudioTS. It also checks the video
	 * codec for format changes and trims the repeater log. completedChunkCount advances even if a
	 * step fails.
	 */
	public void endChunkTS(long segmentTime)
	{
		touch(System.currentTimeMillis());
		
		// add chunk and repeater info to store during stream
		try
		{
			if (tsChunk != null)
			{
				// repeater items
				CupertinoRepeaterHolder repeaterDataHolder = new CupertinoRepeaterHolder(repeaterSequence, tsChunk.getChunkIndex(), segmentTime);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterDataHolder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf((-51-8), "")+getContextStr()+FileChunk.copyValueOf((219/70), "")+e.toString());
		}
		
		// calculate start/duration timecodes for playlist
		long duration = 0;
		try
		{
			if (tsChunk != null)
			{
				// Same duration rule as for the audio chunk: end time minus the chunk's start
				// time.
				duration = segmentTime - tsChunk.getStartTimecode();
				
				// check for AV format changes between the current and last chunk
				boolean newFormat = false;
				// Either an audio or a video change flags the chunk, and buildPlaylist then writes
				// a marker line before its segment.
				if (lastTSAudioCodecInfo != null)
				{
					if (tsChunk.getCodecInfoAudio() != null)
					{
						if (!lastTSAudioCodecInfo.equals(tsChunk.getCodecInfoAudio()))
							newFormat = true;
					}
				}
				if (lastVideoCodecInfo != null)
				{
					if (tsChunk.getCodecInfoVideo() != null)
					{
						if (!lastVideoCodecInfo.equals(tsChunk.getCodecInfoVideo()))
							newFormat = true;
					}
				}
				// Both bases are stored even when null, which resets the comparison for the next
				// chunk.
				lastTSAudioCodecInfo = tsChunk.getCodecInfoAudio();
				lastVideoCodecInfo = tsChunk.getCodecInfoVideo();
				tsChunk.setNewCodecInfo(newFormat);
				
				tsChunk.setDuration(duration);
				if (maxChunkLogCount == 0 || tsChunk.getChunkIndex() <= maxChunkLogCount)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (41-57))+getContextStr()+Base64.insert("", (7*25))+ tsChunk.getChunkIndex()+FileChunk.copyValueOf((21*51), "")+tsChunk.getAudioCount()+""+ tsChunk.getVideoCount() +"" +tsChunk.getVideoKeyCount()+Base64.insert("", (55*15))+duration);
				}
				
				// debug chunks
				if (debugChunkStats)
				{
					long len = 0;
					long dataSize = tsChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> blockList = tsChunk.getBlockList();
					for(LiveStreamingCupertinoBlock block: blockList)
						len += block.getLen();
					
					double pctOvr = (len-dataSize) * 10000L / dataSize / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", (6+101))+getContextStr()+FileChunk.copyValueOf((7-4), "")+tsChunk.getChunkIndex()+FileChunk.copyValueOf((38+23), "")+len+"" + dataSize+ FileChunk.copyValueOf((21-62), "")+pctOvr +"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf((57*7), "")+getContextStr()+FileChunk.copyValueOf((723/104), "")+e.toString());
		}
		
		// push current chunk into queue
		try
		{
			int removeChunkCounter = chunkCounter;
			synchronized(chunkLock)
			{
				// add current item to queue
				if(tsChunk != null)
				{
					// save combined chunk data
					videoBitrate.addChunk(tsChunk.getSize(), duration);
					
					// Insert, trim and playlist rebuild happen in one chunkLock hold, so the
					// published playlist is built from exactly the trimmed map.
					videoChunks.put(tsChunk.getChunkIndex(), tsChunk);
					
					removeChunkCounter = tsChunk.getChunkIndex();
				}
				
				// remove expired items from queue
				trimChunks(removeChunkCounter);
				
				// update playlist
				buildPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", (759/223))+getContextStr()+(Base64.insert("", (980/179)))+e.toString());
		}

		// remove current item
		completedChunkCount++;	// done writing
		tsChunk = null;
	}
	
	/**
	 * Logs the holder as a TYPE_TSHOLDERAUDIO repeater item, then adds its bytes to the audio
	 * chunk and updates the counts. dataLen, not the block length, feeds the data-size total that
	 * the debug overhead figure compares against.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
    {
		touch(System.currentTimeMillis());
		
    	// update repeater queue
		CupertinoRepeaterHolder repeaterDataHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
		repeaterDataHolder.setRepeaterType(CupertinoRepeaterHolder.TYPE_TSHOLDERAUDIO);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterDataHolder);
		}
    
    	// fill current item during stream
		if (audioChunk != null)
		{
    		byte[] tsBlock = tsHolder.getBlock();
    		
    		switch (tsHolder.getType())
    		{
	    		case 8:
	    			audioChunk.incAudioCount();
	    			break;
	    		case 9:
	    			audioChunk.incVideoCount();
	    			if (tsHolder.isKey())
	    				audioChunk.incVideoKeyCount();
	    			break;
	    		default:
	    			break;
    		}
    		
    		// addBlock takes the holder's offset and length, so encrypted blocks (offset 0, full
    		// length) and raw slices are both handled.
    		audioChunk.addBlock(tsBlock, tsHolder.getOffset(), tsHolder.getLen());
    		audioChunk.incDataSize(tsHolder.getDataLen());
    	}
    }

	/**
	 * TS counterpart of addToChunkAudioTS. Each holder becomes a repeater item and a block of
	 * tsChunk, with audio, video and key-frame counts.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
    {
		touch(System.currentTimeMillis());
		
    	// update repeater queue
		CupertinoRepeaterHolder repeaterDataHolder = new CupertinoRepeaterHolder(repeaterSequence, tsChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterDataHolder);
		}
    
    	// fill current item during stream
		if (tsChunk != null)
		{
    		byte[] tsBlock = tsHolder.getBlock();
    		
    		switch (tsHolder.getType())
    		{
	    		case 8:
	    			tsChunk.incAudioCount();
	    			break;
	    		case 9:
	    			tsChunk.incVideoCount();
	    			if (tsHolder.isKey())
	    				tsChunk.incVideoKeyCount();
	    			break;
	    		default:
	    			break;
    		}
    		
    		tsChunk.addBlock(tsBlock, tsHolder.getOffset(), tsHolder.getLen());
    		tsChunk.incDataSize(tsHolder.getDataLen());
    	}
    }
	

	/**
	 * Returns -1 for an empty log, otherwise the newest holder's sequence.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		synchronized(chunkLock)
		{
			int numRepeaterHolders = repeaterHolders.size();
			if (numRepeaterHolders > 0)
			{
				CupertinoRepeaterHolder repeaterHolder = repeaterHolders.get(numRepeaterHolders-1);
				ret = repeaterHolder.getSequence();
			}
		}
		return ret;
	}

	/**
	 * Appends holders for replay. A negative sequence copies the whole log; otherwise it copies
	 * from the requested sequence through the end, inclusive.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> holdersOut, long sequence)
	{
		synchronized(chunkLock)
		{
			if (sequence < 0)
			{
				// if requested sequence is first, copy all holders
				holdersOut.addAll(repeaterHolders);
			}
			else
			{
				// if a sequence was specified, find the matching sequence number
				int numRepeaterHolders = repeaterHolders.size();
				if (numRepeaterHolders > 0)
				{
					// The index is the offset from the first sequence, which works because the
					// list's sequences are consecutive: first 100 and requested 105 gives index 5.
					// A sequence already trimmed gives a negative index and copies nothing, and so
					// does one past the end.
					int idxStart = (int)(sequence - repeaterHolders.get(0).getSequence());
					if (idxStart >= 0)
					{
						// if sequence is found, copy all items after
						for(int r=idxStart; r<numRepeaterHolders; r++)
						{
							CupertinoRepeaterHolder repeaterHolder = repeaterHolders.get(r);
							holdersOut.add(repeaterHolder);
						}
					}
				}				
			}
		}
	}

	/**
	 * Drops the lowest indexes until at most maxChunkCount remain, e.g. 11 entries with a limit of
	 * 10 lose the oldest one.
	 */
	private final void trimAudioChunks(int chunkCounter)
	{
		while(audioChunks.size() > maxChunkCount)
		{
			audioChunks.remove(audioChunks.firstKey());
		}
	}

	/**
	 * After the count cap, removes repeater holders from the front while their chunk id is below
	 * chunkCounter − repeaterChunkCount. E.g. chunk 20 with a setting of 3 keeps ids from 17 up.
	 * Removal stops at the first holder that stays, so holders behind it are not checked.
	 */
	private final void trimChunks(int chunkCounter)
	{
		// remove expired items from chunk queue
		while(videoChunks.size() > maxChunkCount)
		{
			videoChunks.remove(videoChunks.firstKey());
		}

		// remove expired items from repeater queue
		int repeaterHolderCount = repeaterHolders.size();
		while (repeaterHolderCount > 0)
		{
			CupertinoRepeaterHolder repeaterHolder = repeaterHolders.get(0);
			if (repeaterHolder.getChunkId() >= chunkCounter - repeaterChunkCount)
				break;
			repeaterHolders.remove(0);
			repeaterHolderCount--;
		}
	}

	/**
	 * Return the chunk held in memory that matches the filename
	 * 
	 * @param filename Filename to find.
	 * @return The chunk or null if not found.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		// The utility maps the filename to a chunk index. A negative index means no match and
		// skips the map lookup, and any exception is logged and yields null.
		LiveStreamPacketizerCupertinoChunk ret = null;
		try
		{
			// is filename in cache?
			int csId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (csId >= 0)
			{
				synchronized(chunkLock)
				{
					Integer csIdobj = new Integer(csId);
					ret = videoChunks.get(csIdobj);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf((1148/234), "") + e.toString());
		}
		
		return ret;
	}

	/**
	 * Return the chunk held in memory that matches the filename
	 * 
	 * @param filename Filename to find.
	 * @return The chunk or null if not found.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		// Same lookup as getChunkByFilename, against the audio chunk map.
		LiveStreamPacketizerCupertinoChunk ret = null;
		try
		{
			// is filename in cache?
			int csId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (csId >= 0)
			{
				synchronized(chunkLock)
				{
					Integer csIdobj = new Integer(csId);
					ret = audioChunks.get(csIdobj);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf((42-29), "") + e.toString());
		}
		
		return ret;
	}

	/**
	 * Get the playlist lock for atomic access to the playlist
	 * 
	 * @return Lock object
	 */
	public Object getPlaylistLock()
	{
		// buildPlaylist and buildAudioPlaylist publish their strings together under this monitor,
		// so a caller holding it reads values from one build.
		return playlistMonitor;
	}

	/**
	 * Get the playlist contents string.
	 * 
	 * @return playlist string
	 */
	public String getPlaylistStr()
	{
		// These getters copy the reference under the monitor to pick up the values published by
		// the latest build.
		String ret = null;
		synchronized(playlistMonitor)
		{
			ret = playlist;
		}
		return ret;
	}

	/**
	 * Get the codecs string.
	 * 
	 * @return Codec string.
	 */
	public String getCodecsStr()
	{
		String ret = null;
		synchronized(playlistMonitor)
		{
			ret = codecsStr;
		}
		return ret;
	}

	/**
	 * Get the resolution string.
	 * 
	 * @return The resolution string.
	 */
	public String getResolutionStr()
	{
		String ret = null;
		synchronized(playlistMonitor)
		{
			ret = resolutionStr;
		}
		return ret;
	}

	/**
	 * Get the audio playlist contents.
	 * 
	 * @return Playlist string.
	 */
	public String getPlaylistAudioStr()
	{
		String ret = null;
		synchronized(playlistMonitor)
		{
			ret = playlistAudio;
		}
		return ret;
	}
	
	/**
	 * Get the audio codecs string.
	 * 
	 * @return Audio codecs string.
	 */
	public String getCodecsAudioStr()
	{
		String ret = null;
		synchronized(playlistMonitor)
		{
			ret = codecsAudioStr;
		}
		return ret;
	}

	/**
	 * Determine if the playlist is empty.
	 * 
	 * @return Return true if there are no chunks in the playlist.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean ret = false;
		synchronized(playlistMonitor)
		{
			// An exact comparison with a fixed string, so any other text, including a differently
			// cased one, counts as not empty.
			ret = playlist.equals(FileChunk.copyValueOf((778/154), ""));
		}
		return ret;
	}
	
	/**
	 * Determine if the audio playlist is empty.
	 * 
	 * @return Return true if there are no audio chunks in the playlist.
	 */
	public boolean isEmptyAudioPlaylist()
	{
		boolean ret = false;
		synchronized(playlistMonitor)
		{
			ret = playlistAudio.equals(Base64.insert("", (37-(-15))));
		}
		return ret;
	}

	/**
	 * Rebuilds the audio playlist text from audioChunks and publishes it with the audio codec
	 * string. Its caller holds chunkLock.
	 */
	private final void buildAudioPlaylist()
	{
		// With no chunks, this initial text is what gets published.
		StringBuffer output = new StringBuffer();
		output.append(FileChunk.copyValueOf((3*41), ""));

		String codecsText = null;
		try
		{
			int numChunks = audioChunks.size();
			if (numChunks > 0)
			{
				// find the range of chunks to push to the playlist
				int chunkStart = numChunks - playlistChunkCount;
				// E.g. 10 chunks with playlistChunkCount 3 gives chunkStart 7. Fewer chunks than
				// the count lists them all.
				if (chunkStart < 0)
					chunkStart = 0;

				// push selected range of chunks to playlist
				output.setLength(0);
				
				// Chunk f is looked up at firstKey's index + f, which needs the stored indexes to
				// be consecutive. E.g. a first index of 41 with chunkStart 7 lists chunk 48 first.
				int chunkRealStart = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				int chunkRealEnd = chunkRealStart + chunkStart;

				output.append(Base64.insert("", (55*29)));
				
				// reset the target duration when unset or out of range
				if (maxAudioDuration < 0 || maxAudioDuration > (5 * chunkDurationTarget))
					maxAudioDuration = chunkDurationTarget;
				
				// The first listed chunk's index is written on the line after the duration line.
				LiveStreamPacketizerCupertinoChunk firstChunk = audioChunks.get(chunkRealEnd);
				// maxAudioDuration only grows from one build to the next, and is reset to
				// chunkDurationTarget when unset or above five times it. E.g. a target of 10000
				// with a listed chunk of 10400 keeps 10400 until a reset.
				for(int f=chunkStart; f<numChunks; f++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(chunkRealStart + f);
					if (chunk.getDuration() > maxAudioDuration)
						maxAudioDuration = chunk.getDuration();
				}
				
				output.append(Base64.insert("", (19*17))+(cacheable ? FileChunk.copyValueOf((29*39), "") : Base64.insert("", (463/93)))+"\n");
				output.append(FileChunk.copyValueOf((183/32), "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioDuration)+"\n");
				output.append(FileChunk.copyValueOf((406/118), "")+firstChunk.getChunkIndex()+"\n");
				
				// A key line is written only when a chunk's non-empty key URL differs, ignoring
				// case, from the last one written. A run of chunks under one key therefore shares
				// a single key line.
				String lastRangeName = "";
				for(int f=chunkStart; f<numChunks; f++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(chunkRealStart + f);
					
					// The codec string comes from the first listed chunk that yields a non-null
					// value.
					if (codecsText == null)
						codecsText = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					
					// add key tag for encrypted range changes
					String rangeName = chunk.getEncUrl();
					if (rangeName != null)
					{
						if (rangeName.length() > 0)
						{
							if (!lastRangeName.equalsIgnoreCase(rangeName))
							{
								String keyTag = FileChunk.copyValueOf((53*27), "").replace("", FileChunk.copyValueOf((-47-(-2)), ""));
								String keyParams = "";
								if (rangeName.indexOf("") >= 0)
									keyParams = "";
								keyTag = keyTag.replace(FileChunk.copyValueOf((87+125), ""), rangeName+keyParams+FileChunk.copyValueOf((74+27), ""));
								output.append(keyTag+"\n");
								lastRangeName = rangeName;
							}
						}
					}

					String tmpSegmentFormat = (playlistTagsEnabled ? Base64.insert("", (1199/189)) : FileChunk.copyValueOf((85+126), ""));

	        		// One duration line per chunk, with the title appended.
	        		output.append(FileChunk.copyValueOf((759/161), "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) +""+title+"\n");    	        		
					
	        		String tmpSegmentUrl = tmpSegmentFormat.replace(Base64.insert("", (71+81)), ("").replace(Base64.insert("", (55*13)), chunk.getChunkIndex()+""));
					
	        		// The segment line's extension comes from the chunk's own stream mode, not the
	        		// current one.
	        		tmpSegmentUrl = tmpSegmentUrl.replace(Base64.insert("", (61+11)), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()));
	
	        		output.append(tmpSegmentUrl+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf((-36-23), "")+e.toString());
			e.printStackTrace();
		}
		
		// Codec string and text are replaced together under the monitor. After an exception, the
		// partly built output is still published.
		synchronized(playlistMonitor)
		{
			codecsAudioStr = codecsText;
			playlistAudio = output.toString();
		}
	}
    
	/**
	 * TS counterpart of buildAudioPlaylist. It also derives the video codec and resolution strings
	 * and marks chunks that endChunkTS flagged as having new codec info.
	 */
	private final void buildPlaylist()
    {
	    StringBuffer output = new StringBuffer();
		output.append(FileChunk.copyValueOf((105-55), ""));

		String codecsAudio = null;
		String codecsVideo = null;
		String resolution = null;
		try
		{
			int numChunks = videoChunks.size();
			if (numChunks > 0)
			{
				// find the range of chunks to push to the playlist
				int chunkStart = numChunks - playlistChunkCount;
				if (chunkStart < 0)
					chunkStart = 0;

				// push selected range of chunks to playlist
				output.setLength(0);
				
				// Uses the same consecutive-index lookup and chunkStart range as the audio
				// playlist.
				int chunkRealStart = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				int chunkRealEnd = chunkRealStart + chunkStart;

				// As in the audio playlist, the range of listed chunks feeds the running
				// maxTsDuration, and the first listed chunk's index is written after it.
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunks.get(chunkRealEnd);

				output.append(Base64.insert("", (529/162)));
				
				// reset the target duration when unset or out of range
				if (maxTsDuration < 0 || maxTsDuration > (5 * chunkDurationTarget))
					maxTsDuration = chunkDurationTarget;
				
				for(int f=chunkStart; f<numChunks; f++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(chunkRealStart + f);
					if (chunk.getDuration() > maxTsDuration)
						maxTsDuration = chunk.getDuration();
				}
				
					output.append(Base64.insert("", (27+119))+(cacheable ? FileChunk.copyValueOf((346/77), "") : Base64.insert("", (31*43)))+"\n");
		    		output.append(Base64.insert("", (29*39))+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxTsDuration)+"\n");
		    		output.append(Base64.insert("", (-6-39))+firstChunk.getChunkIndex()+"\n");
	
	    		String lastRangeName = "";
				for(int f=chunkStart; f<numChunks; f++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(chunkRealStart + f);
					
					// Each string is taken from the first listed chunk that yields a non-null
					// value for it.
					if (codecsAudio == null)
						codecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (codecsVideo == null)
						codecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264BaselineProfile);
					if (resolution == null)
						resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					// add key tag for encrypted range changes
					String rangeName = chunk.getEncUrl();
					if (rangeName != null)
					{
						if (rangeName.length() > 0)
						{
							if (!lastRangeName.equalsIgnoreCase(rangeName))
							{
								String keyTag = Base64.insert("", (61*49)).replace("", FileChunk.copyValueOf((75+89), ""));
								String keyParams = "";
								if (rangeName.indexOf("") >= 0)
									keyParams = "";
								keyTag = keyTag.replace(FileChunk.copyValueOf((45*17), ""), rangeName+keyParams+FileChunk.copyValueOf((4-32), ""));
								output.append(keyTag+"\n");
								lastRangeName = rangeName;
							}
						}
					}
					
					String tmpSegmentFormat =  (playlistTagsEnabled ? FileChunk.copyValueOf((-28-30), "") : Base64.insert("", (69+79)));

					// mark codec config changes
					if (chunk.isNewCodecInfo())
						output.append(FileChunk.copyValueOf((29*5), ""));
					
	        		// For chunks flagged by endChunkTS, the marker appended just above comes
	        		// before this duration line.
	        		output.append(Base64.insert("", (7+64))+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) +""+title+"\n");    	        		
					
	        		String tmpSegmentUrl = tmpSegmentFormat.replace(FileChunk.copyValueOf((960/144), ""), ("").replace(Base64.insert("", (59-(-38))), chunk.getChunkIndex()+""));
	        		
	        		tmpSegmentUrl = tmpSegmentUrl.replace(FileChunk.copyValueOf((25*33), ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()));
	
	        		output.append(tmpSegmentUrl+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf((23*61), "")+e.toString());
			e.printStackTrace();
		}

		synchronized(playlistMonitor)
		{
			// The video and audio codec strings are joined with a separator when both exist.
			// Either one alone is used as it is, and neither gives null.
			if (codecsVideo != null && codecsAudio != null)
				codecsStr = codecsVideo + Base64.insert("", (52-30)) + codecsAudio;
			else if (codecsVideo != null)
				codecsStr = codecsVideo;
			else if (codecsAudio != null)
				codecsStr = codecsAudio;
			else
				codecsStr = null;
			resolutionStr = resolution;
			playlist = output.toString();
		}
    }

	// Getters/Setters

    public String getTitleStr()
    {
    	return title;
    }
    
    /**
     * Only playlists built after the change show the new title.
     */
    public void setTitleStr(String title)
    {
    	this.title = title;
    }

    /**
     * Indicator that this rendition contains only audio.
     * 
     * @return True if audio only.
     */
    public boolean isAudioOnlyRendition()
    {
    	return audioOnly;
    }
    
    /**
     * Get the most recent calculated bitrate.
     * 
     * @return Calculated bitrate.
     */
    public long getCalculatedBitrate()
    {

    	// Adds the ID3 header and footer bytes that each chunk carries, spread over the target
    	// duration. E.g. 100 bytes of header frames with a 10000 ms target adds 100 × 8 × 1000 /
    	// 10000 = 80 bits per second. Before any chunk is filed the base is -1, and the ID3 share
    	// is still added.
    	long ret = -1;
    	
    	// calculated video bitrate
    	synchronized(chunkLock)
    	{
    		ret = videoBitrate.getBitrate();
    		
        	// A target of zero or less skips the ID3 share, which would otherwise divide by zero.
        	if (chunkDurationTarget > 0)
        	{
        		long addedBitrateH = (id3FramesHeader.getSize() * 8L * 1000L) / chunkDurationTarget;
        		long addedBitrateF = (id3FramesFooter.getSize() * 8L * 1000L) / chunkDurationTarget;
        		
        		ret = ret + addedBitrateH + addedBitrateF;
        	}
    	}
    	
    	return ret;
    }

    /**
     * Get the audio bitrate.
     * 
     * @return Audio bitrate.
     */
    public long getCalculatedAudioBitrate()
    {

    	// Same calculation as getCalculatedBitrate, using the audio window and the audio ID3 frame
    	// sets.
    	long ret = -1;
    	
    	// calculated audio bitrate
    	synchronized(chunkLock)
    	{
    		ret = audioBitrate.getBitrate();
    		
        	if (chunkDurationTarget > 0)
        	{
        		long addedBitrateH = (id3FramesHeaderAudio.getSize() * 8L * 1000L) / chunkDurationTarget;
        		long addedBitrateF = (id3FramesFooterAudio.getSize() * 8L * 1000L) / chunkDurationTarget;
        		
        		ret = ret + addedBitrateH + addedBitrateF;
        	}    		
    	}
    	
    	return ret;
    }

    /**
     * Get the ID3 frames to save in each chunk header.
     * 
     * @return ID3 frames header.
     */
    public ID3Frames getID3FramesHeader()
    {
    	// The returned set is live. Frames added to it appear in every chunk started after the
    	// change.
    	return id3FramesHeader;
    }

    /**
     * Get the ID3 frames to save in each chunk footer.
     * 
     * @return ID3 frames footer.
     */
    public ID3Frames getID3FramesFooter()
    {
    	// Live as well; it is serialized at each endChunk while non-empty.
    	return id3FramesFooter;
    }
    
    /**
     * Get the ID3 frames to save in each chunk header.
     * 
     * @return ID3 frames header for audio chunks.
     */
    public ID3Frames getID3FramesHeaderAudio()
    {
    	return id3FramesHeaderAudio;
    }

    /**
     * Get the ID3 frames to save in each chunk footer.
     * 
     * @return ID3 frames footer for audio chunks.
     */
    public ID3Frames getID3FramesFooterAudio()
    {
    	return id3FramesFooterAudio;
    }

    /**
     * Get the chunk writer interface.
     * 
     * @return Chunk writer interface.
     */
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	 /**
	  * Set the chunk writer interface.
     * 
     * @param chunkWriter Chunk writer interface.
     */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		// The packet handler keeps the writer it was given until configurePacketHandler runs
		// again.
		this.chunkWriter = chunkWriter;
	}

	/**
	 * Get the data handler interface.
	 * 
	 * @return Data handler interface.
	 */
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * Set the data handler interface.
	 * 
	 * @param dataHandler Data handler interface.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		// addToChunk reads this once for each data packet.
		this.dataHandler = dataHandler;
	}
    
	class FlushResults
	{
	}
	
	/**
	 * Bitrate over the last three chunks. The sums are kept incrementally, and once the ring is
	 * full the slot about to be overwritten is subtracted first. E.g. three chunks of 1250000
	 * bytes over 10000 ms each give 3750000 × 8 × 1000 / 30000 = 1000000 bits per second.
	 */
	class BitrateCalculator
	{
		/**
		 * -1 until the first chunk is added.
		 */
		long lastBitrate = -1;
		int index = 0;
		long windowBytes = 0;
		long windowDuration = 0;
		int windowSizes[] = new int[3];				// rolling bitrate window for the last N chunks
		long windowDurations[] = new long[3];		// chunk durations in the rolling bitrate window
		public void addChunk(int chunkSize, long duration)
		{
			// remove chunk data at the end of the window after it has been fully populated
			if (index >= windowSizes.length)
			{
				// From the fourth chunk on, index % 3 names the oldest slot, whose values leave
				// the sums before being overwritten.
				windowBytes -= windowSizes[index % windowSizes.length];
				windowDuration -= windowDurations[index % windowSizes.length];
			}
			windowBytes += chunkSize;
			windowDuration += duration;
			
			// save current 
			windowSizes[index % windowSizes.length] = chunkSize;
			windowDurations[index % windowSizes.length] = duration;
			// A total duration of zero reports 1 instead of dividing by zero.
			if (windowDuration > 0)
				lastBitrate = (windowBytes * 8 * 1000) / windowDuration;
			else
				lastBitrate = 1;
	
			index++;
		}
	
		public long getBitrate()
		{
			return lastBitrate;
		}
	}

}
