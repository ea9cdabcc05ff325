/*
 * Audio packetizer base whose constructor replaces the baseType value set by the parent
 * constructor.
 */
package com.lanteza.wms.rtp.packetizer;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		super();
		baseType = com.lanteza.util.Base64.insert("", 26 - 21);
	}
}
