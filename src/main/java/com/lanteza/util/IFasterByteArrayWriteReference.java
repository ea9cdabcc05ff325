/*
 * A ranged write that also states whether the bytes are passed by reference.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buffer, int offset, int length, boolean byReference);
}
