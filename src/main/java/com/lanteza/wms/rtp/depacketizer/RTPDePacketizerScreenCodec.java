/*
 * Reassembles frames of a screen video codec from RTP packets and writes each finished frame to
 * the track once RTCP timing is available. handleRTPPacket reads a two-byte payload header whose
 * flags mark a frame's first and last packet and carry the frame type and a header type that picks
 * the codec id. Fragments of one frame are gathered in currentPacket, which is dropped on any
 * sequence gap or missing RTCP sync. getOrCreatePacket also records the frame's RTP timestamp for
 * getAdjTimecode, and startup registers this object as the RTCP listener's timecode provider.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long frameTimecode = -1L;
	
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean waitingForFirstEnd = false;
	
	private RTPPacket currentPacket = null;
	/**
	 * -1 before the first packet, so that packet always counts as a gap.
	 */
	private long lastSequenceNumber = -1L;
	/**
	 * True until a start-flagged packet arrives at stream start or after a gap; while it is set,
	 * payloads are discarded.
	 */
	private boolean waitingForStart = true;

    public RTPDePacketizerScreenCodec()
    {
    	super();
    }


	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 978 / 179));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
    {
    	if (track.isVideo())
    	{
    		String st = track.getSampleType();
    		// Accepts only video tracks whose sample type, ignoring case, begins with a fixed
    		// prefix; a null sample type is rejected.
    		if (st != null && st.toLowerCase().startsWith(FileChunk.copyValueOf(13 + 1, "")))
    			return true;
    	}
    	
    	return false;
    }

	@Override
    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
    {
		if (debugLog)
		{
			int showlen = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(25 + 89, "") + track.getTrackId()+""+length+FileChunk.copyValueOf(29 * 35, "")+DebugUtils.formatBytesShort(buffer, offset, showlen)+"");
		}

    	if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
    		return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);
    }
	

	private final void resetPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * Creates the frame only if none is open. Header type 0 gives codec 3, anything else gives 6,
	 * and the first fragment's timestamp becomes the frame timecode.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int frameTypeHeader, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(frameTypeHeader==0?3:6);
	
	 		currentPacket.setFrameType(frameType);
	 		currentPacket.setTimecode(timecode);
	 		frameTimecode = timecode;
		}
		
		return currentPacket;
	}

	@Override
    public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
    {
		if (debugLog)
		{
			int showlen = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 56 - 41)+ track.getTrackId()+""+length+FileChunk.copyValueOf(27 * 23, "") + DebugUtils.formatBytesShort(buffer, offset, showlen)+"");
		}

    	if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
    		return;
   	
    	int payloadLength = length;
    	payloadLength = removeRTPPadding(buffer, offset, length);
    	sequence.handleRTPPacket(track, buffer, offset, payloadLength);
    	
		long tc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(tc);
			
		int timescale = track.getTimescale();
		
		try
		{
			int p = skipRTPExtensions(buffer,offset,payloadLength,12);
			
			// Example: a first payload byte of 0x68 has start 0x40 and end 0x20 set, frame type
			// (0x68>>3)&3 = 1 and header type (0x68>>1)&3 = 0. That single packet is therefore a
			// whole frame with codec 3.
			boolean fragStart = ((buffer[offset+p+0] & 0x40) == 0x40);
			boolean fragEnd = ((buffer[offset+p+0] & 0x20) == 0x20);
			int frameType = ((int)buffer[offset+p+0] >> 3) & 0x03;
			int frameTypeHeader = ((int)buffer[offset+p+0] >> 1) & 0x03;
			// Skips the two header bytes; the remainder is frame data.
			p+=2;
			
			setVideoCodecId(track, frameTypeHeader==0?3:6);

			RTPPacket useCurrentPacket = null;
			// Any break in the sequence, including the first packet, discards the partial frame
			// and waits for a start fragment.
			if (lastSequenceNumber == -1 || ((lastSequenceNumber + 1L) != sequence.longValue()))
			{
				waitingForStart = true;
				resetPacket();
			}
			
			if (waitingForStart && fragStart)
				waitingForStart = false;

			if (waitingForStart)
			{
				resetPacket();
			}
			else
			{
				useCurrentPacket = getOrCreatePacket(timestamp.get(), frameTypeHeader, frameType);
				useCurrentPacket.addFragment(new RTPPacketFragment(buffer, offset+p, payloadLength-p));
			}
	 
			// The frame is finished on the end flag. Without RTCP sync for its timecode, it is
			// discarded and a missing-RTCP warning is checked instead of writing it.
			if (useCurrentPacket != null && fragEnd)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, useCurrentPacket.getTimecode());

				if (!timeSyncReady)
				{
					resetPacket();
					
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// Writes with the converted timestamp of this last packet, then clears the
					// frame.
					long packetTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					if (debugLog)
						useCurrentPacket.setDebugLog(true);
					useCurrentPacket.write(track, packetTimecode);
  	  	            resetPacket();
				}
			}
			
			// Not reached after an exception, so the next packet is then treated as a gap.
			lastSequenceNumber = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 344 / 50)+e.toString());
		}
    }
    
    @Override
    public void startup(RTPTrack track)
    {
    	waitingForFirstEnd = track.isWaitForFirstEnd();
    	rtcpListener.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpListener);
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }
    
    @Override
    public void shutdown(RTPTrack track)
    {
    }
    
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a frame has started and RTCP timing can convert its timestamp.
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(track, frameTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
			
			return adjTimecode;
		}	
		
		return -1;
	}    
}
