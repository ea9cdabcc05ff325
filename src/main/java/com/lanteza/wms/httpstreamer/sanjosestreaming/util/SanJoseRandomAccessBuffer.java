/*
 * Growable in-memory byte buffer with a write position: writes append at that position,
 * writeAtomSize patches a 4-byte size at an earlier position, and toArray copies out the bytes
 * written so far.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;
	private boolean closed = false;

	public SanJoseRandomAccessBuffer(long initialSize)
	{
		// At least 16 bytes are allocated, even for a smaller or negative size.
		this.buffer = new byte[(int)Math.max(16, initialSize)];
	}

	private void ensureCapacity(int needed)
	{
		if (needed <= buffer.length)
			return;
		// Grows to at least double the current size, so a run of small writes reallocates only
		// rarely; only bytes up to length are carried over.
		int newSize = Math.max(needed, buffer.length * 2);
		byte[] newBuffer = new byte[newSize];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	/**
	 * Writes position minus atomStart as four big-endian bytes at atomStart without moving
	 * position; start 8 with position 40 writes 00 00 00 20.
	 */
	public void writeAtomSize(long atomStart)
	{
		int start = (int)atomStart;
		long size = position - atomStart;
		ensureCapacity(start + 4);
		buffer[start] = (byte)((size >> 24) & 0xFF);
		buffer[start + 1] = (byte)((size >> 16) & 0xFF);
		buffer[start + 2] = (byte)((size >> 8) & 0xFF);
		buffer[start + 3] = (byte)(size & 0xFF);
	}

	public void close()
	{
		closed = true;
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
