/*
 * Holds one message: header values plus a payload array that can be filled in pieces. size is the
 * expected payload length, and dataLen counts bytes filled from the start. getMissing reports the
 * gap between them. addData and addDataEx grow the array when needed and raise size if more bytes
 * arrive than declared.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	private int dataLen = 0;

	public AMFPacket()
	{
	}

	/**
	 * Allocates the whole payload up front with dataLen 0, so getMissing starts at size.
	 */
	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket(int type, int src, byte[] data)
	{
		this.type = type;
		this.src = src;
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.dataLen = this.size;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return this.src;
	}

	public int getSize()
	{
		return this.size;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return this.absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return this.seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.dataLen = this.size;
	}

	public ByteBuffer getDataBuffer()
	{
		if (this.data == null)
			return ByteBuffer.wrap(new byte[0]);
		// The view's limit is size capped at the array length, so it can include bytes that
		// haven't been filled yet.
		return ByteBuffer.wrap(this.data, 0, Math.min(this.size, this.data.length));
	}

	/**
	 * Appends at dataLen, growing the array to at least size. Example: with size 128 and dataLen
	 * 0, adding 60 bytes leaves 68 missing, and a further 68 leaves 0. A zero or negative len
	 * copies nothing.
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		if (len <= 0)
			return getMissing();
		if (this.data == null || this.dataLen + len > this.data.length)
		{
			byte[] newData = new byte[Math.max(this.size, this.dataLen + len)];
			if (this.data != null)
				System.arraycopy(this.data, 0, newData, 0, this.dataLen);
			this.data = newData;
		}
		System.arraycopy(buf, offset, this.data, this.dataLen, len);
		this.dataLen += len;
		if (this.dataLen > this.size)
			this.size = this.dataLen;
		return getMissing();
	}

	public int getMissing()
	{
		return Math.max(0, this.size - this.dataLen);
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public void setDataBuffer(byte[] data)
	{
		setData(data);
	}

	public void setDataBuffer(ByteBuffer buf)
	{
		// Reads from a duplicate so the caller's buffer position is left where it was.
		ByteBuffer dup = buf.duplicate();
		byte[] bytes = new byte[dup.remaining()];
		dup.get(bytes);
		setData(bytes);
	}

	/**
	 * Writes at an explicit destOffset. dataLen grows only to the end of the write, so filling a
	 * gap below dataLen leaves it unchanged.
	 */
	public void addDataEx(byte[] buf, int offset, int destOffset, int len)
	{
		int end = destOffset + len;
		if (this.data == null || end > this.data.length)
		{
			byte[] newData = new byte[Math.max(this.size, end)];
			if (this.data != null)
				System.arraycopy(this.data, 0, newData, 0, Math.min(this.data.length, newData.length));
			this.data = newData;
		}
		System.arraycopy(buf, offset, this.data, destOffset, len);
		if (end > this.dataLen)
			this.dataLen = end;
		if (this.dataLen > this.size)
			this.size = this.dataLen;
	}

	/**
	 * Only ever shrinks: a len above size or dataLen changes nothing, and a negative len acts as
	 * 0. The array itself is kept.
	 */
	public void truncatePacket(int len)
	{
		if (len < 0)
			len = 0;
		if (len < this.size)
			this.size = len;
		if (len < this.dataLen)
			this.dataLen = len;
	}

	@Override
	public AMFPacket clone()
	{
		AMFPacket ret = new AMFPacket();
		ret.type = this.type;
		ret.src = this.src;
		ret.size = this.size;
		ret.timecode = this.timecode;
		ret.absTimecode = this.absTimecode;
		ret.seq = this.seq;
		ret.dataLen = this.dataLen;
		// Copies the payload array so the clone can be changed independently.
		if (this.data != null)
			ret.data = this.data.clone();
		return ret;
	}

	public int getFirstByte()
	{
		if (this.data == null || this.dataLen < 1)
			return 0;
		return this.data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		if (this.data == null || this.dataLen < 2)
			return 0;
		return this.data[1] & 0xFF;
	}

	@Override
	public String toString()
	{
		return "AMFPacket[type:"+this.type+" src:"+this.src+" size:"+this.size+" timecode:"+this.timecode+" absTimecode:"+this.absTimecode+"]";
	}
}
