package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
