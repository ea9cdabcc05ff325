/*
 * Holds MPEG-4 visual configuration values filled by MPEG4Utils.decodeConfigBytes, and exposes
 * frame size, display size and frame rate through ICodecConfigInfoVideo.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * profile and level are the high and low nibbles of this byte.
	 */
	public int profileLevelIndication = 0;
	public int profile = 0;
	public int level = 0;
	public int videoObjectTypeIndication = 0;
	public int aspect_ratio_info = 0;
	public int par_width = 0;
	public int par_height = 0;
	public int vopTimeIncrementResolution = 0;
	public int fixedVopTimeIncrement = 0;
	public double frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Display width is frame width scaled by par_width / par_height, and display height equals
	 * frame height.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;

	public String toString()
	{
		return "{MPEG4CodecConfigInfo: profile: " + profile + ", level: " + level + ", frameSize: " + frameWidth + "x" + frameHeight
			+ ", displaySize: " + displayWidth + "x" + displayHeight + ", frameRate: " + frameRate + "}";
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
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

}
