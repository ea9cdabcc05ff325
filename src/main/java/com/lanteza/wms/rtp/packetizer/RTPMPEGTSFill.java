/*
 * One transport-stream packet length of bytes, all set to 0xff.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[RTPPacketizerMPEGTS.TS_PACKETLEN];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
