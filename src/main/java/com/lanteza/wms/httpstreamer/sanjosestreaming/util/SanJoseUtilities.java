/*
 * Byte-level encoding helpers: a string length counted with a terminating byte, and conversion of
 * a packet holder into an FLV-style tag followed by its 4-byte tag size.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import java.nio.charset.StandardCharsets;

public class SanJoseUtilities
{
	public static final int FLV_TAG_HEADER_SIZE = 11;

	/**
	 * UTF-8 byte count plus one terminator byte; null counts as the terminator alone, and "abc"
	 * gives 4.
	 */
	public static int getABSTStringLength(String str)
	{
		if (str == null)
			return 1;
		return str.getBytes(StandardCharsets.UTF_8).length + 1;
	}

	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		byte[] data = null;
		int dataSize = 0;
		if (packet != null)
		{
			data = packet.getData();
			dataSize = data == null ? 0 : packet.getSize();
		}

		// A non-zero holder type wins, otherwise the packet's type, or 18 when there is no packet.
		int type = holder.getType() != 0 ? holder.getType() : (packet == null ? 18 : packet.getType());
		long timecode = holder.getTimecode();

		byte[] block = new byte[FLV_TAG_HEADER_SIZE + dataSize + 4];
		int pos = 0;
		block[pos++] = (byte)(type & 0x1F);
		block[pos++] = (byte)((dataSize >> 16) & 0xFF);
		block[pos++] = (byte)((dataSize >> 8) & 0xFF);
		block[pos++] = (byte)(dataSize & 0xFF);
		// The lower 24 bits of the timecode go first and bits 24 to 31 follow in one extra byte;
		// timecode 0x01020304 is written 02 03 04 01.
		block[pos++] = (byte)((timecode >> 16) & 0xFF);
		block[pos++] = (byte)((timecode >> 8) & 0xFF);
		block[pos++] = (byte)(timecode & 0xFF);
		block[pos++] = (byte)((timecode >> 24) & 0xFF);
		block[pos++] = 0;
		block[pos++] = 0;
		block[pos++] = 0;
		if (dataSize > 0)
			System.arraycopy(data, 0, block, pos, dataSize);
		pos += dataSize;
		// The trailing field holds header plus payload size: 11 + 100 = 111 for a 100-byte
		// payload.
		int tagSize = FLV_TAG_HEADER_SIZE + dataSize;
		block[pos++] = (byte)((tagSize >> 24) & 0xFF);
		block[pos++] = (byte)((tagSize >> 16) & 0xFF);
		block[pos++] = (byte)((tagSize >> 8) & 0xFF);
		block[pos++] = (byte)(tagSize & 0xFF);
		return block;
	}
}
