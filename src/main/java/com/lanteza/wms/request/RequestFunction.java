/*
 * Collects the payload of one incoming message from chunks until it reaches its declared size,
 * then decodes it into an AMFDataList on demand. The reader sets type, source and the other header
 * values; processing code checks isPartial and then reads the decoded message or the raw bytes.
 * One deserialize context is created on first use and reused for this message.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;

import java.nio.ByteBuffer;

public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private AMFDataList message = null;
	private AMFDataContextDeserialize deserializeContext = null;

	public RequestFunction()
	{
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return this.wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buf, int offset, int len)
	{
		if (len <= 0)
			return;
		if (this.dataLen + len > this.data.length)
		{
			// Grows to the declared size in one step when it can: with size 300 and 128 bytes
			// held, adding 128 more allocates 300, not 256. If size is unset or too small, it
			// grows to exactly what is needed.
			byte[] newData = new byte[Math.max(this.size, this.dataLen + len)];
			System.arraycopy(this.data, 0, newData, 0, this.dataLen);
			this.data = newData;
		}
		System.arraycopy(buf, offset, this.data, this.dataLen, len);
		this.dataLen += len;
		// New bytes drop any earlier decode, so getMessage parses the full payload again.
		this.message = null;
	}

	public byte[] getData()
	{
		// When exactly full, this returns the internal array itself, so callers must not modify
		// it; otherwise it returns a trimmed copy.
		if (this.dataLen == this.data.length)
			return this.data;
		byte[] ret = new byte[this.dataLen];
		System.arraycopy(this.data, 0, ret, 0, this.dataLen);
		return ret;
	}

	public boolean isPartial()
	{
		// True while fewer bytes than the declared size have arrived; with size 0 it is never
		// partial.
		return this.dataLen < this.size;
	}

	public AMFDataContextDeserialize getDeserializeContext()
	{
		if (this.deserializeContext == null)
			this.deserializeContext = AMFData.createContextDeserialize();
		return this.deserializeContext;
	}

	public AMFDataList getMessage()
	{
		if (this.message == null && this.dataLen > 0)
		{
			int offset = 0;
			// For types 17 and 15 a leading zero byte is skipped before decoding.
			if ((this.type == 17 || this.type == 15) && this.data[0] == 0)
				offset = 1;
			this.message = new AMFDataList(ByteBuffer.wrap(this.data, offset, this.dataLen - offset), getDeserializeContext());
		}
		return this.message;
	}

	@Override
	public String toString()
	{
		return "RequestFunction[type:"+this.type+" src:"+this.src+" size:"+this.size+" chunkStream:"+this.wmsNumber+"]";
	}
}
