package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * An IFastIntBuffer read on demand from a file: a window of bufferSize bytes is read around the entry asked for.
 * The reader may be shared by several tables, so it is locked while it is positioned and read.
 */
public class FastIntBuffer implements IFastIntBuffer
{
	private IRandomAccessReader reader = null;
	private long startPos = 0;
	private int entrySize = 4;
	private int dataSize = 4;
	private int bufferSize = 65536;
	private byte[] buffer = null;
	private int bufferFirstEntry = -1;
	private int bufferEntryCount = 0;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		int entries = Math.max(1, this.bufferSize / this.entrySize);
		this.buffer = new byte[entries * this.entrySize];
		this.bufferFirstEntry = -1;
		this.bufferEntryCount = 0;
	}

	public void setData(byte[] data)
	{
		this.buffer = data;
		this.bufferFirstEntry = 0;
		this.bufferEntryCount = data.length / this.entrySize;
		this.reader = null;
	}

	private synchronized int offsetOf(int entryIndex)
	{
		if (this.bufferFirstEntry < 0 || entryIndex < this.bufferFirstEntry || entryIndex >= this.bufferFirstEntry + this.bufferEntryCount)
		{
			if (this.reader == null)
				throw new IndexOutOfBoundsException("entry " + entryIndex);
			if (this.buffer == null)
				allocateBuffer();
			int len = 0;
			synchronized (this.reader)
			{
				this.reader.seek(this.startPos + (long)entryIndex * this.entrySize);
				len = this.reader.read(this.buffer, 0, this.buffer.length);
			}
			this.bufferFirstEntry = entryIndex;
			this.bufferEntryCount = Math.max(0, len) / this.entrySize;
			if (this.bufferEntryCount <= 0)
				throw new IndexOutOfBoundsException("entry " + entryIndex);
		}
		return (entryIndex - this.bufferFirstEntry) * this.entrySize;
	}

	public synchronized int get(int entryIndex, int itemIndex)
	{
		int offset = offsetOf(entryIndex);
		return BufferUtils.byteArrayToInt(this.buffer, offset + itemIndex * this.dataSize, this.dataSize);
	}

	public int get(int entryIndex)
	{
		return get(entryIndex, 0);
	}
}
