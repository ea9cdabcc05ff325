package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A live receiver that keeps nothing: it only counts the bytes of the packet being received.
 * The base of the receivers of repeated live streams.
 */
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

	public int getAudioMissing(int size)
	{
		return size - this.audioLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - this.videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - this.dataLevel;
	}

	public void addAudioData(byte[] data, int offset, int length, int size, long timecode)
	{
		this.audioLevel += length;
		if (this.audioLevel >= size)
			this.audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int length, int size, long timecode)
	{
		this.videoLevel += length;
		if (this.videoLevel >= size)
			this.videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int size, long timecode)
	{
		this.dataLevel += length;
		if (this.dataLevel >= size)
			this.dataLevel = 0;
	}
}
