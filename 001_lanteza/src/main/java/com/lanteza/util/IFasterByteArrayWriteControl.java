package com.lanteza.util;

/**
 * An output stream that is told where the packets of a stream start and end (isStart) as they are written.
 */
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int packetType, Object context);
}
