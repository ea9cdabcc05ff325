/*
 * Audio part of a stream source; init only runs the base init, which is empty.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
	public TranscoderStreamSourceAudio()
	{
		
	}
	
	public void init(TranscoderStream ts)
	{
		super.init(ts);
	}
}
