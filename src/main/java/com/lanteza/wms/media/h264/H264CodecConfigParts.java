/*
 * Holds one SPS, its PPS units and the avcC header values, and turns them into text: a hex
 * profile-level-id and a comma-separated Base64 list of the parameter sets.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public byte[][] ppss = null;
	public int profile = 0;
	public int profileCompat = 0;
	public int level = 0;
	public int nalLengthSize = 4;

	public H264CodecConfigParts()
	{
	}

	public String getProfileLevelIdStr()
	{
		byte[] profileLevelId = new byte[3];
		// A full SPS supplies these three bytes from its positions 1 to 3. Otherwise the header
		// fields are used.
		if (sps != null && sps.length >= 4)
			System.arraycopy(sps, 1, profileLevelId, 0, 3);
		else
		{
			profileLevelId[0] = (byte)profile;
			profileLevelId[1] = (byte)profileCompat;
			profileLevelId[2] = (byte)level;
		}
		return BufferUtils.encodeHexString(profileLevelId);
	}

	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		if (ppss != null)
		{
			for (int i = 0; i < ppss.length; i++)
			{
				if (ppss[i] == null)
					continue;
				// The SPS comes first, commas go only between entries, and null PPS entries are
				// skipped.
				if (ret.length() > 0)
					ret.append(',');
				ret.append(Base64.encodeBytes(ppss[i], Base64.DONT_BREAK_LINES));
			}
		}
		return ret.toString();
	}
}
