package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Shared depacketizer helpers: locking onto one RTP source by SSRC and IP, RTP padding and
 * extension skipping, and codec ids that are set once.
 */
public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	public static final String PROP_RTCPEVENTHANDLER = "rtpDePacketizerRTCPEventHandler";
	public static final long SSRC_SWITCH_TIMEOUT = 2000;
	public static final long RTCP_WARNING_INTERVAL = 10000;

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem dePacketizerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = null;
	protected boolean debugLog = false;

	private long rtpSSRC = -1;
	private InetAddress rtpIpAddr = null;
	private long rtpSSRCLastTime = -1;
	private long rtcpWarningLastTime = -1;
	private boolean audioCodecIdSet = false;
	private boolean videoCodecIdSet = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.dePacketizerItem = dePacketizerItem;
		// Properties are copied from the item only when still empty, so properties given through
		// setProperties before init are kept.
		if (dePacketizerItem != null && this.properties.isEmpty())
			WMSProperties.cloneProperties(dePacketizerItem.getProperties(), this.properties);
		this.debugLog = this.properties.getPropertyBoolean("debugLog", this.debugLog);
		// Each init creates a new RTCPHandler, which replaces any earlier one and its listeners.
		this.rtcpHandler = new RTCPHandler(this);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	private static long readLong32(byte[] buffer, int offset)
	{
		// Big-endian unsigned 32-bit read. The first byte is widened to long so the result stays
		// non-negative.
		return ((long)(buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16) | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	private static InetAddress addressOf(SocketAddress address)
	{
		return (address instanceof InetSocketAddress) ? ((InetSocketAddress)address).getAddress() : null;
	}

	protected boolean checkRTPSSRC(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		// Packets under 12 bytes, or with an RTP version other than 2, are rejected.
		if (length < 12 || ((buffer[offset] >> 6) & 0x03) != 2)
			return false;
		RTPStream rtpStream = track.getRTPStream();
		// Without a stream, the SSRC check is on and the IP check is off.
		boolean checkSSRC = rtpStream == null || rtpStream.isCheckSSRC();
		boolean checkIpAddr = rtpStream != null && rtpStream.isCheckIpAddr();
		long ssrc = readLong32(buffer, offset + 8);
		InetAddress ipAddr = addressOf(address);
		long now = System.currentTimeMillis();

		boolean same = true;
		if (checkSSRC && this.rtpSSRC != -1 && this.rtpSSRC != ssrc)
			same = false;
		if (checkIpAddr && this.rtpIpAddr != null && ipAddr != null && !this.rtpIpAddr.equals(ipAddr))
			same = false;

		// A different source is accepted only after the current one has been silent for more than
		// SSRC_SWITCH_TIMEOUT ms. Every accepted packet restarts that timer.
		if (same || (now - this.rtpSSRCLastTime) > SSRC_SWITCH_TIMEOUT)
		{
			if (!same)
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info("RTP source changed: " + this.rtpSSRC + "/" + this.rtpIpAddr + " to " + ssrc + "/" + ipAddr + " (" + track.getTrackId() + ")");
			this.rtpSSRC = ssrc;
			if (ipAddr != null)
				this.rtpIpAddr = ipAddr;
			this.rtpSSRCLastTime = now;
			return true;
		}
		if (this.debugLog)
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).debug("RTP packet of other source dropped: " + ssrc + "/" + ipAddr + " (" + track.getTrackId() + ")");
		return false;
	}

	protected boolean checkRTCPSSRC(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (length < 8 || ((buffer[offset] >> 6) & 0x03) != 2)
			return false;
		RTPStream rtpStream = track.getRTPStream();
		boolean checkSSRC = rtpStream == null || rtpStream.isCheckSSRC();
		boolean checkIpAddr = rtpStream != null && rtpStream.isCheckIpAddr();
		// RTCP is checked against the locked source but never changes it. The SSRC is at bytes 4
		// to 7.
		if (checkSSRC && this.rtpSSRC != -1 && this.rtpSSRC != readLong32(buffer, offset + 4))
			return false;
		InetAddress ipAddr = addressOf(address);
		if (checkIpAddr && this.rtpIpAddr != null && ipAddr != null && !this.rtpIpAddr.equals(ipAddr))
			return false;
		return true;
	}

	protected void checkRTCPMissingWarning()
	{
		long now = System.currentTimeMillis();
		// Logs at most one warning every 10 seconds.
		if (this.rtcpWarningLastTime == -1 || (now - this.rtcpWarningLastTime) > RTCP_WARNING_INTERVAL)
		{
			this.rtcpWarningLastTime = now;
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn("RTP packets dropped: no RTCP sender report to synchronize the timecodes yet");
		}
	}

	protected int removeRTPPadding(byte[] buffer, int offset, int length)
	{
		// The padding bit is 0x20, and the last byte gives the padding count. Zero or a count
		// larger than the payload is ignored. For example, length 100 with a last byte of 4 gives
		// 96.
		if (length > 12 && (buffer[offset] & 0x20) != 0)
		{
			int padding = buffer[offset + length - 1] & 0xff;
			if (padding > 0 && padding <= length - 12)
				return length - padding;
		}
		return length;
	}

	protected int skipRTPExtensions(byte[] buffer, int offset, int length, int headerSize)
	{
		// A 12-byte header plus 4 bytes per CSRC. The extension bit adds 4 bytes plus extLen
		// words. For example, 2 CSRCs and extLen 3 give 12+8+4+12 = 36. The result is capped at
		// length.
		int ret = headerSize + 4 * (buffer[offset] & 0x0f);
		if ((buffer[offset] & 0x10) != 0 && ret + 4 <= length)
		{
			int extLen = ((buffer[offset + ret + 2] & 0xff) << 8) | (buffer[offset + ret + 3] & 0xff);
			ret += 4 + 4 * extLen;
		}
		return Math.min(ret, length);
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		// Only the first call per depacketizer takes effect.
		if (!this.audioCodecIdSet)
		{
			track.setPublishAudioCodecId(codecId);
			this.audioCodecIdSet = true;
		}
	}

	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!this.videoCodecIdSet)
		{
			track.setPublishVideoCodecId(codecId);
			this.videoCodecIdSet = true;
		}
	}

	protected void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		try
		{
			RTPStream rtpStream = track.getRTPStream();
			IApplicationInstance appInstance = rtpStream == null ? null : rtpStream.getAppInstance();
			if (appInstance == null)
				return;
			// The handler from the application properties may receive a timecode provider, be
			// registered as a listener, or both. Without an application instance nothing is
			// registered.
			Object handler = appInstance.getProperties().getProperty(PROP_RTCPEVENTHANDLER);
			if (handler instanceof RTCPEventHandlerGeneric)
				((RTCPEventHandlerGeneric)handler).setTimecodeProvider(timecodeProvider);
			if (handler instanceof IRTCPEventNotify)
				rtcpHandler.addEventListener((IRTCPEventNotify)handler);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error("setupAppInstanceRTCPEventHandler: " + e.toString());
		}
	}
}
