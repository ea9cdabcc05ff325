/*
 * Rebuilds VP8 video frames from RTP packets for matching video tracks. Each accepted packet
 * updates the sequence tracker and timestamp, then passes a sequence-gap check. A forward gap, or
 * more than 30 consecutive out-of-order packets, switches to waitForFirstEnd mode. In that mode
 * packets are discarded until one carries the RTP marker bit. Outside that mode the VP8 payload
 * descriptor is skipped, and the remaining bytes are appended to the frame packet that
 * ensurePacket opens. A marker-bit packet hands the frame to sendPacket in the base class, which
 * writes it once RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 128;
	public static final int FLAGS_ISLAST = 64;
	/**
	 * Tested against the first VP8 payload header byte; a clear bit marks a key frame.
	 */
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] payloadBuffer = null;
	private byte[] frameBuffer = null;
	
	private Object lock = new Object();

	/**
	 * Set to the RTP timestamp of each in-order packet, and of the marker packet that ends
	 * waiting; getAdjTimecode converts it.
	 */
	private long timecode = -1;
	/**
	 * -1 until a packet is accepted, so the very first packet never counts as a gap.
	 */
	private long lastSequence = -1;
	private boolean waitForFirstEnd = false;
	private int waitingPacketCount = 0;

	private boolean initialized = false;
	private int spareCount = 0;
	private byte[] configBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean keyFrameSeen = false;
	private long lastTimecode = -1;
	private long lastTimestamp = -1;
	
	private RTPPacket pendingPacket = null;
	
	/**
	 * Counts consecutive out-of-sequence packets and resets to 0 on every in-order packet.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVP8()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(59 - 62, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType != null) {
			sampleType = sampleType.toLowerCase();
			if (sampleType.startsWith(FileChunk.copyValueOf(1050 / 151, "")))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugBufSize = (int)Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 49 - -32) + track.getTrackId() + "" + length + FileChunk.copyValueOf(1113 / 176, "") + DebugUtils.formatBytesShort(buffer, offset, debugBufSize) + "");
		}

		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	/**
	 * Opens a type-9, codec-8 inter-frame packet only when none is open, so a frame keeps the
	 * timestamp of its first accepted packet.
	 */
	private final void ensurePacket(long timestamp)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(RTPPacket.FRAMETYPE_INTER);
			packet.setTimecode(timestamp);		
		}
	}
	
	/**
	 * Builds a debug prefix from the stream name (or fixed text when track is null), the current
	 * wall-clock time in the default zone and locale, and fixed separators.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		StringBuffer buf = new StringBuffer();
		
		String timeFormat = Base64.insert("", 17 * 7);


		Date dt = new Date();

		FastDateFormat dateTimeTimecodeFormat = FastDateFormat.getInstance(timeFormat, 
				SystemUtils.defaultTimeZone, 
				SystemUtils.defaultLocale);		

		String streamName = (track == null ? Base64.insert("", 417 / 90) : track.getStream().getStreamName());

		buf.append(streamName);
		buf.append(Base64.insert("", 27 - 62));
		buf.append(dateTimeTimecodeFormat.format(dt));
		buf.append(FileChunk.copyValueOf(3 - 27, ""));
		
		return buf.toString();
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugBufSize = (int)Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(43 * 13, "") + track.getTrackId() + "" + length + FileChunk.copyValueOf(-6 - -15, "") + DebugUtils.formatBytesShort(buffer, offset, debugBufSize) + "");
		}
		
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(ts);
		
		setVideoCodecId(track, 8);
		
		try
		{
			int headerSize = 12;
			headerSize = skipRTPExtensions(buffer, offset, length, headerSize);
			
			int payloadOffset = headerSize;
			
			// This is the high bit of the second RTP header byte, the marker bit; the sign
			// extension of >> on a byte is harmless because of the & 0x01.
			boolean isStart = (buffer[offset + 1] >> 7 & 0x01) == 0x01;
			
			if (waitForFirstEnd)
			{
				// Waiting ends on a marker packet, but that packet's payload is still discarded,
				// so the next frame starts clean with the next packet.
				if (isStart)
				{
					timecode = timestamp.get();
					
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				waitingPacketCount++;
				packet = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.copyValueOf(57 + 5, "") + waitingPacketCount);
			}
			else
			{

				long thisSequence = sequence.longValue();
				// Example: with lastSequence 100, packet 103 is a forward gap and starts waiting.
				// Packet 98 is dropped without updating lastSequence. After 31 such drops with no
				// in-order packet, waiting starts anyway.
				if (lastSequence != -1 && lastSequence + 1 != thisSequence)
				{
					int trailerSize = 0;
					gapCount++;
					
					if (gapCount > 30)
					{
						waitForFirstEnd = true;
						waitingPacketCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 520 / 94) + thisSequence + Base64.insert("", 45 * 41) + lastSequence + Base64.insert("", 486 / 93) + gapCount);
					}
					else if (thisSequence > lastSequence)
					{
						waitForFirstEnd = true;
						waitingPacketCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 222 / 41) + thisSequence + Base64.insert("", 1140 / 217) + lastSequence + Base64.insert("", 47 - 55) + gapCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 6 + 114) + thisSequence + FileChunk.copyValueOf(-28 - -15, "") + lastSequence + FileChunk.copyValueOf(21 - 20, "") + gapCount);
						
						return;
					}
						
					// Entering wait mode drops any partial frame and resynchronizes lastSequence
					// to this packet.
					if (waitForFirstEnd)
					{
						packet = null;
						lastSequence = sequence.longValue();
					
						return;
					}
				}
				
				timecode = timestamp.get();
				lastSequence = sequence.longValue();
				gapCount = 0;
				
				// read payload header
				if (payloadOffset < length)
				{
					byte header = buffer[offset + payloadOffset];
					payloadOffset++;
					
					// descriptor extension (X): I picture id (7 or 15 bits), L TL0PICIDX, T/K TID/KEYIDX
					if ((header & 0x80) != 0 && payloadOffset < length)
					{
						// Example: header 0x90 with extension 0x80 and a picture-id byte 0x85 sets
						// the M bit, so the ID takes 2 bytes; payloadOffset goes from 12 to 13,
						// 14, then 16.
						int extension = buffer[offset + payloadOffset];
						payloadOffset++;
						if ((extension & 0x80) != 0)
							payloadOffset += ((buffer[offset + payloadOffset] & 0x80) != 0) ? 2 : 1;
						if ((extension & 0x40) != 0)
							payloadOffset++;
						if ((extension & 0x30) != 0)
							payloadOffset++;
					}
					
					// key frame: start of partition 0 (S set, PID 0) whose payload header has the P bit clear
					boolean keyFrame = ((header & 0x17) == 0x10 && payloadOffset < length && (buffer[offset + payloadOffset] & FLAGS_ISKEY) == 0);
					
					if (payloadOffset < length)
					{
						ensurePacket(timestamp.get());
						// The fragment is everything after the payload descriptor; a packet
						// holding only a descriptor adds nothing.
						RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + payloadOffset, length - payloadOffset);
						packet.addFragment(fragment);
						// One key-start fragment is enough to mark the whole frame as a key frame.
						if (keyFrame)
							packet.setFrameType(RTPPacket.FRAMETYPE_KEY);

						// The marker bit closes the frame. The packet is sent without key override
						// and cleared so that the next packet opens a new one.
						if (isStart)
						{
							if (packet != null)
							{
								sendPacket(track, packet, false);
							}
							packet = null;						
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 55 * 25) + ex.toString());
			ex.printStackTrace();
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
	 * Returns -1 unless a timecode exists and RTCP sync is ready for it; otherwise it is converted
	 * using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long ret = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			ret = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
			
		return ret;
	}	
}
