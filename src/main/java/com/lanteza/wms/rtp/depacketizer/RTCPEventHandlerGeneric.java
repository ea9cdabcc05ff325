/*
 * Turns the SDES items that RTCP parsing hands to onSDES into a data packet on the track's media
 * stream, but only when the stream has SDES events switched on. The items go into an AMF list made
 * of one string item and a mixed array of item name to value. The list is serialized and written
 * under the stream lock, stamped with the latest audio or video timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.Map;

public class RTCPEventHandlerGeneric
	implements IRTCPEventNotify
{
	/**
	 * Set through setTimecodeProvider; RTPDePacketizerADPCM.startup passes itself here before it
	 * registers this handler as an RTCP listener.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public RTCPEventHandlerGeneric()
	{
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems)
	{
		try
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				// Serialize the metadata packet
		        AMFDataList parameterList = new AMFDataList();
		        parameterList.add(new AMFDataItem(Base64.insert("", 33 - 36)));
		        AMFDataMixedArray rtcpData = new AMFDataMixedArray();
		        // Copies every SDES item into the array; RTCPHandler has already appended counters
		        // to repeated item names, so keys from one chunk do not overwrite each other.
		        Iterator<String> i = sdesItems.keySet().iterator();
		        while (i.hasNext())
		        {
		        	String k = i.next();
		        	String v = sdesItems.get(k);
		        	rtcpData.put(k, new AMFDataItem(v));
		        }

		        parameterList.add(rtcpData);
		        
		        byte[] metadataPacket = parameterList.serialize();

				IMediaStream mediaStream = track.getRTPStream().getStream();

	            // Send it...
	            if (mediaStream != null && metadataPacket != null)
	            {
                	// Holding the stream lock keeps the timecode read and the four-step data
                	// packet write together, so another writer using the same lock cannot
                	// interleave.
                	synchronized(track.getRTPStream().getStreamLock())
                	{
        				long lastTC = Math.max(mediaStream.getAudioTC(), mediaStream.getVideoTC());
                		// With no positive audio or video timecode yet, for example both at 0, the
                		// packet is dropped because there is nothing to stamp it with.
                		if (lastTC>0)
                		{
        	                // 18 is the AMF0 data message type used by RTMP and FLV.
        	                mediaStream.setDataType(18);
        	                mediaStream.setDataTC(lastTC, true);
        	                mediaStream.setDataSize(metadataPacket.length);
        	                mediaStream.startDataPacket();
        	                mediaStream.addDataData(metadataPacket, 0, metadataPacket.length);
                		}
                	}
	            }
			}
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown, so a failure here never reaches the RTCP
			// packet loop that called onSDES.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.insert("", -12 + 47)+e.toString());
			e.printStackTrace();
		}
		
	}	
}
