/*
 * Carries the values MPEG2Utils.decodeConfigBytes reads from an MPEG-2 sequence header and its
 * sequence extension. They are written straight into the public fields and read back through the
 * video config getters, so a field keeps its zero default when the matching part of the header is
 * absent.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * Raw 4-bit aspect code from the sequence header; codes 0 and 1, or any code past the table,
	 * leave aspect_num at 0.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Frames per second taken from the rate table, e.g. index 4 gives 30000/1001, about 29.97; it
	 * stays 0 for index 0 or an index past the table.
	 */
	public double frameRate = 0;	
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Width after the aspect ratio is applied, so it can differ from frameWidth; the height is
	 * always copied unchanged.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	@Override
	public String toString()
	{
		// Width and height, and the aspect numerator and denominator, are each appended back to
		// back with only an empty string between the two numbers.
		StringBuffer out = new StringBuffer();

		out.append(FileChunk.copyValueOf(635/ 165,""));
		out.append(FileChunk.copyValueOf(1135/ 213,"")+profile+FileChunk.copyValueOf(572 / 130,""));
		out.append(FileChunk.copyValueOf(39 * 25,"")+level+FileChunk.copyValueOf(22 - 4,""));
		out.append(Base64.insert("",891 / 136)+progressive+FileChunk.copyValueOf(62 + 76,""));
		out.append(FileChunk.copyValueOf(27,"")+frameWidth+""+frameHeight+FileChunk.copyValueOf(48 - -56,""));
		out.append(Base64.insert("",275)+displayWidth+""+displayHeight+FileChunk.copyValueOf(941 / 136,""));
		out.append(Base64.insert("",47)+aspect_num+""+aspect_den+Base64.insert("",1201 / 188));
		out.append(FileChunk.copyValueOf(40,"")+frameRate+FileChunk.copyValueOf(670 / 124,""));
		out.setLength(out.length()-2);
		out.append(""); 
		return out.toString();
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
		
	public int getProfile()
	{
		return profile;
	}	

	public int getLevel()
	{
		return level;
	}	
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public int getCodec()
	{
		return 11;
	}	
	
}
