package com.lanteza.util;

/**
 * An IFastIntBuffer read on demand from a file: a window of bufferSize bytes is read around the entry asked for.
 * The reader may be shared by several tables, so it is locked while it is positioned and read.
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public FastIntBuffer()
	{
		super(4, 4);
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
