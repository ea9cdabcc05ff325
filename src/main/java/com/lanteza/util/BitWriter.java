/*
 * Writes values bit by bit, most-significant first, into an existing array from a starting byte
 * offset, setting or clearing each target bit so earlier contents are overwritten.
 */
package com.lanteza.util;

public class BitWriter
{
	private byte[] data;
	private int startBit;
	private int pos;

	public BitWriter(byte[] data)
	{
		this(data, 0);
	}

	public BitWriter(byte[] data, int offset)
	{
		this.data = data;
		this.startBit = offset * 8;
		this.pos = this.startBit;
	}

	public void putInt(int numBits, int value)
	{
		// Takes the low numBits of value, highest first, e.g. putInt(3, 5) writes 1, 0, 1.
		for (int i = numBits - 1; i >= 0; i--)
		{
			int index = this.pos >> 3;
			int shift = 7 - (this.pos & 7);
			if (((value >>> i) & 1) != 0)
				this.data[index] |= (byte)(1 << shift);
			else
				this.data[index] &= (byte)~(1 << shift);
			this.pos++;
		}
	}

	public int count()
	{
		return this.pos - this.startBit;
	}
}
