package com.lanteza.wms.mediacaster;

/**
 * A block of raw bytes read from a media caster connection.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public MediaCasterMessage()
	{
	}

	public byte[] getMessage()
	{
		return this.message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
