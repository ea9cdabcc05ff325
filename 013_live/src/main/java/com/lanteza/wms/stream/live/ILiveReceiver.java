package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Takes in the audio, video and data bytes published to a live stream.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void close();
}
