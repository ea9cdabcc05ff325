/*
 * Converts between byte arrays and unsigned integers of up to 8 bytes in either byte order, and
 * between bytes and ISO-8859-1 strings or lowercase hex. The int, short and array-returning forms
 * delegate to byteArrayToLong or longToByteArray, defaulting to big-endian.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Accumulates bytes most significant first, and little-endian just walks them backwards; e.g.
	 * bytes 01 02 give 0x0102 big-endian and 0x0201 little-endian. Beyond 8 bytes, the earliest
	 * shift out.
	 */
	public static long byteArrayToLong(byte[] b, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		if (littleEndian)
		{
			for (int i = len - 1; i >= 0; i--)
				value = (value << 8) | (b[offset + i] & 0xffL);
		}
		else
		{
			for (int i = 0; i < len; i++)
				value = (value << 8) | (b[offset + i] & 0xffL);
		}
		return value;
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b)
	{
		// Reads at most the first 8 bytes, and a shorter array reads as a smaller number, e.g. 2
		// bytes as a 16-bit value.
		return byteArrayToLong(b, 0, Math.min(8, b.length), false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean littleEndian)
	{
		// Narrowing keeps the low 32 bits, so FF FF FF FF gives -1 while FF FF FF gives a positive
		// 0xFFFFFF.
		return (int)byteArrayToLong(b, offset, len, littleEndian);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return (int)byteArrayToLong(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return (int)byteArrayToLong(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b)
	{
		return (int)byteArrayToLong(b, 0, Math.min(4, b.length), false);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static int getUnsignedShort(ByteBuffer in)
	{
		// Masks the signed short into 0..65535; the buffer advances by two bytes.
		return in.getShort() & 0xffff;
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// The shift picks which byte of value lands at index i, lowest first when
			// little-endian; e.g. 0x0102 with len 2 writes 01 02 big-endian, and bytes above len
			// are dropped.
			int shift = 8 * (littleEndian ? i : (len - 1 - i));
			b[offset + i] = (byte)((value >>> shift) & 0xff);
		}
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len, false);
		return b;
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len, boolean littleEndian)
	{
		// Masking stops sign extension, so -1 with len 6 writes 00 00 FF FF FF FF.
		longToByteArray(value & 0xffffffffL, b, offset, len, littleEndian);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		longToByteArray(value & 0xffffffffL, b, offset, len, false);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value & 0xffffffffL, len);
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value & 0xffffffffL, 4);
	}

	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char with the same value 0..255, so no bytes are lost
		// or merged.
		return new String(b, offset, len, StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Null inputs or a prefix longer than data give false; an empty prefix gives true.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] b, int offset, int len)
	{
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++)
		{
			int v = b[offset + i] & 0xff;
			ret.append(HEX[v >> 4]);
			ret.append(HEX[v & 0x0f]);
		}
		return ret.toString();
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	public static byte[] decodeHexString(String str)
	{
		str = str.trim();
		// Two chars make one byte; with an odd count after trimming, the last char is ignored,
		// e.g. abc gives the single byte 0xAB.
		int len = str.length() / 2;
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++)
			ret[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return ret;
	}
}
