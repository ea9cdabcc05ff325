/*
 * A MediaStream that forwards incoming audio, video and data packets, codec ids and publish
 * start/stop calls to a RecordReceiver made in its constructor. init reads two boolean stream
 * properties, both defaulting to false, passes them to the receiver and only then calls
 * receiver.init(). length and size come from the receiver unless the stream is in play mode. trim,
 * resetNoLookup and reset do nothing, and play returns false.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver receiver = null;
	
	public MediaStreamRecord()
	{
		receiver = new RecordReceiver(this);
	}
	
	@Override
	public void init(MediaStreamMap parentContainer, int streamid, WMSProperties streamProperties)
	{		
		super.init(parentContainer, streamid, streamProperties);
		
		// use version files?
		boolean versionFile = getProperties().getPropertyBoolean(Base64.insert("", 57 + 27), false);
		
		// don't start recording until first video key frame
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.insert("", 762 / 172), false);
		// Both settings are applied before receiver.init() so that init runs with them in place.
		receiver.setVersionFile(versionFile);
		receiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		receiver.init();
	}

	public void resetRecord()
	{
		receiver.resetRecord();
	}

	
	public void addVideoData(byte[] data, int offset, int totalLen)
	{
		// The inherited videoSize and videoTC fields go along with the buffer slice, so the
		// receiver sees the stream's current video state.
		receiver.addVideoData(data, offset, totalLen, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int totalLen)
	{
		receiver.addDataData(data, offset, totalLen, dataSize, dataTC);
	}
	
	public void addAudioData(byte[] data, int offset, int totalLen)
	{
		receiver.addAudioData(data, offset, totalLen, audioSize, audioTC);
	}

	public int getAudioMissing()
	{
		// The receiver computes the count from the inherited audioSize.
		return receiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		return receiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return receiver.getDataMissing(dataSize);
	}
	
	public void publish()
	{
		receiver.publish();
		// This calls the inherited reset directly, because this class's own reset() does nothing.
		super.reset();
	}
	
	public void trim()
	{
	}

	public void resetNoLookup()
	{
	}
	
	/**
	 * Any call to reset() on this stream has no effect; publish reaches the parent's reset through
	 * super.reset().
	 */
	@Override
	public void reset()
	{
	}

	public boolean play()
	{
		return false;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are updated only when the stream is not in play mode.
		if(!isPlay())
			receiver.updateLoggingValues();
	}
	
	@Override
	public double length()
	{
		return isPlay()?super.length():receiver.length();
	}

	@Override
	public long size()
	{
		return isPlay()?super.size():receiver.size();
	}

	public void startPublishing()
	{
		receiver.startPublishing();
	}

	public void stopPublishing()
	{
		receiver.stopPublishing();
	}
	
	public void setVersionFile(boolean versionFile)
	{
		receiver.setVersionFile(versionFile);
	}
	
	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		receiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		receiver.setAudioCodecId(audioCodecId);
	}
}
