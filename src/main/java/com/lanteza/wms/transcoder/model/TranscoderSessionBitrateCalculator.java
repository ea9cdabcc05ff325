/*
 * Estimates audio and video bitrates of a live stream from packets seen during a short wall-clock
 * window. init reads the window and duration limits from the transcoder's properties and gives
 * each media type its own CalculatorValues. handlePacket sends non-config audio and video packets
 * to the matching values and clears calculating once the window has passed, after which callers
 * read getAudioBitrate and getVideoBitrate.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	protected boolean calculating = true;
	protected long startTimecode = -1;
    protected int bitrateCalculatorDuration = 3000;
    protected int bitrateCalculatorDefaultAudioDuration = 30;
    protected int bitrateCalculatorDefaultVideoDuration = 30;
    protected int bitrateCalculatorMaxAudioDuration = 1000;
    protected int bitrateCalculatorMaxVideoDuration = 1000;

    protected CalculatorValues audioValues = new CalculatorValues();
    protected CalculatorValues videoValues = new CalculatorValues();

	/**
	 * Each setting falls back to the current field value when the property is absent; the audio
	 * and video keys share the stream's context and name with a different suffix.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodeStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
        bitrateCalculatorDuration = props.getPropertyInt(FileChunk.copyValueOf(1045 / 167, ""), bitrateCalculatorDuration);
        bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.insert("", 49 * 25), bitrateCalculatorDefaultAudioDuration);
        bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(FileChunk.copyValueOf(683 / 195, ""), bitrateCalculatorDefaultVideoDuration);
        bitrateCalculatorMaxAudioDuration = props.getPropertyInt(FileChunk.copyValueOf(656 / 115, ""), bitrateCalculatorMaxAudioDuration);
        bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.insert("", 47 + 49), bitrateCalculatorMaxVideoDuration);
        
        String streamKey = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
        audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
        audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
        audioValues.streamKey = streamKey+Base64.insert("", 434 / 64);
        
        videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
        videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
        videoValues.streamKey = streamKey+Base64.insert("", -27 - -17);
	}

	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String streamKey = "";
		
	    /**
	     * Counts each packet's size only when the next packet arrives, using the timecode gap to
	     * that next packet as its duration; the first packet only sets the starting point. A gap
	     * that is negative or above maxDuration is replaced by defaultDuration, so with defaults a
	     * 5000 ms jump adds 30 ms.
	     */
	    public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
	    	long timecode = packet.getAbsTimecode();
	    	int size = packet.getSize();
	    	if (firstTimecode < 0)
	    	{
	    		firstTimecode = timecode;
	    	}
	    	else
	    	{
	    		long duration = timecode - this.lastTimecode;
	    		if (duration < 0)
	    			duration = this.defaultDuration;
	    		else if (duration > maxDuration)
	    			duration = this.defaultDuration;
	    		this.totalDuration += duration;
	    		this.totalBytes += this.lastSize;
	    	}
	    	this.lastTimecode = timecode;
	    	this.lastSize = size;
		}
	    
	    /**
	     * Bits per second: 1000 bytes over 2000 ms give 1000*8*1000/2000 = 4000; returns 0 while
	     * no duration has accumulated.
	     */
	    public long getBitrate()
	    {
	    	if (this.totalDuration > 0)
	    		return (this.totalBytes*8*1000) / this.totalDuration;
	    	return 0;
	    }
	}

	/**
	 * The window is timed by the system clock from the first packet handled, not by packet
	 * timecodes; packet types other than 8 and 9 only advance that clock check.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
	    long curTimecode = System.currentTimeMillis();
	    
		if (startTimecode < 0)
			startTimecode = curTimecode;

		switch (type)
		{
			case 8: // audio
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
		    		audioValues.handlePacket(stream, packet);
				}
				break;
			case 9: // video
				if (!FLVUtils.isVideoCodecConfig(packet))
				{
		    		videoValues.handlePacket(stream, packet);
				}
				break;
		}
		
	    if (curTimecode-startTimecode > bitrateCalculatorDuration)
	    	calculating = false;

	}

	public boolean isCalculating()
	{
		return this.calculating;
	}
	
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	public long getVideoBitrate()
	{
		return videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		return audioValues.getBitrate();
	}
		
}
