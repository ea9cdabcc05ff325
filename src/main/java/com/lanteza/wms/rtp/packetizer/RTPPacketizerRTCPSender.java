/*
 * Builds and sends periodic RTCP sender reports for a packetizer's track. Each report is a 28-byte
 * sender report followed by a source description whose CNAME is made from the SSRC. Its times come
 * from the wall clock and the track timecode, and its counts from the packetizer's packet and
 * octet counters. sendRTCP sends at most one report per interval, which init reads from the
 * application's RTP properties with a 5000 ms default.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final String PROP_INTERVAL = "rtcpSenderReportInterval";
	public static final long NTP_EPOCH_OFFSET = 2208988800L; // seconds 1900-01-01 to 1970-01-01

	protected IApplicationInstance appInstance = null;
	protected RTPSession rtpSession = null;
	protected IRTPPacketizer packetizer = null;
	protected long interval = 5000;
	protected long lastSendTime = -1;

	public RTPPacketizerRTCPSender()
	{
	}

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.packetizer = packetizer;
		if (appInstance != null && appInstance.getRTPProperties() != null)
			this.interval = appInstance.getRTPProperties().getPropertyLong(PROP_INTERVAL, this.interval);
	}

	/**
	 * Writes the low 32 bits of value big-endian, so any higher bits are dropped.
	 */
	private static void putInt(byte[] buf, int pos, long value)
	{
		buf[pos] = (byte)((value >> 24) & 0xff);
		buf[pos + 1] = (byte)((value >> 16) & 0xff);
		buf[pos + 2] = (byte)((value >> 8) & 0xff);
		buf[pos + 3] = (byte)(value & 0xff);
	}

	public byte[] buildSenderReport(IRTPPacketizer packetizer, RTPTrack rtpTrack, long timecode, long now)
	{
		long ssrc = rtpTrack.getSSRC();
		byte[] cname = ("ssrc" + ssrc).getBytes();

		// The chunk holds the SSRC, the item type and length bytes, the name, and at least one
		// zero terminator byte, rounded up to a multiple of four. For example, ssrc12345 gives
		// 4+2+9+1 = 16, an SDES of 20 bytes and a 48-byte buffer.
		int chunkLen = 4 + 2 + cname.length + 1;
		chunkLen = (chunkLen + 3) & ~3;
		int sdesLen = 4 + chunkLen;
		byte[] buf = new byte[28 + sdesLen];

		buf[0] = (byte)0x80;			// V=2, P=0, RC=0
		buf[1] = (byte)RTCPHandler.RTCPPACKETTYPE_SR;				// PT=SR
		buf[2] = 0;
		buf[3] = 6;						// length in 32 bit words minus one
		putInt(buf, 4, ssrc);
		long seconds = now / 1000L + NTP_EPOCH_OFFSET;
		// Scales the milliseconds within the second to a 32-bit fraction, e.g. 500 ms gives
		// 2147483648.
		long fraction = ((now % 1000L) << 32) / 1000L;
		putInt(buf, 8, seconds);
		putInt(buf, 12, fraction);
		// Converts the millisecond timecode to track clock units, e.g. 2000 ms at 90000 gives
		// 180000.
		long rtpTS = (timecode * rtpTrack.getTimescale()) / 1000L;
		putInt(buf, 16, rtpTS);
		putInt(buf, 20, packetizer.getPacketCount());
		putInt(buf, 24, packetizer.getRTCPOctetCount());

		int pos = 28;
		buf[pos] = (byte)0x81;			// V=2, P=0, SC=1
		buf[pos + 1] = (byte)RTCPHandler.RTCPPACKETTYPE_SDES;		// PT=SDES
		// SDES length in 32-bit words minus one, e.g. 20 bytes gives 4.
		int words = sdesLen / 4 - 1;
		buf[pos + 2] = (byte)((words >> 8) & 0xff);
		buf[pos + 3] = (byte)(words & 0xff);
		putInt(buf, pos + 4, ssrc);
		buf[pos + 8] = 1;				// CNAME
		buf[pos + 9] = (byte)cname.length;
		System.arraycopy(cname, 0, buf, pos + 10, cname.length);
		return buf;
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int ret = 0;
		try
		{
			if (rtpTrack == null || !rtpTrack.isRTCP())
				return 0;
			long now = System.currentTimeMillis();
			// The first call always sends; later calls send only once interval milliseconds have
			// passed since the last send, and a skipped or failed call returns 0.
			if (this.lastSendTime != -1 && (now - this.lastSendTime) < this.interval)
				return 0;
			this.lastSendTime = now;
			byte[] report = buildSenderReport(packetizer, rtpTrack, timecode, now);
			ret = rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: " + e.toString());
		}
		return ret;
	}
}
