/*
 * Public-field holder for H.263 frame header values: format, dimensions, frame type, quantizer
 * scale, motion-vector flag, aspect ratio and time base fractions. toString prints only a subset
 * of them.
 */
package com.lanteza.wms.media.h263;

public class H263Frame
{
	public int escape_code_type = 0;
	public int timeStamp = 0;
	public int format = 0;
	public int width = 0;
	public int height = 0;
	public int frameType = 0;
	public int qscale = 0;
	public int unrestrictedMotionVector = 0;
	public int aspect_ratio_info = 0;
	public int aspect_ratio_num = 0;
	public int aspect_ratio_den = 0;
	public int time_base_num = 0;
	public int time_base_den = 0;

	public H263Frame()
	{
	}

	public String toString()
	{
		return "{H263Frame: format: " + format + ", size: " + width + "x" + height + ", frameType: " + frameType + ", qscale: " + qscale + ", timeStamp: " + timeStamp + "}";
	}
}
