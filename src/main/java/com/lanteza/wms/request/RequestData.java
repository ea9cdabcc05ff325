/*
 * Holds a received ByteBuffer with a start offset, a byte count and a list of receive sizes, all
 * fixed at construction; only the buffer, offset and count have getters.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class RequestData
{
	private ByteBuffer data = null;
	private int offset = 0;
	private int bytesRead = 0;
	private List recvSizes = null;

	public RequestData(ByteBuffer data, int offset, int bytesRead, List recvSizes)
	{
		this.data = data;
		this.offset = offset;
		this.bytesRead = bytesRead;
		this.recvSizes = recvSizes;
	}

	public ByteBuffer getData()
	{
		return this.data;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public int getBytesRead()
	{
		return this.bytesRead;
	}

}
