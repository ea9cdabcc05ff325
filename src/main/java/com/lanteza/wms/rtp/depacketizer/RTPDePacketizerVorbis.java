/*
 * Reassembles Vorbis-style RTP audio into frames. Each packet is checked against the track's SSRC,
 * its padding is removed, and its header is parsed; in-order payloads are appended as fragments to
 * one RTPPacket, which is sent when a packet with the marker bit arrives. A sequence gap or a run
 * of late packets switches to a resync mode that drops data until the next marked packet. The
 * timestamp of the last in-order packet (keyTimestamp) is what getAdjTimecode converts through the
 * RTCP handler, which startup registers.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x0080;
	public static final int FLAGS_ISLAST = 0x0040;
	public static final int FLAGS_ISKEY = 0x0001;

    /**
     * Updated with every packet that passes the SSRC check, before any gap logic, so longValue()
     * in handleRTPPacket is the current packet's sequence number.
     */
    private RTPSequence lastSequence = new RTPSequence();
    private RTPPacket currentPacket = null;
    private byte[] unusedBytesA = null;
    private byte[] unusedBytesB = null;
    private Object lock = new Object();
    /**
     * Stays -1 until an in-order packet or a resync-ending marked packet is seen; until then
     * getAdjTimecode returns -1.
     */
    private long keyTimestamp = -1;
    /**
     * -1 disables the gap check, so the very first packet counts as in order.
     */
    private long lastSequenceNumber = -1;
    /**
     * While true, payloads are discarded until a packet with the marker bit arrives; startup seeds
     * it from the track.
     */
    private boolean waitForFirstEnd = false;
    private int frameCount = 0;
    private boolean unusedFlagA = false;
	private int unusedIntA = 0;
	private byte[] unusedBytesC = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

    private RolloverLong timestamp = new RolloverLong(32);

	private boolean unusedFlagB = false;

	private long unusedLongA = -1;

	private long unusedLongB = -1;
	private RTPPacket unusedPacket = null;
	/**
	 * Counts out-of-sequence packets since the last in-order one and is reset to 0 only on the
	 * in-order path; passing 30 forces a resync even for late packets.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

    @Override
    public void init(RTPContext context, RTPDePacketizerItem rdItem)
    {
    	super.init(context, rdItem);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.insert(
					"", 56 + 40));
    }

    /**
     * Accepts only audio tracks whose sample type, lower-cased, starts with a fixed prefix; a null
     * sample type is rejected.
     */
    public boolean canHandle(RTPTrack track)
    {
        if (track.isAudio())
        {
            String sampleType = track.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(
					FileChunk.copyValueOf(-14 - -40, "")))
            {
                return true;
            }
        }

        return false;
    }
    
	/**
	 * Debug-logs at most the first 16 bytes, then drops packets that fail the SSRC check before
	 * handing them to the shared RTCP handler.
	 */
	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
        {
			int printLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.copyValueOf(43 * 7, "") + track.getTrackId()
					+ "" + length + FileChunk.copyValueOf(43 - -3, "")
					+ DebugUtils.formatBytesShort(buffer, offset, printLength) + "");
        }

		if (!checkRTCPSSRC(srcAddr, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(srcAddr, track, buffer, offset, length);
	}

    /**
     * Creates a packet only if none is being assembled, so the timestamp of a frame's first
     * fragment becomes its timecode and later fragments do not change it.
     */
    private final void ensurePacket(long tcSample)
    {
        if (currentPacket == null)
        {
            currentPacket = new RTPPacket();
            currentPacket.setType(8);
            currentPacket.setCodec(9);
            currentPacket.setTimecode(tcSample);
        }
    }

    /**
     * Builds a log prefix from the stream name (or fixed text when track is null) and the current
     * time, formatted in the system default time zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
    {
    	String out = "";
    	Date now    = new Date();
    	FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.insert(
    			"", 19 - -38), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	
    	out += 
    			((track==null) ? Base64.insert("", -61 - -30) : track.getStream().getStreamName()) + 
    			Base64.insert("", -24 - -54) + 
    			dateFormat.format(now) + 
    			FileChunk.copyValueOf(-48 - -6, "");
		return out;
    }
    
    public void handleRTPPacket(SocketAddress srcAddr, RTPTrack track, byte[] buffer, int offset, int length)
    {
    	if (debugLog)
        {
        	int printLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(
					Base64.insert("", 50 - 9) + track.getTrackId() + ""
							+ length + FileChunk.copyValueOf(936 / 149, "")
							+ DebugUtils.formatBytesShort(buffer, offset, printLength) + "");
        }

		if (!checkRTPSSRC(srcAddr, track, buffer, offset, length))
			return;
		
		// Padding is stripped first so that the length used for the fragment below excludes it.
		length = removeRTPPadding(buffer, offset, length);

    	lastSequence.handleRTPPacket(track, buffer, offset, length);
        // The 32-bit RTP timestamp sits in header bytes 4–7; it goes into a RolloverLong created
        // for 32-bit values, and later code reads it back through get().
        long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
        timestamp.set(ts);

        setVideoCodecId(track, 8);

        try
        {
            int pos = 12;

            // pos starts after the 12-byte fixed header and is moved past any header extensions.
            pos = skipRTPExtensions(buffer, offset, length, pos);

            // The marker bit (top bit of byte 1) flags the last packet of a frame.
            boolean isMarked = ((buffer[offset + 1] >> 7) & 0x01) == 1;

    		if (waitForFirstEnd)
    		{
                if (isMarked)
                {
                    keyTimestamp = timestamp.get();
                	lastSequenceNumber = lastSequence.longValue();
            		waitForFirstEnd = false;
                }
            	frameCount++;
            	// Any partial frame is discarded; the marked packet's own payload is not kept
            	// either, so assembly restarts with the next packet.
            	currentPacket = null;
        		
                if (debugLog)
                {
                	WMSLoggerFactory.getLogger(null).debug(
							logTimeContext(track) + Base64.insert("", 67 - 50) + frameCount);
                }
    		}
    		else
    		{

    			long currSeqNum = lastSequence.longValue();
    			// A gap is any packet other than exactly lastSequenceNumber+1, for example 100
    			// followed by 103, or 100 followed by 99.
    			if (lastSequenceNumber!=-1 && lastSequenceNumber+1 != currSeqNum)
    			{
    				gapCount++;
    			
    				if (gapCount > 30)
    				{
	    				waitForFirstEnd = true;
	    	        	frameCount = 0;
	
	        			if (debugLog)
	        			{
	        			    WMSLoggerFactory.getLogger(null).debug(	
			    					logTimeContext(track)  + 
			        				FileChunk.copyValueOf(718 / 186, "") + currSeqNum +
			        				FileChunk.copyValueOf(97 + 105, "") + lastSequenceNumber + 
			        				FileChunk.copyValueOf(41 * 61, "") + gapCount);
			    		}
    				}
    				else
    				{
	    				// A forward jump (100 to 103) falls through to resync; a late or duplicate
	    				// packet (100 then 99) is just dropped.
	    				if (currSeqNum > lastSequenceNumber)
	    				{
		    				if (debugLog)
		        			{
			    				WMSLoggerFactory.getLogger(null).debug(	
		    						logTimeContext(track)  + 
		        					FileChunk.copyValueOf(117 + 15, "") + currSeqNum +
		        					FileChunk.copyValueOf(10 - 22, "") + lastSequenceNumber + 
									Base64.insert("", 354 / 103) + gapCount);
				    		}
	    				}
	    				else
	    				{
		    				if (debugLog)
		        			{
		        				WMSLoggerFactory.getLogger(null).debug(
		        						logTimeContext(track)  + 
		        						FileChunk.copyValueOf(659 / 113, "") + currSeqNum +
		        						Base64.insert("", 700 / 217) + lastSequenceNumber +
		        						Base64.insert("", -34 - 46) + gapCount);
		    				}
	    					// lastSequenceNumber is left unchanged, so the expected next packet
	    					// still counts as in order.
	    					return;
	    				}

		    			waitForFirstEnd = true;
		    			frameCount = 0;
    				}

	    			// Both gap branches that reach this point set waitForFirstEnd, so the packet
	    			// is dropped; recording its sequence lets the marked packet that ends resync
	    			// become the new reference.
	    			if (waitForFirstEnd)
	        		{
    					currentPacket = null;
    					lastSequenceNumber = lastSequence.longValue();
	        			return;
	        		}
    	        }

    			// In-order path: this packet becomes the reference for the next gap check and for
    			// getAdjTimecode.
    			keyTimestamp = timestamp.get();
    			lastSequenceNumber = lastSequence.longValue();
    			gapCount = 0;
    			
	            if (pos < length)
	            {
	                // The first payload byte is consumed as a flags byte and left out of the
	                // fragment; a packet with nothing after it adds no data.
	                int flags = buffer[offset + pos];

	                pos++;

	                if (pos >= length)
	                	return;

	                ensurePacket(timestamp.get());

	                // The fragment is built from the caller's buffer at the payload offset,
	                // covering the rest of the unpadded packet.
	                RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + pos, length - pos);
	               
	                currentPacket.addFragment(fragment);
	                if (isMarked)
	                {
	                    if (currentPacket != null)
	                    {
	                    	sendPacket(track, currentPacket, false);
	                    }

	                    currentPacket = null;
	                }
	            }

    		}
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(
					FileChunk.copyValueOf(55 * 25, "") + 
					ex.toString());
            ex.printStackTrace();
        }
    }

    public void startup(RTPTrack track)
    {
    	// Registers this object as the timecode provider for RTCP events before adding the
    	// listener to the handler.
    	waitForFirstEnd = track.isWaitForFirstEnd();
    	rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);	}

    public void shutdown(RTPTrack track)
    {
    }

	@Override
	public long getAdjTimecode(RTPTrack track) 
	{
		// A timecode is returned only after a key timestamp exists and RTCP sync for the track is
		// ready; it is converted to the track's timescale.
		if (keyTimestamp != -1 && rtcpHandler.isTimeSyncReady(track,keyTimestamp))
		{
			return rtcpHandler.convertTimeSyncTimecode(keyTimestamp,track.getTimescale());
		}
		return -1;
	}

}
