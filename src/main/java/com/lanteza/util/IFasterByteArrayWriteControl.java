/*
 * Callback receiving an int src, a start flag, a packet type and an opaque context.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int packetType, Object context);
}
