package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of big-endian long values (e.g. sync samples or chunk offsets of an MP4 file): each entry is entrySize
 * bytes holding items of dataSize bytes; held in memory (setData) or read on demand from a file in windows of bufferSize bytes.
 */
public interface IFastLongBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void setData(byte[] data);

	/**
	 * Reads the file-backed table once and keeps the first value of each window, to find values without reading every window.
	 */
	public void generateIndex();

	public long get(int entryIndex);
}
