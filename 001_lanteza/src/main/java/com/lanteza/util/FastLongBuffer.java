package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * An IFastLongBuffer read on demand from a file: a window of bufferSize bytes is read around the entry asked for.
 * The reader may be shared by several tables, so it is locked while it is positioned and read.
 */
public class FastLongBuffer implements IFastLongBuffer
{
	private IRandomAccessReader reader = null;
	private long startPos = 0;
	private int entrySize = 8;
	private int dataSize = 8;
	private int bufferSize = 65536;
	private byte[] buffer = null;
	private int bufferFirstEntry = -1;
	private int bufferEntryCount = 0;
	private int entryCount = -1;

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
		this.entryCount = this.bufferEntryCount;
		this.reader = null;
	}

	/**
	 * The number of entries, known once generateIndex has run (else -1).
	 */
	public int getEntryCount()
	{
		return this.entryCount;
	}

	/**
	 * Scans the file-backed table (a run of increasing values such as sample numbers) window by window to find
	 * where it ends; entries past the end are not handed out afterwards.
	 */
	public synchronized void generateIndex()
	{
		if (this.reader == null)
			return;
		if (this.buffer == null)
			allocateBuffer();
		this.entryCount = -1;
		int count = 0;
		long last = Long.MIN_VALUE;
		boolean done = false;
		while (!done)
		{
			int offset;
			try
			{
				offset = offsetOf(count);
			}
			catch (IndexOutOfBoundsException e)
			{
				break;
			}
			int windowEntries = this.bufferEntryCount - (count - this.bufferFirstEntry);
			for (int i = 0; i < windowEntries; i++)
			{
				long value = BufferUtils.byteArrayToLong(this.buffer, offset + i * this.entrySize, this.dataSize);
				if (value <= last)
				{
					done = true;
					break;
				}
				last = value;
				count++;
			}
		}
		this.entryCount = count;
		this.bufferFirstEntry = -1;
		this.bufferEntryCount = 0;
	}

	private int offsetOf(int entryIndex)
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
			if (this.entryCount >= 0)
				this.bufferEntryCount = Math.min(this.bufferEntryCount, this.entryCount - entryIndex);
			if (this.bufferEntryCount <= 0)
			{
				this.bufferFirstEntry = -1;
				throw new IndexOutOfBoundsException("entry " + entryIndex);
			}
		}
		return (entryIndex - this.bufferFirstEntry) * this.entrySize;
	}

	public synchronized long get(int entryIndex, int itemIndex)
	{
		int offset = offsetOf(entryIndex);
		return BufferUtils.byteArrayToLong(this.buffer, offset + itemIndex * this.dataSize, this.dataSize);
	}

	public long get(int entryIndex)
	{
		return get(entryIndex, 0);
	}
}
