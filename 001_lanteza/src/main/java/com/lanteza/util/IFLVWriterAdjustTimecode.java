package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets the FLV writer rewrite a data packet for the timecode it is written at; returns the new packet or null to keep it.
 */
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, int type, long timecode);
}
