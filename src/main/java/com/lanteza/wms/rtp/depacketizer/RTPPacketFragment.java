/*
 * Describes a slice of a byte array by buffer, start offset and length, without copying the bytes.
 * The one-argument constructor covers the whole array, or zero length when the array is null.
 */
package com.lanteza.wms.rtp.depacketizer;

public class RTPPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public RTPPacketFragment(byte[] buffer)
	{
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return this.buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return this.len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
