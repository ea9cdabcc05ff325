/*
 * One callback mapping a data buffer, a type and a timecode to a buffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, int type, long timecode);
}
