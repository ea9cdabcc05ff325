/*
 * Describes a native video frame's size, position, alignment and pixel bytes; hasFullImage checks
 * that the buffer is large enough.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public int x = 0;
	public int y = 0;
	public int align = 0;

	public TranscoderNativeVideoFrame()
	{
	}

	public boolean hasFullImage()
	{
		// Requires four bytes per pixel, so 640 by 360 needs at least 921600 bytes.
		return this.width > 0 && this.height > 0 && this.bytes != null && this.bytes.length >= ((this.width * this.height) << 2);
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

}
