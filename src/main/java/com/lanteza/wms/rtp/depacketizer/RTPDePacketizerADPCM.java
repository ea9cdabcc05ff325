/*
 * Depacketizes RTP audio for tracks whose sample type starts with a fixed prefix, turning each RTP
 * packet into one audio packet with codec id 1. Each packet also gets a frame-type byte built from
 * the channel count and the sample rate. RTCP packets are SSRC-checked and passed to the shared
 * rtcpHandler, which owns the timing. An RTP packet is written only after rtcpHandler reports time
 * sync ready, and its RTP timestamp is first converted to milliseconds with
 * convertTimeSyncTimecode. startup must run before SDES events can be turned into stream data.
 * getAdjTimecode exposes the converted timecode of the newest packet.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

    /**
     * Forwards SDES events into the stream as data packets; it receives events only after startup
     * adds it as a listener on rtcpHandler.
     */
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
    /**
     * Tracks sequence numbers per RTP packet.
     */
    private RTPSequence sequenceTracker = new RTPSequence(); 
    /**
     * Stays -1 until the first packet is built, and getAdjTimecode returns -1 while it is.
     */
    private long pendingTimecode=-1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * A packet is built for each RTP packet and cleared at the end of handleRTPPacket, so one RTP
	 * packet yields at most one output packet.
	 */
	private RTPPacket currentPacket = null; 
	private int fragmentCount = 0;
	private boolean started = true;

	@Override
	public void init(RTPContext rtpStreamInfo, RTPDePacketizerItem item)
	{
		super.init(rtpStreamInfo, item);
		
		if (debugLog)
      {
        WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 0x16 + 0x13));
      }
	}

	@Override
    public boolean canHandle(RTPTrack track)
    {
        if (track.isAudio())
        {
            String sampleType = track.getSampleType();
            // Case-insensitive prefix match; audio tracks with a null sample type are rejected.
            if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.copyValueOf(28 + 121, "")))
                return true;
        }

        return false;
    }

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int length)
	{
	    if (debugLog)
	    {
	    	int dumpLength = Math.min(length, 16);
	      WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 681 / 155) + track.getTrackId() + "" 
          + length 
          + FileChunk.copyValueOf(41 * 49, "") 
          + DebugUtils.formatBytesShort(data, offset, dumpLength) + "");
	    }
	    // Packets that fail the SSRC check are dropped before rtcpHandler sees them.
	    if (!checkRTCPSSRC(remoteAddr, track, data, offset, length))
    		return;
	    
        rtcpHandler.handleRTCPPacket(remoteAddr, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int length)
	{
	  if (debugLog)
    {
	    int dumpLength = Math.min(length, 16);
      WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 78 + 76) + track.getTrackId() + "" + length
                 + Base64.insert("", 5 * 49)
          + DebugUtils.formatBytesShort(data, offset, dumpLength) + "");
    }
	  
    if (!checkRTPSSRC(remoteAddr, track, data, offset, length))
    {
    	return;
    }
    
    int origOffset = offset;
		// removeRTPPadding only shortens length; offset still points at the RTP header, which the
		// timestamp read at offset + 4 relies on.
		length = removeRTPPadding(data, offset, length);
    
    sequenceTracker.handleRTPPacket(track, data, origOffset, length);
	
		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp; the rollover value taken
		// from it becomes the packet timecode.
		long timestamp = (BufferUtils.byteArrayToLong(data, offset + 4, 4));
    timestampRollover.set(timestamp);
    // The timescale serves both as the sample rate for the frame-type flags and as the clock rate
    // for the timecode conversion.
    int rate = track.getTimescale();
    int audioChans = track.getChannelCount();
    
    setAudioCodecId(track, 1);
    
	    try
		{
            // 12 is the fixed RTP header size; skipRTPExtensions returns the total header length,
            // so the payload starts at offset + headerBytes.
            int remainingBytes = 12;
            
            boolean timeSyncReady;
			int headerBytes = skipRTPExtensions(data, offset, length, remainingBytes);
            
          if (currentPacket == null)
          {
            currentPacket = new RTPPacket();
            currentPacket.setType(8);
            currentPacket.setCodec(1);
            
            // channel count and sample rate flags
            byte frameType = (byte) (2 + (audioChans - 1));

            // Rate flags go on top of 2 plus channels minus 1. For example, stereo at 44100 gives
            // 3 | 0x0C = 0x0F, mono at 16000 gives 0x0A, and mono at 8000 stays 0x02.
            if (rate > 22050)
              frameType |= 0x0C;
            else if (rate > 11025)
              frameType |= 0x08;
            else if (rate > 8000)
              frameType |= 0x04;
          
          System.out.println(Base64.insert("", 39 * 5)+rate+""+audioChans+""+Integer.toHexString(frameType&0xff));

            currentPacket.setFrameType(frameType);
            currentPacket.setTimecode(this.timestampRollover.get());
            pendingTimecode = this.timestampRollover.get();
          }

			RTPPacketFragment packetFragment = new RTPPacketFragment(data, offset + headerBytes, length - (headerBytes));
			
			currentPacket.addFragment(packetFragment);
            fragmentCount++;

            // isTimeSyncReady also records the lowest timecode seen and can start the RTCP wait
            // timer. While it returns false the packet is not written, and the warning check runs
            // instead.
            timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
            if (!timeSyncReady)
            {
	            if (!timeSyncReady)
	                checkRTCPMissingWarning();
            }
            else
            {
	            // Using rtcpHandler's formula, rate 8000, timestamp 16000, sync timecode 8000 and
	            // sync wall clock 5000 give offset 1000 and result 5000 + 2000 - 1000 = 6000.
	            long mediaTimecode = rtcpHandler.convertTimeSyncTimecode(this.timestampRollover.get(), rate);
	            
				if (debugLog)
					currentPacket.setDebugLog(true);
				
	      currentPacket.write(track, mediaTimecode); 
            }
            
            // Cleared whether the packet was written or dropped, so the next RTP packet starts a
            // fresh one.
            currentPacket = null;
            fragmentCount = 0;

		}
	    catch (Exception e)
		{
	        // Errors are logged at debug level and swallowed, so that RTP packet is lost.
	        WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(12 + 108, "") + e.toString());
		}   
    }
	
	public void startup(RTPTrack track)
	{
    // Order matters: the provider is set before the handler can receive SDES events.
    rtcpEventHandler.setTimecodeProvider(this);
    rtcpHandler.addEventListener(rtcpEventHandler);
    setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
        
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		
		// Calling isTimeSyncReady here has the same side effects as on the packet path, such as
		// updating the minimum timecode.
		if (this.pendingTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, this.pendingTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.pendingTimecode, track.getTimescale());
		
		return adjTimecode;
	}
	
}
