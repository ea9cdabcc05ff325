package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Takes in the audio, video and data bytes published to a live stream.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void close();
	public int getAudioMissing(int size);
	public int getVideoMissing(int size);
	public int getDataMissing(int size);
	public void addAudioData(byte[] data, int offset, int length, int size, long timecode);
	public void addVideoData(byte[] data, int offset, int length, int size, long timecode);
	public void addDataData(byte[] data, int offset, int length, int size, long timecode);
}
