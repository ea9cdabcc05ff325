/*
 * Builds MPEG transport stream packets holding a PAT and a PMT for one program, and maps codec ids
 * to PMT stream types. fillPAT and fillPMT each write a complete 188-byte packet: fillHeader
 * writes the header, then the section body follows, and finishSection appends the CRC from crc32
 * and pads the rest. The CRC table is built once in the static initializer.
 */
package com.lanteza.wms.media.ts;

public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int PAT_PID = 0x0000;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;
	public static final int TRANSPORT_STREAM_ID = 1;

	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_AUDIO_MPEG1 = 0x03;
	public static final int STREAMTYPE_AUDIO_AAC = 0x0F;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;

	private static final int[] CRC_TABLE = new int[256];

	/**
	 * Each entry is its index in the top byte run through eight MSB-first shift-and-xor steps, so
	 * crc32 handles one byte per lookup.
	 */
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = ((crc & 0x80000000) != 0) ? ((crc << 1) ^ 0x04C11DB7) : (crc << 1);
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * Starts with all bits set and returns the register without a final inversion.
	 */
	public static int crc32(byte[] buf, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ buf[offset + i]) & 0xFF];
		return crc;
	}

	/**
	 * Unmapped ids give -1, which fillPMT treats as no stream.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7: return STREAMTYPE_VIDEO_H264;
			case 10: return STREAMTYPE_VIDEO_MPEG4;
			case 11: return STREAMTYPE_VIDEO_MPEG2;
			default: return -1;
		}
	}

	public static int audioCodecToStreamType(int audioCodec)
	{
		switch (audioCodec)
		{
			case 10: return STREAMTYPE_AUDIO_AAC;
			case 2:
			case 14: return STREAMTYPE_AUDIO_MPEG1;
			default: return -1;
		}
	}

	/**
	 * Writes the sync byte, the 0x40 start bit with the top five PID bits, the low PID byte, and
	 * 0x10 with the low four bits of cCounter.
	 */
	private static int fillHeader(byte[] buf, int pos, int pid, long cCounter)
	{
		buf[pos++] = (byte)TS_SYNCBYTE;
		buf[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		buf[pos++] = (byte)(pid & 0xFF);
		buf[pos++] = (byte)(0x10 | (cCounter & 0x0F));
		return pos;
	}

	/**
	 * The CRC covers the section from its table id up to pos and is written big-endian. The packet
	 * is then padded with 0xFF up to 188 bytes from packetStart.
	 */
	private static void finishSection(byte[] buf, int packetStart, int sectionStart, int pos)
	{
		int crc = crc32(buf, sectionStart, pos - sectionStart);
		buf[pos++] = (byte)((crc >> 24) & 0xFF);
		buf[pos++] = (byte)((crc >> 16) & 0xFF);
		buf[pos++] = (byte)((crc >> 8) & 0xFF);
		buf[pos++] = (byte)(crc & 0xFF);
		while (pos < packetStart + TS_PACKETLEN)
			buf[pos++] = (byte)0xFF;
	}

	public static void fillPAT(byte[] buf, int offset, long cCounter)
	{
		int pos = fillHeader(buf, offset, PAT_PID, cCounter);
		buf[pos++] = 0x00;

		int sectionStart = pos;
		// 13 is five bytes after the length field, four for the program entry and four for the
		// CRC.
		int sectionLength = 5 + 4 + 4;
		buf[pos++] = 0x00;
		buf[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		buf[pos++] = (byte)(sectionLength & 0xFF);
		buf[pos++] = (byte)((TRANSPORT_STREAM_ID >> 8) & 0xFF);
		buf[pos++] = (byte)(TRANSPORT_STREAM_ID & 0xFF);
		buf[pos++] = (byte)0xC1;
		buf[pos++] = 0x00;
		buf[pos++] = 0x00;
		buf[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		buf[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		buf[pos++] = (byte)(0xE0 | ((PMT_PID >> 8) & 0x1F));
		buf[pos++] = (byte)(PMT_PID & 0xFF);

		finishSection(buf, offset, sectionStart, pos);
	}

	/**
	 * A stream type of 0 or less omits that stream. The PCR PID is the video PID, else the audio
	 * PID, else 0x1FFF.
	 */
	public static void fillPMT(byte[] buf, int offset, long cCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pos = fillHeader(buf, offset, PMT_PID, cCounter);
		buf[pos++] = 0x00;

		boolean hasVideo = videoStreamType > 0;
		boolean hasAudio = audioStreamType > 0;
		int pcrPID = hasVideo ? videoPID : (hasAudio ? audioPID : 0x1FFF);

		int sectionStart = pos;
		// Nine fixed bytes, five per listed stream and four for the CRC, so 23 with both streams.
		int sectionLength = 9 + (hasVideo ? 5 : 0) + (hasAudio ? 5 : 0) + 4;
		buf[pos++] = 0x02;
		buf[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		buf[pos++] = (byte)(sectionLength & 0xFF);
		buf[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		buf[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		buf[pos++] = (byte)0xC1;
		buf[pos++] = 0x00;
		buf[pos++] = 0x00;
		buf[pos++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1F));
		buf[pos++] = (byte)(pcrPID & 0xFF);
		buf[pos++] = (byte)0xF0;
		buf[pos++] = 0x00;

		if (hasVideo)
			pos = fillStreamEntry(buf, pos, videoStreamType, videoPID);
		if (hasAudio)
			pos = fillStreamEntry(buf, pos, audioStreamType, audioPID);

		finishSection(buf, offset, sectionStart, pos);
	}

	private static int fillStreamEntry(byte[] buf, int pos, int streamType, int pid)
	{
		buf[pos++] = (byte)(streamType & 0xFF);
		buf[pos++] = (byte)(0xE0 | ((pid >> 8) & 0x1F));
		buf[pos++] = (byte)(pid & 0xFF);
		buf[pos++] = (byte)0xF0;
		buf[pos++] = 0x00;
		return pos;
	}
}
