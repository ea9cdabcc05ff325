/*
 * Encodes bytes to standard Base64 text, breaking lines every 76 characters unless
 * DONT_BREAK_LINES is set. Decoding accepts both the standard and the URL-safe alphabet, skips any
 * other character and stops at the first '='.
 */
package com.lanteza.util;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String insert(String str, int index)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		// A null array throws NullPointerException because its length is read directly.
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		boolean breakLines = (options & DONT_BREAK_LINES) == 0;
		// Reserves four chars per started group of three bytes plus room for line breaks, e.g. len
		// 10 gives 16 + 0 + 1 = 17.
		StringBuilder out = new StringBuilder(((len + 2) / 3) * 4 + len / 57 + 1);
		int lineLength = 0;
		for (int i = 0; i < len; i += 3)
		{
			// The last group may hold only 1 or 2 bytes; missing bytes count as zero and their
			// output chars become '=', e.g. the single byte 0x4D encodes as TQ==.
			int remaining = Math.min(3, len - i);
			int b0 = source[off + i] & 0xff;
			int b1 = remaining > 1 ? source[off + i + 1] & 0xff : 0;
			int b2 = remaining > 2 ? source[off + i + 2] & 0xff : 0;
			int triple = (b0 << 16) | (b1 << 8) | b2;
			out.append(ALPHABET[(triple >> 18) & 0x3f]);
			out.append(ALPHABET[(triple >> 12) & 0x3f]);
			out.append(remaining > 1 ? ALPHABET[(triple >> 6) & 0x3f] : '=');
			out.append(remaining > 2 ? ALPHABET[triple & 0x3f] : '=');
			lineLength += 4;
			// Breaks after every 19 groups (76 chars) but never after the final group, so the
			// output has no trailing newline.
			if (breakLines && lineLength == MAX_LINE_LENGTH && (i + 3) < len)
			{
				out.append('\n');
				lineLength = 0;
			}
		}
		return out.toString();
	}

	public static byte[] decode(String s)
	{
		// Upper bound of three bytes per four chars plus slack; the result is trimmed to the real
		// count at the end.
		byte[] out = new byte[(s.length() * 3) / 4 + 3];
		int outPos = 0;
		int accum = 0;
		int count = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int v;
			// Maps '+' and '-' to 62 and '/' and '_' to 63, so standard and URL-safe input decode
			// alike; whitespace and other characters are skipped.
			if (c >= 'A' && c <= 'Z')
				v = c - 'A';
			else if (c >= 'a' && c <= 'z')
				v = c - 'a' + 26;
			else if (c >= '0' && c <= '9')
				v = c - '0' + 52;
			else if (c == '+' || c == '-')
				v = 62;
			else if (c == '/' || c == '_')
				v = 63;
			else if (c == '=')
				break;
			else
				continue;
			// Packs six bits per char; four chars fill 24 bits, which are emitted as three bytes.
			accum = (accum << 6) | v;
			count++;
			if (count == 4)
			{
				out[outPos++] = (byte)(accum >> 16);
				out[outPos++] = (byte)(accum >> 8);
				out[outPos++] = (byte)accum;
				accum = 0;
				count = 0;
			}
		}
		// Two leftover chars carry 12 bits, one byte after dropping 4 pad bits; three carry 18,
		// two bytes after dropping 2; a single leftover char yields nothing.
		if (count == 2)
			out[outPos++] = (byte)(accum >> 4);
		else if (count == 3)
		{
			out[outPos++] = (byte)(accum >> 10);
			out[outPos++] = (byte)(accum >> 2);
		}
		byte[] ret = new byte[outPos];
		System.arraycopy(out, 0, ret, 0, outPos);
		return ret;
	}
}
