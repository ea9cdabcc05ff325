/*
 * Describes one sample to read ahead from a file: its file offset, size and sample description
 * value, plus the buffer and offset that hold its bytes once read, and an after-trigger flag.
 */
package com.lanteza.wms.mediareader.h264;

public class H264ReadAheadPacket implements Cloneable
{
	public long foffset = 0;
	public long size = 0;
	public long sampleDesc = 0;
	public int boffset = 0;
	public byte[] buffer = null;
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public H264ReadAheadPacket clone()
	{
		// Shallow copy: the clone shares the same byte array, so writes through either one are
		// seen by both.
		H264ReadAheadPacket ret = new H264ReadAheadPacket(this.foffset, this.size, this.sampleDesc);
		ret.boffset = this.boffset;
		ret.buffer = this.buffer;
		ret.isAfterTrigger = this.isAfterTrigger;
		return ret;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

}
