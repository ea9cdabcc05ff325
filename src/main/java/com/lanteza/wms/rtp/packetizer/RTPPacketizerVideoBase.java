/*
 * Abstract base for video packetizers that adds no members to RTPPacketizerBase.
 */
package com.lanteza.wms.rtp.packetizer;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
	}
}
