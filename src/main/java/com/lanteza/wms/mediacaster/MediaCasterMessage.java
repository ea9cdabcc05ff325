/*
 * Mutable holder for a raw byte payload that MediaCasterSessionHandler unwraps and passes on to
 * its data receiver.
 */
package com.lanteza.wms.mediacaster;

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
