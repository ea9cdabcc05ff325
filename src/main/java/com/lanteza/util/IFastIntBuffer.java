/*
 * Declares a buffer of int entries, configured by entry, data and buffer sizes plus a
 * random-access reader and start position, then read by entry and item index.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void setData(byte[] data);

	public int get(int entryIndex, int itemIndex);

	public int get(int entryIndex);

	public int getEntryCount();
}
