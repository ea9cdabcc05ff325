/*
 * Base for the audio, video and data source parts: it keeps a logStop flag and an init hook that
 * does nothing here, so subclasses add their own setup.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
	private boolean logStop = false;

	public TranscoderStreamSourceBase()
	{
		
	}
	
	public void init(TranscoderStream ts)
	{
		
	}

	public boolean isLogStop() {
		return logStop;
	}

	public void setLogStop(boolean logStop) {
		this.logStop = logStop;
	}

}
