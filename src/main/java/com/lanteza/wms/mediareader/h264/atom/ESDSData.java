/*
 * Public-field record of elementary stream descriptor values: object and stream type, buffer size,
 * bitrates and decoder-specific bytes.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;
}
