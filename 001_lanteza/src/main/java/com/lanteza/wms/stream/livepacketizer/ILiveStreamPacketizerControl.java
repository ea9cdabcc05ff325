package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream is packetized by a packetizer.
 */
public interface ILiveStreamPacketizerControl
{
	public boolean isLiveStreamPacketize(String packetizer, IMediaStream stream);
}
