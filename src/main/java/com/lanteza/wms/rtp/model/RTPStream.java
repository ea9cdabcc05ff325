/*
 * Models one RTP/RTSP stream within an RTP session, linking its tracks to a server media stream, a
 * file reader for non-live content, a UDP transport and settings drawn from the application
 * instance. describe looks at the newest audio and video packets from the live stream or the
 * reader, creates a track and packetizer per media type (or one combined MPEG-TS track) and
 * returns SDP text; createStream builds the server stream, play and record both run startPlayback,
 * idle drives playback and the session timeout, and shutdown tears everything down. startPlayback
 * returns at once until createStream has set the server stream. Most mutable state is guarded by
 * streamLock, which createStream also gives to the RTP player, while the timeout counters use a
 * separate timeoutLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * These values are also the trackType of RTSP extra lines: in describe, stream-level lines go
	 * into the session section, audio lines into the audio media section, and video lines into
	 * both the video media section and the combined MPEG-TS media section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

    /**
     * The mode starts unknown and is fixed by the first startPlayback call, which stores its
     * newMode only while mode is still unknown; later play or record calls keep the first mode
     * unless setMode is used.
     */
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_PLAY = 1;
    public static final int MODE_PUBLISH = 2;

    /**
     * The default is sender-report sync. isAVSyncNonSR is true for the system-clock and
     * RTP-timecode methods. createStream replaces the value with the application instance's
     * setting. The first startPlayback on a stream with one track or none switches to system-clock
     * sync.
     */
    public static final int AVSYNCMETHODS_UNKNOWN = 0;
    public static final int AVSYNCMETHODS_SENDERREPORT = 1;
    public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

    public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
    public static final String STREAMINFO_SESSIONPORIGIN = "";
    public static final String STREAMINFO_SESSIONNAME = "";
    public static final String STREAMINFO_SESSIONINFORMATION = "";
    public static final String STREAMINFO_SESSIONURI = "uri";
    public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
    public static final String STREAMINFO_SESSIONPHONENUMBER = "";
    public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
    public static final String STREAMINFO_SESSIONBANDWIDTH = "";
    public static final String STREAMINFO_SESSIONTIMING = "";
    public static final String STREAMINFO_SESSIONREPEATTIMES = "";
    public static final String STREAMINFO_SESSIONTIMEZONES = "";
    public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();			// only track are in sdp and setup
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();	// all tracks including internal ones
    /**
     * A plain key-to-track-id lookup filled by addTrackId and read by getTrackId. It is separate
     * from the tracks map, and clearTracks and shutdown do not empty it.
     */
    private Map<String, String> trackIds = new HashMap<String, String>();

	private RTPSession session = null;		// the parent session
	private RTPContext rtpContext=null;
	private IMediaStream stream = null;
	private String streamId=null;
	/**
	 * Guards the track maps, the server stream reference, the playback flags, the VOD timecodes
	 * and most setters below. createStream passes this same object to the RTP player as its lock,
	 * so player work and stream state changes serialize on one monitor.
	 */
	private Object streamLock = new Object();
	/**
	 * Loaded once from the RTP properties in getAppInstance. This class only stores it and exposes
	 * it through the getter and setter.
	 */
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks for which metadata has already been injected into the server stream.
	 * checkSendMetadata adds to it, and resetSentMetadataFlag empties it so the next packet on
	 * each track sends metadata again.
	 */
	private Set<String> metadataSentTrackIds = new HashSet<String>();
 	private String streamType = null;

 	private String host = null;
 	private String outHost = null;
	/**
	 * getAppInstance uses the application name and instance name to find the running application
	 * instance; if either is null it resolves nothing and returns null.
	 */
	private String appName = Base64.insert("", 1140 / 175);
	private String appInstanceName = Base64.insert("", 41 * 53);
	private String streamName = FileChunk.copyValueOf(-5 - 57, "");
	private String streamNameLogging = FileChunk.copyValueOf(63 * 5, "");
	private String streamExt = FileChunk.copyValueOf(125 - 6, "");
	private String streamQueryStr = "";
	
	/**
	 * setRTSPBindIpAddress stores a zero-length value as null, so callers can test this field
	 * against null alone.
	 */
	private String rtspBindIpAddress = null;
	
	private String rtspConnectionIpAddress = Base64.insert("", 367 / 122);
	private String rtspConnectionAddressType = Base64.insert("", 25 * 59);
	private String rtspOriginIpAddress = FileChunk.copyValueOf(15 * 13, "");
	private String rtspOriginAddressType = FileChunk.copyValueOf(61 * 11, "");
	
	/**
	 * Loaded once from the RTP properties in getAppInstance; read and written under streamLock
	 * through its accessors.
	 */
	private boolean rtspAlwaysUseSDPPorts = false;

	/**
	 * Session id and version start at -1 until set. This class only stores them.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	/**
	 * SSRC checking is on by default and source-address checking is off; this class stores both
	 * flags without reading them.
	 */
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created lazily by getUDPTransport on first use and kept for the stream's life. shutdown
	 * unbinds it and sets it back to null, so a later call builds a fresh one.
	 */
	private IUDPTransport udpTransport = null;

	private int avSyncMethod = RTPStream.AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Defaults to 10000 ms; createStream overwrites it with the application instance's value.
	 */
	private int maxRTCPWaitTime = 10000;

	/**
	 * The MPEG-TS video PID, audio PID and program id stay at -1 until a caller sets them.
	 */
	private int mpegtsVideoPid = -1;
	private int mpegtsAudioPid = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramId = -1;

	private boolean rtsp = false;

	private int mode = RTPStream.MODE_UNKNOWN;
	private String transportMode = null;

	/**
	 * Wall-clock anchor for getNormalizedNTPTimecode. The first timecode passed there becomes
	 * ntpBaseTimecode, and later timecodes are placed relative to this creation time.
	 */
	private long creationTimeMillis = System.currentTimeMillis();
	private long ntpBaseTimecode = -1;

	/**
	 * Only used as the monitor for lockRepeaterStreams and unlockRepeaterStreams; no names are
	 * ever added to it.
	 */
	private List<String> lockedRepeaterNames = new ArrayList<String>();
	/**
	 * Media caster items acquired by lockRepeaterStreams. unlockRepeaterStreams releases each one.
	 */
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();	
	/**
	 * Set by the first lockRepeaterStreams call even when no media caster type applies, so the
	 * lock work runs at most once per stream.
	 */
	private boolean repeaterStreamsLocked = false;
	
	/**
	 * Becomes true after getAppInstance has copied the application and RTP properties into this
	 * object; it is checked again under streamLock so the load happens once.
	 */
	private boolean propertiesLoaded = false;
	
	/**
	 * Milliseconds after which a live repeater stream counts as ready in isPublishStreamReady even
	 * without audio or video packets; zero or less turns that shortcut off.
	 */
	private int publishReadyTimeout = 10000;

	/**
	 * Class name of an optional metadata provider. When set, sendMetadata uses a fresh provider
	 * instance instead of getMetadataPacket.
	 */
	private String metadataProviderClass = null;
	
	/**
	 * forceMPEGTSOut is the configured default. mpegtsOut is the value describe actually picks for
	 * each request, based on the SDP location and any RTP destination.
	 */
	private boolean forceMPEGTSOut = false;	
	private boolean mpegtsOut = false;

	private boolean forceRTSPInterleaved = false;
	/**
	 * Both flags start true. They can be changed by media caster properties in
	 * lockRepeaterStreams, and isPublishStreamReady requires a last data packet only for the media
	 * types still being waited for.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	/**
	 * Extra SDP lines tagged with an SDP location; describe copies each one into the section that
	 * matches its trackType.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	
	/**
	 * Next interleave channel to hand out. It grows by two per call so each track gets an RTP/RTCP
	 * channel pair.
	 */
	private int interleavePortCounter = 0;
	
	/**
	 * Starts false. getAppInstance sets it from the stream type definition only when that
	 * definition has the live key. It selects a live server stream or the file reader throughout
	 * this class.
	 */
	private boolean live = false;

	/**
	 * Only set for non-live streams, by createStream when openMediaReader is true; shutdown closes
	 * it and clears it.
	 */
	private IMediaReader mediaReader = null;
	
	/**
	 * When false, createStream does not build a file reader, and describe and isPublishStreamReady
	 * then find no reader for non-live content.
	 */
	private boolean openMediaReader = true;
	private int rtspSessionTimeout = 90000;	// 90 sec
	
	private boolean rtpIgnoreProfileLevelId = false;
	private int rtspMaxPendingWriteBytes = 0;
	
	// timeout code
	private long touchCount = 0;
	/**
	 * touch and isTimeout synchronize only on this object, so counting activity does not contend
	 * for streamLock.
	 */
	private Object timeoutLock = new Object();
	/**
	 * -1 means isTimeout has not run yet; its first call only records a baseline and never reports
	 * a timeout.
	 */
	private long lastTouchCountSeen = -1;
	private long lastTimeoutCheck = -1;
	
	/**
	 * Starts paused. startPlayback clears the flag and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set by startPlayback when an already started stream is played again without seeking; other
	 * code reads and clears it through the accessors.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Becomes true at the end of the first successful startPlayback. It stops the publish or play
	 * setup from running twice and marks later calls as restarts.
	 */
	private boolean streamStarted = false;
	
	/**
	 * VOD start, last and play-length values are in milliseconds of the file's timeline.
	 * startPlayback resets them for each non-seek VOD play.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, it decides the SDP location, the multicast addresses and ports, RTP wrapping and
	 * the transport preference, and startPlayback then skips RTP-Info.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = Base64.insert("", 179 / 52);
	
	/**
	 * Loaded once from the RTP properties; this class only stores and exposes these delivery
	 * settings.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	/**
	 * The stream id is fixed for the object's life. Application names, stream names and properties
	 * arrive later through setters and getAppInstance.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		super();
		this.rtpContext = rtpContext;
		this.streamId=streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	/**
	 * Exposed so callers can hold the same monitor while doing several calls on this stream.
	 */
	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Binds the track to this stream and files it under its own id, so adding a second track with
	 * the same id replaces the first.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}

		return track;
	}

	/**
	 * Internal tracks never appear in SDP or setup, but getMetadataPacket describes them in
	 * preference to the regular tracks whenever at least one exists.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}

		return track;
	}

	/**
	 * Empties only the SDP/setup track map; internal tracks and the trackIds lookup are kept.
	 */
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Byte counts are dropped when no server stream exists yet or after shutdown.
	 */
	public void incrementMediaInBytes(long bytesIn)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes( bytesIn );
		}
	}

	/**
	 * Walks the tracks in HashMap order and returns the first whose id is a suffix of trackId or
	 * equal to it ignoring case; for example, a request id "x/abc" matches a track with id "abc".
	 * Returns null when none match.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (trackId.endsWith(t.getTrackId()))
				{
					track = t;
				}
				else if (trackId.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
				}

				if (track != null)
					break;
			}
		}

		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}

		return track;
	}

    public void addTrackId(String k, String v)
    {
        synchronized(streamLock)
        {
            trackIds.put(k, v);
        }
    }

    public String getTrackId(String k)
    {
        String v=null;
        synchronized(streamLock)
        {
            v = trackIds.get(k);
        }

        return v;
    }

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while tracks change.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		
		return trackNames;
	}
	
	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized (streamLock)
		{
			stream = this.stream;
		}
		
		return stream;
	}

	/**
	 * Returns the first audio track met in HashMap iteration order, so with several audio tracks
	 * which one comes back is not fixed; null when there is none.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack t = null;

		synchronized (streamLock)
		{
			for (RTPTrack rt : tracks.values())
			{
				if (rt.isAudio())
				{
					t = rt;
					break;
				}
			}
		}

		return t;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack t = null;

		synchronized (streamLock)
		{
			for (RTPTrack rt : tracks.values())
			{
				if (rt.isVideo())
				{
					t = rt;
					break;
				}
			}
		}

		return t;
	}
	
	/**
	 * Finds the combined track flagged as the stream track, if any; getRTPInfo builds RTP-Info
	 * only when there is none.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack t = null;

		synchronized (streamLock)
		{
			for (RTPTrack rt : tracks.values())
			{
				if (rt.isStreamTrack())
				{
					t = rt;
					break;
				}
			}
		}

		return t;
	}

	public void addStreamInfo(String key, String value)
	{
		synchronized (streamLock)
		{
			streamInfo.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
		String val = null;

		synchronized (streamLock)
		{
			val = streamInfo.get(key);
		}

		return val;
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized (streamLock)
		{
			streamAttributes.put(key, value);
		}
	}

	/**
	 * Reads the session reference under streamLock, then asks it outside the lock; returns null
	 * when no session is attached.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		
		if (session != null)
			return session.getVHost();
		return null;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads the field without streamLock, so a concurrent createStream or shutdown may not be seen
	 * yet.
	 */
	public boolean streamExists()
	{
		return (stream != null);
	}

	/**
	 * A stream with no media caster type is ready at once, as is any non-live stream. For a live
	 * repeater the server stream must exist under getStreamName, and it is ready after
	 * publishReadyTimeout ms of elapsed time or once the stream reports ready and last data
	 * packets exist for each awaited media type. For example, with a 10000 ms timeout and 10500 ms
	 * elapsed it returns true with no packets at all.
	 */
	public boolean isPublishStreamReady()
	{
		boolean result = false;

		String type = getMediaCasterType();
		if (type == null)
		{
			result = true;
		}
		else
		{
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance != null)
			{
				boolean isLive = isLive();
				if (!isLive)
				{
					result = true;
				}
				else
				{
					IMediaStream stream = null;
					IMediaReader mediaReader = null;

					if (isLive)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return result;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return result;
					}

					if (publishReadyTimeout > 0 && stream.getElapsedTime().getTime() > publishReadyTimeout)
						result = true;
					else if (stream.isPublishStreamReady(waitForAudio,waitForVideo))
					{
						// Index 0 holds the newest audio data packet and index 1 the newest video
						// data packet; the codec config entries at 2 and 3 are not needed here.
						AMFPacket[] lastPacketArray = getLastPacketsByType(stream);
						AMFPacket lastVideoPacket = lastPacketArray[1];
						AMFPacket lastAudioPacket = lastPacketArray[0];
						result = ((!waitForAudio || lastAudioPacket != null) && (!waitForVideo || lastVideoPacket != null));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Acquires a media caster stream item for each repeater name so the repeaters stay in use for
	 * this stream. The work runs at most once: the flag is set before the early returns, so a
	 * stream without a media caster type or definition never retries.
	 */
	public void lockRepeaterStreams(List<String> repeaterNameList)
	{
		synchronized(lockedRepeaterNames)
		{
			if (repeaterStreamsLocked)
				return;
			repeaterStreamsLocked = true;

			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;

			IApplicationInstance appInstance = this.getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();

			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			
			if (mediaCasterItem == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.copyValueOf(5 + 57, "")+mediaCasterType);
				return;
			}

			// When this flag on the media caster definition is true, each repeater name is mapped
			// to a unique name and that name becomes this stream's name; with several names the
			// last one mapped wins.
			boolean useUniqueMediaCasterNames = mediaCasterItem.getProperties().getPropertyBoolean(Base64.insert("", -85 + 88), false);

			// Each wait flag is read from the media caster definition and then from the
			// application's media caster properties, each read using the previous value as its
			// default, so the application setting wins when both are present.
			waitForAudio = mediaCasterItem.getProperties().getPropertyBoolean(Base64.insert("", 100 - 38), waitForAudio);
			waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.copyValueOf(106 + 1, ""), waitForAudio);
			
			waitForVideo = mediaCasterItem.getProperties().getPropertyBoolean(Base64.insert("", 3 * 49), waitForVideo);
			waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.insert("", 39 - -17), waitForVideo);
			
			WMSReadWriteLock mapLock = mediaCasterMap.getLock();
			// The map's write lock is held across every acquire and released in the finally block,
			// so an exception part way through still unlocks and keeps the items gathered so far.
			mapLock.writeLock().lock();
			
			try
			{
				for(String repeaterName : repeaterNameList)
				{
					if (useUniqueMediaCasterNames)
					{
						repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,null,repeaterName);

						this.setStreamName(repeaterName);
					}
					
					// acquire can return null; only non-null items are kept, and only those are
					// released later.
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterMap.acquire(repeaterName, mediaCasterItem);
					if (mediaCasterStreamItem != null)
						repeaterStreamItems.add(mediaCasterStreamItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.copyValueOf(680 / 173, "")+e.toString());
			}
			finally
			{
				mapLock.writeLock().unlock();
			}
			for(String streamName : repeaterNameList)
    			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.copyValueOf(82 - 45, "")+streamName);
		}
	}

	/**
	 * Releases every acquired media caster item under the map's write lock, then logs the released
	 * caster ids. It does nothing if the lock never ran, acquired nothing or the application
	 * instance cannot be resolved; the list and the flag are left unchanged.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(lockedRepeaterNames)
		{
			if (!repeaterStreamsLocked)
				return;

			if (repeaterStreamItems.size() <= 0)
				return;

			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance == null)
				return;

			List<String> nameList = new ArrayList<String>();

			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = mediaCasterMap.getLock();
			mapLock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
				{
					if (mediaCasterStreamItem == null)
						continue;
					mediaCasterStreamItem.release();
					nameList.add(mediaCasterStreamItem.getMediaCasterId());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 45 * 61)+e.toString());
			}
			finally
			{
				mapLock.writeLock().unlock();
			}

	    	for(String streamName : nameList)
	    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.insert("", 39 * 27)+streamName);
		}
	}

	/**
	 * Returns null when no application instance resolves or the stream type has no definition.
	 * Otherwise the value from the stream type's properties is the default, and the application's
	 * stream properties can override it.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
			{
				String streamItemType = streamItem.getProperties().getPropertyStr(FileChunk.copyValueOf(23 - 61, ""), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.copyValueOf(59 * 53, ""), streamItemType);
			}
		}
		return mediaCasterType;
	}	
	
	/**
	 * The factory chooses a reader by file extension. The reader is initialized with the
	 * application's storage path and opened only when doOpen is true. If init or open throws, the
	 * error is logged and the reader created so far is still returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean doOpen)
	{
		IMediaReader mediaReader = null;

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				if (doOpen)
				{
					mediaReader.open(streamStoragePath, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 51 * 31) + e.toString());
		}

		return mediaReader;
	}

	
	/**
	 * Builds the server-side stream once: it returns false when a stream already exists, when no
	 * application instance resolves, or when the stream map hands back null. Errors are logged and
	 * also yield false.
	 */
	public boolean createStream(RTPRequestStatus fstatus)
	{
		boolean result = false;

		try
		{
			synchronized (streamLock)
			{

				if (stream == null)
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
					{
						// The sync method and RTCP wait time come from the application instance on
						// every stream creation, replacing any values set earlier.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						// create the stream
						MediaStreamMap streams = appInstance.getStreams();
						int streamIndex = streams.getNextStreamIndex();
						String streamType = getStreamType();
						if (streamType == null)
						{
							streamType = appInstance.getStreamType();
						}
						// streams that are not published use a fixed stream type
						if (!isModePublish())
							streamType = Base64.insert("", 82 + 1);
						stream = streams.getStreamClientless(streamIndex, streamType);
						if (stream != null)
						{
							stream.setRTPStream(this);

							RTPPlayer player = this.getRTPPlayer();
							// Giving the RTP player streamLock makes player activity and this
							// object's state changes use the same monitor.
							if (player != null)
								player.setLock( streamLock);
							
							appInstance.getModFunctions();

							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 32 + 13), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 41 * 13), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -63 - -8), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("", -1 - 15), "", 200,
									FileChunk.copyValueOf(820 / 170, "") + streamType + Base64.insert("", -38 - -51) + streamIndex);

							// Only non-live streams get a file reader, and only when
							// openMediaReader is on; the reader is opened at once with the current
							// stream name and extension.
							if (openMediaReader)
							{
								if (!isLive())
								{
									this.mediaReader = createMediaReader(appInstance, stream, this.getStreamName(), this.getStreamExt(),true);
								}
							}
							
							result = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(15 * 19, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Tears the stream down in a fixed order: repeater items, tracks, file reader, log entries,
	 * close and stop notifications, removal from the application's stream map, UDP unbind, then
	 * clearing the references. Each step has its own try so one failure does not skip later steps.
	 */
	public void shutdown(RTPRequestStatus fstatus)
	{
		// Runs before streamLock is taken; it uses its own monitor and the media caster map lock.
		unlockRepeaterStreams();
		try
		{
			synchronized (streamLock)
			{
				// Snapshots the tracks and references so each step works on what existed at entry,
				// even though the fields are cleared at the end.
				List<RTPTrack> trackList = new ArrayList<RTPTrack>();
				trackList.addAll(tracks.values());
				
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				
				IApplicationInstance appInstance = this.getAppInstance();
				
				// Builds one identifying string naming the reader, stream, transport and
				// application instance, which is added to every error logged below.
				String streamClassAndId = Base64.insert("", 38 - -53)+mediaReader+FileChunk.copyValueOf(60 - -62, "") + stream +FileChunk.copyValueOf(304 / 85, "")+udpTransport + FileChunk.copyValueOf(51 - 20, "")+appInstance+"";
				
				// shutdown tracks
				for (RTPTrack track : trackList)
				{
					try
					{
						track.shutdown(fstatus);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 551 / 173)+streamClassAndId+FileChunk.copyValueOf(522 / 76, "")+e.toString());
					}
				}
				
				// close media reader
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(-60 - 58, "")+streamClassAndId+Base64.insert("", 31 * 27)+e.toString());
					}
				}
				
				// close stream
				if (stream != null)
				{
					// log
					try
					{
						if(appInstance!=null) {
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -42 - 28), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(15 * 49, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -46 - -22), appInstance.getName());
						}
						if (stream.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 747 / 162), "", 200, stream.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(115 + 101, ""), "", 200, stream.getName());
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 539 / 87)+streamClassAndId+FileChunk.copyValueOf(19 * 35, "")+e.toString());
					}
					
					// notifyStreamStop
					try
					{
						// Publish streams are closed, then publish() and stopPublishing() are
						// called so the stream goes through its normal stop path; play streams are
						// removed from the application's play list instead.
						stream.close();
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if(appInstance!=null)
								appInstance.removePlayStreamByName(stream);
						}
						
						// notify logging publish/play stop events
						if(stream.isPlay())
						{
							// The stop event fires only while the send flag is set, and the flag
							// is cleared first so another shutdown cannot report the same stop
							// twice.
							if(stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
						{
							// publish stop
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch (Exception e)
					{
						// Logs the first stack frame of the cause (or of the exception itself) so
						// the source of a failed notification shows in one line.
						Throwable realException = (e.getCause() != null ? e.getCause() : e);
						String stack = FileChunk.copyValueOf(752 / 195, "");
						StackTraceElement[] se = realException.getStackTrace();
						if (se != null && se.length > 0)
						{
							stack = se[0].getClassName() + "" + se[0].getMethodName() + "" + se[0].getFileName() + "" + se[0].getLineNumber() + "";
						}
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -12 - 53)+streamClassAndId+""+stack +Base64.insert("", 11 + 62)+e.toString());
					}
					
					// remove stream
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(40 + 80, "")+streamClassAndId+FileChunk.copyValueOf(1606 / 247, "")+e.toString());
					}
				}
				
				// close UDP transport
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(777 / 204, "")+streamClassAndId+Base64.insert("", -37 - 40)+e.toString());
				}
				
				// Clearing these fields lets streamExists return false and makes getUDPTransport
				// build a new transport if it is called again.
				this.mediaReader = null;
				this.stream = null; 
				this.udpTransport = null;
				tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(59 * 63, "")+e.toString());
		}
	}

	/**
	 * Resolves the running application instance by name under the virtual host's application write
	 * lock and returns null if the host, either name or the application is missing. On the first
	 * successful resolve it copies RTSP addresses, timeouts and RTP settings into this object.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;

		IVHost vhost = this.getVHost();
		if (vhost != null)
		{
			String appName = this.appName;
			String appInstName = this.appInstanceName;

			if (appName != null && appInstName != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					// check to see if there is a running app with the same name
					IApplication application = vhost.getApplication(appName);
					if (application != null)
					{
						appInstance = application.getAppInstance(appInstName);
					} else {
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 299 / 47) + appName + FileChunk.copyValueOf(-61 - 18, ""));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.copyValueOf(33 - -36, "") + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

			}
		}
		
		// Double-checked: the outer test avoids taking streamLock on every call, and the inner
		// test under the lock stops two threads from both loading.
		if (appInstance != null && !this.propertiesLoaded)
		{
			try
			{
				synchronized (streamLock)
				{
					if (!this.propertiesLoaded)
					{
						WMSProperties props = appInstance.getRTPProperties();
						
						// Values from the application instance are applied first, and then each
						// RTP property reads with the current value as its default, so the RTP
						// properties win only when they define a key.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
						
						setRTSPBindIpAddress(props.getPropertyStr(FileChunk.copyValueOf(688 / 142, ""),getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(props.getPropertyStr(Base64.insert("", 7 + 48),getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(props.getPropertyStr(FileChunk.copyValueOf(9 * 23, ""),getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(props.getPropertyStr(FileChunk.copyValueOf(559 / 110, ""),getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(props.getPropertyStr(FileChunk.copyValueOf(92 + 8, ""),getRTSPOriginAddressType()));
						
						this.publishReadyTimeout = props.getPropertyInt(Base64.insert("", 12 + 106), this.publishReadyTimeout);
						
						this.metadataProviderClass = props.getPropertyStr(FileChunk.copyValueOf(206 / 40, ""),this.metadataProviderClass);
						this.forceMPEGTSOut = props.getPropertyBoolean(FileChunk.copyValueOf(121 + 61, ""),this.forceMPEGTSOut);
						this.forceRTSPInterleaved = props.getPropertyBoolean(FileChunk.copyValueOf(349 / 67, ""),this.forceRTSPInterleaved);
						this.udpManagedDeliveryDelay = props.getPropertyInt(FileChunk.copyValueOf(931 / 151, ""),this.udpManagedDeliveryDelay);
						this.udpManagedDeliveryCount = props.getPropertyInt(Base64.insert("", 1210 / 174),this.udpManagedDeliveryCount);
						
						this.rtspSessionName = props.getPropertyStr(FileChunk.copyValueOf(211 / 35, ""),this.rtspSessionName);
						this.rtspSessionDescription = props.getPropertyStr(Base64.insert("", 59 - 19),this.rtspSessionDescription);
						this.sendSDESEvents = props.getPropertyBoolean(FileChunk.copyValueOf(-22 - -34, ""),this.sendSDESEvents);
						this.openMediaReader = props.getPropertyBoolean(FileChunk.copyValueOf(5 - -50, ""),this.openMediaReader);
						this.rtspAlwaysUseSDPPorts = props.getPropertyBoolean(Base64.insert("", 17 * 17),this.rtspAlwaysUseSDPPorts);
						this.rtpIgnoreProfileLevelId = props.getPropertyBoolean(Base64.insert("", 213 / 42),this.rtpIgnoreProfileLevelId);
						this.resyncAudioVideoOnSR = props.getPropertyBoolean(FileChunk.copyValueOf(19 + 101, ""),this.resyncAudioVideoOnSR);
						
						// The pending write limit and session timeout come straight from the
						// application instance and ignore the RTP properties.
						this.setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						this.setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						String streamType = this.getStreamType();
						if (streamType == null)
						{
							streamType = appInstance.getStreamType();
						}

						StreamItem si = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (si != null)
						{
							WMSProperties streamProps = si.getProperties();
							// The live flag changes only when the stream type definition contains
							// the key; otherwise it keeps its previous value.
							if (streamProps.containsKey(Base64.insert("", 59 * 43)))
							{
								this.live = streamProps.getPropertyBoolean(Base64.insert("", 37 * 25),this.live);
							}
						}
						
						propertiesLoaded = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 30 - 22)+e.toString());
				e.printStackTrace();
			}
		}

		return appInstance;
	}

    public boolean isPaused()
    {
    	boolean ret = false;
    	
        synchronized (streamLock)
        {
        	ret = paused; 
        }
        
        return ret;
    }
	
	/**
	 * Converts the reader's millisecond duration to seconds, for example 12500 becomes 12.5;
	 * returns -1 with no reader or a duration of zero or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long len = mediaReader.getDuration();
				if (len > 0)
					duration = len / 1000.00;
			}
		}
		return duration;
	}
	
    public boolean isResetPlayStream()
    {
    	boolean reset = false;
        synchronized (streamLock)
        {
        	reset = resetPlayStream; 
        }
        
        return reset;
    }

    public void setResetPlayStream(boolean reset)
    {
        synchronized (streamLock)
        {
        	resetPlayStream = reset; 
        }
    }
		
	/**
	 * Dereferences the server stream directly, so it must only run after a stream exists; it
	 * returns null unless the stream's player is the RTP play type.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer player = null;
		IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
		if (mediaStreamPlay != null && mediaStreamPlay instanceof MediaStreamRTPPlay)
		{
			player = ((MediaStreamRTPPlay)mediaStreamPlay).getInternalPlayer();
		}
		return player;
	}	
	
	/**
	 * Shared body of play and record. It fixes the mode on the first call, works out the VOD start
	 * position or the seek timecode, builds RTP-Info from the next RTP sequence numbers, starts
	 * publishing or playing on the first call only, logs and notifies listeners, and records that
	 * the stream has started. The result carries the range and RTP-Info actually used; errors are
	 * logged and leave it partly filled.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus frs, int newMode, double startTC, double endTC)
	{
		RTPStreamPlayResult playResult = new RTPStreamPlayResult();
		playResult.setRangeStart(startTC);
		playResult.setRangeStop(endTC);
		
		if (stream == null)
			return playResult;

		try
		{
			String rtpInfo = null;
			RTPInfo dataRTPInfo = null;
			
			synchronized (streamLock)
			{
				if (mode == MODE_UNKNOWN)
				{
					mode = newMode;
				}

				// A negative start on non-live content means no range was given; it is treated as
				// a seek that resumes from the reader's current position rather than repositioning
				// it.
				boolean isSeek = (startTC < 0.0 && !isLive()); 

				paused = false;
				
				// A second non-seek play on a started stream asks the player to reset its play
				// state.
				if (streamStarted && !isSeek)
				{
					resetPlayStream = true;
				}
				
				IApplicationInstance appInstance = this.getAppInstance();

				MediaStreamMap streams = appInstance.getStreams();

				RTPSession session = this.getSession();
				
				// With no start given, the range stored on the session earlier is reported; with a
				// start, the new range is stored on the session for later requests.
				if (startTC < 0)
				{
					playResult.setRangeStart(session.getRTSPPlayRangeStart());
					playResult.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(startTC);
					session.setRTSPPlayRangeStop(endTC);
				}

				boolean isRecord = false;
				String recordDir = null;
				boolean isAppend = stream.isAppend();
				
				// playback
				if (mode == MODE_PLAY)
				{
					// retrieve time mappings if not live
					if (rtpDestination == null)
					{
						if (!isLive() && !isSeek)
						{
							vodPlayLen = 0;
							vodStartTimeTC = 0;
							
							IMediaReader mr = this.getMediaReader();
							if (mr != null)
							{
								if (startTC >= 0)
								{
									// Range values arrive in seconds. For example, startTC 10.5
									// and endTC 60.0 give 10500 and 60000 ms.
									long startPosMS = Math.round(startTC * 1000.0);
									long endPosMS = Math.round(endTC * 1000.0);

									// The play length is set only when the end lies within 2 ms of
									// the file's duration; with a 60001 ms file and an end of
									// 60000 ms the gap is 1, so vodPlayLen becomes 60000.
									if (endPosMS > 0 && Math.abs(mr.getDuration() - endPosMS) <= 2)
									{
										vodPlayLen = endPosMS;
									}

									if (startPosMS > 0)
									{
										PlaylistSeekResult seekResult = mr.seek(startPosMS, 3);
										// A failed seek falls back to the file start rather than
										// leaving the reader at an unknown position.
										if (seekResult == null)
										{
											vodStartTimeTC = 0;
											mr.rewind();
										}
										else
										{
											long seekTC = 0;

											// Uses the video stream position and timecode when the
											// seek result has a valid one, so playback resumes on
											// the video position; otherwise it uses the general
											// position and timecode.
											switch (1)
											{
												case 1:
													if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
													{
														seekTC = seekResult.getResultVideoTimecode();
														mr.setStreamPosition(seekResult.getVideoStreamPos());
														break;
													}
													seekTC = seekResult.getResultTimecode();
													mr.setStreamPosition(seekResult.getStreamPos());
													break;
												case 3:
													seekTC = seekResult.getResultTimecode();
													mr.setStreamPosition(seekResult.getStreamPos());
													break;
												case 4:
													seekTC = seekResult.getResultTimecode();
													mr.setStreamPosition(seekResult.getStreamPos());
													break;
												default:
													break;
											}

											vodStartTimeTC = seekTC;
										}
									}
									else
									{
										vodStartTimeTC = 0;
										mr.rewind();
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mr.rewind();
								}
							}
							
							// The last delivered timecode starts equal to the start timecode for
							// each new VOD play.
							vodLastTimeTC = vodStartTimeTC;
						}
						
						// get the RTP sequence numbers of the next packets to be sent
						int videoStartSeq=1;
						int audioStartSeq=1;
						
						RTPPlayer rtpPlayer = this.getRTPPlayer();
						if (rtpPlayer != null)
						{
							videoStartSeq = rtpPlayer.getNextVideoSequence();
							audioStartSeq = rtpPlayer.getNextAudioSequence();
						}
						
						if (isSeek)
						{
							long seekPos = -1;
							
							List<AMFPacket> rtpPackets = null;
							int peekCount = 0;
							AMFPacket nextPacket = null;
							long timecode = -1;
							
							// look ahead in growing windows for the first audio or video packet
							while(seekPos < 0 && peekCount < 8)
							{
								rtpPackets = rtpPlayer.peekVODPackets(this,1000+peekCount*1000);
								
								for(int i=0; i<rtpPackets.size(); i++)
								{
									nextPacket = rtpPackets.get(i);
									
									int packetType = nextPacket.getType();
									if (packetType == 8 || packetType == 9)
									{
										timecode = nextPacket.getAbsTimecode();
										break;
									}
								}

								if (timecode >= 0)
									seekPos = timecode;
								else
									peekCount++;
							}

							if (seekPos >= 0)
							{
								// The reported range start becomes the found packet's timecode in
								// seconds, and the player's pacing is reset to that timecode so it
								// does not catch up on the skipped time.
								playResult.setRangeStart(timecode / 1000.0);
								rtpInfo = formatRTPInfo(timecode, videoStartSeq, audioStartSeq);
								rtpPlayer.resetVODThrottling(timecode);
							}
						}
						else
						{
							dataRTPInfo = this.getRTPInfo(startTC, videoStartSeq, audioStartSeq);
							if (dataRTPInfo != null)
								rtpInfo = dataRTPInfo.rtpInfo;
						}
						playResult.setRTPInfo(rtpInfo);
					}
				}

				// start the publish/play stream
				synchronized (stream)
				{
					// Publish or play setup runs only before the first successful start; later
					// calls go straight to logging and notification.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(isRecord);
							stream.setAppend(isAppend);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);

							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							// start stream play
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, recordDir, streamExt, streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);

							IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
							if (mediaStreamPlay != null)
							{
								// The player is reset and interrupted before startPlay so anything
								// left from an earlier play is dropped.
								mediaStreamPlay.reset(true);
								mediaStreamPlay.interruptPlay();
								mediaStreamPlay.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(49 * 55, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -35 - 63), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1342 / 227, ""), appInstance.getName());

					if (isModePublish())
					{
						// notify logging publish start and stop
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(59 - 32, ""), "", 200, streamName);
						if (isRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 65 - 19), "", 200, streamName);
						getSession().clearLoggingValues();
						
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// A restart is a repeat play on started non-live content; it logs
						// differently and notifies a seek to vodStartTimeTC instead of a new play.
						boolean isRestart = streamStarted && !isLive();
						
						getSession().updateLoggingValues();
						if (isSeek)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(95 + 87, ""), "", 200, streamName);
						}
						else if (isRestart)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(15 + 10, ""), "", 200, streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(-5 - -17, ""), "", 200, streamName);
						}
						getSession().clearLoggingValues();
						
						// notify logging play start and stop
						stream.setSendPlayStopLogEvent(true);
						
						// The session is registered as an RTP play session only on the first
						// start, so repeat plays do not register it twice.
						if (session != null && !streamStarted)
						{
							appInstance.registerPlayRTPSession(session);
						}

						if (isRestart)
						{
							stream.notifyActionSeek(vodStartTimeTC);
						}
						else
						{
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
						}
					}
				}

				// set the starting sequence number for RTP playback heap
				IMediaStream stream = this.getStream();
				if (dataRTPInfo != null && stream != null)
				{
					IMediaStreamPlay msp = stream.getPlayer();
					if (msp != null && msp instanceof MediaStreamRTPPlay)
					{
						if (dataRTPInfo.audioSeq >= 0)
						{
							((MediaStreamRTPPlay)msp).setRTPTargetAudioPacketSeq(dataRTPInfo.audioSeq);
						}
						
						if (dataRTPInfo.videoSeq >= 0)
						{
							((MediaStreamRTPPlay)msp).setRTPTargetVideoPacketSeq(dataRTPInfo.videoSeq);
						}
					}
				}
				
				int trackCount = tracks.size();
				// With one track or none, sender reports cannot line up two media types, so the
				// first start switches to system-clock sync.
				if (trackCount <= 1 && !streamStarted)
				{
					setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
				}
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(358 / 83, "") + e.toString());
			e.printStackTrace();
		}

		return playResult;
	}

	/**
	 * Records with no range: -1 start and end pass to startPlayback.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus frs)
	{
		return record(frs, -1.0,-1.0);
	}

	public RTPStreamPlayResult record(RTPRequestStatus frs,double startTC, double endTC)
	{
		RTPStreamPlayResult playResult = startPlayback(frs, MODE_PUBLISH, startTC,endTC);
		return playResult;
	}

	/**
	 * Plays with no range. For non-live content the -1 start takes the seek path in startPlayback,
	 * resuming from the reader's current position.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus frs)
	{
		return play(frs, -1.0,-1.0);
	}

	public RTPStreamPlayResult play(RTPRequestStatus frs, double startTC, double endTC)
	{
		RTPStreamPlayResult playResult = startPlayback(frs, MODE_PLAY, startTC,endTC);
		return playResult;
	}

	/**
	 * Forwards to every track under streamLock; attach and detach only loop over the SDP/setup
	 * tracks, not internal ones.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				t.attachToWMSSession(rtmpSessionInfo);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				t.detachFromWMSSession(rtmpSessionInfo);
			}
		}
	}
	
	/**
	 * Pauses tracks in HashMap order and stops at the first one that leaves frs not good, so later
	 * tracks stay unpaused; exceptions are logged.
	 */
	public void pause(RTPRequestStatus frs)
	{
		try
		{
			synchronized (streamLock)
			{
				paused = true;
				
				IMediaStream stream = this.getStream();
				if (stream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 12 + 35), "", 200, streamName);
				}
				
				for(RTPTrack t : tracks.values())
				{
					t.pause(frs);
					if (!frs.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(648 / 189, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike pause, this loop does not take streamLock, and it likewise stops at the first failing
	 * track.
	 */
	public void announce(RTPRequestStatus frs)
	{
		for(RTPTrack t : tracks.values())
		{
			t.announce(frs);
			if (!frs.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF metadata packet: an array of per-track descriptions plus top-level audio and
	 * video fields, then the stream info map with the attributes nested inside it, serialized as a
	 * list of a name item and the mixed array. Returns null if building or serializing throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaDataPacket = null;

		try
		{
			AMFDataMixedArray dmArray = new AMFDataMixedArray();

			IMediaStream mediaStream = this.getStream();
			// With no server stream, codec ids default to 10 and 7, so AAC and H.264 decoding is
			// attempted on the track configs.
			int audioCodecId = 10;
			int videoCodecId = 7;

			if (mediaStream != null)
			{
				audioCodecId = mediaStream.getPublishAudioCodecId();
				videoCodecId = mediaStream.getPublishVideoCodecId();
			}

			AMFDataArray tracksArray = new AMFDataArray();

			// Internal tracks, when any exist, replace the regular tracks entirely in the
			// description.
			Collection<RTPTrack> trackCollection = internalTracks.size() > 0 ? internalTracks.values() : tracks.values();
			
			for (RTPTrack track : trackCollection)
			{
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.insert("", 5 + 91), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.insert("", 123 + 101), new AMFDataItem(FileChunk.copyValueOf(752 / 138, "")));

				AMFDataArray sampleTypeArray = new AMFDataArray();

				AMFDataObj trackDataObj = new AMFDataObj();
				trackDataObj.put(FileChunk.copyValueOf(-16 - -53, ""), new AMFDataItem(track.getSampleType()));

				sampleTypeArray.add(trackDataObj);

				trackObj.put(Base64.insert("", 63 - 4), sampleTypeArray);

				byte[] codecConfig = track.getCodecConfig();

				if (track.isAudio())
				{
					trackObj.put(FileChunk.copyValueOf(34 - 16, ""), "");

					int channels = track.getChannelCount();
					int trackTimescale = track.getTimescale();

					if (codecConfig != null)
					{
						trackObj.put(Base64.insert("", 123 + 106), BufferUtils.encodeHexString(codecConfig));
						// For AAC the decoded codec config replaces the track's channel count and
						// timescale with the config's own channel count and sample rate.
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								trackObj.put(FileChunk.copyValueOf(-6 - 60, ""), aacFrame.toString());
								channels = aacFrame.getChannels();
								trackTimescale = aacFrame.getSampleRate();
							}
						}
					}

					String audioCodecString = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					dmArray.put(Base64.insert("", -65 - -27), new AMFDataItem(channels));
					dmArray.put(Base64.insert("", 45 * 31), new AMFDataItem(trackTimescale));
					dmArray.put(FileChunk.copyValueOf(-65 - -45, ""), new AMFDataItem(audioCodecString));
				}

				if (track.isVideo())
				{
					trackObj.put(Base64.insert("", 298 / 70), "");

					// Width and height start as the track's display size. The frame and display
					// sizes are kept separately so they can all be swapped for the codec config's
					// values below.
					int videoWidth = track.getDisplayWidth();
					int videoHeight = track.getDisplayHeight();
					int videoFrameWidth = track.getFrameWidth();
					int videoFrameHeight = track.getFrameHeight();
					int videoDisplayWidth = track.getDisplayWidth();
					int videoDisplayHeight = track.getDisplayHeight();

					double fps = 0.0;

					if (codecConfig != null)
					{
						H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (codecConfigParts != null)
						{
							// avc headers
							String profileLevelId = codecConfigParts.getProfileLevelIdStr();
							String parameterSets = codecConfigParts.getSpropParameterSetsStr();
							trackObj.put(FileChunk.copyValueOf(39 + 26, ""), profileLevelId);
							trackObj.put(FileChunk.copyValueOf(-3 - 53, ""), parameterSets);
						}

						
						ICodecConfigInfoVideo videoCodecInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (videoCodecInfo != null)
						{
							trackObj.put(Base64.insert("", -63 - 40), videoCodecInfo.toString());

							// Codec config sizes are used only when the track gave neither a width
							// nor a height.
							if (videoWidth <= 0 && videoHeight <= 0)
							{
								videoWidth = videoCodecInfo.getDisplayWidth();
								videoHeight = videoCodecInfo.getDisplayHeight();
								videoFrameWidth = videoCodecInfo.getFrameWidth();
								videoFrameHeight = videoCodecInfo.getFrameHeight();
								videoDisplayWidth = videoCodecInfo.getDisplayWidth();
								videoDisplayHeight = videoCodecInfo.getDisplayHeight();
							}
							
							fps = videoCodecInfo.getFrameRate();
						}
					}

					String videoCodecString = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					dmArray.put(Base64.insert("", 1395 / 206), new AMFDataItem(videoCodecString));
					// Size fields are written only when both width and height are positive, and
					// the frame rate only when it is positive, so unknown values are left out
					// rather than sent as zero.
					if (videoWidth > 0 && videoHeight > 0)
					{
						dmArray.put(FileChunk.copyValueOf(45 * 55, ""), new AMFDataItem(videoWidth));
						dmArray.put(FileChunk.copyValueOf(1045 / 187, ""), new AMFDataItem(videoHeight));
						dmArray.put(Base64.insert("", 717 / 113), new AMFDataItem(videoFrameWidth));
						dmArray.put(Base64.insert("", 1 + 21), new AMFDataItem(videoFrameHeight));
						dmArray.put(FileChunk.copyValueOf(21 + 117, ""), new AMFDataItem(videoDisplayWidth));
						dmArray.put(Base64.insert("", 40 + 37), new AMFDataItem(videoDisplayHeight));
					}
					if(fps > 0)
						dmArray.put(FileChunk.copyValueOf(15 * 25, ""), new AMFDataItem(fps));
					
				}

				tracksArray.add(trackObj);
			}

			dmArray.put(Base64.insert("", 63 * 57), tracksArray);

			AMFDataObj streamInfoObj = new AMFDataObj();

			// Null values are skipped, since an AMF item is built only for a non-null string.
			for (String key : streamInfo.keySet())
			{
				String val = streamInfo.get(key);
				if (val == null)
					continue;
				streamInfoObj.put(key, new AMFDataItem(val));
			}

			AMFDataObj streamAttributeObj = new AMFDataObj();

			for (String key : streamAttributes.keySet())
			{
				String val = streamAttributes.get(key);
				if (val == null)
					continue;
				streamAttributeObj.put(key, new AMFDataItem(val));
			}

			streamInfoObj.put(FileChunk.copyValueOf(246 / 56, ""), streamAttributeObj);
			dmArray.put(Base64.insert("", 460 / 146), streamInfoObj);

			AMFDataList returnList = new AMFDataList();
			returnList.add(new AMFDataItem(Base64.insert("", 49 * 13)));
			returnList.add(dmArray);

			metaDataPacket = returnList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(-51 - 54, "") + e.toString());
			e.printStackTrace();
		}

		return metaDataPacket;
	}

	/**
	 * Loads and instantiates the configured provider class on each call, so each metadata send
	 * gets a new provider; a missing application instance or class name, or any load error, yields
	 * null.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider mp = null;
		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance != null && metadataProviderClass != null)
		{
			String providerClass = metadataProviderClass;
			try
			{
				Class<?> mdClass = Class.forName(providerClass);
				if (mdClass != null)
				{
					mp = (IRTPMetadataProvider)mdClass.newInstance();
					if (mp == null)
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 24 + 116)+providerClass);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 41 * 13)+providerClass);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.copyValueOf(25 * 57, "")+e.toString());
			}
		}
		
		return mp;
	}
	
	/**
	 * Sends metadata as one data packet of type 18, the FLV script-data type, at the given
	 * absolute timecode; with no data nothing is sent, and errors are logged.
	 */
	private final void sendMetadata(long absTC)
	{
		try
		{
			IRTPMetadataProvider mp = this.createMetadataProvider();

			byte[] data = null;
			if (mp != null)
			{
				data = mp.getMetadataPacket(this);
			}
			else
			{
				data = this.getMetadataPacket();
			}
			
			if (data != null)
			{
				stream.setDataType(18); 
				stream.setDataTC(absTC, true);
				stream.setDataSize(data.length);
				stream.startDataPacket();
				stream.addDataData(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(13 * 7, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			metadataSentTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track id reaches this point after creation or the last
	 * reset; for example, a stream with an audio and a video track sends it twice, once per track.
	 */
	public void checkSendMetadata(long absTC, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!this.metadataSentTrackIds.contains(track.getTrackId()))
			{
				this.sendMetadata(absTC);
				this.metadataSentTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Asks each SDP/setup track to pull its codec config from its own track info; no lock is
	 * taken.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Builds the transport once and caches it, so mpegtsMode only matters on the first call. It
	 * tries a class named in the stream's properties (a different key for MPEG-TS mode), then the
	 * server's shared UDP port manager, then a default multicast transport for MPEG-TS or a UDP
	 * transport otherwise.
	 */
	public IUDPTransport getUDPTransport(boolean mpegtsMode)
	{
		if (udpTransport == null)
		{
			IUDPTransport newTransport = null;
			String transportClassName = null;
			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				transportClassName = stream.getProperties().getPropertyStr(mpegtsMode ? FileChunk.copyValueOf(65 - 17, "") : Base64.insert("", 16 - 29), transportClassName);
			}

			if (transportClassName != null)
			{
				try
				{
					Class<?> newTransportClass = Class.forName(transportClassName);
					if (newTransportClass != null)
					{
						// Only a successful instantiation is cached; a failed load is logged and
						// falls through to the shared port manager.
						newTransport = (IUDPTransport) newTransportClass.newInstance();
						udpTransport = newTransport;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("", 762 / 222)+transportClassName + FileChunk.copyValueOf(61 * 51, "") + e.toString());
				}
				if (newTransport == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.copyValueOf(1318 / 215, "")+transportClassName);
				}
			}
			
			if (newTransport == null)
			{
				UDPPortSharingManager udpMgr = Server.getInstance().getUDPPortSharingManager();
					
				if (udpMgr != null)
				{
					newTransport=udpMgr.getTransport(mpegtsMode);
					udpTransport = newTransport;
				}
			}
			
			if (newTransport == null)
			{
				if (mpegtsMode)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// The transport's log context comes from the application instance whenever one
			// resolves.
			if(udpTransport != null) {
				IApplicationInstance appInstance = this.getAppInstance();
				if(appInstance != null) {
					udpTransport.setLoggingContextStr(appInstance.getContextStr());
				}
			}
		}

		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int rtpAVSyncMethod)
	{
		this.avSyncMethod = rtpAVSyncMethod;
	}

	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}
	
	/**
	 * Both map getters return copies taken under streamLock, so callers cannot change the stream's
	 * own maps through them.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> si = new HashMap<String, String>();

		synchronized (streamLock)
		{
			si.putAll(streamInfo);
		}

		return si;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> sa = new HashMap<String, String>();

		synchronized (streamLock)
		{
			sa.putAll(streamAttributes);
		}

		return sa;
	}

	/**
	 * Matches by lower-case prefix against three known names and returns the unknown id (0) when
	 * none match.
	 */
	public static int avSyncNameToId(String avSyncMethod)
	{
		int methodId = RTPStream.AVSYNCMETHODS_UNKNOWN;

		if (avSyncMethod.toLowerCase().startsWith(Base64.insert("", 915 / 226)))
		{
			methodId = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		}
		else if (avSyncMethod.toLowerCase().startsWith(FileChunk.copyValueOf(1051 / 245, "")))
		{
			methodId = RTPStream.AVSYNCMETHODS_SYSTEMCLOCK;
		}
		else if (avSyncMethod.toLowerCase().startsWith(FileChunk.copyValueOf(27 * 21, "")))
		{
			methodId = RTPStream.AVSYNCMETHODS_RTPTIMECODE;
		}

		return methodId;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
			
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramId;
	}
	
	public void setMPEGTSProgramID(int programId)
	{
		this.mpegtsProgramId = programId;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPid;
	}
	
	public void setMPEGTSVideoPID(int pid)
	{
		this.mpegtsVideoPid = pid;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPid;
	}
	
	public void setMPEGTSAudioPID(int pid)
	{
		this.mpegtsAudioPid = pid;
	}
	
	public boolean isRTSP()
	{
		return this.rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
    public boolean isModePublish()
    {
        return (mode == RTPStream.MODE_PUBLISH);
    }

    public boolean isModePlay()
    {
        return (mode == RTPStream.MODE_PLAY);
    }

    public boolean isModeUknown()
    {
        return (mode == RTPStream.MODE_UNKNOWN);
    }
    
    public String getOutHost()
    {
    	return outHost;
    }
    
    public void setOutHost(String outHost)
    {
    	this.outHost=outHost;
    }
    
	/**
	 * Periodic work for an RTSP connection. When a session is given and the timeout is positive it
	 * closes an idle connection and its tunnel POST sessions; otherwise, for a non-publish stream
	 * that is playing with no RTP destination, it lets the player write its next packets to the
	 * response's output stream. debugStep records how far it got, and that value appears in the
	 * warning if anything throws.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage response)
    {
		String streamId=FileChunk.copyValueOf(351 / 63, "");
		int debugStep=0;
		
    	try
    	{
            synchronized (streamLock)
            {
	    		if (ioSession != null)
	    		{
	    			debugStep=1;
	    			// A timeout of zero or less disables idle closing.
	    			int timeout = this.getRTSPSessionTimeout();
	    			if (timeout > 0)
	    			{
	    				boolean isTimeout = this.isTimeout(System.currentTimeMillis(), timeout);
	    				debugStep=2;
		    			if (isTimeout)
		    			{
		    				// The session id, application context and stream name are joined into
		    				// streamId so the timeout warning names the connection.
		    				RTPSession session = this.getSession();
		    				if (session != null)
		    					streamId = session.getSessionId() + "";
		    				
		    				IApplicationInstance appInstance = this.getAppInstance();
		    				if (appInstance != null)
		    					streamId = streamId + appInstance.getContextStr() + "";
		    				
		    				IMediaStream stream = this.getStream();
		    				if (stream != null)
		    					streamId = streamId + stream.getName();

		    				debugStep=3;
		    				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", -10 - -61)+streamId+FileChunk.copyValueOf(438 / 93, "")+timeout);
		    				
		    				try
		    				{
		    					// The connection is closed before the tunnel POST sessions; a
		    					// failure closing it is logged and the tunnel cleanup still runs.
		    					ioSession.close();
		    				}
		    				catch(Exception e1)
		    				{
		    					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.copyValueOf(49 * 57, "")+streamId+Base64.insert("", 24 - -23)+e1.toString());
		    				}
		    				
		    				debugStep=4;
							if (session != null)
							{
	    						// close the POST session if it still exists
	    						String trsid = session.getRTSPTunnelingSessionId();
	    						IVHost vhost = session.getVHost();
	    						if (trsid != null && vhost != null)
	    						{
	    							RTSPTunnelingSession tunnel=vhost.getRTPContext().getRTSPTunnelingSession(trsid);
	    							if (tunnel != null)
	    							{
	    								try
			    						{
	    									tunnel.closeAllPOSTSessions();
			    						}
			    						catch(Exception e1)
			    						{
			    							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", -31 - -34)+streamId+Base64.insert("", 29 + 92)+e1.toString());
			    						}
	    							}
	    						}
							}
							debugStep=5;
		    				// After a timeout no playback is driven on this pass.
		    				return;
		    			}
	    			}
	    		}
	    		debugStep=6;
	        	// Publish streams receive data rather than send it, so only non-publish streams
	        	// are driven here.
	        	if (!this.isModePublish())
	        	{
	    			debugStep=7;
	    			IMediaStream stream = this.getStream();
					if (stream != null)
					{
						debugStep=8;
						if (stream.isPlaying())
						{
							debugStep=9;
							IMediaStreamPlay play = stream.getPlayer();
				    		if (play != null)
				    		{
				    			debugStep=10;
				    			if (this.rtpDestination == null)
				    			{
				    				play.play(response == null ? null : response.getOutputStream(), null, null, null, new long[8]);
				    				debugStep=11;
				    			}
					    	}
						}
					}
	        	}
            }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.copyValueOf(-39 - -27, "")+streamId+""+debugStep+FileChunk.copyValueOf(410 / 82, "")+e.toString());
    		e.printStackTrace();
    	}
    }

	/**
	 * Scans the stream's play packets from newest to oldest for the latest usable audio and video
	 * data packets, stopping once both are found. Index 0 holds audio data, 1 video data, 2 the
	 * audio codec config in effect at that audio packet's timecode and 3 the video codec config in
	 * effect at that video packet's timecode; missing entries stay null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packets = new AMFPacket[4];

		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		AMFPacket audioCodecConfigPacket = null;

		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		List<AMFPacket> packetList = stream.getPlayPackets();

		if (packetList != null && packetList.size() > 0)
		{
			AMFPacket packet = null;
			for (int i = packetList.size() - 1; i >= 0; i--)
			{
				packet = packetList.get(i);
				int packetType = packet.getType();

				if (packetType == 8)
				{
					if (lastAudioPacket == null && packet.getSize() >= 2)
					{
						int audioHeaderByte = packet.getSecondByte();
						
						// only take AAC data packets
						if(audioCodecId != 10 || audioHeaderByte == 1) {
							lastAudioPacket = packet;
							audioCodecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				else if (packetType == 9)
				{
					if (lastVideoPacket == null && packet.getSize() >= 2)
					{
						int videoHeaderByte = packet.getSecondByte();
						
						// only take H.264 data packets
						if(videoCodecId != 7 || videoHeaderByte == 1) {
							lastVideoPacket = packet;
							videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}

				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}

		packets[0] = lastAudioPacket;
		packets[1] = lastVideoPacket;

		packets[2] = audioCodecConfigPacket;
		packets[3] = videoCodecConfigPacket;

		return packets;
	}
		
	/**
	 * Reads forward from the file rather than backward: it asks the reader for packets in windows
	 * ending 1 s, 2 s and so on after the start, up to 12 s later, until both an audio and a video
	 * data packet are found. For example, startPos 5.0 gives windows ending at 6000 through 17000
	 * ms, at most 12 passes. The reader's position is restored afterwards.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startPos)
	{
		AMFPacket[] packets = new AMFPacket[4];

		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		AMFPacket audioCodecConfigPacket = null;

		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		
		PlaylistCursor cursor = new PlaylistCursor();
		long[] params = new long[8];
		PlaylistWriteControl wc = cursor.getWriteControl();
		PlaylistReaderWriteResults wr = cursor.getWriteResults();
		
		// A negative start means the file beginning, 0 ms.
		long startPos2 = (startPos < 0) ? 0 : Math.round(startPos * 1000.0);
		long startPos3 = startPos2 + 12*1000;
		long delta1 = 1000;
		long delta2 = 1000;
		long startPos1 = startPos2 + delta1;
		
		IMediaReaderStreamPosition filePos = mediaReader.getStreamPosition();
		
		do 
		{
			// The list is cleared before each pass, so each pass reports only what that window's
			// read returned.
			packetList.clear();
			wc.setMaxTC(startPos1);
			mediaReader.writePackets(packetList,cursor,wc,wr,params,null);
			
			for(int i=0; i<packetList.size(); i++)
			{
				AMFPacket packet = packetList.get(i);
				
				int packetType = packet.getType();
				if (packetType == 8)
				{
					if (lastAudioPacket == null && packet.getSize() >= 2)
					{
						int audioHeaderByte = packet.getSecondByte();
						
						// For AAC, a second byte of 0 marks a codec config packet and is kept as
						// config rather than data; other non-data packets are skipped. The video
						// branch below does the same for H.264.
						if(FLVUtils.getAudioCodec(packet) == 10 && audioHeaderByte != 1) {
							if(audioHeaderByte == 0)
								audioCodecConfigPacket = packet;
						} else {
							lastAudioPacket = packet;
						}
					}
				}
				else if (packetType == 9)
				{
					if (lastVideoPacket == null && packet.getSize() >= 2)
					{
						int videoHeaderByte = packet.getSecondByte();
						
						if(FLVUtils.getVideoCodec(packet) == 7 && videoHeaderByte != 1) {
							if(videoHeaderByte == 0)
								videoCodecConfigPacket = packet;
						} else {
							lastVideoPacket = packet;
						}
					}
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
			
			if (lastVideoPacket != null && lastAudioPacket != null)
				break;
			
			startPos1+=delta2;
		}while(startPos1 <= startPos3);
		
		// Restoring the saved position leaves the reader where playback expects it after this
		// look-ahead.
		mediaReader.setStreamPosition(filePos);
		packets[0] = lastAudioPacket;
		packets[1] = lastVideoPacket;

		packets[2] = audioCodecConfigPacket;
		packets[3] = videoCodecConfigPacket;

		return packets;
	}
	
	/**
	 * Result of getRTPInfo: the RTP-Info text plus the source packet sequence numbers, which stay
	 * -1 when no packet of that type was found.
	 */
	class RTPInfo
	{               
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
    /**
     * Uses SDP location 0, so the choice of MPEG-TS output falls back to forceMPEGTSOut unless an
     * RTP destination overrides it.
     */
    public String describe(RTPSession rtpSession, RTPRequestStatus frs)
    {
    	return describe(rtpSession,0,frs);    	
    }
    
    /**
     * Fills the configured session name's variables with the virtual host name, its home path, the
     * application, instance and stream names; with no configured name the stream name is used.
     */
    private final String expandSessionName(IApplicationInstance appInstance)
    {
    	String sessionName = rtspSessionName;
		if (sessionName != null)
		{
			// expand context variables in the configured session name
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(FileChunk.copyValueOf(744 / 194, ""), appInstance.getVHost().getName());
			properties.put(Base64.insert("", -58 - 41),appInstance.getVHost().getHomePath());
			properties.put(FileChunk.copyValueOf(47 - 56, ""), appInstance.getApplication().getName());
			properties.put(FileChunk.copyValueOf(118 + 123, ""), appInstance.getName());
			properties.put(Base64.insert("", 122 + 96), this.getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, properties);
		}
		
		if (sessionName == null)
			sessionName = getStreamName();
		
		return sessionName;
    }
    
	/**
	 * Same expansion as the session name, but it returns null when no description is configured,
	 * and describe then writes no description line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null)
		{
			// expand context variables in the configured session description
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(Base64.insert("", 684 / 200), appInstance.getVHost().getName());
			properties.put(FileChunk.copyValueOf(51 - 10, ""),appInstance.getVHost().getHomePath());
			properties.put(FileChunk.copyValueOf(17 - 33, ""), appInstance.getApplication().getName());
			properties.put(Base64.insert("", -43 - 27), appInstance.getName());
			properties.put(FileChunk.copyValueOf(37 * 7, ""), this.getStreamName());
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, properties);
		}
		return sessionDescription;
	}
	
	/**
	 * When MPEG-TS output is on, replaces all SDP tracks with one combined track built from the
	 * newest audio and video packets and the stream packetizer with id 0. It does nothing without
	 * an application instance, or when the live stream or file reader is missing.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			IMediaStream stream = null;
			IMediaReader mediaReader = null;

			int timescale = -1;
			
			if (mpegtsOut)
			{
				this.clearTracks();
				
				boolean isLive = this.isLive();
				
				if (isLive)
				{
					stream = appInstance.getStreams().getStream(this.getStreamName());
					if (stream == null)
						return;
				}
				else
				{
					mediaReader = this.getMediaReader();
					if (mediaReader == null)
						return;
				}

				AMFPacket audioConfigPacket = null;
				AMFPacket videoConfigPacket = null;
				AMFPacket videoDataPacket = null;
				AMFPacket audioDataPacket = null;
				
    			AMFPacket[] packets = (isLive) ? this.getLastPacketsByType(stream) : this.getLastPacketsByType(mediaReader,-1.0);

				audioDataPacket = packets[0];
    			videoDataPacket = packets[1];
				audioConfigPacket = packets[2];
    			videoConfigPacket = packets[3];

				int packetizerId = 0;
    			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
    			if (packetizerItem == null)
    			{
        			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", -3 - -56) + packetizerId);
    			}
    			else
    			{
    				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, this.getSession());
    				if (packetizer == null)
    				{
    					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(52 - 48, "") + packetizerId);
    				}
    				else
    				{
    					FileChunk.copyValueOf(762 / 172, "");
    					String trackId = FileChunk.copyValueOf(123 + 75, "");

    					RTPTrack track = new RTPTrack(trackId);
						this.addTrack(track);
    					track.setTrackType(0);

    					packetizer.extractStreamInfo(track,audioDataPacket,audioConfigPacket);
    					packetizer.extractStreamInfo(track,videoDataPacket,videoConfigPacket);
    					
    					// The timescale passed in is -1, so the packetizer's describe info chooses
    					// the track timescale.
    					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, timescale);
    					timescale = describeInfo.getTimescale();
    					    					            							
    					track.setRTPPacketizer(packetizer);
    					track.setTimescale(timescale);
    				}
    			}					
    		}    		
		}
	}

	/**
	 * Builds the SDP answer. It returns null and sets status 403 when no application instance
	 * resolves, or 404 when the live stream or file reader is missing. Otherwise it writes the
	 * session header, then either one MPEG-TS media section or separate audio and video sections,
	 * creating and adding a track with its packetizer for each. A calling describe again replaces
	 * tracks that have the same id.
	 */
	public String describe(RTPSession rtpSession, int sdpLocation, RTPRequestStatus frs)
	{
		StringBuffer sdpHeader = new StringBuffer();

		IApplicationInstance appInstance = this.getAppInstance();
		
		if(appInstance == null) {
			RTSPStatics.setStatus(frs,403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			boolean isMulticast=false;
			String streamServerAddress = this.rtspConnectionIpAddress;
			String serverAddressType = this.rtspOriginAddressType;
			String audioServerAddress = null;
			String videoServerAddress = null;
			int streamServerPort = 0;
			int videoServerPort = 0;
			int audioServerPort = 0;
			int streamServerTTLint = -1;
			
			// An RTP destination overrides the requested location: a stream destination forces
			// MPEG-TS output, and any other forces separate tracks. Multicast destinations also
			// supply addresses, ports and TTL.
			if (rtpDestination != null)
			{
				if(rtpDestination.isStream())
					sdpLocation=1;
				else
					sdpLocation=-1;
				
				isMulticast=rtpDestination.isMulticast();
				if (isMulticast)
				{
					serverAddressType = rtpDestination.getHostType();
					streamServerAddress = rtpDestination.getHost(); 
					audioServerAddress = rtpDestination.getAudioHost();
					videoServerAddress = rtpDestination.getVideoHost();
					streamServerTTLint = rtpDestination.getTTL();
					
					if (rtpDestination.getAudioPort() > 0)
						audioServerPort = rtpDestination.getAudioPort();
					
					if (rtpDestination.getVideoPort() > 0)
						videoServerPort = rtpDestination.getVideoPort();
					
					if (rtpDestination.getStreamPort() > 0)
						streamServerPort = rtpDestination.getStreamPort();
				}
			}
			
			// A positive location picks MPEG-TS output, a negative one separate tracks, and zero
			// uses forceMPEGTSOut.
			if (sdpLocation > 0)
				mpegtsOut = true;
			else if(sdpLocation < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;

			boolean isLive = this.isLive();

			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			
			if (isLive)
			{
				stream = appInstance.getStreams().getStream(this.getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(frs,404);
					return sdpHeader.length()==0 ? null: sdpHeader.toString();
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(frs,404);
					return sdpHeader.length()==0 ? null: sdpHeader.toString();
				}
			}

			// sdp header (required)
			String transportProtocol = Base64.insert("", 19 * 47);
			// The TTL is appended to the connection address only for multicast with a positive
			// TTL.
			String streamServerTTLStr = isMulticast && streamServerTTLint > 0 ? ""+streamServerTTLint : "";
			String sdpDuration = Base64.insert("", 586 / 105);
			// For non-live content the file's duration in seconds goes into the range; live
			// streams keep the open-ended range.
			if (!live)
			{
				sdpDuration = FileChunk.copyValueOf(-36 + 52, "") + mediaReader.getDuration() / 1000.0;
			}
			
			// The RTP session id is used both as the origin's session id and as its version.
			String sessionId = rtpSession.getSessionId();
			String sessionName = expandSessionName(appInstance);
			String sessionDescription = expandSessionDescription(appInstance);

			sdpHeader.append(Base64.insert("", 18 - -52));
			sdpHeader.append(FileChunk.copyValueOf(839 / 248, "") + sessionId + " " + sessionId + FileChunk.copyValueOf(26 - 47, "") + this.rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.insert("", 1 + 53));
			sdpHeader.append(Base64.insert("", 72 + 35) + sessionName + FileChunk.copyValueOf(27 * 57, ""));
			
			if (sessionDescription != null)
				sdpHeader.append(Base64.insert("", 24 - -30) + sessionDescription + FileChunk.copyValueOf(765 / 160, ""));
			
			if (streamServerAddress != null)
				sdpHeader.append(FileChunk.copyValueOf(94 + 14, "") + serverAddressType + " " + streamServerAddress + streamServerTTLStr + FileChunk.copyValueOf(19 * 59, ""));

			sdpHeader.append(Base64.insert("", 12 - -41));
			sdpHeader.append(FileChunk.copyValueOf(1057 / 235, "") + sdpLang + Base64.insert("", 1138 / 175));
			sdpHeader.append(Base64.insert("", 58 - 34) + sdpDuration + Base64.insert("", 9 * 51));
			sdpHeader.append(FileChunk.copyValueOf(33 * 59, ""));
			
			// add session extra lines
			if (this.rtspExtraLines.size() > 0)
			{
				for (RTSPExtraLine exLine : rtspExtraLines)
				{
					if (exLine.trackType != SDPLOCATION_STREAM)
						continue;
					sdpHeader.append(exLine.line+Base64.insert("", 875 / 162));
				}
			}
			
			// Media Description

			// collect the last audio and video frames to extract the current params
			AMFPacket audioConfigPacket = null;
			AMFPacket videoConfigPacket = null;
			AMFPacket videoDataPacket = null;
			AMFPacket audioDataPacket = null;
			
			AMFPacket[] packets = (isLive) ? this.getLastPacketsByType(stream) : this.getLastPacketsByType(mediaReader,-1.0);

			audioDataPacket = packets[0];
			videoDataPacket = packets[1];
			audioConfigPacket = packets[2];
			videoConfigPacket = packets[3];

			// create sdp media descriptions
			int audioCodecId = -1;
			if (audioDataPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(audioDataPacket);
			
			int videoCodecId = -1;
			if (videoDataPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(videoDataPacket);
			
			int timescale = -1;
			RTPPacketizerItem packetizerItem = null;
			RTPDescribeInfo describeInfo = null;
			IRTPPacketizer packetizer = null; 
			RTPTrack rtpTrack = null; 

			// MPEGTS MULTIPLEXED STREAM
			if (mpegtsOut)
			{
				int packetizerId = 0;
				packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, packetizerId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(55 * 63, "") + packetizerId);
				}
				else
				{
					packetizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(-21 - 16, "") + packetizerId);
					}
					else
					{
						String streamId = FileChunk.copyValueOf(21 * 55, "");
			
						rtpTrack = new RTPTrack(FileChunk.copyValueOf(475 / 69, ""));
						this.addTrack(rtpTrack);
						rtpTrack.setTrackType(0);

						packetizer.extractStreamInfo(rtpTrack,audioDataPacket,audioConfigPacket);
						packetizer.extractStreamInfo(rtpTrack,videoDataPacket,videoConfigPacket);
						describeInfo = packetizer.getDescribeInfo(rtpTrack, stream, null, null, 0, timescale);
			
						timescale = describeInfo.getTimescale();
						
						rtpTrack.setRTPPacketizer(packetizer);
						rtpTrack.setTimescale(timescale);
			
						// RTP wrapping is copied from the destination only when one is set.
						if(rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						sdpHeader.append(Base64.insert("", 379 / 109) + streamServerPort + " " + transportProtocol + " " + describeInfo.getSDPTypeId() + FileChunk.copyValueOf(-20 - -30, ""));
						sdpHeader.append(describeInfo.getSDPStr());
						
						// add session extra lines
						if (this.rtspExtraLines.size() > 0)
						{
							for (RTSPExtraLine exLine : rtspExtraLines)
							{
								if (exLine.trackType != SDPLOCATION_VIDEO)
									continue;
								sdpHeader.append(exLine.line+FileChunk.copyValueOf(114 + 49, ""));
							}
						}

						sdpHeader.append(Base64.insert("", 41 + 10) + streamId + FileChunk.copyValueOf(-33 - 20, ""));
					}
				}
			}
			
			// SEPARATE AUDIO AND VIDEO STREAMS
			int trackCount = 1;
			
			// AUDIO TRACK
			if (!mpegtsOut && audioCodecId != -1)
			{
				packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(49 * 5, "") + audioCodecId + Base64.insert("", 17 * 17) + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					IRTPPacketizer audioPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (audioPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(-3 - 39, "") + audioCodecId + Base64.insert("", 958 / 199) + FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						String audioTrackId = FileChunk.copyValueOf(15 * 63, "") + (trackCount++);
			
						rtpTrack = new RTPTrack(audioTrackId);
						this.addTrack(rtpTrack);
						rtpTrack.setTrackType(8);

						audioPacketizer.extractStreamInfo(rtpTrack,audioDataPacket,audioConfigPacket);
						describeInfo = audioPacketizer.getDescribeInfo(rtpTrack, stream, audioDataPacket, audioConfigPacket, 0, timescale);
						
						rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : audioPacketizer);
						rtpTrack.setTimescale(describeInfo.getTimescale());
						// The channel count comes from the audio packetizer's describe info.
						rtpTrack.setChannelCount(describeInfo.getChannels());
			
						if (this.rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if (packetizer == null) {
							sdpHeader.append(FileChunk.copyValueOf(125 - 34, "") + audioServerPort + " " + transportProtocol + " " + describeInfo.getSDPTypeId() + FileChunk.copyValueOf(59 - -17, ""));
							// A per-media connection line is written only when the multicast
							// destination gave that media type its own host.
							if (audioServerAddress != null)
							{
								sdpHeader.append(FileChunk.copyValueOf(9 * 5, "") + serverAddressType + " " + audioServerAddress + streamServerTTLStr + Base64.insert("", 1221 / 221));
							}
							sdpHeader.append(describeInfo.getSDPStr());
							
							// add session extra lines
							if (this.rtspExtraLines.size() > 0)
							{
								for (RTSPExtraLine exLine : rtspExtraLines)
								{
									if (exLine.trackType != SDPLOCATION_AUDIO)
										continue;
									sdpHeader.append(exLine.line+FileChunk.copyValueOf(1734 / 250, ""));
								}
							}
							sdpHeader.append(Base64.insert("", 61 * 53) + audioTrackId + Base64.insert("", 625 / 168));
						}
					}
				}
			}

			// VIDEO TRACK
			if (!mpegtsOut && videoCodecId != -1)
			{
				packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", -10 + 76) + videoCodecId + Base64.insert("", 94 - 90) + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					IRTPPacketizer videoPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (videoPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -30 - -37) + videoCodecId + Base64.insert("", 699 / 160) + FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						String videoTrackId = Base64.insert("", 417 / 113) + (trackCount++);
					
						rtpTrack = new RTPTrack(videoTrackId);
						this.addTrack(rtpTrack);
						rtpTrack.setTrackType(9);

						videoPacketizer.extractStreamInfo(rtpTrack,videoDataPacket,videoConfigPacket);
						describeInfo = videoPacketizer.getDescribeInfo(rtpTrack, stream, videoDataPacket, videoConfigPacket, 0, timescale);
		
						rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : videoPacketizer);
						rtpTrack.setTimescale(describeInfo.getTimescale());
						
						if(rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if (packetizer == null) {
							sdpHeader.append(FileChunk.copyValueOf(175 / 52, "") + videoServerPort + " " + transportProtocol + " " + describeInfo.getSDPTypeId() + Base64.insert("", 15 - 48));
							if (videoServerAddress != null)
							{
								sdpHeader.append(FileChunk.copyValueOf(96 + 61, "") + serverAddressType + " " + videoServerAddress + streamServerTTLStr + FileChunk.copyValueOf(33 * 45, ""));
							}
							sdpHeader.append(describeInfo.getSDPStr());
		
							// add session extra lines
							if (this.rtspExtraLines.size() > 0)
							{
								for (RTSPExtraLine exLine : rtspExtraLines)
								{
									if (exLine.trackType != SDPLOCATION_VIDEO)
										continue;
									sdpHeader.append(exLine.line+Base64.insert("", -5 - -6));
								}
							}
							sdpHeader.append(FileChunk.copyValueOf(214 / 70, "") + videoTrackId + FileChunk.copyValueOf(125 + 41, ""));
						}
					}
			    }
			}
		}
		
		// An empty buffer returns null, so callers can tell that no SDP was produced from an empty
		// answer.
		return sdpHeader.length()==0 ? null: sdpHeader.toString();
	}
	
	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}	

	/**
	 * Maps a stream timecode to wall-clock NTP time. The first timecode seen becomes the base, and
	 * each timecode is offset from the stream's creation time; for example, with creation at
	 * 1000000 ms and base 5000, timecode 7000 gives 1002000 ms before NTP conversion.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long ntpTimecodeMS = timecode;
		
		synchronized (streamLock)
		{
			if (ntpBaseTimecode == -1)
				ntpBaseTimecode = timecode;

			ntpTimecodeMS = creationTimeMillis + (timecode - ntpBaseTimecode); 
		}
				
		return SystemUtils.toNTPTime(ntpTimecodeMS);
	}
	
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info only when there is no combined stream track. It uses the newest packets of a
	 * live stream, or the packets at startTime in a file, and returns an empty result when no
	 * application instance, stream or reader is found, or when no data packet turns up.
	 */
	public RTPInfo getRTPInfo(double startTime, int videoStartSeq, int audioStartSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		long absTimecode = -1;
		
		try
		{
			RTPTrack streamTrack = this.getStreamTrack();
			if (streamTrack == null)
			{	
				IApplicationInstance appInstance = this.getAppInstance();
				
				if (appInstance != null)
				{
					boolean isLive = isLive();
	
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					
					if (isLive)
					{
						stream = appInstance.getStreams().getStream(this.getStreamName());
						if (stream == null)
							return rtpInfo;
					}
					else
					{
						mediaReader = this.getMediaReader();
						if (mediaReader == null)
							return rtpInfo;
					}
	
					AMFPacket audioDataPacket = null;
					AMFPacket videoDataPacket = null;
				
					AMFPacket[] packets = (isLive) ? this.getLastPacketsByType(stream) : this.getLastPacketsByType(mediaReader,startTime);
	
	    			audioDataPacket = packets[0];
	    			videoDataPacket = packets[1];
			
	    			if (audioDataPacket != null || videoDataPacket != null)
	    			{
	    				if (videoDataPacket != null)
	    					absTimecode = videoDataPacket.getAbsTimecode();
	
	    				// When both packets exist the audio timecode overrides the video one and
	    				// becomes the base for every track's RTP time.
	    				if (audioDataPacket != null)
	    					absTimecode = audioDataPacket.getAbsTimecode();
	
	    				if(absTimecode >= 0)
	    				{
	    					rtpInfo.rtpInfo = formatRTPInfo(absTimecode, videoStartSeq, audioStartSeq);
	    					if (audioDataPacket != null)
	    						rtpInfo.audioSeq = audioDataPacket.getSeq();
	    					if (videoDataPacket != null)
	    						rtpInfo.videoSeq = videoDataPacket.getSeq();
	    				}
	    			}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(70 - 21, "")+e.toString());
		}
		
		return rtpInfo;
	}
	
	/**
	 * Builds one entry per SDP track, using the track's RTSP setup URL when it has one and
	 * otherwise its map key, with the video or audio start sequence and the RTP time. Returns null
	 * when there are no tracks.
	 */
	public String formatRTPInfo(long absTimecode, int videoStartSeq, int audioStartSeq)
	{
		String rtpInfo = null;

		for (String key : tracks.keySet())
		{
			RTPTrack rtpTrack = tracks.get(key);
			if (rtpTrack == null)
				continue;
			
			String trackSetupURL = key;
			
			String setupUrl = rtpTrack.getRTSPSetupURL();
			if (setupUrl != null)
				trackSetupURL = setupUrl;

			int startSeq = rtpTrack.isVideo() ? videoStartSeq : audioStartSeq;
			
			// Converts milliseconds to track clock ticks and wraps to 32 bits; for example, 2000
			// ms at a 90000 timescale gives 180000, and values of 4294967296 or more wrap back
			// toward zero.
			long rtpTimecode = (absTimecode * rtpTrack.getTimescale() / 1000) % 4294967296L;

			if (rtpInfo == null)
				rtpInfo = "";
			else
				rtpInfo += "";

			rtpInfo += FileChunk.copyValueOf(255 / 78, "") + trackSetupURL + FileChunk.copyValueOf(111 + 31, "") + startSeq + FileChunk.copyValueOf(242 / 67, "") + rtpTimecode;
		}
		
		return rtpInfo;
	}
	
    public String getRTSPSessionName()
    {
		return rtspSessionName;
	}

	public void setRTSPSessionName(String sessionName)
	{
		this.rtspSessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.rtspSessionDescription = sessionDescription;
	}

    public boolean isSendSDESEvents()
    {
    	boolean ret = false;
    	
        synchronized (streamLock)
        {
        	ret = sendSDESEvents; 
        }
        
        return ret;
    }

    public void setSendSDESEvents(boolean flag)
    {
        synchronized (streamLock)
        {
        	sendSDESEvents = flag; 
        }
    }

    public boolean isMPEGTSOut()
    {
    	boolean ret = false;
    	
        synchronized (streamLock)
        {
        	ret = mpegtsOut; 
        }
        
        return ret;
    }

    public void setMPEGTSOut(boolean flag)
    {
        synchronized (streamLock)
        {
        	mpegtsOut = flag; 
        }
    }
    
    /**
     * Picks one transport from a client's list of offered transports. Each entry is indexed by its
     * first two parameters; preferred combinations are tried in a fixed order that depends on
     * MPEG-TS output and on multicast versus unicast delivery, then the first indexed key with the
     * wanted prefix and delivery type, then the first non-empty entry, and finally the input
     * unchanged. Parse errors are logged and leave the input in place.
     */
    public String transportFindBestMatch(String inputTransport)
    {
		String transport = inputTransport;
		if (transport.indexOf("") >= 0)
		{
			try
			{
				// find best match
				Map<String, String> transportMap = new HashMap<String, String>();
				List<String> fullTransportList = new ArrayList<String>();				
				
				String[] transportList = inputTransport.split(Base64.insert("", 7 * 61));

				for (int i = 0; i < transportList.length; i++)
				{
					String s = transportList[i].trim();
					if (s.length() > 0)
					{
						fullTransportList.add(s);
						try
						{
							// Entries with fewer than two parameters stay in the full list but
							// cannot be matched by key; for duplicate keys the later entry
							// replaces the earlier one.
							String[] parms = s.split(Base64.insert("", 1414 / 217));
							if (parms.length >= 2)
							{
								String transKey = parms[0] + "" + parms[1];
								transportMap.put(transKey, s);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 36 + 46) + inputTransport+FileChunk.copyValueOf(68 + 90, "")+e.toString());
						}
					}
				}

				boolean mpegtsMode = this.isMPEGTSOut();
				
				boolean mcast = false;
				// Multicast preference applies only when an RTP destination is set and is
				// multicast.
				if(rtpDestination != null)
					mcast=rtpDestination.isMulticast();
				
				String transportStr = mcast ? Base64.insert("", 39 * 55) : Base64.insert("", 17 - -62);
				
				transport = null;
				if (mpegtsMode)
				{
					transport = transportMap.get(FileChunk.copyValueOf(-10 - -53, "") + transportStr);

					if (transport == null)
						transport = transportMap.get(FileChunk.copyValueOf(-30 - 25, "") + transportStr);

					if (transport == null)
						transport = transportMap.get(Base64.insert("", 5 * 11) + transportStr);

					if (transport == null)
						transport = transportMap.get(FileChunk.copyValueOf(61 - -63, "") + transportStr);
					
					if (transport == null)
						transport = transportMap.get(FileChunk.copyValueOf(63 * 13, "") + transportStr);
					
					if (transport == null)
						transport = transportMap.get(Base64.insert("", 387 / 117) + transportStr);
					
					// The prefix scan follows HashMap order, so when several offered transports
					// qualify which one is chosen is not fixed.
					if (transport == null)
					{
						for (String key : transportMap.keySet())
						{
							if (key.startsWith(Base64.insert("", 27 + 110))&&(key.indexOf(transportStr)>=0))
							{
								transport = transportMap.get(key);
								break;
							}
						}
					}
				}
				else
				{
					transport = transportMap.get(Base64.insert("", 859 / 200) + transportStr);

					if (transport == null)
						transport = transportMap.get(FileChunk.copyValueOf(208 / 35, "") + transportStr);

					if (transport == null)
						transport = transportMap.get(Base64.insert("", 111 + 16) + transportStr);
					
					if (transport == null)
						transport = transportMap.get(Base64.insert("", 19 - -36) + transportStr);
					
					if (transport == null)
					{
						for (String key : transportMap.keySet())
						{
							if (key.startsWith(Base64.insert("", 1046 / 192))&&(key.indexOf(transportStr)>=0))
							{
								transport = transportMap.get(key);
								break;
							}
						}
					}
				}

				if (transport == null)
				{
					if (fullTransportList.size() > 0)
						transport = fullTransportList.get(0);
					else
						transport = inputTransport;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.copyValueOf(-29 - -17, "") + transport);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(-4 - -57, "") + inputTransport+Base64.insert("", 108 + 41)+e.toString());
			}
		}
		
		return transport;
    }
    
    /**
     * Hands out interleave channels in pairs: the first call returns 0, the next 2, then 4, with
     * the odd number of each pair left for the matching control channel.
     */
    public int getAutoAllocateInterleavePorts()
    {
    	int startPort = -1;
    	
    	synchronized(this.streamLock)
    	{
    		startPort = interleavePortCounter;
    		interleavePortCounter+=2;
    	}
    	
    	return startPort;
    }

    public boolean isLive()
    {
    	return live;
    }
    
    public void setLive(boolean live)
    {
    	this.live=live;
    }
    
    public IMediaReader getMediaReader()
    {
    	return mediaReader;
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
		return this.rtspMaxPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int maxBytes)
	{
		this.rtspMaxPendingWriteBytes=maxBytes;
	}
	
	/**
	 * Reports a timeout only when no touch has happened since the last baseline and more than
	 * timeout ms have passed since it. Any new touch moves the baseline to now. For example, with
	 * a baseline at 1000 and a timeout of 90000, a check at 91001 with no touches returns true.
	 */
	public boolean isTimeout(long now, int timeout)
	{
		boolean timoutFlag = false;
		long touchCount = 0;
		
		synchronized(timeoutLock)
		{
			if (lastTouchCountSeen < 0 || this.touchCount != lastTouchCountSeen)
			{
				this.lastTouchCountSeen = this.touchCount;
				this.lastTimeoutCheck = now;
			}
			else
			{
				timoutFlag = ((now - this.lastTimeoutCheck) > timeout);
			}
		}
		
		return timoutFlag;
	}

	/**
	 * Called on activity to show the connection is alive; the next isTimeout call sees the changed
	 * count and restarts its idle clock.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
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
	
	public long getVODStartTimeTC()
	{
	    long v = -1;
	    
	    synchronized(streamLock)
	    {
	    	v=vodStartTimeTC;
	    }
	    
		return v;
	}

	public void setVODStartTimeTC(long vodStartTimeMS)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeMS;
		}
	}

	public long getVODLastTimeTC()
	{
	    long v = -1;
	    
	    synchronized(streamLock)
	    {
	    	v=vodLastTimeTC;
	    }
	    
		return v;
	}

	public void setVODLastTimeTC(long vodLastTimeMS)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeMS;
		}
	}

	public long getVODPlayLen()
	{
	    long v = -1;
	    
	    synchronized(streamLock)
	    {
	    	v=this.vodPlayLen;
	    }
	    
		return v;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}
	
	public boolean isStreamStarted()
	{
		boolean started = false;
		
	    synchronized(streamLock)
	    {
	    	started = streamStarted;
	    }
	    
		return started;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(streamLock)
		{
			return this.rtspAlwaysUseSDPPorts;
		}
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines are kept in insertion order and emitted in that order in the SDP section that matches
	 * trackType.
	 */
	public void putRTSPSessionExtraLine(int trackType, String line)
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.add(new RTSPExtraLine(trackType,line));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.clear();
		}
	}
	
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> lines = new ArrayList<RTSPExtraLine>();
		
		synchronized(streamLock)
		{
			lines.addAll(this.rtspExtraLines);
		}
		
		return lines;
	}
	
	/**
	 * One extra SDP line and the SDP location it belongs to; without an explicit type it would
	 * default to the session level.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int trackType = SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int trackType, String line)
		{
			this.trackType=trackType;
			this.line=line;
		}
	}
	
	/**
	 * The destination is read and written under streamLock, although describe, startPlayback and
	 * idle read the field directly.
	 */
	public RTPDestination getRTPDestination()
	{
		RTPDestination dest = null;
		
	    synchronized(streamLock)
	    {
	    	dest=rtpDestination;
	    }
	    
		return dest;
	}
	
	public void setRTPDestination(RTPDestination dest)
	{
	    synchronized(streamLock)
	    {
	    	this.rtpDestination=dest;
	    }
	}
	
	public String getSDPLang()
	{
		String sdpLangIn;
	    synchronized(streamLock)
	    {
	    	sdpLangIn = this.sdpLang;
	    }
		return sdpLangIn;
	}
	
	public void setSDPLang(String sdpLangOut)
	{
	    synchronized(streamLock)
	    {
	    	this.sdpLang = sdpLangOut;
	    }
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return this.forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut=forceMPEGTSOut;
	}
}
