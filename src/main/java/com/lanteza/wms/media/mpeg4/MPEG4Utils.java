/*
 * Scans MPEG-4 visual data for 00 00 01 start codes to decode configuration values, cut the
 * configuration bytes out of an RTP packet, and set a packet's frame type. decodeConfigBytes reads
 * the profile byte after a sequence start code and hands the first header coded 0x20 to 0x2F to
 * decodeVOL, which reads fields in bit order through BitReader.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

public class MPEG4Utils
{
	public static final int VISUAL_OBJECT_SEQUENCE_START = 0xB0;
	public static final int VISUAL_OBJECT_START = 0xB5;
	public static final int GROUP_OF_VOP_START = 0xB3;
	public static final int VOP_START = 0xB6;

	public static final int[][] PIXEL_ASPECT = { {0,0}, {1,1}, {12,11}, {10,11}, {16,11}, {40,33} };

	private static boolean isStartCode(byte[] buf, int i)
	{
		return buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1;
	}

	/**
	 * Returns null when buf is null or len is at most 4. Otherwise it returns info even when
	 * nothing was found, leaving unset fields at 0. Only a header that decodes without an
	 * exception stops later ones from being tried.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buf, int start, int len)
	{
		if (buf == null || len <= 4)
			return null;

		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		boolean gotVOL = false;
		int end = Math.min(start + len, buf.length);
		for (int i = start; i < end - 4; i++)
		{
			if (!isStartCode(buf, i))
				continue;

			int code = buf[i + 3] & 0xFF;
			if (code == VISUAL_OBJECT_SEQUENCE_START)
			{
				info.profileLevelIndication = buf[i + 4] & 0xFF;
				info.profile = (info.profileLevelIndication >> 4) & 0x0F;
				info.level = info.profileLevelIndication & 0x0F;
			}
			else if (code >= 0x20 && code <= 0x2F && !gotVOL)
			{
				try
				{
					decodeVOL(new BitReader(buf, i + 4, end - (i + 4)), info);
					gotVOL = true;
				}
				catch (Exception e)
				{
					// keep what was decoded so far
				}
			}
		}

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.par_width > 0 && info.par_height > 0)
			info.displayWidth = (info.frameWidth * info.par_width + (info.par_height / 2)) / info.par_height;

		return info;
	}

	/**
	 * Reads must follow the header's bit order exactly. Aspect code 15 reads an explicit 8-bit
	 * pair, and width and height are read only for shape 0.
	 */
	private static void decodeVOL(BitReader reader, MPEG4CodecConfigInfo info)
	{
		reader.skip(1);
		info.videoObjectTypeIndication = reader.getInt(8);
		int verid = 1;
		if (reader.getInt(1) == 1)
		{
			verid = reader.getInt(4);
			reader.skip(3);
		}
		info.aspect_ratio_info = reader.getInt(4);
		if (info.aspect_ratio_info == 15)
		{
			info.par_width = reader.getInt(8);
			info.par_height = reader.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.par_width = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.par_height = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		if (reader.getInt(1) == 1)
		{
			reader.skip(2);
			reader.skip(1);
			if (reader.getInt(1) == 1)
				reader.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}
		int shape = reader.getInt(2);
		if (shape == 3 && verid != 1)
			reader.skip(4);
		reader.skip(1);
		info.vopTimeIncrementResolution = reader.getInt(16);
		reader.skip(1);
		if (reader.getInt(1) == 1)
		{
			// Bits is the smallest n of at least 1 with 2^n not below the resolution. So 30000
			// needs 15 bits, and an increment of 1001 gives about 29.97 frames per second.
			int bits = 1;
			while ((1 << bits) < info.vopTimeIncrementResolution)
				bits++;
			info.fixedVopTimeIncrement = reader.getInt(bits);
			if (info.fixedVopTimeIncrement > 0)
				info.frameRate = (double)info.vopTimeIncrementResolution / (double)info.fixedVopTimeIncrement;
		}
		if (shape == 0)
		{
			reader.skip(1);
			info.frameWidth = reader.getInt(13);
			reader.skip(1);
			info.frameHeight = reader.getInt(13);
		}
	}

	/**
	 * Copies from the first sequence start code, visual object start code, or start code of 0x2F
	 * or below, up to the next VOP or group-of-VOP start code or the packet end. Returns null
	 * unless a code from 0x20 to 0x2F was seen.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int ilen = packet.getSize();
		byte[] ibuf = packet.toArray();
		if (ibuf == null)
			return null;

		int configStart = -1;
		int configEnd = -1;
		boolean gotVOL = false;
		for (int i = 0; i < ilen - 3; i++)
		{
			if (!isStartCode(ibuf, i))
				continue;

			int code = ibuf[i + 3] & 0xFF;
			if (code == VOP_START || code == GROUP_OF_VOP_START)
			{
				if (configStart >= 0)
				{
					configEnd = i;
					break;
				}
			}
			else if (code == VISUAL_OBJECT_SEQUENCE_START || code == VISUAL_OBJECT_START || code <= 0x2F)
			{
				if (configStart < 0)
					configStart = i;
				if (code >= 0x20 && code <= 0x2F)
					gotVOL = true;
			}
		}

		if (configStart < 0 || !gotVOL)
			return null;
		if (configEnd < 0)
			configEnd = ilen;

		byte[] buf = new byte[configEnd - configStart];
		System.arraycopy(ibuf, configStart, buf, 0, buf.length);
		return buf;
	}

	/**
	 * The coding type is the top two bits after the first VOP start code: 0 marks a key frame, 2
	 * gives FLVUtils.FLV_DFRAME, and any other value stays inter. The packet's fragments are then
	 * replaced by one covering it all.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] dstBuffer)
	{
		int ilen = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return false;

		int frameType = RTPPacket.FRAMETYPE_INTER;
		for (int i = 0; i < ilen - 4; i++)
		{
			if (isStartCode(buf, i) && (buf[i + 3] & 0xFF) == VOP_START)
			{
				int vopCodingType = (buf[i + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = RTPPacket.FRAMETYPE_KEY;
				else if (vopCodingType == 2)
					frameType = FLVUtils.FLV_DFRAME;
				break;
			}
		}
		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(buf, 0, ilen));
		return true;
	}
}
