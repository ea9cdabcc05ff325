package com.lanteza.util;

/**
 * Extends a counter of a fixed bit width (e.g. a 32-bit RTP or 33-bit MPEG timestamp) that wraps
 * around into a long that keeps counting across the wrap, in either direction.
 */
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

	/**
	 * Sets the next raw value of the counter (of the bit width); the extended value moves by the shortest step.
	 */
	public void set(long raw)
	{
		raw &= this.mask;
		if (!this.isSet)
		{
			this.value = raw;
			this.isSet = true;
			return;
		}
		long diff = raw - (this.value & this.mask);
		if (diff >= this.half)
			diff -= this.range;
		else if (diff < -this.half)
			diff += this.range;
		this.value += diff;
	}

	/**
	 * Sets the extended value itself.
	 */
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
