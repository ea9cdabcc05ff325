/*
 * Base for audio depacketizers. sendPacket converts a packet's RTP timecode to milliseconds
 * through rtcpHandler, using the track timescale as the clock rate, then writes it with the given
 * audio flag. Any exception is logged and swallowed, so the packet is skipped.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
  public void init(RTPContext rtpStreamInfo, RTPDePacketizerItem item)
	{
	  super.init(rtpStreamInfo, item);
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isAudio)
	{
		try
		{
			int rate = track.getTimescale();
	        long mediaTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), rate);

			if (debugLog)
				packet.setDebugLog(true);
			
			packet.write(track, mediaTimecode, isAudio);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.copyValueOf(19 * 35, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	
}
