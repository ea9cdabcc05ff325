/*
 * Keeps per-id stream state: the latest header values (type, size, source, timecodes) and a byte
 * container that collects a payload's chunks. addChunk stores bytes but does not move the fill
 * level. incByteContainerLevel moves it, and isByteContainerFull compares that level with size.
 * clearByteContainer resets both for the next payload.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return this.id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return this.absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Rebuilds the absolute time from a 24-bit timecode, keeping the bits above 24. It assumes a
	 * wrap when the new value is more than half the range below the current low bits. Example:
	 * absTimecode 0x00FFFFF0 and timecode 0x10 give a difference of 0xFFFFE0, above 0x800000, so
	 * the result is 0x1000010.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		long highTS = this.absTimecode & ~0xFFFFFFL;
		long lowTS = this.absTimecode & 0xFFFFFFL;
		if (timecode < lowTS && (lowTS - timecode) > 0x800000L)
			highTS += 0x1000000L;
		this.absTimecode = highTS + (timecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return this.longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return this.isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return this.lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return this.chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Copies the bytes so the caller can reuse its buffer. The stored chunk always starts at
	 * offset 0.
	 */
	public void addChunk(byte[] data, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(data, offset, copy, 0, len);
		this.chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List getChunks()
	{
		return this.chunks;
	}

	public int getByteContainerLevel()
	{
		return this.byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		this.byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return this.byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		return this.byteContainerLevel >= this.size;
	}

	public void clearByteContainer()
	{
		// Replaces the list rather than emptying it, so a list returned earlier by getChunks keeps
		// its chunks.
		this.byteContainerLevel = 0;
		this.chunks = new ArrayList<AMFObjChunk>();
	}
}
