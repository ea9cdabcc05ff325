package com.lanteza.wms.transcoder.model;

/**
 * Something a still frame can be grabbed from (the decoded source or an encoded destination).
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height);
}
