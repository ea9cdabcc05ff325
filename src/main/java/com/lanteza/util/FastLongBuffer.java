/*
 * Reads big-endian longs from 8-byte entries through the base window. generateIndex can fix
 * entryCount by scanning the reader's data.
 */
package com.lanteza.util;

public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public FastLongBuffer()
	{
		super(8, 8);
	}

	public void setData(byte[] data)
	{
		super.setData(data);
		// Array data fixes the total to its whole-entry count.
		this.entryCount = this.bufferEntryCount;
	}

	/**
	 * Counts entries from index 0 across successive windows while the values keep strictly
	 * increasing, and stores that count as entryCount; it stops at the first value not above the
	 * previous one or when the data runs out.
	 */
	public synchronized void generateIndex()
	{
		if (this.reader == null)
			return;
		if (this.buffer == null)
			allocateBuffer();
		// Clears any old total so offsetOf does not clip windows during the scan.
		this.entryCount = -1;
		int count = 0;
		long last = Long.MIN_VALUE;
		boolean done = false;
		while (!done)
		{
			int offset;
			try
			{
				offset = offsetOf(count);
			}
			catch (IndexOutOfBoundsException e)
			{
				break;
			}
			// Entries from count to the end of the current window, whether just loaded or already
			// present.
			int windowEntries = this.bufferEntryCount - (count - this.bufferFirstEntry);
			for (int i = 0; i < windowEntries; i++)
			{
				long value = BufferUtils.byteArrayToLong(this.buffer, offset + i * this.entrySize, this.dataSize);
				// e.g. values 10, 20, 20 stop at the third, giving a count of 2.
				if (value <= last)
				{
					done = true;
					break;
				}
				last = value;
				count++;
			}
		}
		this.entryCount = count;
		// Drops the window so the next get reloads it under the new total.
		this.bufferFirstEntry = -1;
		this.bufferEntryCount = 0;
	}

	public synchronized long get(int entryIndex, int itemIndex)
	{
		int offset = offsetOf(entryIndex);
		return BufferUtils.byteArrayToLong(this.buffer, offset + itemIndex * this.dataSize, this.dataSize);
	}

	public long get(int entryIndex)
	{
		return get(entryIndex, 0);
	}
}
