/*
 * Abstract OutputStream whose subclasses report their size, reset, export their contents as a byte
 * array, one MINA buffer or a buffer list, and apply an IRTMPEncrypt with an option to skip the
 * first byte.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);

	public abstract void write(int b);

	public abstract void write(byte[] buffer, int offset, int length);

	public void write(byte[] buffer)
	{
		write(buffer, 0, buffer.length);
	}
}
