/*
 * Rebuilds H.264 frames from an RTP video stream. handleRTPPacket groups packets by RTP timestamp.
 * It turns single NAL units, STAP-A aggregates and FU-A fragments into 4-byte length-prefixed NAL
 * units, appends them to one RTPPacket, and hands the frame on when the timestamp changes. A
 * sequence gap switches it into a resync state that drops packets until one carries the marker
 * bit. sendPacket holds each frame back by one step, so a frame can be retimed with an offset
 * before it reaches the base class. startup must run first so the RTCP listener uses this object,
 * through getAdjTimecode, as its timecode provider.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private static final int FRAME_TYPE_KEY = 1;
	
	/**
	 * Fed every RTP packet; its value is what gap detection compares against lastSequenceNumber.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under construction. It is null between frames, created lazily by startPacket, and
	 * dropped on a timestamp change or resync.
	 */
	private RTPPacket packet = null;
	private byte[] configBuffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();
	/**
	 * Raw RTP timestamp of the latest accepted packet, -1 until one is accepted; getAdjTimecode
	 * converts it.
	 */
	private long frameTimecode = -1L;
	/**
	 * Sequence value of the last accepted or resync-completing packet; -1 means no continuity
	 * check has been made yet.
	 */
	private long lastSequenceNumber = -1L;
	/**
	 * While true, every packet is discarded until one carrying the marker bit ends the current
	 * frame.
	 */
	private boolean resyncing = false;
	private int skippedCount = 0;
	private boolean enabled = false;

	/**
	 * Running byte count of the FU-A NAL unit being assembled, including its rebuilt one-byte
	 * header.
	 */
	private int pendingLength = 0;
	/**
	 * Five-byte fragment for the open FU-A unit: four length bytes filled in by
	 * flushPendingLength, then the rebuilt NAL header. It is null when no unit is open.
	 */
	private byte[] pendingHeader = null;
	
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	
	/**
	 * Holds the 32-bit RTP timestamp field read from bytes 4 to 7 of each header.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Latches true once the track reports codec config and is never cleared.
	 */
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last packet actually passed to super.sendPacket; used when picking a retimed
	 * value.
	 */
	private long previousTimecode = -1;
	/**
	 * Timestamp of the frame being built; a packet with a different value means the previous frame
	 * is complete.
	 */
	private long lastTimestamp = -1;
	/**
	 * Newest completed frame, held back one step so its timecode can still be adjusted.
	 */
	private RTPPacket previousPacket = null;
	
	/**
	 * Count of sequence discontinuities since the last in-order packet.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	  
	// payload carries start-code delimited NAL units that are converted to length prefixes before sending
	private boolean lengthPrefixed = false;

    public RTPDePacketizerRFC3984H264()
    {
    	super();
    }


	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		// The property lookup falls back to the field's current value, false, when the property is
		// unset.
		lengthPrefixed = properties.getPropertyBoolean(FileChunk.copyValueOf(1010 / 178, ""), lengthPrefixed);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(858 / 123, ""));
	}

    @Override
	public boolean canHandle(RTPTrack track)
    {
    	return track.isVideo();
    }
    
    @Override
    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
    {
		if (debugLog)
		{
			int showlen = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 41 * 21) + track.getTrackId()+""+length+FileChunk.copyValueOf(31 * 31, "")+DebugUtils.formatBytesShort(buffer, offset, showlen)+"");
		}

    	if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
    		return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);
    }
    
	@Override
    protected boolean isCodecConfig(RTPTrack track)
    {
    	if (!codecConfigFound)
    		codecConfigFound = track.isCodecConfig();
    	
    	return codecConfigFound;
    }
	
	

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
    /**
     * Closes the open FU-A unit by writing pendingLength big-endian into the first four header
     * bytes; for example, 1501 becomes 00 00 05 DD. It must run before another NAL starts or the
     * frame is sent. It always clears the pending state, even when no unit was open.
     */
    private final void flushPendingLength()
    {
  	  	if (pendingHeader != null)
  	  	{
  	  		pendingHeader[0] = (byte)((pendingLength >> 24) & 0xff);
  	  		pendingHeader[1] = (byte)((pendingLength >> 16) & 0xff);
  	  		pendingHeader[2] = (byte)((pendingLength >> 8) & 0xff);
  	  		pendingHeader[3] = (byte)((pendingLength) & 0xff);
  	  	}
  	  	pendingHeader = null;
  	  	pendingLength = 0;
    }

    /**
     * Creates the frame packet only if none exists, so later calls for the same timestamp reuse
     * it. Every frame gets the same fixed type, codec and key frame type, plus the timecode of its
     * first payload.
     */
    private final void startPacket(long timecode)
    {
 	  if (packet == null)
    	{
    	  packet = new RTPPacket();
 		  packet.setType(9);
 		  packet.setCodec(7);
 		  packet.setFrameType(FRAME_TYPE_KEY);
 		  packet.setTimecode(timecode);
    	}
    }

    /**
     * Builds a log prefix from the stream name (or a fixed text when track is null) and the
     * current time in the system default zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
    {
    	Date date = new Date();
    	FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.copyValueOf(1192 / 176, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	return (track == null ? FileChunk.copyValueOf(668 / 180, "") : track.getStream().getStreamName())+FileChunk.copyValueOf(3 * 31, "")+dateFormat.format(date)+FileChunk.copyValueOf(106 + 92, "");
    }
    
	@Override
    public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
    {
		if (debugLog)
		{
			int showlen = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 784 / 196)+ track.getTrackId()+""+length+Base64.insert("", -16 - -37)+DebugUtils.formatBytesShort(buffer, offset, showlen)+"");
		}

    	if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
    		return;
    	
    	int payloadLength = length;
    	payloadLength = removeRTPPadding(buffer, offset, length);
    	sequence.handleRTPPacket(track, buffer, offset, payloadLength);
    	
		// The RTP timestamp is the unsigned 32-bit field at byte offset 4 of the fixed header.
		long tc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(tc);
		
		setVideoCodecId(track, 7);
    	
    	try
    	{
    		
    		// A new timestamp closes the previous frame: any open FU-A length is written first,
    		// then the frame is sent. Packets of one frame must therefore share a timestamp.
    		if (timestamp.get() != lastTimestamp)
    		{
    			if (packet != null)
    			{
            		flushPendingLength();
    				sendPacket(track, packet, false);
    			}
   			 	packet = null;
   			 	lastTimestamp = timestamp.get();
    		}

    		// The payload starts after the 12-byte fixed header plus any extension.
    		int p = skipRTPExtensions(buffer,offset,payloadLength,12);
    		// The marker bit is the top bit of header byte 1 and flags the last packet of a frame.
    		boolean marker = (((int)buffer[offset+1] >> 7 ) & 0x01) == 1;

    		if (resyncing)
    		{
    			// The marker packet itself is also discarded. Accepting starts with the next
    			// packet, whose sequence number is then compared with this one.
    			if (marker)
    			{
					frameTimecode = timestamp.get();
					lastSequenceNumber = sequence.longValue();
    				resyncing = false;
    			}
    			
    			skippedCount++;
    			packet = null;
        		if (debugLog)
        			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.copyValueOf(53 * 57, "")+skippedCount);
    		}
    		else
    		{
    			long sequenceNumber = sequence.longValue();
    			
    			// Any packet that does not follow the last accepted one by exactly one counts as a
    			// gap.
    			if (lastSequenceNumber != -1 && ((lastSequenceNumber + 1L) != sequenceNumber))
    			{
    				gapCount++;
    				
    				if (gapCount > 30)
    				{
    					resyncing = true;
    	    			skippedCount = 0;
    	        		if (debugLog)
    	        			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.copyValueOf(-40 - -29, "")+sequenceNumber+FileChunk.copyValueOf(201 / 42, "")+lastSequenceNumber +Base64.insert("", -15 - -25)+gapCount);
    				}
    				else
    				{
    					// A repeated or older sequence number is dropped without touching state,
    					// e.g. 105 arriving after 107.
    					if (sequenceNumber <= lastSequenceNumber)
    					{
        	        		if (debugLog)
        	        			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.copyValueOf(5 * 11, "")+sequenceNumber+FileChunk.copyValueOf(180 / 52, "")+lastSequenceNumber+Base64.insert("", 901 / 190)+gapCount);
        	    			return;
    					}
        					
						// A forward jump, e.g. 110 after 107, abandons the partly built frame and
						// waits for the next marker.
						resyncing = true;
		    			skippedCount = 0;
		        		if (debugLog)
		        			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 41 * 23)+sequenceNumber+Base64.insert("", 19 - 27)+lastSequenceNumber+FileChunk.copyValueOf(45 * 9, "")+gapCount);
    				}
					if (!resyncing)
					{
						frameTimecode = timestamp.get();
						lastSequenceNumber = sequence.longValue();
						gapCount = 0;
					}
					else
					{
						packet = null;
						lastSequenceNumber = sequence.longValue();
						return;
					}
    			}
    			else
    			{
        			frameTimecode = timestamp.get();
        			lastSequenceNumber = sequence.longValue();
    			}

    			gapCount = 0;

    			if (p < payloadLength)
    			{	
    				// In this mode the payload is passed through whole, and sendPacket rewrites
    				// its start codes as lengths.
    				if (lengthPrefixed)
    				{
	  	            	startPacket(timestamp.get());
    					RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+p, payloadLength-p);
    					packet.addFragment(fragment);
    				}
    				else
    				{
    					int nalType = (buffer[offset+p+0]&0x1F);
	    				if (nalType == 30)
	    				{
	    					// A type 30 payload is read as a 12-byte prefix followed by an
	    					// ordinary NAL header, which is then re-examined.
	    					p += 12;
	    					nalType = (buffer[offset+p+0]&0x1F);
	    				}
	    				
	    				if (nalType >= 0 && nalType <= 23)
	    				{
	    					// Single NAL unit packet: the whole remaining payload is one NAL. For
	    					// example, 300 bytes gets the prefix 00 00 01 2C.
	    					int nalLength = payloadLength-p;
	    					
	    					if (debugLog)
	    						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(23 + 116, "")+marker+Base64.insert("", 33 * 17)+timestamp.get()+Base64.insert("", 61 * 49)+nalLength);
	    					
	    					if (nalLength > 0)
	    					{
	    		            	startPacket(timestamp.get());
	    						// Closes any FU-A unit still open before a different NAL is
	    						// appended.
	    						flushPendingLength();
	    	  	  				byte[] nalLengthBuffer = new byte[4];
	    						nalLengthBuffer[0] = (byte)((nalLength >> 24) & 0xff);
	    						nalLengthBuffer[1] = (byte)((nalLength >> 16) & 0xff);
	    						nalLengthBuffer[2] = (byte)((nalLength >> 8) & 0xff);
	    						nalLengthBuffer[3] = (byte)((nalLength) & 0xff);
	    						RTPPacketFragment fragment = new RTPPacketFragment(nalLengthBuffer,0,nalLengthBuffer.length);
	    						packet.addFragment(fragment);
	
	    						fragment = new RTPPacketFragment(buffer, offset+p, payloadLength-p);
	    						packet.addFragment(fragment);
	    					}
	    				}
	    				else if (nalType == 24)					// STAPA
	    				{
	        				if (debugLog)
	        					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(53 - -48, "")+marker+Base64.insert("", 29 - -48)+timestamp.get());
	    	    		    		
	        				// Skips the one-byte STAP-A header. The rest is a run of 2-byte
	        				// big-endian sizes, each followed by that many NAL bytes.
	        				int stapaDataLength = payloadLength-p-1;
	    	        		int stapaDataOffset = offset+p+1;
	    	        		int pos = 0;
	    	        		
	    	        		while(true)
	    	        		{
								// The loop stops on a trailing byte too short for a size, on a
								// zero size, or once the position reaches the end.
								if (stapaDataLength-pos < 2)
									break;
	
								int nalLength = BufferUtils.byteArrayToInt(buffer, stapaDataOffset+pos,2);
								if (nalLength == 0)
									break;
								
								pos += 2;
								
								// A size longer than the bytes left is not appended; pos still
								// advances, so the loop then ends.
								if (nalLength > 0 && nalLength <= stapaDataLength-pos)
								{
									nalType = (buffer[stapaDataOffset+pos]&0x1F);
									if (debugLog)
			    						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 86 - 37)+marker+FileChunk.copyValueOf(63 * 41, "")+timestamp.get()+Base64.insert("", 33 - 35)+nalLength);
										
									// Only NAL types 1 to 23 other than 14 are kept; all others
									// are stepped over.
									if (nalType >= 1 && nalType <= 23 && nalType != 14)
		    						{
				    		            startPacket(timestamp.get());
				    					flushPendingLength();
				      	  				byte[] nalLengthBuffer = new byte[4];
				    					nalLengthBuffer[0] = (byte)((nalLength >> 24) & 0xff);
				    					nalLengthBuffer[1] = (byte)((nalLength >> 16) & 0xff);
				    					nalLengthBuffer[2] = (byte)((nalLength >> 8) & 0xff);
				    					nalLengthBuffer[3] = (byte)((nalLength) & 0xff);
				    					RTPPacketFragment fragment = new RTPPacketFragment(nalLengthBuffer,0,nalLengthBuffer.length);
				    					packet.addFragment(fragment);
		
				    					fragment = new RTPPacketFragment(buffer, stapaDataOffset+pos, nalLength);
				    					packet.addFragment(fragment);
		    						}
								}
	    						pos += nalLength;
								if (pos >= stapaDataLength)
									break;
	    	        		}
	    				}
	    				else if (nalType == 28)
	    				{
	    					// FU-A needs both the indicator and the FU header byte; anything
	    					// shorter is ignored.
	    					if (p+1 < payloadLength)
    						{
	    			    		boolean fuStart = ((buffer[offset+p+1] >> 7 ) & 0x01) == 1;
	
	    			    		if (debugLog)
	    			    			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -56 - 17)+marker+Base64.insert("", -35 + 47)+timestamp.get()+FileChunk.copyValueOf(40 + 2, "")+fuStart);
	    			    		
	    		            	startPacket(timestamp.get());
	    			    		// On a start fragment, the original NAL header is rebuilt from the
	    			    		// indicator's top three bits and the FU header's type bits, and a
	    			    		// 5-byte header fragment is appended. pendingLength counts this
	    			    		// fragment's payload plus the rebuilt byte (1000 bytes gives
	    			    		// 1001), and each later fragment adds its payload (a following 500
	    			    		// bytes makes 1501).
	    			    		if (fuStart)
	    			    		{
	    		            		flushPendingLength();
	  	    			    		int fu_indicator = ((int)buffer[offset+p+0] & 0xff);
	    			    			int fu_header = ((int)buffer[offset+p+1] & 0xff) & 0x1f;
	
	  	    			    		int new_header = fu_indicator&0xe0 | fu_header;
	  	    			    		
    			    		        pendingHeader = new byte[5];
    			    		        pendingLength = (payloadLength-p-2) + 1;
    	    			    		pendingHeader[4] = (byte)(new_header & 0xff); 
    		    					
    			    		        RTPPacketFragment fragment = new RTPPacketFragment(pendingHeader, 0, pendingHeader.length);
    			    		        packet.addFragment(fragment);
	    			    		}
	    			    		else
	    			    			pendingLength += (payloadLength-p-2);
	    			    		
				    		    RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+p+2, payloadLength-p-2);
				    		    packet.addFragment(fragment);
    						}
	    				}
	    				else if (nalType == 25)
	    				{
	    		    		// The remaining aggregate and fragment types are only reported, at a
	    		    		// throttled rate, and their payload is dropped.
	    		    		if (loggingThrottle.doLog())
	    		    			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", -3 - 54));
	    				}
	    				else if (nalType == 26)
	    				{
	    		    		if (loggingThrottle.doLog())
	    		    			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.copyValueOf(98 - 82, ""));
	    				}
	    				else if (nalType == 27)
	    				{
	    		    		if (loggingThrottle.doLog())
	    		    			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.copyValueOf(1122 / 178, ""));
	    				}
	    				else if (nalType == 29)
	    				{
	    		    		if (loggingThrottle.doLog())
	    		    			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", 53 * 11));
	    				}
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		// A failure such as a short buffer is logged and the packet is lost; state already
    		// changed in this call stays changed.
    		WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.copyValueOf(400 / 128, "")+e.toString());
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void startup(RTPTrack track)
    {
    	// Starting in resync mode drops everything until the first frame end when the track asks
    	// to wait for one.
    	resyncing = track.isWaitForFirstEnd();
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
		// Returns -1 until a frame timecode exists and RTCP timing can convert it.
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(track, frameTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
			
			return adjTimecode;
		}	
		
		return -1;
	}    
	
	@Override
    protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean isFriendly)
    {
		if (lengthPrefixed)
			newPacket.h264StartCodesToLengths();
    	// Sends with one frame of delay: the new frame is stored and the previously stored one
    	// goes out. The newest frame therefore stays held until a later one arrives.
    	RTPPacket previousP = null;
    	if (previousPacket != null)
    	{
    		previousP=previousPacket;
    		long prevtimecode = previousP.getTimecode();
    		long timecode = newPacket.getTimecode();
    		// When the new frame is earlier than the held one, the held frame moves back to the
    		// average of the last sent timecode and the new one (or to the new timecode if nothing
    		// was sent yet). Its timeoffset becomes the converted distance back to its real
    		// timestamp. For example, with last sent 3000, held 9000 and new 6000, the held frame
    		// is sent at 4500 with offset convert(9000) minus convert(4500).
    		if (timecode < prevtimecode)
    		{
    			// if we are playing the clock backwards
    			long adjTimecode = timecode;
    			long otherTC = prevtimecode;
    			if (previousTimecode != -1)
    				adjTimecode = (previousTimecode + timecode)/2;
    			
    			int timescale = track.getTimescale();
    			long adjTime = rtcpHandler.convertTimeSyncTimecode(adjTimecode, timescale);
    			long prevTime = rtcpHandler.convertTimeSyncTimecode(otherTC, timescale);
    			
    			previousP.setTimecode((long)adjTimecode);
    			previousP.setTimeoffset((long)(prevTime-adjTime));
    		}
    	}
    	
    	previousPacket = newPacket;
    	
        if (previousP != null)
        {
    		previousTimecode = previousP.getTimecode();
    		super.sendPacket(track, previousP,  isFriendly);
        }    	
    }
}
