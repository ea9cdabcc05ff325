/*
 * Parses, writes and scans for 7-byte ADTS headers and packs and unpacks the 2-byte AAC codec
 * config, carrying fields through AACFrame objects. decodeFrame reads a header into an AACFrame,
 * frameToDTSBuffer writes one back, and encodeAACCodecConfig turns the same frame into config
 * bytes. decodeFirstChunkAACP uses decodeFrame to find where reliable framing begins. The two
 * lookup tables are shared by every method, with a table position standing for the header's index
 * field.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Header length without the optional CRC; the scanning code uses it as the minimum room a
	 * header needs.
	 */
	public static final int AAC_HEADER_SIZE = 7;

	/**
	 * Position in this table is the 4-bit sampling-frequency index, so index 4 means 44100 Hz;
	 * index values 13 to 15 have no entry.
	 */
	public static final int[] AAC_SAMPLERATES = new int[]{ 96000,88200,64000,48000,44100,32000,24000,22050,16000,12000,11025,8000,7350 };
	/**
	 * Position is the 3-bit channel configuration; index 7 maps to 8 channels, so no index stands
	 * for 7 channels.
	 */
	public static final int[] AAC_CHANNELS = new int[]{ 0,1,2,3,4,5,6,8 };

	/**
	 * Exact-match search; an unknown rate also returns 0, which cannot be told apart from 96000
	 * Hz.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int rateIndex = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				rateIndex = i;
				break;
			}
		}
		return rateIndex;
	}

	/**
	 * An unlisted count such as 7 returns 0, the same as a count of 0.
	 */
	public static int channelCountToIndex(int channels)
	{
		int channelIndex = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channels == AAC_CHANNELS[i])
			{
				channelIndex = i;
				break;
			}
		}
		return channelIndex;
	}

	/**
	 * Accepts a position only if a header decodes there and a second one decodes exactly
	 * frame-size bytes later, which filters out stray 0xFFF patterns. For example, with dataOffset
	 * 0 and 100 valid bytes, positions 0 to 92 are tried. If nothing matches, the original
	 * dataOffset is returned unchanged.
	 */
	public static int decodeFirstChunkAACP(byte[] buffer, int dataOffset, long numValidBytesInBuffer)
	{
		for (int i = 0; i < numValidBytesInBuffer - dataOffset - AAC_HEADER_SIZE; i++)
		{
			AACFrame frame = decodeFrame(buffer, i + dataOffset);
			if (frame != null && i + dataOffset + frame.getSize() + AAC_HEADER_SIZE < numValidBytesInBuffer)
			{
				AACFrame frame2 = decodeFrame(buffer, i + dataOffset + frame.getSize());
				if (frame2 != null)
				{
					dataOffset += i;
					break;
				}
			}
		}
		return dataOffset;
	}

	/**
	 * Returns false when there is no sync word; the field extraction matches decodeFrame.
	 */
	public static boolean compareFrameParams(byte[] byteArray, long dataOffset, int rateIndex, int channelIndex)
	{
		boolean ret = false;
		int offset = (int) dataOffset;

		int byte0 = byteArray[offset + 0] & 0xFF;
		int byte1 = byteArray[offset + 1] & 0xF0;

		if (byte0 == 0xFF && byte1 == 0xF0)
		{
			int rateIndex2 = (byteArray[offset + 2] & 0x3C) >> 2;
			int channelIndex2 = (byte) (((byteArray[offset + 3] >> 6) & 0x03) + ((byteArray[offset + 2] & 0x01) << 2));

			if (rateIndex == rateIndex2 && channelIndex == channelIndex2)
				ret = true;

		}
		return ret;
	}

	/**
	 * Field bits are added into bytes that earlier lines assign. Bytes 3 and 5 must therefore be
	 * assigned before their size and fullness bits are added. Size 371 gives byte3 low bits 0,
	 * byte4 46, and byte5 0x60 plus 0x1F.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] dtsByte, int dataOffset)
	{
		int rateIndex = frame.getRateIndex();
		int objectType = frame.getProfileObjectType();
		int channelIndex = frame.getChannelIndex();
		int size = frame.getSize();
		boolean errorBitsAbsent = frame.isErrorBitsAbsent();

		dtsByte[dataOffset + 0] = (byte) 0xFF; // sync bit
		dtsByte[dataOffset + 1] = (byte) (0xF0 + (errorBitsAbsent ? 0x01 : 0x00)); // sync bit
		// The header stores the object type minus one, undoing the plus one in decodeFrame.
		dtsByte[dataOffset + 2] = (byte) (((objectType - 1) & 0x03) << 6); // objectType
		dtsByte[dataOffset + 2] += (byte) ((rateIndex << 2) & 0x3C); // rateIndex
		dtsByte[dataOffset + 2] += (byte) ((channelIndex >> 2) & 0x01); // channel
		dtsByte[dataOffset + 3] = (byte) ((channelIndex & 0x3) << 6); // channel
		dtsByte[dataOffset + 5] = (byte) ((size & 0x7) << 5); // size
		dtsByte[dataOffset + 4] = (byte) ((size >> 3) & 0xFF); // size
		dtsByte[dataOffset + 3] += (byte) ((size >> 11) & 0x03); // size
		// Together with the next line, this spreads the all-ones 11-bit buffer-fullness value
		// 0x7FF over bytes 5 and 6.
		dtsByte[dataOffset + 5] += (2047 >> 6);
		dtsByte[dataOffset + 6] = (byte) ((2047 << 2) & 0xFF);
		int rdb = frame.getRdb();
		dtsByte[dataOffset + 6] += (byte) (rdb & 0x03);
	}

	/**
	 * Returns null if there is no 12-bit sync, if the rate index has no table entry (13 to 15) or
	 * if the size is zero. It reads seven bytes from the offset without checking the array length.
	 */
	public static AACFrame decodeFrame(byte[] byteArray, long dataOffset)
	{
		AACFrame ret = null;
		int objectType = 0;
		int channelIndex = 0;
		int channels = 0;
		int rateIndex = 0;
		int sampleRate = 0;
		int rdb = 0;
		int size = 0; // frame length in bytes, including the header (13 bits)
		boolean errorBitsAbsent = false;

		int offset = (int) dataOffset;
		int byte0 = byteArray[offset + 0] & 0xFF;
		int byte1 = byteArray[offset + 1] & 0xF0;
		
		if (byte0 == 0xFF && byte1 == 0xF0)
		{
			errorBitsAbsent = (byteArray[offset + 1] & 0x01) == 0x01;
			objectType = ((byteArray[offset + 2] >> 6) & 0x3) + 1;
			rateIndex = (byteArray[offset + 2] & 0x3C) >> 2;
			if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length)
				sampleRate = AAC_SAMPLERATES[rateIndex];
			else
				return null;
			// Joins one bit of byte 2 with two bits of byte 3; three bits always fall inside the
			// 8-entry table.
			channelIndex = (byte) (((byteArray[offset + 3] >> 6) & 0x03) + ((byteArray[offset + 2] & 0x01) << 2));
			if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
				channels = AAC_CHANNELS[channelIndex];
			else
				return null;
			// The 13-bit length is the low 2 bits of byte 3, all of byte 4 and the top 3 bits of
			// byte 5.
			size = ((int) (byteArray[offset + 3] & 0x03) << 8) + (byteArray[offset + 4] & 0xFF);
			size = (size << 3) + ((byteArray[offset + 5] >> 5) & 0x07);
			if (size > 0)
			{
				rdb = byteArray[offset + 6] & 0x03;
				ret = new AACFrame();
				ret.setChannelIndex(channelIndex);
				ret.setChannels(channels);
				ret.setRdb(rdb);
				ret.setRateIndex(rateIndex);
				ret.setSampleRate(sampleRate);
				ret.setSize(size);
				ret.setErrorBitsAbsent(errorBitsAbsent);
				ret.setProfileObjectType(objectType);
			}
		}
		return ret;
	}

	/**
	 * Packs 5 bits of object type, 4 of rate index and 4 of channel index. Type 2, rate index 4
	 * and channel index 2 give 0x12 0x10. The cast on the next-but-one line keeps only the rate
	 * index's low bit.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] dataBuffer, int dataOffset)
	{
		int objectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		dataBuffer[dataOffset + 0] = (byte) (objectType << 3);
		dataBuffer[dataOffset + 0] += (byte) (rateIndex >> 1);
		dataBuffer[dataOffset + 1] = (byte) (rateIndex << 7);
		dataBuffer[dataOffset + 1] += (byte) (channelIndex << 3);
	}

	/**
	 * The default text is a looked-up prefix followed by the number; types 0 to 34 replace it with
	 * their own looked-up string.
	 */
	public static String profileObjectTypeToString(int profileObjectType) {
		String ret = Base64.insert("", 5 - -37) + profileObjectType + "";
		
        switch (profileObjectType) {
        case 0: ret = FileChunk.copyValueOf(770 / 190, ""); break;
        case 1: ret = FileChunk.copyValueOf(33 - 28, ""); break;
        case 2: ret = FileChunk.copyValueOf(759 / 163, ""); break;
        case 3: ret = Base64.insert("", 25 * 23); break;
        case 4: ret = FileChunk.copyValueOf(-9 - -63, ""); break;
        case 5: ret = Base64.insert("", 35 - -50); break;
        case 6: ret = FileChunk.copyValueOf(1230 / 201, ""); break;
        case 7: ret = FileChunk.copyValueOf(7 * 27, ""); break;
        case 8: ret = Base64.insert("", 269 / 65); break;
        case 9: ret = FileChunk.copyValueOf(3 * 7, ""); break;
        case 10: ret = FileChunk.copyValueOf(-57 - -14, ""); break;
        case 11: ret = FileChunk.copyValueOf(56 - 8, ""); break;
        case 12: ret = FileChunk.copyValueOf(-62 - -47, ""); break;
        case 13: ret = FileChunk.copyValueOf(1260 / 249, ""); break;
        case 14: ret = Base64.insert("", 29 - -3); break;
        case 15: ret = FileChunk.copyValueOf(218 / 68, ""); break;
        case 16: ret = Base64.insert("", 395 / 77); break;
        case 17: ret = FileChunk.copyValueOf(380 / 66, ""); break;
        case 18: ret = FileChunk.copyValueOf(12 + 67, ""); break;
        case 19: ret = FileChunk.copyValueOf(36 - 6, ""); break;
        case 20: ret = Base64.insert("", 25 * 5); break;
        case 21: ret = Base64.insert("", 31 * 25); break;
        case 22: ret = Base64.insert("", 66 - 41); break;
        case 23: ret = Base64.insert("", -17 - 21); break;
        case 24: ret = Base64.insert("", 43 * 35); break;
        case 25: ret = FileChunk.copyValueOf(190 / 31, ""); break;
        case 26: ret = Base64.insert("", -54 - 28); break;
        case 27: ret = Base64.insert("", 106 - 65); break;
        case 28: ret = Base64.insert("", 542 / 85); break;
        case 29: ret = Base64.insert("", 9 * 61); break;
        case 30: ret = Base64.insert("", 1068 / 167); break;
        case 31: ret = Base64.insert("", 21 * 41); break;
        case 32: ret = Base64.insert("", 1195 / 232); break;
        case 33: ret = FileChunk.copyValueOf(63 - -50, ""); break;
        case 34: ret = Base64.insert("", 440 / 103); break;
        default: break;
		}
        
        return ret;
	}
	
	/**
	 * Reverses encodeAACCodecConfig, so 0x12 0x10 yields type 2, rate index 4 and channel index 2.
	 * The 4-bit channel field can exceed the table, and out-of-table indices leave the rate or
	 * channels at 0 while still storing the raw index.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] dataBuffer, int dataOffset)
	{
		int profileObjectType = (dataBuffer[dataOffset] & 0xF8) >> 3;
		int rateIndex = ((dataBuffer[dataOffset] & 0x07) << 1) + (((dataBuffer[dataOffset + 1] & 0x80) >> 7) & 0x01);
		int channelIndex = (dataBuffer[dataOffset + 1] & 0x7F) >> 3;

		int rate = 0;
		if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length)
			rate = AAC_SAMPLERATES[rateIndex];
		int channels = 0;
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelIndex];

		Object codecConfig = null;

		
		AACFrame ret = new AACFrame();
		ret.setProfileObjectType(profileObjectType);
		ret.setChannelIndex(channelIndex);
		ret.setChannels(channels);
		ret.setRateIndex(rateIndex);
		ret.setSampleRate(rate);
		return ret;
	}

	// Returns a copy of the codec config bytes.
	public static byte[] codecConfigToWaveFormatEX(byte[] dataBuffer, int dataOffset, int dataSize)
	{
		decodeAACCodecConfig(dataBuffer, dataOffset);

		// dataSize bytes starting at dataOffset must lie inside dataBuffer, or arraycopy throws.
		byte[] data = new byte[dataSize];
		System.arraycopy(dataBuffer, dataOffset, data, 0, dataSize);

		return data;
	}
}
