/*
 * Extends AVCCData with decoded H.264 sequence parameters, and serves frame size, display size and
 * frame rate through the ICodecConfigInfoVideo getters.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;

public class H264CodecConfigInfo extends AVCCData implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int constraintFlags = 0;
	/**
	 * Defaults to 4 until set from the configuration.
	 */
	public int nalLengthSize = 4;
	public int spsId = 0;
	public int chromaFormatIDC = 1;
	public int bitDepthLuma = 8;
	public int bitDepthChroma = 8;
	public int log2MaxFrameNum = 4;
	public int picOrderCntType = 0;
	public int numRefFrames = 0;
	public boolean frameMbsOnly = true;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	public double frameRate = 0;
	public int numUnitsInTick = 0;
	public int timeScale = 0;
	public boolean fixedFrameRate = false;

	public H264CodecConfigInfo()
	{
	}

	/**
	 * Returns the coded width; the display size is kept separately in displayWidth and
	 * displayHeight.
	 */
	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		// The sample aspect ratio is printed only when both of its parts are positive.
		return "{H264CodecConfigInfo: profile: " + H264Utils.profileIDCToString(profileIDC) + ", level: " + H264Utils.levelIDCToString(levelIDC)
			+ ", frameSize: " + width + "x" + height + ", displaySize: " + displayWidth + "x" + displayHeight
			+ (sarWidth > 0 && sarHeight > 0 ? ", sar: " + sarWidth + ":" + sarHeight : "")
			+ ", frameRate: " + frameRate + "}";
	}
}
