/*
 * Pairs a file position with a sample number to mark a place in an MP3 stream; a position built
 * with the no-argument constructor has filePos -1 and so is not valid.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = -1;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return this.filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return this.sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		return this.filePos >= 0;
	}

	@Override
	public String toString()
	{
		return "{filePos: " + this.filePos + ", sample: " + this.sample + "}";
	}
}
