/*
 * Converts between ints and sync-safe bytes that carry 7 bits each with the top bit clear, so 00
 * 00 02 01 reads as 257.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] data, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (data[offset + i] & 0x7F);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] data, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
