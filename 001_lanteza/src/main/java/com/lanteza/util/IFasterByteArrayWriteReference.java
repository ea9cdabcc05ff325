package com.lanteza.util;

/**
 * An output stream that can take a block by reference (byReference: the caller will not change the bytes) instead of copying it.
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buffer, int offset, int length, boolean byReference);
}
