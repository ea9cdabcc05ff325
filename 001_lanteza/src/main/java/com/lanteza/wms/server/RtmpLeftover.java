package com.lanteza.wms.server;

/**
 * Bytes of a request that were read but not yet consumed; kept until the next read.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
