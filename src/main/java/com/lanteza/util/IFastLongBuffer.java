/*
 * Declares a long-valued buffer, configured by sizes and by raw bytes or a random-access reader
 * with start position, with an index-generation step and per-entry lookup.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void setData(byte[] data);

	public void generateIndex();

	public long get(int entryIndex);

	public int getEntryCount();
}
