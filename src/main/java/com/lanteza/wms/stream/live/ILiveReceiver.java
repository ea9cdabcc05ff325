/*
 * Defines the two-step lifecycle of a live receiver: init binds it to a media stream, and close
 * ends it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void close();
}
