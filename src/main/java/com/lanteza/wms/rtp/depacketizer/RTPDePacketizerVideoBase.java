/*
 * Holds the shared video output step. sendPacket decides whether a reassembled RTPPacket reaches
 * the track and writes codec configuration first when needed. For codec-7 packets without
 * configuration, SPS/PPS found in the packet are turned into a codec config stored on the track.
 * Packets are written only after RTCP time sync is ready; earlier ones are dropped after a
 * missing-RTCP check. isCodecConfig and getCodecConfig default to false and null for subclasses to
 * override.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet passes sync and the config gate, so the config write below
	 * happens at most once per instance.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}	
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket h264Packet, boolean keyFrameOverride)
	{
		try
		{
			int timescale = track.getTimescale();
	        
			// With the default returning false, every codec-7 packet goes through the SPS/PPS
			// search below.
			boolean hasCodecConfig = isCodecConfig(track);
			
			// Sync is checked against the packet's own timecode, not the latest RTP timestamp.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, h264Packet.getTimecode());
			
			if (h264Packet.getCodec() == 7 && !hasCodecConfig)
			{
				// look for sps/ppss in stream
				RTPPacketCodecConfigInfo codecConfigInfo = h264Packet.getH264CodecConfigInfo(track);
				if (codecConfigInfo != null)
				{
					byte[] profileLevelIDBytes = track.getProfileLevelIdBytes();
					
					// build the codec config from the sps/ppss found in the stream
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIDBytes);
					track.setCodecConfig(codecConfig);
					hasCodecConfig = true;
				}
			}

			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// only send h264 packets when we have a config packet
				if (!(h264Packet.getCodec() == 7 && !hasCodecConfig))
				{
					long dstTimecode = rtcpHandler.convertTimeSyncTimecode(h264Packet.getTimecode(), timescale);
			
					if (isFirstPacket) 
					{
						// The config comes from getCodecConfig, not from the one just built from
						// the stream; with the default null, nothing is written here.
						if (h264Packet.getCodec() == 7)
						{
							byte[] codecConfig = getCodecConfig(track);
							
							if (debugLog)
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.insert("", 75 + 105) + (codecConfig == null ? Base64.insert("", 11 + 94) : DebugUtils.formatBytes(codecConfig)));
							
							if (codecConfig != null)
								RTPUtils.writeCodecConfig(track, dstTimecode, codecConfig);
						}
						isFirstPacket = false;
					}
					
					if (debugLog)
						h264Packet.setDebugLog(true);
					
					// keyFrameOverride is passed straight to write; the packet's own frame type is
					// left unchanged.
					h264Packet.write(track, dstTimecode, keyFrameOverride);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.copyValueOf(126 - 111, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
