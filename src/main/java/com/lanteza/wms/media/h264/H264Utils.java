/*
 * Reads and rewrites H.264 video. avcC records are split into header values and raw SPS/PPS units,
 * and an SPS is bit-decoded through RBSPReader for size, aspect and timing. Frame buffers are
 * scanned into {offset, length} pairs whether their units are length-prefixed, start-code
 * delimited or a mix. Those pairs drive frame-type detection, parameter-set extraction, rewriting
 * to uniform length prefixes, and building start-code fragments that can carry the stored
 * parameter sets before a key frame.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.List;

public class H264Utils
{
	/**
	 * NAL unit types, read from the low five bits of each unit's first byte.
	 */
	public static final int NAL_SLICE = 1;
	public static final int NAL_IDR = 5;
	public static final int NAL_SPS = 7;
	public static final int NAL_PPS = 8;
	public static final int NAL_AUD = 9;

	public static final byte[] START_CODE = { 0x00, 0x00, 0x00, 0x01 };

	/**
	 * Sample aspect ratios indexed by the SPS aspect ratio code. Entry 0 is {0,0}, which the
	 * positive-value check in decodeSPS leaves without a display width change.
	 */
	private static final int[][] SAMPLE_ASPECT_RATIOS = {
		{0,0},{1,1},{12,11},{10,11},{16,11},{40,33},{24,11},{20,11},{32,11},{80,33},{18,11},{15,11},{64,33},{160,99},{4,3},{3,2},{2,1}
	};

	/**
	 * Reads bits MSB first from a copy with emulation prevention bytes removed. Every read past
	 * the end throws IndexOutOfBoundsException, so a truncated SPS fails instead of yielding
	 * zeros.
	 */
	static class RBSPReader
	{
		private byte[] data = null;
		private int len = 0;
		private int bitPos = 0;

		RBSPReader(byte[] buf, int offset, int length)
		{
			this.data = new byte[length];
			int zeros = 0;
			for (int i = 0; i < length; i++)
			{
				int b = buf[offset + i] & 0xFF;
				// A 0x03 after two zero bytes is dropped and the zero count restarts, so 00 00 03
				// 01 becomes 00 00 01.
				if (zeros >= 2 && b == 0x03)
				{
					zeros = 0;
					continue;
				}
				this.data[this.len++] = (byte)b;
				zeros = (b == 0) ? zeros + 1 : 0;
			}
		}

		int remaining()
		{
			return (this.len << 3) - this.bitPos;
		}

		int readBit()
		{
			if (this.bitPos >= (this.len << 3))
				throw new IndexOutOfBoundsException("end of RBSP");
			int bit = (this.data[this.bitPos >> 3] >> (7 - (this.bitPos & 0x07))) & 0x01;
			this.bitPos++;
			return bit;
		}

		int readBits(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
				value = (value << 1) | readBit();
			return value;
		}

		long readBitsLong(int count)
		{
			long value = 0;
			for (int i = 0; i < count; i++)
				value = (value << 1) | readBit();
			return value;
		}

		void skip(int count)
		{
			for (int i = 0; i < count; i++)
				readBit();
		}

		/**
		 * Unsigned Exp-Golomb: the first 1 bit ends the zero count and is consumed, then that many
		 * suffix bits follow. For example, 00111 gives (4 - 1) + 3 = 6.
		 */
		int readUE()
		{
			int leadingZeros = 0;
			while (readBit() == 0)
			{
				leadingZeros++;
				if (leadingZeros > 31)
					throw new IllegalStateException("bad exp-golomb code");
			}
			if (leadingZeros == 0)
				return 0;
			return (int)(((1L << leadingZeros) - 1) + readBitsLong(leadingZeros));
		}

		/**
		 * Maps codes 1, 2, 3, 4 to 1, -1, 2, -2, so odd codes are positive.
		 */
		int readSE()
		{
			int codeNum = readUE();
			return ((codeNum & 0x01) == 0x01) ? (codeNum + 1) / 2 : -(codeNum / 2);
		}
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		if (avcc == null)
			return null;
		return decodeAVCC(avcc, 0);
	}

	/**
	 * Needs at least seven bytes from offset. Fills info from the header bytes first (profile at
	 * +1, compatibility at +2, level at +3, length size at +4), then lets the first SPS override
	 * them.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		if (avcc == null || avcc.length - offset < 7)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		byte[] avccBytes = new byte[avcc.length - offset];
		System.arraycopy(avcc, offset, avccBytes, 0, avccBytes.length);
		info.setAvccBytes(avccBytes);
		info.setAvcProfile(avcc[offset + 1] & 0xFF);
		info.setAvcProfileCompat(avcc[offset + 2] & 0xFF);
		info.setAvcLevel(avcc[offset + 3] & 0xFF);
		info.profileIDC = avcc[offset + 1] & 0xFF;
		info.constraintFlags = avcc[offset + 2] & 0xFF;
		info.levelIDC = avcc[offset + 3] & 0xFF;
		// The low two bits hold the prefix size minus one, so 0xFF gives 4.
		info.nalLengthSize = (avcc[offset + 4] & 0x03) + 1;

		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, avcc.length - offset);
		if (parts != null && parts.sps != null)
		{
			try
			{
				// decodeSPS writes fields as it reads, so fields set before an exception stay in
				// info.
				decodeSPS(parts.sps, 0, parts.sps.length, info);
			}
			catch (Exception e)
			{
				// keep what the avcC header says
			}
		}
		return info;
	}

	/**
	 * Reads the SPS in bitstream order, so every skip and read must stay in step, and one missed
	 * field shifts all later values. buf must include the one-byte NAL header.
	 */
	public static void decodeSPS(byte[] buf, int offset, int len, H264CodecConfigInfo info)
	{
		RBSPReader reader = new RBSPReader(buf, offset, len);
		// Skips the NAL header byte.
		reader.skip(8);

		info.profileIDC = reader.readBits(8);
		info.constraintFlags = reader.readBits(8);
		info.levelIDC = reader.readBits(8);
		info.spsId = reader.readUE();

		int chromaFormatIDC = 1;
		boolean separateColourPlane = false;
		switch (info.profileIDC)
		{
			// Only these profiles carry chroma format, bit depth and scaling list fields. For the
			// others the chroma format stays 1.
			case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128: case 138: case 139: case 134: case 135:
				chromaFormatIDC = reader.readUE();
				if (chromaFormatIDC == 3)
					separateColourPlane = (reader.readBit() == 1);
				info.bitDepthLuma = reader.readUE() + 8;
				info.bitDepthChroma = reader.readUE() + 8;
				reader.skip(1);
				if (reader.readBit() == 1)
				{
					// There are eight lists, or twelve with chroma format 3. The first six have 16
					// entries and the rest have 64.
					int count = (chromaFormatIDC != 3) ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (reader.readBit() == 1)
							skipScalingList(reader, i < 6 ? 16 : 64);
					}
				}
				break;
		}
		info.chromaFormatIDC = chromaFormatIDC;

		info.log2MaxFrameNum = reader.readUE() + 4;
		info.picOrderCntType = reader.readUE();
		// Type 0 and type 1 carry fields that are read only to advance the reader. Other types
		// carry nothing here.
		if (info.picOrderCntType == 0)
			reader.readUE();
		else if (info.picOrderCntType == 1)
		{
			reader.skip(1);
			reader.readSE();
			reader.readSE();
			int cycle = reader.readUE();
			for (int i = 0; i < cycle; i++)
				reader.readSE();
		}
		info.numRefFrames = reader.readUE();
		reader.skip(1);

		// Width is coded in 16-pixel macroblocks minus one. Height is in map units, which cover
		// two rows of macroblocks when frameMbsOnly is false.
		int widthInMbs = reader.readUE() + 1;
		int heightInMapUnits = reader.readUE() + 1;
		info.frameMbsOnly = (reader.readBit() == 1);
		if (!info.frameMbsOnly)
			reader.skip(1);
		reader.skip(1);

		int frameHeightFactor = info.frameMbsOnly ? 1 : 2;
		int width = widthInMbs * 16;
		int height = frameHeightFactor * heightInMapUnits * 16;

		if (reader.readBit() == 1)
		{
			int cropLeft = reader.readUE();
			int cropRight = reader.readUE();
			int cropTop = reader.readUE();
			int cropBottom = reader.readUE();

			// Crop values count chroma units. For chroma format 1 each unit is 2 pixels both ways,
			// so 1920x1088 with a bottom crop of 4 becomes 1920x1080.
			int chromaArrayType = separateColourPlane ? 0 : chromaFormatIDC;
			int cropUnitX = 1;
			int cropUnitY = frameHeightFactor;
			if (chromaArrayType != 0)
			{
				int subWidthC = (chromaArrayType == 3) ? 1 : 2;
				int subHeightC = (chromaArrayType == 1) ? 2 : 1;
				cropUnitX = subWidthC;
				cropUnitY = subHeightC * frameHeightFactor;
			}
			width -= (cropLeft + cropRight) * cropUnitX;
			height -= (cropTop + cropBottom) * cropUnitY;
		}
		info.width = width;
		info.height = height;
		info.displayWidth = width;
		info.displayHeight = height;

		// VUI is optional, and remaining() guards an SPS that ends after the crop fields.
		if (reader.remaining() > 0 && reader.readBit() == 1)
		{
			if (reader.readBit() == 1)
			{
				// 255 means an explicit 16-bit pair follows. Codes beyond the table leave the SAR
				// fields as they were.
				int aspectRatioIDC = reader.readBits(8);
				if (aspectRatioIDC == 255)
				{
					info.sarWidth = reader.readBits(16);
					info.sarHeight = reader.readBits(16);
				}
				else if (aspectRatioIDC < SAMPLE_ASPECT_RATIOS.length)
				{
					info.sarWidth = SAMPLE_ASPECT_RATIOS[aspectRatioIDC][0];
					info.sarHeight = SAMPLE_ASPECT_RATIOS[aspectRatioIDC][1];
				}
				// Only width is scaled, rounded to nearest: 720 wide at 16:11 gives (11520 + 5) /
				// 11 = 1047.
				if (info.sarWidth > 0 && info.sarHeight > 0)
					info.displayWidth = (int)(((long)width * info.sarWidth + (info.sarHeight / 2)) / info.sarHeight);
			}
			if (reader.readBit() == 1)
				reader.skip(1);
			if (reader.readBit() == 1)
			{
				reader.skip(4);
				if (reader.readBit() == 1)
					reader.skip(24);
			}
			if (reader.readBit() == 1)
			{
				reader.readUE();
				reader.readUE();
			}
			if (reader.readBit() == 1)
			{
				long numUnitsInTick = reader.readBitsLong(32);
				long timeScale = reader.readBitsLong(32);
				info.fixedFrameRate = (reader.readBit() == 1);
				info.numUnitsInTick = (int)numUnitsInTick;
				info.timeScale = (int)timeScale;
				// Two ticks per frame: a time scale of 60000 with 1001 units per tick gives about
				// 29.97.
				if (numUnitsInTick > 0 && timeScale > 0)
					info.frameRate = (double)timeScale / (double)(2 * numUnitsInTick);
			}
		}
	}

	/**
	 * Consumes one scaling list without keeping it. A delta is read per entry until nextScale
	 * reaches 0, after which nothing more is read.
	 */
	private static void skipScalingList(RBSPReader reader, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int deltaScale = reader.readSE();
				nextScale = (lastScale + deltaScale + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Byte 5's low five bits count SPS entries, each a two-byte length followed by data. A full
	 * byte then counts PPS entries laid out the same way. Returns null on bad bounds, a truncated
	 * SPS entry, or no SPS.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] buf, int offset, int len)
	{
		if (buf == null || len < 7 || offset + len > buf.length)
			return null;

		int end = offset + len;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		parts.profile = buf[offset + 1] & 0xFF;
		parts.profileCompat = buf[offset + 2] & 0xFF;
		parts.level = buf[offset + 3] & 0xFF;
		parts.nalLengthSize = (buf[offset + 4] & 0x03) + 1;

		int pos = offset + 5;
		int spsCount = buf[pos] & 0x1F;
		pos++;
		for (int i = 0; i < spsCount; i++)
		{
			if (pos + 2 > end)
				return null;
			int spsLen = BufferUtils.byteArrayToInt(buf, pos, 2);
			pos += 2;
			if (pos + spsLen > end)
				return null;
			// Only the first SPS is kept. Later ones are walked past so the PPS count is found at
			// the right place.
			if (parts.sps == null)
			{
				parts.sps = new byte[spsLen];
				System.arraycopy(buf, pos, parts.sps, 0, spsLen);
			}
			pos += spsLen;
		}

		List<byte[]> ppsList = new ArrayList<byte[]>();
		if (pos < end)
		{
			int ppsCount = buf[pos] & 0xFF;
			pos++;
			for (int i = 0; i < ppsCount; i++)
			{
				// A truncated PPS list stops reading but keeps the PPS units already found.
				if (pos + 2 > end)
					break;
				int ppsLen = BufferUtils.byteArrayToInt(buf, pos, 2);
				pos += 2;
				if (pos + ppsLen > end)
					break;
				byte[] pps = new byte[ppsLen];
				System.arraycopy(buf, pos, pps, 0, ppsLen);
				ppsList.add(pps);
				pos += ppsLen;
			}
		}

		if (parts.sps == null)
			return null;

		parts.ppss = ppsList.toArray(new byte[ppsList.size()][]);
		return parts;
	}

	/**
	 * Writes START_CODE plus SPS, then START_CODE plus each PPS, so a 20-byte SPS and a 4-byte PPS
	 * give 32 bytes. Entries of ppss must be non-null.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;

		int size = START_CODE.length + parts.sps.length;
		if (parts.ppss != null)
		{
			for (byte[] pps : parts.ppss)
				size += START_CODE.length + pps.length;
		}

		byte[] ret = new byte[size];
		int pos = 0;
		System.arraycopy(START_CODE, 0, ret, pos, START_CODE.length);
		pos += START_CODE.length;
		System.arraycopy(parts.sps, 0, ret, pos, parts.sps.length);
		pos += parts.sps.length;
		if (parts.ppss != null)
		{
			for (byte[] pps : parts.ppss)
			{
				System.arraycopy(START_CODE, 0, ret, pos, START_CODE.length);
				pos += START_CODE.length;
				System.arraycopy(pps, 0, ret, pos, pps.length);
				pos += pps.length;
			}
		}
		return ret;
	}

	/**
	 * Emits two fragments per length-prefixed unit, a start code and then the unit. For a
	 * FLVUtils.FLV_KFRAME without its own SPS, the stored SPS and PPS units go before the first
	 * unit that is not an access unit delimiter. Returns null when no unit is found.
	 */
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buf, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		int nalLengthSize = (parts != null && parts.nalLengthSize > 0) ? parts.nalLengthSize : 4;
		List<int[]> nalUnits = findLengthPrefixedNALUnits(buf, offset, len, nalLengthSize);
		if (nalUnits.size() == 0)
			return null;

		RTPPacketFragmentList fragments = new RTPPacketFragmentList();

		boolean hasSPS = false;
		for (int[] nal : nalUnits)
		{
			if ((buf[nal[0]] & 0x1F) == NAL_SPS)
				hasSPS = true;
		}

		// A frame that has its own SPS starts with paramsAdded true, so nothing is inserted.
		boolean paramsAdded = hasSPS;
		for (int[] nal : nalUnits)
		{
			int nalType = buf[nal[0]] & 0x1F;
			// parameter sets go after an access unit delimiter, ahead of everything else
			if (!paramsAdded && nalType != NAL_AUD)
			{
				if (frameType == FLVUtils.FLV_KFRAME && parts != null && parts.sps != null)
				{
					fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
					fragments.addPacketFragment(new RTPPacketFragment(parts.sps, 0, parts.sps.length));
					if (parts.ppss != null)
					{
						for (byte[] pps : parts.ppss)
						{
							fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
							fragments.addPacketFragment(new RTPPacketFragment(pps, 0, pps.length));
						}
					}
				}
				// Set even for non-key frames, so the insertion point is considered only once per
				// frame.
				paramsAdded = true;
			}
			fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
			fragments.addPacketFragment(new RTPPacketFragment(buf, nal[0], nal[1]));
		}
		return fragments;
	}

	/**
	 * Walks consecutive prefixes and stops at a non-positive length, at a unit running past end,
	 * or when no byte follows a prefix. Units found so far are kept.
	 */
	private static List<int[]> findLengthPrefixedNALUnits(byte[] buf, int offset, int len, int nalLengthSize)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int pos = offset;
		int end = Math.min(offset + len, buf.length);
		while (pos + nalLengthSize < end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buf, pos, nalLengthSize);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			ret.add(new int[]{pos, nalLen});
			pos += nalLen;
		}
		return ret;
	}

	/**
	 * For 00 00 00 01 this returns the second byte, and splitAnnexB trims back over the leading
	 * zero.
	 */
	private static int findStartCode(byte[] buf, int pos, int end)
	{
		for (int i = pos; i + 2 < end; i++)
		{
			if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1)
				return i;
		}
		return -1;
	}

	private static boolean isStartCodeAt(byte[] buf, int pos, int end)
	{
		if (pos + 3 <= end && buf[pos] == 0 && buf[pos + 1] == 0 && buf[pos + 2] == 1)
			return true;
		return (pos + 4 <= end && buf[pos] == 0 && buf[pos + 1] == 0 && buf[pos + 2] == 0 && buf[pos + 3] == 1);
	}

	/**
	 * A range with no start code is one unit, and bytes before the first start code form their own
	 * unit. Zeros before each start code are trimmed from the preceding unit, but the last unit
	 * keeps trailing zeros.
	 */
	private static void splitAnnexB(byte[] buf, int start, int end, List<int[]> nalUnits)
	{
		int sc = findStartCode(buf, start, end);
		if (sc < 0)
		{
			if (end > start)
				nalUnits.add(new int[]{start, end - start});
			return;
		}

		int lead = sc;
		while (lead > start && buf[lead - 1] == 0)
			lead--;
		if (lead > start)
			nalUnits.add(new int[]{start, lead - start});

		int nalStart = sc + 3;
		while (nalStart < end)
		{
			int next = findStartCode(buf, nalStart, end);
			int trimmed = (next < 0) ? end : next;
			if (next >= 0)
			{
				while (trimmed > nalStart && buf[trimmed - 1] == 0)
					trimmed--;
			}
			if (trimmed > nalStart)
				nalUnits.add(new int[]{nalStart, trimmed - nalStart});
			if (next < 0)
				break;
			nalStart = next + 3;
		}
	}

	/**
	 * At each position a four-byte start code always switches to start-code parsing for the rest
	 * of the buffer. A three-byte one does so only when the bytes there do not read as a usable
	 * length. Each length-prefixed unit is split again, and trailing bytes shorter than a prefix
	 * are dropped.
	 */
	private static List<int[]> findNALUnits(byte[] buf, int offset, int len, int nalLengthSize)
	{
		List<int[]> nalUnits = new ArrayList<int[]>();
		int end = Math.min(offset + len, buf.length);
		int pos = offset;
		while (pos < end)
		{
			boolean lengthValid = false;
			if (pos + nalLengthSize <= end)
			{
				int testLen = BufferUtils.byteArrayToInt(buf, pos, nalLengthSize);
				lengthValid = (testLen > 0 && pos + nalLengthSize + testLen <= end);
			}
			// This is checked ahead of the length, because 00 00 00 01 would otherwise read as a
			// valid 4-byte length of 1.
			boolean longStartCode = (pos + 4 <= end && buf[pos] == 0 && buf[pos + 1] == 0 && buf[pos + 2] == 0 && buf[pos + 3] == 1);
			if (longStartCode || (!lengthValid && isStartCodeAt(buf, pos, end)))
			{
				splitAnnexB(buf, pos, end, nalUnits);
				break;
			}

			if (pos + nalLengthSize > end)
				break;
			int nalLen = BufferUtils.byteArrayToInt(buf, pos, nalLengthSize);
			if (nalLen <= 0 || pos + nalLengthSize + nalLen > end)
			{
				// not a valid length: treat the rest as one NAL unit
				splitAnnexB(buf, pos + nalLengthSize, end, nalUnits);
				break;
			}
			pos += nalLengthSize;
			// a length prefixed unit may hold start code delimited units
			splitAnnexB(buf, pos, pos + nalLen, nalUnits);
			pos += nalLen;
		}
		return nalUnits;
	}

	/**
	 * Rewrites every unit found with a nalLengthSize-byte prefix and no start codes, and sizes
	 * outside 1..4 become 4. For example, units of 10 and 20 bytes after an 8-byte offset give 8 +
	 * 14 + 24 = 46 bytes.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buf, int offset, int len, int nalLengthSize)
	{
		if (nalLengthSize < 1 || nalLengthSize > 4)
			nalLengthSize = 4;

		List<int[]> nalUnits = findNALUnits(buf, offset, len, nalLengthSize);

		// The first offset bytes of buf are copied unchanged ahead of the units.
		int size = offset;
		for (int[] nal : nalUnits)
			size += nalLengthSize + nal[1];

		byte[] ret = new byte[size];
		System.arraycopy(buf, 0, ret, 0, offset);
		int pos = offset;
		for (int[] nal : nalUnits)
		{
			BufferUtils.intToByteArray(nal[1], ret, pos, nalLengthSize);
			pos += nalLengthSize;
			System.arraycopy(buf, nal[0], ret, pos, nal[1]);
			pos += nal[1];
		}
		return ret;
	}

	/**
	 * Returns FLVUtils.FLV_KFRAME at the first IDR unit. Otherwise the first slice decides:
	 * FLV_DFRAME when its nal_ref_idc is 0, FLV_PFRAME when it is not, and -1 when there is no
	 * slice.
	 */
	public static int extractFrameType(byte[] buf, int offset, int len)
	{
		List<int[]> nalUnits = findNALUnits(buf, offset, len, 4);
		int frameType = -1;
		for (int[] nal : nalUnits)
		{
			int nalHeader = buf[nal[0]] & 0xFF;
			int nalType = nalHeader & 0x1F;
			int nalRefIdc = (nalHeader >> 5) & 0x03;
			if (nalType == NAL_IDR)
				return FLVUtils.FLV_KFRAME;
			if (nalType == NAL_SLICE && frameType < 0)
				frameType = (nalRefIdc == 0) ? FLVUtils.FLV_DFRAME : FLVUtils.FLV_PFRAME;
		}
		return frameType;
	}

	/**
	 * Copies the first SPS and every PPS, duplicates included, and returns null unless both kinds
	 * are found.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len)
	{
		List<int[]> nalUnits = findNALUnits(buf, offset, len, 4);
		byte[] sps = null;
		List<byte[]> ppss = new ArrayList<byte[]>();
		for (int[] nal : nalUnits)
		{
			int nalType = buf[nal[0]] & 0x1F;
			if (nalType == NAL_SPS && sps == null)
			{
				sps = new byte[nal[1]];
				System.arraycopy(buf, nal[0], sps, 0, nal[1]);
			}
			else if (nalType == NAL_PPS)
			{
				byte[] pps = new byte[nal[1]];
				System.arraycopy(buf, nal[0], pps, 0, nal[1]);
				ppss.add(pps);
			}
		}

		if (sps == null || ppss.size() == 0)
			return null;

		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = sps;
		info.ppss = ppss;
		return info;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		// The SPS needs at least 4 bytes, and at least one PPS must exist.
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 4 || codecConfigInfo.ppss == null || codecConfigInfo.ppss.size() == 0)
			return null;
		return RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, null);
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 44: return "CAVLC 4:4:4 Intra";
			case 66: return "Baseline";
			case 77: return "Main";
			case 83: return "Scalable Baseline";
			case 86: return "Scalable High";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High 10";
			case 118: return "Multiview High";
			case 122: return "High 4:2:2";
			case 128: return "Stereo High";
			case 244: return "High 4:4:4";
			default: return Integer.toString(profileIDC);
		}
	}

	/**
	 * Levels are ten times the level number, so 31 gives 3.1 and 40 gives 4. The value 9 prints as
	 * 1b.
	 */
	public static String levelIDCToString(int levelIDC)
	{
		if (levelIDC == 9)
			return "1b";
		if (levelIDC <= 0)
			return Integer.toString(levelIDC);
		if ((levelIDC % 10) == 0)
			return Integer.toString(levelIDC / 10);
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}
}
