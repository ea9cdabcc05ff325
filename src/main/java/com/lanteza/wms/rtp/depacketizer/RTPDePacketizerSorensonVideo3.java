/*
 * Turns RTP packets for one video track into state updates: each RTP packet has its SSRC checked,
 * its padding removed, and then feeds the sequence tracker and the 32-bit timestamp before its
 * payload header flags are read. Each RTCP packet passes the same kind of SSRC check and then goes
 * to the shared rtcpHandler. startup registers a generic RTCP event handler with this object as
 * its timecode provider. getAdjTimecode answers -1 until a timecode exists and RTCP time sync is
 * ready for it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed every RTP packet that passes the SSRC check; its longValue is the sequence number
	 * printed with each packet.
	 */
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * -1 means no timecode yet; getAdjTimecode checks for this value before converting.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Receives the 32-bit RTP timestamp of each accepted packet through set.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 541 / 121));
	}

	/**
	 * Only video tracks qualify, and only when the lowercased sample type starts with a fixed
	 * prefix; a null sample type returns false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType != null)
		{
			sampleType = sampleType.toLowerCase();
			if (sampleType.startsWith(Base64.insert("", 33 * 31)))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugBufSize = (int)Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 33 * 47) + track.getTrackId() + "" + length + FileChunk.copyValueOf(24 - 51, "") + DebugUtils.formatBytesShort(buffer, offset, debugBufSize) + "");
		}

		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugBufSize = (int)Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(776 / 207, "") + track.getTrackId() + "" + length + Base64.insert("", 736 / 108) + DebugUtils.formatBytesShort(buffer, offset, debugBufSize) + "");
		}

		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;
				
		// Padding is stripped before any length-based work, so later offsets never reach padding
		// bytes.
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		// Bytes 4 to 7 of the RTP fixed header hold the 32-bit timestamp.
		long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(ts);

		int timescale = track.getTimescale();
		setVideoCodecId(track, 2);
		
		try
		{
			System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(length, 128)));
			System.out.println(FileChunk.copyValueOf(47 * 27, "") + timestamp.get() + Base64.insert("", 25 + 76) + length + FileChunk.copyValueOf(1311 / 237, "") + sequence.longValue());
			
			// 12 is the size of the RTP fixed header; skipRTPExtensions moves past a header
			// extension when one is present.
			int headerSize = 12;
			headerSize = skipRTPExtensions(buffer, offset, length, headerSize);
						
			// The reader is bounded at offset + length, and skip counts bits, hence the shift by
			// 3; for offset 0 and a 12-byte header it skips 96 bits.
			BitReader br = new BitReader(buffer, offset + length);
			br.skip((offset + headerSize + 0) << 3);
			
			// One leading payload bit is passed over, and the next three are read as single-bit
			// flags.
			br.skip(1);
			int f = br.getInt(1);
			int m = br.getInt(1);
			int t = br.getInt(1);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 90 - 40) + ex.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();	

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 unless a timecode is set and RTCP sync is ready; otherwise the timecode is
	 * converted using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long ret = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			ret = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
			
		return ret;
	}
}
