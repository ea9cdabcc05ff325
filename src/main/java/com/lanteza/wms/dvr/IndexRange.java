/*
 * An inclusive range of int indices, where -1 marks a bound that is not set.
 */
package com.lanteza.wms.dvr;

public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return this.startIndex;
	}

	public int getEndIndex()
	{
		return this.endIndex;
	}

	public boolean isEmpty()
	{
		// The range is empty when unset or reversed, such as [5-3], so isInRange rejects every
		// index for it, while [3-3] holds only 3.
		return this.startIndex < 0 || this.endIndex < this.startIndex;
	}

	public boolean isInRange(int index)
	{
		return !isEmpty() && index >= this.startIndex && index <= this.endIndex;
	}

	@Override
	public String toString()
	{
		return "[" + this.startIndex + "-" + this.endIndex + "]";
	}
}
