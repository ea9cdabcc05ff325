/*
 * Re-publishes a live stream that already exists in the same application instance through a
 * Publisher, shifting timecodes so they start at a chosen offset. Each play call sends, in order,
 * every packet newer than the last sequence number it sent. The first call that finds packets
 * sends an empty audio packet and the last keyframe, both at the base timecode. Metadata from the
 * stream's provider goes out once, before the first packet sent. Codec config packets go out
 * before the first audio packet and before the first video packet. play reports false once a
 * positive duration has elapsed.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every rebased timecode to give the output timecode.
	 */
	private long offset = 0;
	private String streamName = null;
	private boolean needsInitialPackets = true;
	/**
	 * A value of -1 means no source packet has been taken as a starting point yet.
	 */
	private long lastSeq = -1;
	/**
	 * Subtracted from source timecodes; packets earlier than this are dropped in sendPacket.
	 */
	private long baseTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While set, video packets are dropped until a keyframe arrives; audio and data still pass.
	 */
	private boolean skipUntilKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig=true;
	private boolean sendAudioConfig=true;
	/**
	 * A value of 0 means no time limit, because play only checks duration when it is above 0.
	 */
	private long duration = 0;
	private boolean running = true;
	private long startTime = -1;
	/**
	 * Cleared by the first sendPacket call whose timecode survives rebasing.
	 */
	private boolean metadataPending = true;

	/**
	 * Returns early if the stream is missing or has no packets. In that case lastSeq stays -1, and
	 * play later takes the base from the newest packet. debugEnabled is only set when the
	 * constructor reaches its end.
	 */
	public PublishingProviderLive(Publisher publisher, long offset, String streamName)
	{
		this.offset = offset;
		this.streamName = streamName;
		
		IMediaStream mediaStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (mediaStream == null)
			return;
		

		List playPackets = mediaStream.getPlayPackets();
    	int numPlayPackets = playPackets.size();
    	if (numPlayPackets == 0)
    		return;
	
    	AMFPacket amfPacket = (AMFPacket) playPackets.get(numPlayPackets - 1);

    	this.lastSeq = amfPacket.getSeq();
    	this.baseTimecode = amfPacket.getAbsTimecode();
    	
    	this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	
	public void close()
	{
	}
	

	/**
	 * Each call sends whatever is new and returns running; once running is false it never becomes
	 * true again.
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();

		long currentTime = System.currentTimeMillis();
		
		if (startTime < 0)
			startTime = currentTime;
		
		// For example, duration 5000 and startTime 1000 stop the provider at currentTime 6000.
		if (duration > 0 && currentTime - startTime >= duration)
		{
			running = false;
		}
		else
		{
			IMediaStream mediaStream = streams.getStream(this.streamName);
			// A missing stream or an empty packet list leaves the state untouched, so the next
			// call simply tries again.
			if (mediaStream == null)
				return running;
	
			List playPackets = mediaStream.getPlayPackets();
	    	if (playPackets.size() <= 0)
	    		return running;

	    	
	    	if (realTimeStartTime < 0)
	    		realTimeStartTime = currentTime;
	    		
	    	if (needsInitialPackets)
	    	{
	        	AMFPacket amfPacket = (AMFPacket) playPackets.get(playPackets.size() - 1);
	        	if (this.lastSeq == -1)
		    	{
	        		this.lastSeq = amfPacket.getSeq();
	        		this.baseTimecode = amfPacket.getAbsTimecode();
		    	}

	            // start from the last keyframe
	        	AMFPacket keyFrame = mediaStream.getLastKeyFrame();
	        	if (keyFrame != null)
	        	{
		    		// A null packet makes sendPacket send an empty audio packet at output timecode
		    		// offset. It also triggers the one-time metadata send.
		    		sendPacket(mediaStream, publisher, null, this.baseTimecode);
	        		// The keyframe is forced to the base timecode, so it goes out at rebased 0,
	        		// which is the offset.
	        		sendPacket(mediaStream, publisher, keyFrame, this.baseTimecode);
	        	}
	        	
	            needsInitialPackets = false;
	    	}
	    	
	    	AMFPacket amfPacket = (AMFPacket) playPackets.get(playPackets.size() - 1);
	    	
	    	if (amfPacket.getSeq() != this.lastSeq)
	    	{
	    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.copyValueOf(49*35, "")+playPackets.size()+""+amfPacket.getSeq()+""+this.lastSeq);
	    		
	    		// Newest sequence minus lastSeq gives the number of unsent packets. With size 50,
	    		// newest 1020 and lastSeq 1010, sending starts at index 40 and covers 10 packets.
	    		// A gap of 70 gives -20: packets were lost, so sending restarts at 0 and waits for
	    		// a keyframe.
	    		int startPacketNumber = (int)(playPackets.size() - (amfPacket.getSeq() - this.lastSeq));

	    		if (startPacketNumber < 0)
	    		{
	    			this.skipUntilKeyFrame = true;
	    			startPacketNumber = 0;
	    		}
	    		
		    	for(int i=startPacketNumber;i<playPackets.size();i++)
		    	{
		        	amfPacket = (AMFPacket) playPackets.get(i);
		        	// Type 9 is video. Skipped packets do not advance lastSeq, so if all of them
		        	// are skipped the next call walks the same range again.
		        	if (skipUntilKeyFrame && amfPacket.getType() == 9)
					{
		            	if (!FLVUtils.isVideoKeyFrame(amfPacket))
		            		continue;
		            	
		            	skipUntilKeyFrame = false;
					}

		        	sendPacket(mediaStream, publisher, amfPacket, -1);
		    		this.lastSeq = amfPacket.getSeq();
		    	}	
	    	}
		}
		
		return running;
	}
	
	/**
	 * A negative absTimecode means the packet's own timecode is used. With base 10000, packet
	 * 10250 and offset 5000, the result is 250 and the output is 5250. A packet at 9990 rebases to
	 * -10 and is dropped before any metadata is sent.
	 */
	private final void sendPacket(IMediaStream mediaStream, Publisher publisher, AMFPacket amfPacket, long absTimecode)
	{
		long timecode = 0;
		
		if (absTimecode < 0)
			timecode = amfPacket.getAbsTimecode();
		else
			timecode = absTimecode;

		timecode -= this.baseTimecode;
		
		if (timecode < 0)
			return;
		
		long outTimecode = timecode + this.offset;
		
		// Runs only once, whether the inherited sendOnMetadata flag is off, the provider is
		// missing or the send throws.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider mdProvider = mediaStream.getMetaDataProvider();
					if (mdProvider != null)
					{
			            List packets = new ArrayList();
	
			            // Gets absTimecode as it was passed in, which is -1 when called from the
			            // play loop.
			            mdProvider.onStreamStart(packets, absTimecode);
			            
			    		Iterator iterator = packets.iterator();
			    		while(iterator.hasNext())
			    		{
			    			AMFPacket amfOnMetaData = (AMFPacket)iterator.next();
			    			if (amfOnMetaData == null || amfOnMetaData.getSize() <= 0)
			    				continue;
			    			
			    			byte[] metaDataBytes = amfOnMetaData.getData();
			    			if (metaDataBytes == null)
			    				continue;
			    			
			    			if (this.debugEnabled)
			    				WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 43*21)+outTimecode);
			    			
			    			publisher.addDataData(metaDataBytes, metaDataBytes.length, outTimecode);
			    		}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error( Base64.insert("", 602/127) + e.toString());
					e.printStackTrace();
				}
			}
			metadataPending = false;
		}

		if (amfPacket == null)
		{
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.copyValueOf(639/131, "") + outTimecode + FileChunk.copyValueOf(494/85, ""));
			// Only reached from the initial packets in play.
			publisher.addAudioData(new byte[0], 0, outTimecode);
		}
		else
		switch(amfPacket.getType())
		{
			case 8: // Audio
			{
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", 27*25)+outTimecode+""+amfPacket.getSeq());
				
				// The config is looked up at the packet's own timecode. The flag is cleared even
				// if none is found, so it is never retried.
				if (sendAudioConfig)
				{
					AMFPacket audioConfigPacket = mediaStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
					if (audioConfigPacket != null)
						publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), outTimecode);
					sendAudioConfig=false;
				}
				publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), outTimecode);
				break;
			}
			case 9: // Video
			{
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", 1262/197)+((FLVUtils.isVideoKeyFrame(amfPacket)) ? "": "")+""+outTimecode+""+amfPacket.getSeq());
				
				// Same one-time rule as for audio, using the video codec config.
				if (sendVideoConfig)
				{
					AMFPacket videoConfigPacket = mediaStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
					if (videoConfigPacket != null)
						publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), outTimecode);
					sendVideoConfig=false;
				}
				publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), outTimecode);
				break;
			}
			// Both data types go out through addDataData, which stamps them as type 18.
			case 15: // Data (AMF3)
			case 18: // Data (AMF0)
			{
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.copyValueOf(32+4, "")+outTimecode+ ""+amfPacket.getSeq());				
				publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), outTimecode);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * This provider cannot seek, so both overloads always return false.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}


	public boolean seek(long timecode, int nTimes)
	{
		return false;
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setRealTimeStartTime(long time)
	{
		this.realTimeStartTime = time;
	}	
}
