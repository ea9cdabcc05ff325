package com.lanteza.wms.transcoder.model;

import java.awt.image.BufferedImage;

/**
 * Gets the image of a frame grab.
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(BufferedImage image);
}
