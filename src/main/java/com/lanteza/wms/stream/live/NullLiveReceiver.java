/*
 * A receiver that keeps the stream passed to init and, on close, sets its audio, video and data
 * level fields to 0; no other code in this class changes them.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream parentStream = null;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		this.parentStream = stream;
	}

	public void close()
	{
		this.audioLevel = 0;
		this.videoLevel = 0;
		this.dataLevel = 0;
	}

}
