/*
 * Encoding helpers for AMF3: the 29-bit variable-length integer and its signed reading, a test for
 * doubles that fit that integer, and strings whose header carries either an inline length or an
 * index into the context's string table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AMF3Utils
{
	public static final int AMF3_INT_MAX = 0x0FFFFFFF;
	public static final int AMF3_INT_MIN = -0x10000000;

	public static class Traits
	{
		public String className = "";
		public boolean dynamic = false;
		public boolean externalizable = false;
		public List memberNames = new ArrayList();
	}

	/**
	 * Bits above 29 are dropped; the first three bytes carry 7 bits each with the high bit as a
	 * continuation flag, and a fourth byte carries 8. For example, 300 encodes as 0x82 0x2C.
	 */
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static int deserializeInt(ByteBuffer in)
	{
		int value = 0;
		for(int i=0;i<3;i++)
		{
			int b = in.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7F);
		}
		int b = in.get() & 0xFF;
		return (value << 8) | b;
	}

	/**
	 * Bit 28 is the sign of the 29-bit value, so a read of 0x1FFFFFFF becomes -1.
	 */
	public static int deserializeSignedInt(ByteBuffer in)
	{
		int value = deserializeInt(in);
		if ((value & 0x10000000) != 0)
			value |= 0xE0000000;
		return value;
	}

	public static boolean isAMF3Int(double value)
	{
		// The last test rejects -0.0, since 1/-0.0 is negative infinity.
		return value == Math.rint(value) && value >= AMF3_INT_MIN && value <= AMF3_INT_MAX && !(value == 0 && 1/value < 0);
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	public static String deserializeString(ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		int header = deserializeInt(in);
		// A clear low bit makes header>>1 a string-table index; empty strings are never added to
		// that table.
		if ((header & 0x01) == 0)
			return deserializeContext.getString(header >> 1);
		int len = header >> 1;
		if (len == 0)
			return "";
		byte[] bytes = new byte[len];
		in.get(bytes);
		String ret = toUTF8String(bytes);
		deserializeContext.addString(ret);
		return ret;
	}

	public static String toUTF8String(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
