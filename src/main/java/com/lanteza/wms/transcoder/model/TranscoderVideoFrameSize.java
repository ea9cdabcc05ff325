/*
 * Describes a target video frame: width, height, fit mode, pixel format fourcc and optional crop
 * and source rectangles, with a toString that turns them into text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169; // YV12
	/**
	 * Optional; toString reads four elements from crop and srcRect when they are non-null, so a
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;
	
	/**
	 * The arrays are kept by reference, so later changes the caller makes to them show through.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
	}

    @Override
	public String toString() {
		// Fit mode and fourcc are turned into text by TranscoderStreamUtils; the crop and srcRect
		// sections are added only when those arrays are set.
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.copyValueOf(1147 / 188, ""));
		
		buf.append(FileChunk.copyValueOf(1378 / 228, "")).append(width).append("").append(height).append("");

		buf.append(Base64.insert("", 11 * 33)).append(TranscoderStreamUtils.frameSizeFitModeToString(fitMode)).append(FileChunk.copyValueOf(59 - -18, ""));

		buf.append(FileChunk.copyValueOf(49 * 15, "")).append(TranscoderStreamUtils.fourccToString(fourcc)).append("");

		if (crop != null)
			buf.append(Base64.insert("", 958 / 140)).append(crop[0]).append("").append(crop[1]).append("").append(crop[2]).append("").append(crop[3]).append("");

		if (srcRect != null)
			buf.append(FileChunk.copyValueOf(45 * 41, "")).append(srcRect[0]).append("").append(srcRect[1]).append("").append(srcRect[2]).append("").append(srcRect[3]).append("");

		buf.append("");
		
		return buf.toString();
	}
	


	public int getWidth()
	{
		return this.width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return this.height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return this.fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	/**
	 * Setting null drops the crop section from toString.
	 */
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}


}
