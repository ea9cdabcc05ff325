package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A block of bytes read from a client's connection, queued for the client's worker: the buffer, where the
 * data starts in it, how many bytes were read and the sizes of the single reads it holds.
 */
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
