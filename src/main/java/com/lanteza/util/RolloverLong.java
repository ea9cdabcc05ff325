/*
 * Extends a counter that wraps at a given bit width into a running long by taking the shortest
 * signed step from the last low bits; the first set takes the masked raw value as is, and setAbs
 * stores a full value.
 */
package com.lanteza.util;

public class RolloverLong
{
	private long mask;
	private long half;
	private long range;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = this.range - 1;
		this.half = this.range >> 1;
	}

	public void set(long raw)
	{
		raw &= this.mask;
		if (!this.isSet)
		{
			this.value = raw;
			this.isSet = true;
			return;
		}
		// With 32 bits, value 0xFFFFFFF0 and raw 0x10 give diff -0xFFFFFFE0, which is below -half,
		// so range is added and the step becomes +0x20.
		long diff = raw - (this.value & this.mask);
		if (diff >= this.half)
			diff -= this.range;
		else if (diff < -this.half)
			diff += this.range;
		this.value += diff;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return this.value;
	}
}
