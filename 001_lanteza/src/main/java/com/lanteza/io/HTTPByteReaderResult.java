package com.lanteza.io;

/**
 * The body of an HTTP byte range read: buffer holds the response, the body starts at headerLength
 * and is contentLength bytes long.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
