/*
 * Rebuilds a San Jose live packetizer on a repeater edge from repeater messages that arrive as
 * video packets. Audio and data packets only move level counters. Video bytes are collected into
 * videoBuffer until videoMissing bytes have arrived; the buffer is then deserialized into a
 * SanJoseRepeaterHolder and dispatched by repeater type to start, end, fill, reset or update the
 * packetizer. The first video packet replaces any packetizer for the stream with one marked as a
 * repeater edge, and close removes the packetizer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver 
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Holds the message being assembled; it is null between messages.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Counts TS and metadata holders since the last end chunk.
	 */
	private int chunkCount = 0;
	
	private boolean firstVideo = true;
	
	/**
	 * streamName becomes the name parsed from the id string. If that name contains the marker it
	 * is decoded instead, and a null decode leaves the full name from getName.
	 */
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.mediaStream = stream;
		
		appInstance = mediaStream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName(); 
		
		String localStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (localStreamName.indexOf(Base64.insert("", 21 * 21))>=0)
		{
			String restoredStream = LiveMediaStreamURL.decodeURLToStreamName(localStreamName);
			if (restoredStream != null)
			{
				streamName = restoredStream;
			}
		}
		else
			streamName = localStreamName;
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("",39 - 59)+getContextStr()+""+streamName+""+packetizerName);
		
		// Removes the packetizer under the same name and packetizer name that addVideoData fills.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Removal and re-fetch happen under the map's packetizer lock, so other code holding that lock
	 * never sees the gap between them. The fetched packetizer is then marked as a repeater edge.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(45 * 19, "")+getContextStr()+""+streamName+""+packetizerName);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			packetizer.setRepeaterEdge(true);
		}
	}	
    /**
     * Bytes still expected; for example, 500 expected with 200 received gives 300.
     */
    public int getAudioMissing(int audioMissing) 
    {
        return audioMissing - super.audioLevel;
    }
    
    public int getDataMissing(int dataMissing) 
    {
        return dataMissing - super.dataLevel;
    }
    
    public int getVideoMissing(int videoMissing) 
    {
        return videoMissing - super.videoLevel;
    }
    
    @SuppressWarnings("unused")
	public void addAudioData(byte [] theData,int offset, int size,int audioMissing, long timecode) 
    {
        // Audio bytes are only counted, and the level resets once the expected total is reached.
        super.audioLevel += size;
        
        if (super.audioLevel >= audioMissing)
        {
            super.audioLevel = 0;
        }
    }
    
    @SuppressWarnings("unused")
	public void addDataData(byte [] theData, int offset, int size,int dataMissing, long timecode) 
    {
    	super.dataLevel += size;
    	
        if (super.dataLevel >= dataMissing)
        {
        	super.dataLevel = 0;
        }
    }
    
    /**
     * Allocates only at the start of a message, sized to that packet's videoMissing, and restarts
     * the level at 0.
     */
    private final void ensureVideoBuffer(int size)
    {
        if (videoBuffer == null)
        {
            videoBuffer = new byte[size];
            super.videoLevel = 0;
        }    	
    }

    public void addVideoData(byte [] theData, int offset, int size,int videoMissing, long timecode)
    {
    	if (firstVideo)
    	{
    		resetRepeaterEdge();
    		firstVideo = false;
    	}
    	
    	ensureVideoBuffer(videoMissing);
    		
        try
        {
        	// A failed copy is logged, but the level still advances so the message completes.
        	System.arraycopy(theData, offset, videoBuffer, super.videoLevel, size);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",57 * 57)+e.toString());
        }
        
        super.videoLevel += size;

    	try
    	{
	    	// The message is complete once the level reaches the expected size.
	    	if (super.videoLevel >= videoMissing && videoBuffer != null)
	    	{
	    		MediaStreamMap streams = mediaStream.getStreams();
	    		
	    		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	    		
	    		if (packetizer != null && (packetizer instanceof LiveStreamPacketizerSanJose))
	    		{
	    			LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose)packetizer;
	    			// Each complete message stamps the packetizer with the current time.
	    			livePacketizer.touch(System.currentTimeMillis());
	    			
	    			// Deserializes the whole buffer; a null holder is ignored.
	    			SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
	    			if (holder != null)
	    			{
	    				switch(holder.getRepeaterType())
	    				{
	    					case SanJoseRepeaterHolder.REPEATER_START: // start chunk
	    						livePacketizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(),holder.getVideoCodec(),holder.getAudioCodec(),holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
	    						break;
	    					case SanJoseRepeaterHolder.REPEATER_END: // end chunk
	    						chunkCount = 0;
	    						livePacketizer.endChunkTS(holder.getTimecode());
	    						break;
	    					case SanJoseRepeaterHolder.REPEATER_TS: // chunk data
	    						chunkCount++;
	    						livePacketizer.addToChunkTS(holder.getHolder());
	    						break;
	    					case SanJoseRepeaterHolder.REPEATER_RESET: // reset stream
	    						livePacketizer.resetStream();
	    						break;
	    					case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO: // video codec info
	    						livePacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
	    						break;
	    					case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO: // audio codec info
	    						livePacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
	    						break;
	    					case SanJoseRepeaterHolder.REPEATER_METADATA: // metadata
	    						chunkCount+=1;
	    						livePacketizer.setMetaData(holder.getHolder());
	    						break;
	    					case SanJoseRepeaterHolder.REPEATER_MSG: // repeater message
	    						
	    						// One specific message text rebuilds the packetizer as a repeater
	    						// edge, the same way resetRepeaterEdge does.
	    						if (holder.getRepeaterMessage().equals(Base64.insert("",-61 - 57)))
	    						{
		    						synchronized(streams.getLiveStreamPacketizerLock())
		    						{
		    							streams.removeLiveStreamPacketizer(streamName, packetizerName);
		    							packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
		    							packetizer.setRepeaterEdge(true);
		    							livePacketizer = (LiveStreamPacketizerSanJose)packetizer;
		    						}
	    						}	    					
	    						break;
	    				}
	    			}
	    		}
	    	}
    			
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",23 * 37)+e.toString());
        }

    	// The buffer is dropped whatever the outcome, so the next packet starts a new message.
    	if (super.videoLevel >= videoMissing) // reset the buffer even if processing failed
    	{
    		super.videoLevel = 0;
    		videoBuffer = null;
        }
    }
        
}
