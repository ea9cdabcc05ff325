/*
 * Reads big-endian ints straight from a caller-supplied array with no windowing. The reader,
 * buffer-size, start-position and allocation setters do nothing, so setData is the only way to
 * supply data.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public class FastIntDirect implements IFastIntBuffer
{
	private byte[] data = null;
	private int entrySize = 4;
	private int dataSize = 4;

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

	public int get(int entryIndex, int itemIndex)
	{
		// Offset is entryIndex * entrySize + itemIndex * dataSize, e.g. entry 2, item 1 with sizes
		// 8 and 4 reads bytes 20..23.
		return BufferUtils.byteArrayToInt(this.data, entryIndex * this.entrySize + itemIndex * this.dataSize, this.dataSize);
	}

	public int get(int entryIndex)
	{
		return get(entryIndex, 0);
	}

	public int getEntryCount()
	{
		// Counts only whole entries; a trailing partial entry is ignored.
		return this.data == null ? 0 : this.data.length / this.entrySize;
	}
}
