/*
 * Picks a parser for raw decoder configuration bytes by numeric codec id: 10 goes to MPEG4Utils, 7
 * to the H264Utils AVCC decoder and 11 to MPEG2Utils. Any other id returns null without reading
 * the bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codec, byte[] codecConfig)
	{
		ICodecConfigInfoVideo codecConfigInfo = null;
		
		switch(codec)
		{
			case 10: 
				codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case 7: 
				codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
				break;
			case 11: 
				codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
		}
		
		return codecConfigInfo;
	}
}
