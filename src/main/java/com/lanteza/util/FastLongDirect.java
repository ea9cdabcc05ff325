/*
 * Reads big-endian longs straight from a caller-supplied array with no windowing. The reader,
 * buffer-size, start-position, allocation and index setters do nothing, so setData is the only way
 * to supply data.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public class FastLongDirect implements IFastLongBuffer
{
	private byte[] data = null;
	private int entrySize = 8;
	private int dataSize = 8;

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
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void allocateBuffer()
	{
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void generateIndex()
	{
	}

	public long get(int entryIndex, int itemIndex)
	{
		// Offset is entryIndex * entrySize + itemIndex * dataSize, e.g. entry 3, item 0 with
		// 8-byte entries reads bytes 24..31.
		return BufferUtils.byteArrayToLong(this.data, entryIndex * this.entrySize + itemIndex * this.dataSize, this.dataSize);
	}

	public long get(int entryIndex)
	{
		return get(entryIndex, 0);
	}

	public int getEntryCount()
	{
		// Counts only whole entries.
		return this.data == null ? 0 : this.data.length / this.entrySize;
	}
}
