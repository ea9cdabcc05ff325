/*
 * Reads big-endian ints from 4-byte entries through the base class window; get is synchronized
 * because offsetOf may reload the shared buffer.
 */
package com.lanteza.util;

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
