/*
 * Describes one image overlay and turns it into a raw pixel frame for native code. loadImage reads
 * the file and scales it when a positive width or height differs from the image. It then packs the
 * pixels as bytes with opacity folded into alpha, and caches the frame under a key built from all
 * placement settings. getVideoFrame returns the cached frame under the same lock, while the plain
 * setters and getters take no lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private int opacity = 100;
	private int x = 0;
	private int y = 0;
	private int width = -1;
	private int height = -1;
	private int align = 0;

	private TranscoderNativeVideoFrame videoFrame = null;
	private String loadedKey = null;
	private Object lock = new Object();

	public TranscoderVideoOverlayFrame()
	{
	}

	public void loadImage(IApplicationInstance appInstance)
	{
		synchronized (lock)
		{
			// Any change to these settings makes the next call rebuild the frame; index and
			// enabled are not part of the key.
			String key = this.imagePath + "|" + this.width + "|" + this.height + "|" + this.opacity + "|" + this.x + "|" + this.y + "|" + this.align;
			if (this.videoFrame != null && key.equals(this.loadedKey))
				return;

			// A frame is stored even when the path is null, the file is absent or reading throws;
			// it then has only x, y and align filled. Because the key is still recorded, the
			// attempt is not repeated until a setting changes.
			TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
			frame.x = this.x;
			frame.y = this.y;
			frame.align = this.align;
			try
			{
				if (this.imagePath != null)
				{
					File file = new File(this.imagePath);
					if (!file.isAbsolute() && appInstance != null && appInstance.getStreamStoragePath() != null)
						file = new File(appInstance.getStreamStoragePath(), this.imagePath);

					BufferedImage image = file.exists() ? ImageIO.read(file) : null;
					if (image != null)
					{
						// Zero or less keeps the image's own size on that axis; e.g. width 200
						// with height -1 on a 400x300 image yields 200x300 and triggers a bilinear
						// rescale.
						int w = this.width > 0 ? this.width : image.getWidth();
						int h = this.height > 0 ? this.height : image.getHeight();
						if (w != image.getWidth() || h != image.getHeight())
						{
							BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
							Graphics2D g = scaled.createGraphics();
							g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							g.drawImage(image, 0, 0, w, h, null);
							g.dispose();
							image = scaled;
						}

						int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
						// Four bytes per pixel in blue, green, red, alpha order; alpha is scaled
						// by opacity clamped to 0..100, so 255 at opacity 40 becomes 102.
						byte[] bytes = new byte[(w * h) << 2];
						int op = Math.max(0, Math.min(100, this.opacity));
						for (int i = 0; i < argb.length; i++)
						{
							int p = argb[i];
							int pos = i << 2;
							bytes[pos] = (byte)(p & 0xFF);
							bytes[pos + 1] = (byte)((p >> 8) & 0xFF);
							bytes[pos + 2] = (byte)((p >> 16) & 0xFF);
							bytes[pos + 3] = (byte)(((((p >> 24) & 0xFF) * op) / 100) & 0xFF);
						}
						frame.width = w;
						frame.height = h;
						frame.bytes = bytes;
					}
					else
						WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).warn("TranscoderVideoOverlayFrame.loadImage: no image: " + file.getPath());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage: " + e.toString());
			}
			this.videoFrame = frame;
			this.loadedKey = key;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized (lock)
		{
			return this.videoFrame;
		}
	}

	public int getIndex()
	{
		return this.index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return this.imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return this.opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getX()
	{
		return this.x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return this.y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setAlign(int align)
	{
		this.align = align;
	}
}
