package com.lanteza.wms.request;

/**
 * Mutable holder that pairs a sequence number and a request type with a raw byte buffer.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;

	public RequestRTMPTHolder()
	{
	}
}
