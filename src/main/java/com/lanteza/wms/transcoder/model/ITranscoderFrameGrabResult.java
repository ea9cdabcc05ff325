package com.lanteza.wms.transcoder.model;

import java.awt.image.BufferedImage;

/**
 * Callback that receives a grabbed frame as an AWT image.
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(BufferedImage image);
}
