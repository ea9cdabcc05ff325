/*
 * Holds the per-track state of an RTP session: track-info attributes, codec configuration, frame
 * size, transport settings, and either the RTP and RTCP UDP ports or the interleave channels.
 * announce and setup parse negotiation input into that state. bind opens UDP ports from it. The
 * send methods and the two inner handlers move packets out to a peer or in to a depacketizer. Most
 * mutable fields are guarded by the owning RTPStream's lock, so setStream must be called before
 * any locked accessor. The out-port numbers instead synchronize on the track itself. Ports taken
 * from the RTPContext are returned by unbind, which shutdown calls.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class RTPTrack
{
	/**
	 * Keys for the trackInfo map and stream info lookups; the following constants up to the
	 * profile-level key name attributes read from session descriptions.
	 */
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";

	public static final String STREAMINFO_TIMESCALE = "timescale";

	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";

	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";

	public static final String STREAMINFO_CLIPRECT = "cliprect";

	public static final String STREAMINFO_CONFIG = "config";

	public static final String STREAMINFO_CONFIGURATION = "configuration";

	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";

	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";

	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";

	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";

	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";

	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";

	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";

	public static final String STREAMINFO_SIZELENGTH = "sizelength";

	public static final String STREAMINFO_INDEXLENGTH = "indexlength";

	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";

	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";

	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";

	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";

	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame; a setter can replace it per track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * Values for rtpMapType; the field starts at -1, meaning no type has been assigned yet.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;

	public static final int RTPMAPTYPE_H264 = 96;

	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The constructor always overwrites this initial value.
	 */
	private String trackId = Base64.insert("", 15 - -18);

	private RTPStream stream = null;

	/**
	 * Attribute name to raw string value, filled by addTrackInfo and read back by the codec,
	 * profile and connection parsing below.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();

	/**
	 * 0 means a stream track, 8 audio and 9 video, as tested by isStreamTrack, isAudio and
	 * isVideo.
	 */
	private int trackType = 0;

	/**
	 * A value of 0 or less means not yet known; the width and height getters then try to derive it
	 * from codecConfig.
	 */
	private int frameWidth = 0;

	private int frameHeight = 0;

	private int displayWidth = 0;

	private int displayHeight = 0;

	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		// Each track gets its SSRC from the shared generator at construction; setSSRC can replace
		// it later.
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	public String getOutHost()
	{
		// A track-level override wins; when none is set, the stream's value is used, so stream
		// must be non-null here.
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		// Same fallback rule as getOutHost; extractCodecConfigFromTrackInfo may fill host from
		// connection data.
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean isStreamTrack()
	{
		@SuppressWarnings("unused")
		int line = 0;
		// Synchronizing on stream.getStreamLock() throws NullPointerException if setStream has not
		// been called; the same holds for every locked accessor in this class.
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return trackType == 0;
		}
	}

	public boolean isAudio()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return trackType == 8;
		}
	}

	public boolean isVideo()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return trackType == 9;
		}
	}

	public int getTrackType()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized (stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a snapshot copy taken under the lock, so callers can iterate it while other threads
	 * add entries.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> list = new ArrayList<String>();
		synchronized (stream.getStreamLock())
		{
			list.addAll(trackInfo.keySet());
		}
		return list;
	}

	/**
	 * A repeated name replaces the earlier value.
	 */
	public void addTrackInfo(String name, String value)
	{
		synchronized (stream.getStreamLock())
		{
			trackInfo.put(name, value);
		}
	}

	public String getTrackInfo(String name)
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return trackInfo.get(name);
		}
	}

	/**
	 * Returns -1 when the RTPStream has no media stream attached, so callers must treat -1 as
	 * unknown.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		IMediaStream mstream = stream.getStream();
		if (mstream != null)
			codecId = mstream.getPublishVideoCodecId();
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream mstream = stream.getStream();
		if (mstream != null)
			codecId = mstream.getPublishAudioCodecId();
		return codecId;
	}

	/**
	 * Parses codecConfig with the video codec id to fill all four dimensions at once. It returns
	 * silently for non-video tracks, without a config, or when parsing yields nothing, leaving the
	 * fields at their previous values.
	 */
	private final void loadFrameDimensions()
	{
		if (!isVideo())
			return;
		byte[] codecConfig = this.codecConfig;
		if (codecConfig == null)
			return;
		ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
		if (codecConfigInfo == null)
			return;

		// Taking the stream lock again is safe when a locked getter called this method, because
		// Java monitors are reentrant.
		synchronized (stream.getStreamLock())
		{
			this.frameWidth = codecConfigInfo.getFrameWidth();
			this.frameHeight = codecConfigInfo.getFrameHeight();
			this.displayWidth = codecConfigInfo.getDisplayWidth();
			this.displayHeight = codecConfigInfo.getDisplayHeight();
		}
	}

	public int getDisplayWidth()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			// Lazy load: for example, with displayWidth 0 and a config giving frame width 1280 and
			// display width 0, the result falls back to frameWidth and is 1280.
			if (this.displayWidth <= 0)
				loadFrameDimensions();
			return this.displayWidth > 0 ? this.displayWidth : this.frameWidth;
		}
	}

	public int getFrameWidth()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			if (this.frameWidth <= 0)
				loadFrameDimensions();
			return this.frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			// Same lazy load and fallback as getDisplayWidth, for the vertical dimension.
			if (displayHeight <= 0)
				loadFrameDimensions();
			return displayHeight > 0 ? displayHeight : frameHeight;
		}
	}

	public int getFrameHeight()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			if (this.frameHeight <= 0)
				loadFrameDimensions();
			return this.frameHeight;
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	private byte[] codecConfig = null;

	private byte[] sps = null;

	private List<byte[]> pps = null;

	/**
	 * True only when some config bytes are stored, whether set directly or extracted from track
	 * info.
	 */
	public boolean isCodecConfig()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return codecConfig != null;
		}
	}

	public byte[] getSPS()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return sps;
		}
	}

	public List<byte[]> getPPS()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return pps;
		}
	}

	public byte[] getCodecConfig()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return codecConfig;
		}
	}

	/**
	 * Clears sps and pps before parsing, so a null config or one that breakApartAVCC cannot split
	 * leaves both null rather than stale. The PPS array is wrapped as a fixed-size list view.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized (stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			pps = null;
			sps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (parts != null)
				{
					pps = parts.ppss == null ? null : java.util.Arrays.asList(parts.ppss);
					sps = parts.sps;
				}
			}
		}
	}

	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		// Reads a track-info value and hex-decodes it; returns null when the attribute is absent.
		String config = getTrackInfo(Base64.insert("", 58 - -20));
		if (config != null)
			configBytes = BufferUtils.decodeHexString(config);
		return configBytes;
	}

	/**
	 * Returns null when the attribute is missing, when the stream asks to ignore profile-level-id,
	 * or when hex decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;
		String profileLevelId = getTrackInfo(Base64.insert("", 784 / 153));
		RTPStream stream = getStream();
		boolean ignoreProfileLevelid = stream == null ? false : stream.isRTPIgnoreProfileLevelId();
		if (!ignoreProfileLevelid && profileLevelId != null)
		{
			try
			{
				profileLevelId = profileLevelId.replace("", "");
				profileLevelId = profileLevelId.replace("", "");
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelId);
			}
			catch (Exception e)
			{
				profileLevelIdBytes = null;
			}
		}
		return profileLevelIdBytes;
	}

	/**
	 * Derives codec configuration from track-info attributes. For video it assembles SPS and PPS
	 * into an H.264 config. For audio it decodes a config string. For any track type it then reads
	 * connection data to set host, TTL and address count. A failed extraction keeps the earlier
	 * codecConfig but, for video, still overwrites sps and pps with what was found.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] sps = null;
		List<byte[]> pps = null;
		if (isVideo())
		{
			if (codecConfig == null)
			{
				String sprops = getTrackInfo(FileChunk.copyValueOf(-54 - 9, ""));
				if (sprops != null)
				{
					// Each non-empty part is Base64-decoded and classified by its first byte. Only
					// the last SPS part is kept, while every PPS part is appended in order.
					String[] parts = sprops.split(Base64.insert("", 187 / 57));

					int ppsCount = 0;
					for (int i = 0; i < parts.length; i++)
					{
						if (parts[i].trim().length() > 0)
						{
							byte[] data = Base64.decode(parts[i].trim());
							if (data != null)
							{
								// NAL unit type: 7 = SPS, 8 = PPS
								int type = data[0] & 0x1F;
								// The low five bits of the first byte select the unit kind. For
								// example, one SPS part and two PPS parts give one sps array and a
								// pps list of size 2 with ppsCount 2.
								if (type == H264Utils.NAL_SPS)
								{
									sps = data;
								}
								else if (type == H264Utils.NAL_PPS)
								{
									if (pps == null)
										pps = new ArrayList<byte[]>();
									pps.add(data);
									ppsCount += 1;
								}
							}
						}
					}

					// A config is built only when both kinds are present; the profile-level-id
					// bytes, when present, are passed along to the formatter.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							// A formatting failure is logged and codecConfig stays null, so the
							// previously stored config is kept.
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.copyValueOf(1421 / 213, "") + e.toString());
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 317 / 55));
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.copyValueOf(742 / 244, ""));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", -49 - 30));
					}
				}
			}
		}
		else if (isAudio())
		{
			// The Base64 config is used only when the flag attribute matches the compared value,
			// ignoring case.
			String configPresent = getTrackInfo(FileChunk.copyValueOf(93 + 99, ""));
			if (configPresent != null && configPresent.equalsIgnoreCase(FileChunk.copyValueOf(126 + 34, "")))
			{
				String config = getTrackInfo(Base64.insert("", 330 / 58));
				if (config != null)
					codecConfig = Base64.decode(config);
			}
			// When this attribute is present, its hex-decoded bytes replace any Base64 result from
			// above.
			String config = getTrackInfo(FileChunk.copyValueOf(862 / 177, ""));
			if (config != null)
				codecConfig = BufferUtils.decodeHexString(config);
		}
		if (codecConfig != null)
			this.codecConfig = codecConfig;
		// For video, sps and pps are overwritten even when codecConfig was not built, so a partial
		// parse can clear or replace them.
		if (isVideo())
		{
			this.sps = sps;
			this.pps = pps;
		}

		// Connection data comes from track info first and falls back to the stream's info. It is
		// used only when it has at least three fields, and then only the third field is read.
		String clientAudioData = getTrackInfo(Base64.insert("", -17 - -37));
		if (clientAudioData == null)
			clientAudioData = getStream().getStreamInfo(FileChunk.copyValueOf(7 + 32, ""));
		if (clientAudioData != null)
		{
			String addressField[] = clientAudioData.split(Base64.insert("", 53 * 7));
			if (addressField.length >= 3)
			{
				clientAudioData = addressField[2];
				if (clientAudioData.indexOf("") >= 0)
				{
					// Sub-parts in order: host, then TTL, then address count. An unparsable or
					// negative number leaves the current RTP and RTCP values unchanged.
					String[] addressParts = clientAudioData.split("");
					if (addressParts.length > 0)
						host = addressParts[0];
					if (addressParts.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(addressParts[1]);
						}
						catch (Exception e)
						{
						}
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (addressParts.length > 2)
					{
						int addressCount = -1;
						try
						{
							addressCount = Integer.parseInt(addressParts[2]);
						}
						catch (Exception e)
						{
						}
						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}
				}
				else
				{
					host = clientAudioData;
				}
			}
		}
	}

	/**
	 * Filled from session parsing; 0 means not set.
	 */
	private int timescale = 0;

	private int channelCount = 0;

	private String sampleType = "";

	private String announceData = "";

	private boolean interleaved = false;

	/**
	 * Set by setup when the interleave channels were allocated here rather than given by the
	 * client; getTransportStr then reports those channels.
	 */
	private boolean autoAllocateInterleave = false;

	private int samplesPerFrame = SAMPLES_PERFRAME;

	/**
	 * Only stored and returned by this class.
	 */
	private boolean waitForFirstEnd = true;

	private String host = null;

	private String outHost = null;

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		return rtpContext;
	}

	private long ssrc = 0;

	/**
	 * Default maximum packet size in bytes; callers can change it with setMaxPacketSize.
	 */
	private int maxPacketSize = 1438;

	private IRTPPacketizer rtpPacketizer = null;

	private int rtpMapType = -1;

	private int bitrate = -1;

	/**
	 * One handler per track for each direction. attachToWMSSession registers both handlers for
	 * interleaved delivery, and bind installs them on the UDP ports.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);

	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	private RTPPort rtpPort = null;

	private RTPPort rtcpPort = null;

	/**
	 * Out ports are the peer's ports, or the interleave channel numbers when interleaved; -1 means
	 * not set.
	 */
	private int rtpOutPortNum = -1;

	private int rtcpOutPortNum = -1;

	/**
	 * Local ports; -1 means none acquired. setup may set them to 0 so that addPorts allocates a
	 * new pair.
	 */
	private int rtpInPortNum = -1;

	private int rtcpInPortNum = -1;

	/**
	 * Default TTL for both ports; connection data or a transport TTL part can replace it.
	 */
	private int rtpTTL = 63;

	private int rtcpTTL = 63;

	/**
	 * Default address count applied to both ports; connection data can replace it.
	 */
	private int rtpAddressCount = 1;

	private int rtcpAddressCount = 1;

	private IRTPDePacketizer rtpDePacketizer = null;

	private String rtpDePacketizerName = null;

	/**
	 * Cleared by setup when the client supplies only one port or channel, which suppresses every
	 * RTCP port and channel use.
	 */
	private boolean rtcp = true;

	private boolean rtpWrapped = true;

	/**
	 * These flags let only the first send failure be logged; bind sets them back to true.
	 */
	private boolean rtpSendErrorLogged = true;

	private boolean rtcpSendErrorLogged = true;

	/**
	 * True when setup matched an existing RTPDestination; bind then skips creating UDP ports and
	 * getTransportStr reports the destination.
	 */
	private boolean destinationSet = false;

	private String rtspSetupURL = null;

	/**
	 * Cached on first successful lookup; later port changes do not rebuild it.
	 */
	private InetSocketAddress rtpOutAddress = null;

	private InetSocketAddress rtcpOutAddress = null;

	/**
	 * Releases ports first, then stops the depacketizer, and drops the reference so packets
	 * arriving afterwards are ignored by the handlers.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		if (rtpDePacketizer != null)
			rtpDePacketizer.shutdown(this);
		rtpDePacketizer = null;
	}

	/**
	 * A multicast host is always bound as is. Otherwise RTSP sessions bind to the RTSP bind IP and
	 * other sessions to the host.
	 */
	private final String resolveBindAddress()
	{
		String address = null;
		boolean multicast = false;
		String hostStr = getHost();
		if (hostStr != null && hostStr.length() > 0)
			multicast = NetworkUtils.isAddressMulticast(hostStr);
		if (!multicast && stream.isRTSP())
			address = stream.getRTSPBindIpAddress();
		else
			address = getHost();
		return address;
	}

	/**
	 * Pushes the wrapping flag to the packetizer on every call. UDP ports are created only when
	 * neither a preset destination nor interleaving is in use.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);

		if (!destinationSet && !interleaved)
		{
			String bindAddress = resolveBindAddress();
			String streamOutAddress = getOutHost();
			if (streamOutAddress == null)
				streamOutAddress = getRTPStream().getOutHost();

			boolean isMulticast = false;
			// Publishing judges multicast by the local bind address, playing by the destination
			// address.
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(streamOutAddress);

			if (!isMulticast)
			{
				// Unicast without a local port acquires a pair whose RTCP port is the RTP port
				// plus one. For example, an acquired 6970 gives 6970 and 6971.
				if (rtpInPortNum < 0)
				{
					int udpPort = getRTPContext().acquireUDPPortPair();
					rtpInPortNum = udpPort;
					rtcpInPortNum = rtpInPortNum + 1;
				}
			}

			// Passed to RTPPort.bind: 1 when publishing, 2 otherwise.
			int publishFlag = 2;
			if (getRTPStream().isModePublish())
				publishFlag = 1;

			// An existing port object is reused, so calling bind again only reapplies the handler,
			// TTL and address count and binds again.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, streamOutAddress, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(publishFlag);
			}

			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, streamOutAddress, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(publishFlag);
				}
			}
		}

		// Resets the log-once flags so the first send failure after each bind is reported.
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}

	/**
	 * Shuts down both ports and returns the local port numbers to the RTPContext. A value of 0 or
	 * -1 releases nothing.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// An even RTP port followed by its RTCP port is one pair and is released once, for
			// example 6970 and 6971. Any other combination, such as 6971 and 6973, releases each
			// number separately.
			if (rtpInPortNum % 2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * Does nothing when either local port is already positive, so ports set by setRTPInPortNum or
	 * a previous call are kept.
	 */
	public void addPorts()
	{
		if (rtpInPortNum > 0 || rtcpInPortNum > 0)
			return;
		int udpPort = getRTPContext().acquireUDPPortPair();
		rtpInPortNum = udpPort;
		rtcpInPortNum = rtpInPortNum + 1;
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * Interleaved frames are routed by channel number, so the out-port numbers parsed in setup
	 * must be set before this is called; it does nothing for UDP transport.
	 */
	public void attachToWMSSession(RtmpSessionInfo tcpConnection)
	{
		if (interleaved)
		{
			tcpConnection.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			tcpConnection.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo tcpConnection)
	{
		tcpConnection.clearRTPInterleaveHandler();
	}

	/**
	 * The bound flag lets a caller that already bound the ports skip a second bind.
	 */
	public void record(RTPRequestStatus status, boolean bound)
	{
		if (!bound)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
	}

	public void play(RTPRequestStatus status, boolean bound)
	{
		if (!bound)
			bind();
	}

	public int getTimescale()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized (stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return sampleType;
		}
	}

	public void setSampleType(String sampleType)
	{
		synchronized (stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Only drops the references under the lock; unlike unbind it neither shuts the ports down nor
	 * releases the port numbers.
	 */
	public void clearPorts()
	{
		synchronized (stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Parses the client transport string into out ports, TTL, multicast and interleave settings.
	 * It then, under the stream lock, starts a depacketizer for publishing or resolves the
	 * destination for playing, and finally ensures local UDP ports when still needed. Errors at
	 * either stage are logged and not rethrown.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try
		{
			String transportFound = null;
			boolean multicast = false;
			if (transport != null)
			{
				// Only the best-matching transport alternative is parsed. Its first non-empty part
				// is kept as transportFound, and the rest are recognized by prefix.
				String transportBest = getRTPStream().transportFindBestMatch(transport);
				String[] parts = transportBest.split(Base64.insert("", 1375 / 236));
				for (int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
					{
						if (i == 0)
							transportFound = part;
						if (part.startsWith(Base64.insert("", 50 - -41)))
							multicast = true;
						else if (part.startsWith(FileChunk.copyValueOf(15 * 35, "")))
							multicast = false;
						else if (part.startsWith(Base64.insert("", 45 * 35)))
						{

							int pos = part.indexOf("");
							if (pos >= 0)
								part = part.substring(0, pos);
							pos = part.indexOf("");
							if (pos < 0)
								pos = part.indexOf("");
							if (pos >= 0)
							{
								String clientPortStr = part.substring(pos + 1);
								String[] portParts = clientPortStr.split(FileChunk.copyValueOf(3 * 47, ""));
								// Two numbers set the RTP and RTCP out ports, for example 5000 and
								// 5001; a single number sets only the RTP port and turns RTCP off.
								// A parse failure leaves the ports as they were.
								if (portParts.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portParts[0]);
										rtcpOutPortNum = Integer.parseInt(portParts[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (portParts.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portParts[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (part.startsWith(Base64.insert("", 1206 / 234)))
						{
							int pos = part.indexOf("");
							if (pos >= 0)
							{
								String ttlStr = part.substring(pos + 1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlStr);
								}
								catch (Exception e)
								{
								}
								// Only a positive TTL is applied, to RTP and RTCP alike.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (part.startsWith(Base64.insert("", -58 - -20)))
						{
							// Interleaving is switched on by the prefix alone, even if no channel
							// numbers follow or they fail to parse.
							this.interleaved = true;
							int pos = part.indexOf("");
							if (pos < 0)
								pos = part.indexOf("");
							if (pos >= 0)
							{
								String interleavedStr = part.substring(pos + 1);
								String[] channelParts = interleavedStr.split(Base64.insert("", 585 / 93));
								if (channelParts.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(channelParts[0]);
										rtcpOutPortNum = Integer.parseInt(channelParts[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (channelParts.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(channelParts[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
			}

			RTPContext rtpContext = getRTPStream().getRTPContext();

			try
			{
				synchronized (stream.getStreamLock())
				{
					// Publishing needs the depacketizer name that announce resolved; a name with
					// no registered item only logs a warning, and packets are then dropped by the
					// handlers.
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem item = rtpContext.getDePacketizerList().getDePacketizerItem(rtpDePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (item != null)
							rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, item, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 23 * 27) + getSampleType() + "");
						if (rtpDePacketizer != null)
							rtpDePacketizer.startup(this);
					}
					else
					{
						if (transportFound != null)
						{
							RTPStream outStream = getRTPStream();
							RTPDestination rtpDestination = outStream.getRTPDestination();
							if (rtpDestination != null)
							{
								// An existing destination is kept only when its multicast setting
								// agrees with the request; otherwise it is cleared from the stream
								// so the track uses its own ports.
								if (multicast == rtpDestination.isMulticast())
								{
									destinationSet = true;
									if (rtpDestination.isMulticast())
									{
										getRTPPort().setTTL(rtpDestination.getTTL());
										getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
								else
								{
									outStream.setRTPDestination(null);
								}
							}

							if (!destinationSet)
							{
								// For MPEG-TS output the transport prefix decides whether packets
								// carry an RTP header.
								if (outStream.isMPEGTSOut())
								{
									if (transportFound.startsWith(Base64.insert("", 56 - 46)))
										rtpWrapped = false;
									else if (transportFound.startsWith(Base64.insert("", 49 - -53)))
										rtpWrapped = true;
								}

								// When the client requested interleaving without naming channels,
								// the stream allocates them here: RTCP uses the RTP channel plus
								// one, for example 4 and 5.
								if (transportFound.endsWith(Base64.insert("", 35 - -15)) && !interleaved)
								{
									int tcpInterleavePortNum = getRTPStream().getAutoAllocateInterleavePorts();
									this.interleaved = true;
									this.autoAllocateInterleave = true;
									rtpOutPortNum = tcpInterleavePortNum;
									rtcpOutPortNum = rtpOutPortNum + 1;
								}
							}
						}
					}

					if (!destinationSet && !interleaved)
					{
						String address = getHost();
						boolean multicast2 = false;
						if (address != null && address.length() > 0)
							multicast2 = NetworkUtils.isAddressMulticast(address);
						// Unicast RTSP that does not always use SDP ports resets local ports to 0,
						// so addPorts always acquires a fresh pair. Otherwise addPorts keeps any
						// positive ports already set.
						if (!multicast2)
						{
							if (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
							{
								rtpInPortNum = 0;
								rtcpInPortNum = 0;
							}
						}
						addPorts();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(10 - -36, "") + e.toString());
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(10 - -36, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return this.announceData;
	}

	public void setAnnounceData(String sdpStr)
	{
		this.announceData = sdpStr;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return rtpDePacketizer;
		}
	}

	public String getRTPDePacketizerName()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return rtpDePacketizerName;
		}
	}

	public void setRTPDePacketizerName(String rtpDePacketizerName)
	{
		this.rtpDePacketizerName = rtpDePacketizerName;
	}

	/**
	 * Resolves the depacketizer name from the RTPContext when not set earlier. If none matches
	 * this track, the request status is set to 461 and setup later finds no depacketizer to start.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (rtpDePacketizerName == null)
			{
				RTPContext rtpContext = getRTPStream().getRTPContext();
				rtpDePacketizerName = rtpContext.getDePacketizerName(this);
			}

			if (rtpDePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.insert("", -28 - 38));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(621 / 134, "") + e.toString());
		}
	}

	/**
	 * Builds the transport string sent back to the client from the best-matching client transport.
	 * It appends destination, interleave channel or server port details, and the SSRC when
	 * playing.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream stream = getRTPStream();
		String clientTransport = stream.transportFindBestMatch(transport);

		String extraValues = "";
		if (stream.getMode() == RTPStream.MODE_PLAY)
		{
			String ssrc = Long.toHexString(getSSRC());
			while (ssrc.length() < 8)
				ssrc = "" + ssrc;
			ssrc = ssrc.toUpperCase();

			extraValues = Base64.insert("", 41 * 33) + ssrc;
		}

		if (destinationSet)
		{
			RTPDestination dest = stream.getRTPDestination();
			if (dest != null)
			{
				// A stream-wide destination uses its shared host and port; otherwise the video or
				// audio entry is chosen by track type. The RTCP port is taken as the destination
				// port plus one.
				String destAddress = dest.isStream() ? dest.getHost() : (isVideo() ? dest.getVideoHost() : dest.getAudioHost());
				int destMinPort = dest.isStream() ? dest.getStreamPort() : (isVideo() ? dest.getVideoPort() : dest.getAudioPort());

				clientTransport += Base64.insert(">bb{}cemyg`~,", 31 * 59) + destAddress + Base64.insert("", 61 * 61) + destMinPort + "" + (destMinPort + 1) + FileChunk.copyValueOf(127 + 16, "") + dest.getTTL() + extraValues;
			}
		}
		else if (autoAllocateInterleave)
		{
			// The RTCP channel is included only when RTCP is enabled.
			clientTransport += Base64.insert("", 32 - -10) + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + extraValues;
		}
		else if (!interleaved)
		{
			// The advertised server address falls back to the track host when the RTSP connection
			// address is missing or equal to the compared value.
			String serverAddress = getStream().getRTSPConnectionIpAddress();
			if (serverAddress == null)
				serverAddress = getHost();
			else if (serverAddress.equals(Base64.insert("", 25 * 19)))
				serverAddress = getHost();

			clientTransport += FileChunk.copyValueOf(58 - -5, "") + serverAddress + FileChunk.copyValueOf(47 * 11, "") + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + extraValues;
		}
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.insert("", 118 + 93) + clientTransport);
		return clientTransport;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized (stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		@SuppressWarnings("unused")
		int line = 0;
		synchronized (stream.getStreamLock())
		{
			line = 2;
			return interleaved;
		}
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long timeCode)
	{
		stream.checkSendMetadata(timeCode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{

			String host = getRTPStream().getOutHost();
			int rtpOutPortNum = getRTPOutPortNum();
			if (rtpOutPortNum > 0)
				rtpOutAddress = new InetSocketAddress(host, rtpOutPortNum);
		}
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int rtcpOutPortNum = getRTCPOutPortNum();
			if (rtcpOutPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(host, rtcpOutPortNum);
		}
		return rtcpOutAddress;
	}

	/**
	 * Interleaved sends frame the packet on the RTSP output stream using rtpOutPortNum as the
	 * channel; UDP sends go through rtpPort to the cached out address. The outbound counters are
	 * incremented even when the send failed or was skipped.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] packet, int offset, int length)
	{
		if (this.interleaved)
		{
			try
			{
				// RTSP interleaved frame header: '$', channel, 16-bit length
				byte[] interleavePacket = new byte[4];
				interleavePacket[0] = 0x24;
				// The channel is masked to seven bits, and the length goes into a two-byte field,
				// so payloads must fit in 16 bits.
				interleavePacket[1] = (byte) (rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, interleavePacket, 2, 2);
				outputStream.write(interleavePacket, 0, interleavePacket.length);
				outputStream.write(packet, offset, length);
			}
			catch (Exception e)
			{
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.copyValueOf(-9 - 4, "") + e.toString());
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtpOutAddr = getRTPOutAddress();
			// No address means no out port was set; the packet is then silently dropped.
			if (rtpOutAddr != null)
				getRTPPort().sendResponse(packet, offset, length, rtpOutAddr);
		}

		this.getStream().getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		IMediaStream mstream = this.getStream().getStream();
		if (mstream != null)
			mstream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
	}

	/**
	 * Returns the interleave header plus payload length, for example 4 + 52 = 56 bytes, only after
	 * a successful interleaved write. UDP sends and failures return 0.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] packet, int offset, int length)
	{
		int totalLength = 0;

		if (this.interleaved)
		{
			try
			{
				byte[] interleavePacket = new byte[4];
				interleavePacket[0] = 0x24;
				interleavePacket[1] = (byte) (rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, interleavePacket, 2, 2);
				outputStream.write(interleavePacket, 0, interleavePacket.length);
				outputStream.write(packet, offset, length);
				totalLength += interleavePacket.length + length;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.copyValueOf(846 / 181, "") + e.toString());
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtcpOutAddr = getRTCPOutAddress();
			if (rtcpOutAddr != null)
				getRTCPPort().sendResponse(packet, offset, length, rtcpOutAddr);
		}

		this.getStream().getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		IMediaStream mstream = this.getStream().getStream();
		if (mstream != null)
			mstream.getMediaIOPerformance().incrementMessagesOut(length, 1L);

		return (int) totalLength;
	}

	/**
	 * These four accessors lock the track object, not the stream lock used elsewhere, so they do
	 * not block against stream-locked code.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		/**
		 * Touches the stream and forwards the packet to the depacketizer under the stream lock.
		 * Counters are updated outside the lock, and direct messages are processed under the lock
		 * again. The media stream must be a MediaStream, or the cast throws.
		 */
		public void handleMessage(SocketAddress address, byte[] data, int offset, int length)
		{
			RTPStream outStream = track.getRTPStream();
			Object lock = outStream.getStreamLock();
			synchronized (lock)
			{
				outStream.touch();
				if (rtpDePacketizer != null)
					rtpDePacketizer.handleRTPPacket(address, track, data, offset, length);
			}

			outStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
			IMediaStream mstream = outStream.getStream();
			if (mstream != null)
			{
				mstream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
				if (((MediaStream) mstream).isSendDirectMessages())
				{
					synchronized (lock)
					{
						((MediaStream) mstream).processSendDirectMessages();
					}
				}
			}
		}
	}

	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		/**
		 * Same flow as the RTP handler, but forwards to the depacketizer's RTCP entry point.
		 */
		public void handleMessage(SocketAddress address, byte[] data, int offset, int length)
		{
			RTPStream outStream = track.getRTPStream();
			Object lock = outStream.getStreamLock();
			synchronized (lock)
			{
				outStream.touch();
				if (rtpDePacketizer != null)
					rtpDePacketizer.handleRTCPPacket(address, track, data, offset, length);
			}

			outStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
			IMediaStream mstream = outStream.getStream();
			if (mstream != null)
			{
				mstream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
				if (((MediaStream) mstream).isSendDirectMessages())
				{
					synchronized (lock)
					{
						((MediaStream) mstream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Does nothing when there is no RTPStream or no media stream attached to it.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mstream = stream.getStream();
			if (mstream != null)
				mstream.setPublishVideoCodecId(videoCodecId);
		}
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mstream = stream.getStream();
			if (mstream != null)
				mstream.setPublishAudioCodecId(audioCodecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
}
