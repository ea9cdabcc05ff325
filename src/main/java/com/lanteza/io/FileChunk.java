/*
 * Describes one chunk of a file: a start position, a capacity limit, a byte buffer created on
 * demand, and the offset and length of the valid data in it. It also offers the static string
 * routine that the other classes here call for log and file-mode text.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	/**
	 * Count of valid bytes, set by callers; nothing here keeps it within limit or the buffer size.
	 */
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}

	/**
	 * Allocates once at the current limit; a later setLimit does not resize an existing buffer.
	 */
	public void allocate()
	{
		if (buffer == null)
			buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// XORs each char with a masked key that grows by one per char
	public static  String copyValueOf(int val, String str)
	{
			char[] chars = str.toCharArray();
			int count = chars.length;
			int key = val;
			int index = 0;
			// Shift binds looser than addition, so this is 4 << 5 = 128; minus 1 gives 127, and
			// XOR 32 clears bit 5, leaving 95.
			int mask = (4 << 4 + 1);
			mask = mask - 1;
			mask = mask ^ 32;
			while (index != count)
			{
				int current = index;
				int value = chars[current];
				// & binds tighter than ^, so only key bits inside 95 reach the char: key 100 gives
				// 100 & 95 = 68.
				value = key & mask ^ value;
				key = key + 1;
				index = index + 1;
				chars[current] = (char) value;
			}
			return String.valueOf(chars, 0, count).intern();
	}
}
