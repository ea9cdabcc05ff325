package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 	RTCP Packet Format
 	
 	$HEADER:
 	2bits - RTP version
 	1bit - Padding flag
 	5bits - Reporting count
 	1byte - Packet Type
 	2bytes - length in 4 byte word minus 1
 	a value of zero means that the packet is one word, or 4 bytes in length
 	$END
 	
 	$PAYLOAD:
 	* all lengths are given in 4 bytes words - subtract 1,based on header length value
 	
 	Sender Report packet type = 0xc8
 	$HEADER
 	4bytes - SSRC,sender ID
 	$SENDER_INFO
 	8bytes - NTP timestamp
 	4bytes - RTP timestamp,corresponds to NTP timestamp but same units and random offset as RTP timestamps in data package
 	4bytes - Sender's packet count
 	4bytes - Sender's octet count(all data packets,no header or padding)
 	$END
 	zero or more Reception Reports
 	$RECEPTION_REPORT
 	4bytes - SSRC_1,(SSRC of the first source)
 	1byte - fraction lost since previous SR or RR
 	3bytes - cummulative number of packets lost since the beginning
 	4bytes - extended highest sequence number received, which is the lower 16 bits contain the highest sequence number,and upper 16 bits
 	have number of sequence number cycles
 	4bytes - interarrival jitter(signed)
 	4bytes - last SR,or the most recent SR contained in a received SR packet from SSRC_n,0 if none received
 	4bytes - delay since last SR, or DLSR, the delay (as a fraction) between receiving last SR and sending of this reception report
 	$END
 	8bytes - Profile-Speific Extension if any
 	
 	Receiver Report packet 0xc9
 	* identical to sender report with 4 fewer bytes, header SSRC of sender
 	* zero or more reception SRC
 	* 8 bytes extension
 	
 	SDES packet type = 0xca
 	* SDES means source description
 	* packets can be one of multiple SDES chunks, where there is one SDES chunk for each 
 	participant represented by an SSRC. Each chunk starts with the 4 byte SSRC.
 	* each chunk is composed of items. 1st byte is
 	item id, second byte is item length and next bytes are item data.
 	* valid item id values are: 
 	CNAME - canonical name
 	NAME - user name
 	EMAIL - user's e-mail address
 	PHONE - user's phone number
 	LOC - user's geographic location
 	TOOL - name of application or tool
 	NOTE - an optional user's note
 	PRIV - a private application extension item
 	* each chunk is ended by a mandatory 8-bit item id 0,1 to 4 octets of zeros to pad to a 32 bit boundary.
 */
public class RTCPHandler
{
    class RTCPTests
    {
        long ntpTime = 0;
        long rtpTime = 0;
        public RTCPTests(long ntpTime, long rtpTime)
        {
        	this.ntpTime = ntpTime;
        	this.rtpTime = rtpTime;
        }
    }

    public static final int RTCPPACKETTYPE_SR = 200;
    public static final int RTCPPACKETTYPE_SDES = 202;

	private long syncWallClock = -1;
	private long syncTimecode = -1;
	private long syncOffset = -1;
    private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
    
    private long syncWaitStart = -1;
    private long minTimecode = -1;
    private long lastTimecode = -1;
    private long lastPacketTime = -1;
    private RTPTrack ownerTrack = null;
    private RolloverLong rtpTimestampRollover = new RolloverLong(32);
    private boolean firstRrLog = true;
    private boolean sendRTCPRR = false;
    private IRTPDePacketizer dePacketizer = null;
    private boolean clockRateWarned = true;

    public RTCPHandler(IRTPDePacketizer dePacketizer)
    {
        this.dePacketizer = dePacketizer;
    }
    
    private final void sendRtcpReceiverReport(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int length)
    {
        try
        {
            long senderId = 0L; // This is the ssrc identifier of the host SENDING the RTCP packet.
            if (length >= 8)
            {
                senderId = BufferUtils.byteArrayToLong(data, offset + 4, 4);
            }

            RTPPort rtcpPort = track.getRTCPPort();
            
            byte[] rtcpResponse = new byte[8];

            // Write Version, Padding, Reception report count
            rtcpResponse[0] = -128; // V = 2, P = 0, RC = 0 (no report block)

            // Write packet type
            rtcpResponse[1] = -55; // PT = 201 (RTCP Receiver report)

            // Write length
            rtcpResponse[2] = 0; // Length (most significant 8 bits)
            rtcpResponse[3] = 1; // Length (least significant 8 bits)

            // Write sender id
            BufferUtils.longToByteArray(senderId, rtcpResponse, 4, 4);

            if (firstRrLog)
            {
	            WMSLoggerFactory.getLogger(RTCPHandler.class).info(FileChunk.copyValueOf(1454 / 250, "") + senderId
	            		+ ""
							+ (rtcpPort == null ? 0 : rtcpPort.getInPort())
							+ ""
							+ remoteAddr
							+ "");
	            firstRrLog = false;
            }

            if (rtcpPort!=null)
            	rtcpPort.sendResponse(rtcpResponse, 0, rtcpResponse.length, remoteAddr);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.copyValueOf(-66 - -12, "") + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Processes the incoming RTCP packet
     * @param remoteAddr address the packet came from
     * @param track RTPTrack this packet belongs to
     * @param data byte array containing the RTCP packet
     * @param offset where the packet begins in the array
     * @param length the size of the packet
     */
    public synchronized void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int length)
    {
    	if (ownerTrack==null)
    	{
    		ownerTrack = track;
    		this.sendRTCPRR = true;
            if (this.dePacketizer != null)
                this.sendRTCPRR = dePacketizer.getProperties().getPropertyBoolean(FileChunk.copyValueOf(11 * 33, ""), this.sendRTCPRR);
    		RTPPort rtpPort = track.getRTPPort();
    		if (rtpPort!=null && rtpPort.isMulticast())
    			this.sendRTCPRR = false;
    	}
    	
        try
        {
            track.getRTPStream().touch();	// update the stream inactivity timer
            
        	// walk down the packets until end of data
            int idx = 0;
            do
            {
                if ((length - idx) < 4)
                	break;	// I don't think we have enough bytes to get packet type & length...
                int packetType = data[offset + idx + 1] & 0xff;
                int packetBlockCount = (((int)(data[offset + idx + 2]) & 0xff) * 256) + ((int)(data[offset + idx + 3]) & 0xff); // number of 32-bit words
                packetBlockCount += 1;
                int packetLength = packetBlockCount << 2;

                synchronized(track.getRTPStream())
                {
                	if (packetType == RTCPHandler.RTCPPACKETTYPE_SR)	// SR
                	{
                		byte[] _ntpTimestamp = new byte[9];
                		_ntpTimestamp[0] = 0;
                		System.arraycopy(data, offset + idx + 8, _ntpTimestamp, 1, 8);
                		BigInteger bigInt = new BigInteger(_ntpTimestamp);
                		BigDecimal bigDec = new BigDecimal(bigInt);
						BigDecimal divisorDec = new BigDecimal(4.294967296E09);
						BigDecimal resultDec = bigDec.divide(divisorDec);
						long ntpTimestamp = (long)Math.round(resultDec.doubleValue() * 1000.0d);
						
                		long timestamp =(BufferUtils.byteArrayToLong(data, offset + idx + 16, 4));
                		rtpTimestampRollover.set(timestamp);
                		
                        if (track.getRTPStream().getAVSyncMethod() == RTPStream.AVSYNCMETHODS_SENDERREPORT)
                            setTimeSyncValues(track, ntpTimestamp, rtpTimestampRollover.get());
                        
                        WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.insert("", 59 + 75)+track.getTrackId()+FileChunk.copyValueOf(778 / 158, "")+ntpTimestamp+Base64.insert("", 684 / 118)+rtpTimestampRollover.get());
                	}
                	else
                	if (packetType == RTCPHandler.RTCPPACKETTYPE_SDES)	// SDES
                	{
                        int reportingCount = data[offset + idx + 0] & 0x1f;
                        WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.insert("", 61 + 39)+reportingCount);
                        int chunkOffset = 4;
                        for (int i = 0; i < reportingCount; i++)
                        {
                            long ssrc = BufferUtils.byteArrayToLong(data, offset + idx + chunkOffset, 4);
                            chunkOffset += 4;
                            Map<String, String> sdesItems = new HashMap<String, String>();
                            Map<Integer, Integer> sdesItemCount = new HashMap<Integer, Integer>();
                            while (true)
                            {
                                int itemId = (int) BufferUtils.byteArrayToInt(data, offset + idx + chunkOffset, 1);
                                chunkOffset += 1;
                                if (itemId==0)
                                {
                                	if (chunkOffset%4!=0)
                                		chunkOffset += 4-(chunkOffset%4);
                                	break;
                                }
                                
                                String itemName = getSdesItemName(itemId, sdesItemCount);
                                
                                String itemValue = "";
                                int itemLength = (int) BufferUtils.byteArrayToInt(data, offset + idx + chunkOffset, 1);
                                chunkOffset += 1;
                                if (itemLength>0)
                                {
	                                itemValue = BufferUtils.byteArrayToString(data, offset + idx + chunkOffset, itemLength);
	                                chunkOffset += itemLength;
                                }

                                WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.insert("", 358 / 78) + itemName + ""
                                            + itemValue);
                                
                                sdesItems.put(itemName, itemValue);

                                // are we at the end?
                                if ((idx + chunkOffset) >= length)
                                	break;
                            }
                            
                            notifyEventSDES(track, ssrc, sdesItems);
                        }
                	}
                }
			    idx += packetLength;
            }
            while (idx < length);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTCPHandler.class).warn( Base64.insert("", -21 + 83) + e.toString());
            e.printStackTrace();
        }

        if (isSendRTCPRR() && remoteAddr != null)
        	sendRtcpReceiverReport(remoteAddr, track, data, offset, length);
    }

    private final String getSdesItemName(int itemId, Map<Integer, Integer> sdesItemCount)
    {
    	Base64.insert("", 1669 / 241);
        String itemName;
        switch (itemId)
        {
            case 1:
                itemName = FileChunk.copyValueOf(647 / 97, "");
                break;
            case 2:
                itemName = Base64.insert("", 39 * 43);
                break;
            case 3:
                itemName = FileChunk.copyValueOf(16 + 42, "");
                break;
            case 4:
                itemName = FileChunk.copyValueOf(-25 - -9, "");
                break;
            case 5:
                itemName = Base64.insert("", 31 - 18);
                break;
            case 6:
                itemName = FileChunk.copyValueOf(88 - 2, "");
                break;
            case 7:
                itemName = Base64.insert("", 82 + 103);
                break;
            case 8:
                itemName = FileChunk.copyValueOf(758 / 180, "");
                break;
            default:
                itemName = FileChunk.copyValueOf(57 * 27, "") + itemId;
                break;
        }

        // make unique sdes item names; if duplicate names are found append a counter
        Integer itemIdInt = new Integer(itemId);
        Integer itemCount = sdesItemCount.get(itemIdInt);
        if (itemCount != null)
        {
            itemCount = itemCount.intValue() + 1;
            itemName += "" + itemCount + "";
            sdesItemCount.put(itemIdInt, itemCount);
        }
        else
            sdesItemCount.put(itemIdInt, 0);
        
        return itemName;
    }
    
    
    public synchronized void setTimeSyncValuesNow(long lastTimecode)
    {
    	this.syncWallClock = System.currentTimeMillis();
    	this.syncTimecode = lastTimecode;
    	this.syncOffset = -1;
    	
    }
    
    public synchronized void setTimeSyncValuesRTPTimecode(long lastTimecode)
    {
    	// The timecodes are all based on the track timescale (audioTimeScale or videoTimeScale)
        this.syncWallClock = 0;
        this.syncTimecode = 0;
        this.syncOffset = 0;    	
    }
    
    /**
     * Associates media timecode with wall clock time 
     * @param now  ntp timestamp (in milliseconds) from the rtcp sender report for this track
     * @param timecode is the rtp time of the track being processed (same units as the timescale for the track)
     */
    public synchronized void setTimeSyncValues(RTPTrack track, long now, long timecode)
    {
        if (syncWallClock == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
        {
        	now = now & 0x1ffffffffL;
        	this.syncWallClock = now;
        	this.syncTimecode = timecode;
        	this.syncOffset = -1;
        }
    }
    
	/**
	 * Checks if the sync values have been set
	 * Manages time for the track if no sync message received before timeout 
	 * @param track this track
	 * @param timecode current timecode of the stream
	 * @return true if timecode sync values ready to use
	 */
    public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
    {
        boolean ready = false;
        
		int maxRTCPWaitTime;
    	
        if (this.minTimecode==-1 ||timecode<this.minTimecode)
        	this.minTimecode = timecode;
        
        if (track.getRTPStream().isAVSyncNonSR())
        {
        	int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if (syncWallClock == -1)
			{
        		if (avSyncMethod==RTPStream.AVSYNCMETHODS_SYSTEMCLOCK)
        		{
        			setTimeSyncValuesNow(timecode);
        		}
        		else if (avSyncMethod==RTPStream.AVSYNCMETHODS_RTPTIMECODE)
        		{
        			setTimeSyncValuesRTPTimecode(this.minTimecode);
        		}
			}
			
        	ready = true;
        }
        else
        {
        	ready = syncWallClock != -1;
        	if (!ready)
            {
        		if (this.syncWaitStart==-1)	// check if this is the first attempt to get the sync values
        			syncWaitStart = System.currentTimeMillis();
        		else
				{
                    maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
        			if (maxRTCPWaitTime>0)
					        {
        					if (System.currentTimeMillis()-syncWaitStart>maxRTCPWaitTime)
        					{
							                    WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.copyValueOf(9 * 39, ""));
							                    track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
							                    setTimeSyncValuesRTPTimecode(this.minTimecode);
							                    ready = true;
							                }
        				}
				}
            }
        }
            
        return ready;
    }
    
    /**
     * @param rtpTimecode timecode of the track in rtp clock units
     * @param rtpClockRate rtp clock rate of the track; values below 1 fall back to 1000
     */
	public synchronized long convertTimeSyncTimecode(long rtpTimecode, long rtpClockRate)
	{
		if (rtpClockRate<1)
		{
			if (this.clockRateWarned)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn( Base64.insert("", 21 + 99)+rtpClockRate);
				this.clockRateWarned = false;
			}
			rtpClockRate = 1000;
		}
		
		if (syncOffset==-1)
			syncOffset = Math.round(((this.syncTimecode*1000.0d)/(rtpClockRate)));
		
		long calculatedWallClock = syncWallClock + rtpTimecode*1000/rtpClockRate - syncOffset;
		
		return calculatedWallClock;
	}
	    
    public void addEventListener(IRTCPEventNotify listener)
    {
    	synchronized(eventListeners)
    	{
    		eventListeners.add(listener);
    	}
    }
    
    public void removeEventListener(IRTCPEventNotify listener)
    {
    	synchronized(eventListeners)
    	{
    		eventListeners.remove(listener);
    	}
    }
    
	@SuppressWarnings("unchecked")
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems)
	{
        ArrayList<IRTCPEventNotify> listeners = null;
        synchronized(eventListeners)
        {
        	listeners = (ArrayList<IRTCPEventNotify>)((ArrayList<IRTCPEventNotify>)eventListeners).clone();
        }
        
        for(IRTCPEventNotify l :  listeners)
        {
        	l.onSDES(track, ssrc, sdesItems);
        }
	}

    public boolean isSendRTCPRR()
    {
        return sendRTCPRR;
    }

    public void setSendRTCPRR(boolean sendRTCPRR)
    {
        this.sendRTCPRR = sendRTCPRR;
    }
   
}
