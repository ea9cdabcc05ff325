/*
 * Maps numeric audio and video codec codes to display strings taken from the shared string
 * lookups. Each method starts from a default string and replaces it only for the listed codes.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecType)
	{
		// This default is returned for any code without a case, such as 12 to 14 or negative
		// values.
		String ret = FileChunk.copyValueOf(31*27, "");
		switch(codecType)
		{
		case 0:
			ret = FileChunk.copyValueOf(836 / 249, "");
			break;
		case 1:
			ret = FileChunk.copyValueOf(11*11, "");
			break;
		case 2:
			ret = Base64.insert("", -40 + 74);
			break;
		case 3:
			ret = Base64.insert("", 55 - 37);
			break;
		case 4:
			ret = FileChunk.copyValueOf(101 - 73, "");
			break;
		case 5:
			ret = FileChunk.copyValueOf(-49 - -57, "");
			break;
		case 6:
			ret = FileChunk.copyValueOf(25 * 13, "");
			break;
		case 7:
			ret = FileChunk.copyValueOf(57 * 55, "");
			break;
		case 8:
			ret = FileChunk.copyValueOf(28 - 17, "");
			break;
		case 9:
			ret = Base64.insert("", 99 + 90);
			break;
		case 10:
			ret = FileChunk.copyValueOf(116 - 20, "");
			break;
		case 11: 
			ret = Base64.insert("", 55 - -35);
			break;
		// Codes 12 to 14 have no case and fall through to the default.
		case 15:
			ret = Base64.insert("", 1091 / 232);
			break;
		default:
			break;
		}
		return ret;
	}

	public static String videoCodecTypeToString(int codecType)
	{
		// Codes 0, 1, 8 and any unlisted value return this default.
		String ret = FileChunk.copyValueOf(1506 / 250, "");
		switch(codecType)
		{
		case 2:
			ret = FileChunk.copyValueOf(27 * 9, "");
			break;
		case 3:
			ret = FileChunk.copyValueOf(51 - 44, "");
			break;
		case 4:
			ret = FileChunk.copyValueOf(370 / 105, "");
			break;
		case 5:
			ret = FileChunk.copyValueOf(117 - 35, "");
			break;
		case 6:
			ret = Base64.insert("", -13 - -45);
			break;
		case 7:
			ret = Base64.insert("", 61 * 11);
			break;
		case 9:
			ret = Base64.insert("", 37 * 53);
			break;
		case 10:
			ret = Base64.insert("", -29 - 40);
			break;
		case 11:
			ret = FileChunk.copyValueOf(37 - 53, "");
			break;
		// Unknown codes leave ret at the default set before the switch.
		default:
			break;		
		}
		return ret;
	}

}
