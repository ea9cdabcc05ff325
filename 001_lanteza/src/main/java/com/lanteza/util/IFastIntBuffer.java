package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of big-endian int records (e.g. a sample table of an MP4 file): each entry is entrySize bytes holding
 * items of dataSize bytes; held in memory (setData) or read on demand from a file in windows of bufferSize bytes.
 */
public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void setData(byte[] data);

	/**
	 * Item itemIndex of entry entryIndex.
	 */
	public int get(int entryIndex, int itemIndex);

	public int get(int entryIndex);
}
