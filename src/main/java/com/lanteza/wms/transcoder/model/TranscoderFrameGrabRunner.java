/*
 * Converts a captured native video frame into a BufferedImage and passes it to the grab callback
 * held by a TranscoderFrameGrabHolder; it is packaged as a Runnable.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.awt.image.BufferedImage;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrab = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrab, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrab = frameGrab;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		// The conversion runs even when no callback is set. Any exception from the conversion or
		// the callback is logged and swallowed, so run never throws.
		try
		{
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(this.videoFrame);
			if (this.frameGrab.grabResult != null)
				this.frameGrab.grabResult.onGrabFrame(image);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: " + e.toString());
		}
	}
}
