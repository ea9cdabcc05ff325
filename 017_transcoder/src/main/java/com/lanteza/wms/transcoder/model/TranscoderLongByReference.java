package com.lanteza.wms.transcoder.model;

/**
 * A long passed to the native transcoder library by reference: the library writes its result into value.
 */
public class TranscoderLongByReference
{
	public long value = 0;

	public TranscoderLongByReference()
	{
	}

	public TranscoderLongByReference(long value)
	{
		this.value = value;
	}
}
