package com.lanteza.wms.request;

/**
 * An RTMPT request that came out of order: kept by sequence number until the ones before it arrived.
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
