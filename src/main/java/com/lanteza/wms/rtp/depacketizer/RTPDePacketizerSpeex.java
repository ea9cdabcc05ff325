/*
 * Recovers audio frames from RTP for matching audio tracks, with one output packet per RTP packet.
 * After the SSRC check, padding removal, sequence tracking and timestamp update, the RTP header
 * and any extensions are skipped. Trailing 0xff/0x7f bytes are trimmed, and the rest becomes the
 * single fragment of a type-8, codec-11 RTPPacket. That packet is written with an RTCP-converted
 * timecode when time sync is ready, and dropped otherwise. The packet and fragmentCount are reset
 * after every RTP packet, so nothing carries over between packets. RTCP packets go to the shared
 * rtcpHandler once their SSRC check passes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();

	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Built lazily inside handleRTPPacket and set back to null at the end of each successful call.
	 */
	private RTPPacket packet = null;
	/**
	 * Counts fragments in the current packet; with one fragment per RTP packet it returns to 0
	 * each time.
	 */
	private int fragmentCount = 0;
	/**
	 * Makes the non-16000 timescale warning appear at most once per instance.
	 */
	private boolean warnOnTimescale = true;
			
	public RTPDePacketizerSpeex()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 53 * 9));
	}

	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type returns false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType != null) {
			sampleType = sampleType.toLowerCase();
			if (sampleType.startsWith(FileChunk.copyValueOf(-31 - 1, "")))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog) {
			int debugBufSize = (int)Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(53 * 13, "") + track.getTrackId() + "" + length + FileChunk.copyValueOf(502 / 109, "") + DebugUtils.formatBytesShort(buffer, offset, debugBufSize) + "");
		}

		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog) {
			int debugBufSize = (int)Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(57 * 13, "") + track.getTrackId() + "" + length + Base64.insert("", 38 - 62) + DebugUtils.formatBytesShort(buffer, offset, debugBufSize) + "");
		}
		
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(ts);

		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		setAudioCodecId(track, 11);
		
		try
		{
			int headerSize = 12;
			headerSize = skipRTPExtensions(buffer, offset, length, headerSize);

			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				
				// The frame type grows with the channel count: 1 channel gives 0x02 and 2 channels
				// give 0x03.
				int frametype = 0x02+(channelCount-1);
				
				// A timescale other than 16000 is logged once but still used for conversion below.
				if (timescale != 16000 && warnOnTimescale)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -40 - -45));
					warnOnTimescale = false;
				}
				
				packet.setFrameType(frametype);
				// The packet timecode is the RTP timestamp of the packet that created it.
				packet.setTimecode(timestamp.get());
			}
			
			// count trailing 0xff bytes up to and including a 0x7f terminator
			int trailerSize = 0;
			// Only the last two bytes are examined. Ending 0xff 0x7f gives 1, because 0x7f is
			// found first and stops the loop. Ending 0x7f 0xff gives 2. Ending 0xff 0xff gives 2,
			// and any other last byte gives 0.
			for(int i=1; i<3; i++)
			{
				if (buffer[offset + length - i] == (byte)0xff ||
						buffer[offset + length - i] == 0x7f)
				{
					trailerSize++;
					if (buffer[offset + length - i] == 0x7f)
					{
						break;
					}
				}
				else
					break;
			}
			
			// The fragment runs from the end of the header to the trimmed end; for length 50,
			// header 12 and trailer 2, that is 36 bytes starting at offset + 12.
			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + headerSize, length - (headerSize + trailerSize));
			
			packet.addFragment(fragment);
			fragmentCount++;

			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// The current RTP timestamp is mapped onto the RTCP-synchronized timeline using
				// the track timescale.
				long dstTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
				if (debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, dstTimecode);
			}
			// Reached whether or not sync was ready, so unsynchronized audio is discarded rather
			// than queued.
			packet = null;
			fragmentCount = 0;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(803 / 202, "") + ex.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		long ret = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			ret = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
			
		return ret;
	}	
}
