package com.lanteza.wms.transcoder.model;

/**
 * Requests a still of the transcoded video, handed to the given result callback, optionally at a
 * width and height.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height);
}
