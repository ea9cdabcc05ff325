package com.lanteza.wms.rtp.packetizer;

/**
 * Base of the video packetizers.
 */
public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
	}
}
