/*
 * Holds one requested output frame size and the width and height actually used. These start as the
 * requested values and calculateActualSize recomputes them from a source size. The fit mode
 * decides whether one side, both sides or neither comes from the source, and the result is then
 * rounded to even values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder {

	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called, and only toString reads it here.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.insert("", -12 - 29));
		sb.append(FileChunk.copyValueOf(480 / 146, "") + frameIndex + Base64.insert("", -62 - 51));
		sb.append(FileChunk.copyValueOf(119 - 90, "")
				+ (videoFrameSize == null ? FileChunk.copyValueOf(104 - 3, "") : videoFrameSize.width + "" + videoFrameSize.height)
				+ FileChunk.copyValueOf(57 - -33, ""));
		sb.append(FileChunk.copyValueOf(126 + 1, "") + actualWidth + "" + actualHeight + Base64.insert("", 627 / 175));
		sb.append(FileChunk.copyValueOf(79 - 43, "") + (videoFrameSize == null ? Base64.insert("", 16 + 92)
				: TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.insert("", 50 + 52));
		sb.append(FileChunk.copyValueOf(695 / 152, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");

		return sb.toString();
	}

	/**
	 * Crop takes precedence over the source rectangle. Each adjusted source side is clamped to at
	 * least 1, so the aspect divisions below never divide by zero.
	 */
	public void calculateActualSize(long sourceVideoWidth, long sourceVideoHeight)
	{
		int crop[] = this.videoFrameSize.getCrop();
		int srcrect[] = this.videoFrameSize.getSrcRect();
		
		if (crop != null)
		{
			// The first two crop entries come off the width and the last two off the height:
			// 1920x1080 with crop {100,100,0,0} leaves 1720x1080.
			sourceVideoWidth = sourceVideoWidth - crop[0] - crop[1];
			sourceVideoHeight = sourceVideoHeight - crop[2] - crop[3];
			
			if (sourceVideoWidth <= 0)
				sourceVideoWidth = 1;

			if (sourceVideoHeight <= 0)
				sourceVideoHeight = 1;
		}
		else if (srcrect != null)
		{
			// Entries 2 and 3 of the source rectangle replace the source size outright, and
			// entries 0 and 1 are not read.
			sourceVideoWidth = srcrect[2];
			sourceVideoHeight = srcrect[3];
			
			if (sourceVideoWidth <= 0)
				sourceVideoWidth = 1;

			if (sourceVideoHeight <= 0)
				sourceVideoHeight = 1;
		}
			
		switch (this.videoFrameSize.fitMode)
		{
			// Mode 2 keeps the requested width and scales the height to the source aspect: width
			// 640 from 1920x1080 gives 640*1080/1920 = 360. Mode 3 does the reverse, and unlisted
			// modes keep the current actual size.
			case 2:
			{
				actualHeight = (this.videoFrameSize.width * sourceVideoHeight) / sourceVideoWidth;
				break;
			}
			case 3:
			{
				actualWidth = (this.videoFrameSize.height * sourceVideoWidth) / sourceVideoHeight;
				break;
			}
			case 6:
			{
				this.actualWidth = sourceVideoWidth;
				this.actualHeight = sourceVideoHeight;
				break;
			}
		}
		
		// round both dimensions up to an even value
		this.actualWidth = ((this.actualWidth/2) * 2) + ((this.actualWidth%2) >  0 ? 2 : 0);
		// Integer division truncates first and an odd remainder then adds 2, so 361 becomes 360 +
		// 2 = 362, while even values pass through unchanged.
		this.actualHeight = ((this.actualHeight/2) * 2) + ((this.actualHeight%2) >  0 ? 2 : 0);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

}
