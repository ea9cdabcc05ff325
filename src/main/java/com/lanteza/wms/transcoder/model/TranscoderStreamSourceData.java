/*
 * Data part of a stream source; init only runs the base init, which is empty.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
	public TranscoderStreamSourceData()
	{
		
	}
	
	public void init(TranscoderStream ts)
	{
		super.init(ts);
	}

}
