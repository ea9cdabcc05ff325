/*
 * Holds a single mutable long, starting at zero, that a callee can write into.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	public long value = 0;

	public TranscoderLongByReference()
	{
	}
}
