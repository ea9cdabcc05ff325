/*
 * Reads bits most-significant first from a byte range, tracking an absolute bit position. getLong
 * and the int forms build values from successive getBit calls. Reads check only pos against the
 * array, not endBit, so callers consult remaining before reading.
 */
package com.lanteza.util;

public class BitReader
{
	private byte[] data;
	private int startBit;
	private int endBit;
	private int pos;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int len)
	{
		this(data, 0, len);
	}

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		this.startBit = offset * 8;
		this.endBit = (offset + len) * 8;
		this.pos = this.startBit;
	}

	public int getBit()
	{
		// pos >> 3 picks the byte and 7 - (pos & 7) the bit in it, e.g. pos 10 reads the
		// third-highest bit of byte 1.
		int bit = (this.data[this.pos >> 3] >> (7 - (this.pos & 7))) & 1;
		this.pos++;
		return bit;
	}

	public long getLong(int bits)
	{
		long value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getInt(int bits)
	{
		return (int)getLong(bits);
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign-extends when the top read bit is set, e.g. three bits 101 become -3.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value |= -1 << bits;
		return value;
	}

	public void skip(int bits)
	{
		this.pos += bits;
	}

	public int remaining()
	{
		return this.endBit - this.pos;
	}

	public int count()
	{
		return this.pos - this.startBit;
	}
}
