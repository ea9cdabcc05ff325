/*
 * Gives indexed access to fixed-size entries held either in a caller-supplied array or in a file
 * read through an IRandomAccessReader from startPos. offsetOf maps an entry index to a byte offset
 * in buffer, reloading a window of whole entries that starts at the index whenever it falls
 * outside the current window. Subclasses read values at that offset.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public abstract class FastBufferBase
{
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 65536;
	protected byte[] buffer = null;
	/**
	 * -1 means no window is loaded.
	 */
	protected int bufferFirstEntry = -1;
	protected int bufferEntryCount = 0;
	/**
	 * -1 means the total is unknown, so windows extend as far as the read returns.
	 */
	protected int entryCount = -1;

	protected FastBufferBase(int entrySize, int dataSize)
	{
		this.entrySize = entrySize;
		this.dataSize = dataSize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		// Rounds down to whole entries but keeps at least one, e.g. 65536 bytes with 12-byte
		// entries gives 5461 entries, 65532 bytes.
		int entries = Math.max(1, this.bufferSize / this.entrySize);
		this.buffer = new byte[entries * this.entrySize];
		this.bufferFirstEntry = -1;
		this.bufferEntryCount = 0;
	}

	public void setData(byte[] data)
	{
		// The array becomes the whole window from entry 0 and the reader is dropped, so misses
		// throw instead of reading; a trailing partial entry is not counted.
		this.buffer = data;
		this.bufferFirstEntry = 0;
		this.bufferEntryCount = data.length / this.entrySize;
		this.reader = null;
	}

	protected int offsetOf(int entryIndex)
	{
		if (this.bufferFirstEntry < 0 || entryIndex < this.bufferFirstEntry || entryIndex >= this.bufferFirstEntry + this.bufferEntryCount)
		{
			if (this.reader == null)
				throw new IndexOutOfBoundsException("entry " + entryIndex);
			if (this.buffer == null)
				allocateBuffer();
			int len = 0;
			// Locking the reader keeps this seek and read paired against other code that locks the
			// same reader.
			synchronized (this.reader)
			{
				this.reader.seek(this.startPos + (long)entryIndex * this.entrySize);
				len = this.reader.read(this.buffer, 0, this.buffer.length);
			}
			this.bufferFirstEntry = entryIndex;
			// Only whole entries count, e.g. 100 bytes read with 8-byte entries give 12.
			this.bufferEntryCount = Math.max(0, len) / this.entrySize;
			// Clips the window at the known total, e.g. total 50 at index 45 keeps at most 5
			// entries.
			if (this.entryCount >= 0)
				this.bufferEntryCount = Math.min(this.bufferEntryCount, this.entryCount - entryIndex);
			// Nothing usable was read, so the window is invalidated and the index reported out of
			// range.
			if (this.bufferEntryCount <= 0)
			{
				this.bufferFirstEntry = -1;
				throw new IndexOutOfBoundsException("entry " + entryIndex);
			}
		}
		return (entryIndex - this.bufferFirstEntry) * this.entrySize;
	}

	public int getEntryCount()
	{
		// Without a known total this is only the size of the current window.
		return this.entryCount >= 0 ? this.entryCount : this.bufferEntryCount;
	}
}
