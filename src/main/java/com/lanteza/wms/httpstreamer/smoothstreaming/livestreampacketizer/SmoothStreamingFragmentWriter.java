/*
 * Builds the boxes of one fragmented MP4 media fragment into a caller-supplied byte array, and
 * computes ahead of time how many bytes that fragment will take. getFragmentSize adds up the same
 * fixed header, per-sample and optional box sizes that the writeAtom methods later emit, so the
 * caller can size the buffer before writing. Every write method takes the current offset and
 * returns the offset where the next write should begin. A box is opened by startAtom, which only
 * skips 8 header bytes, and closed by stopAtom, which goes back and fills in the size and type
 * once the payload length is known. Container boxes keep their start offset in the
 * SmoothStreamingFragmentWriterContext through pushStartLoc and popStartLoc, so their start and
 * stop calls must be paired in order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

public class SmoothStreamingFragmentWriter
{
	public static final String DURATION_GUID = "";

	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.insert("", 100 - 5));

	public static final String READ_AHEAD_GUID = "";

	/**
	 * Written after the 8-byte header of the read-ahead box; getFragmentSize counts GUIDESIZE
	 * bytes for it, so the decoded array must be 16 bytes long for the computed size to match what
	 * is written.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.copyValueOf(35 * 23, ""));

	/**
	 * A box header is a 4-byte size followed by a 4-byte type, as stopAtom writes it, and the size
	 * includes these 8 bytes.
	 */
	public static final int ATOMHEADERSIZE = 8;
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;

	/**
	 * Same as the two-argument form with isLive true, so the packet bytes of the mdat payload are
	 * included.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia sswMedia)
	{
		return getFragmentSize(sswMedia, true);
	}

	/**
	 * Sums the sizes of all queued packets, which is the mdat payload that getFragmentSize counts
	 * in live mode; an empty packet list gives 0.
	 */
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia sswMedia)
	{
		int size = 0;
		for (int i = 0; i < sswMedia.packets.size(); i++)
		{
			SmoothStreamingMediaPacket curPacket = sswMedia.packets.get(i);
			size += curPacket.getSize();
		}
		return size;
	}

	/**
	 * Must mirror the byte layout of the writeAtom methods, so any change to a writer needs the
	 * same change here or the buffer will be too small or too large. When isLive is false the
	 * packet bytes are left out and the result covers only the boxes and the 8-byte mdat header.
	 * Example: 3 packets totalling 3000 bytes, no UUID boxes, no PlayReady data, live:
	 * 8+16+8+16+(8+8+36)+(8+4+3)+8+3000 = 3123.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia sswMedia, boolean isLive)
	{
		int size = 0;
		int packetCount = sswMedia.packets.size();
		int sizeOfPackets = 0;
		if (isLive)
			for (int i = 0; i < sswMedia.packets.size(); i++)
			{
				SmoothStreamingMediaPacket curPacket = sswMedia.packets.get(i);
				sizeOfPackets += curPacket.getSize();
			}
		// moof
		size += ATOMHEADERSIZE;
		// mfhd
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		// traf
		size += ATOMHEADERSIZE;
		// tfhd
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		// trun
		size += ATOMHEADERSIZE;
		// Version/flags plus the 4-byte sample count.
		size += 4 + 4;
		// 12 bytes per sample: duration, size and composition offset, 4 bytes each, as
		// writeAtomTRUN writes them.
		size += packetCount * 12;
		// sdtp
		size += ATOMHEADERSIZE;
		// Version/flags, then one dependency byte per sample at the next line.
		size += 4;
		size += packetCount;
		// fragment UUID
		if (sswMedia.writeUUID)
		{
			// duration uuid box: header + guid + version/flags + start timecode + duration
			size += ATOMHEADERSIZE;
			size += GUIDESIZE;
			// Version/flags plus an 8-byte start timecode and an 8-byte duration.
			size += VERSIONFLAGSSIZE + 16;
			// read ahead uuid box: header + guid + version/flags + count
			size += ATOMHEADERSIZE;
			size += GUIDESIZE;
			// Version/flags plus the 1-byte entry count.
			size += VERSIONFLAGSSIZE + 1;
			// Shifting by 4 multiplies by 16, one 8-byte start time and one 8-byte duration per
			// entry; for example, 2 entries add 32.
			size += sswMedia.readAheadDurations.length << 4;
		}
		// Adds 0 when there is no PlayReady data.
		size += getPlayReadySize(sswMedia.playReadySampleData);
		// mdat
		size += ATOMHEADERSIZE;
		// Stays 0 when isLive is false.
		size += sizeOfPackets;
		return size;
	}

	/**
	 * Mirrors writeAtomPlayReadyTrackUUID: header, 16-byte GUID, version/flags, 20 bytes only when
	 * a key id is present, a 4-byte sample count, then psData.getSize(); a null psData gives 0.
	 * Example: key id present and getSize 100 gives 8+16+4+20+4+100 = 152.
	 */
	public static int getPlayReadySize(PlayReadySampleData psData)
	{
		int size = 0;
		if (psData != null)
		{
			// size += box header
			size += ATOMHEADERSIZE;
			// size + guid
			size += GUIDESIZE;
			// + version flags bytes
			size += 4;
			// + 20 = KID(16) + algo(3) + ivlen(1)
			if (psData.getKeyId() != null)
				size += 20;
			// The 4-byte sample count.
			size += 4;
			// + packet data size
			size += psData.getSize();
		}
		return size;
	}

	/**
	 * Writes nothing; it reserves the 8 header bytes and returns offset+8, the first payload byte,
	 * which the matching stopAtom later needs as startOffset.
	 */
	public static int startAtom(byte[] destEncryptData, int offset, SmoothStreamingFragmentWriterContext frameData)
	{
		offset += ATOMHEADERSIZE;
		return offset;
	}

	/**
	 * startOffset is the payload start returned by startAtom, so the header sits at endOffset -
	 * size - 8, which equals startOffset - 8. Example: a box opened at 100 has startOffset 108; if
	 * the payload ends at 120, size is 12 and 20 plus the type are written at 100. At most 4 type
	 * characters are copied, and any shorter type leaves the remaining type bytes as they were.
	 */
	public static void stopAtom(byte[] destEncryptData, int offset, SmoothStreamingFragmentWriterContext frameData, String boxType, int startOffset)
	{
		int endOffset = offset;
		int size = endOffset - startOffset;
		int headerOffset = endOffset - size - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(size + ATOMHEADERSIZE, destEncryptData, headerOffset, 4);
		System.arraycopy(boxType.getBytes(), 0, destEncryptData, headerOffset + 4, Math.min(4, boxType.length()));
	}

	/**
	 * The header is placed 8 bytes before offset and the payload size comes from the caller rather
	 * than from an end position, so offset must be the payload start.
	 */
	public static void stopAtom(byte[] destEncryptData, int offset, SmoothStreamingFragmentWriterContext frameData, String boxType, int startOffset,
			int size)
	{
		int headerOffset = offset - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(size + ATOMHEADERSIZE, destEncryptData, headerOffset, 4);
		System.arraycopy(boxType.getBytes(), 0, destEncryptData, headerOffset + 4, Math.min(4, boxType.length()));
	}

	/**
	 * The returned offset is where the child boxes begin; the same value is kept through
	 * pushStartLoc for writeStopMOOF.
	 */
	public static int writeStartMOOF(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData)
	{
		int startOffset = startAtom(destPlayReadyData, offset, frameData);
		frameData.pushStartLoc(startOffset);
		return startOffset;
	}

	/**
	 * offset must be the end of the last child box; the start comes from popStartLoc, and offset
	 * is returned unchanged because the header lies behind it.
	 */
	public static int writeStopMOOF(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData)
	{
		stopAtom(destPlayReadyData, offset, frameData, FileChunk.copyValueOf(-38 - 47, ""), frameData.popStartLoc());
		return offset;
	}

	public static int writeStartMDAT(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData)
	{
		int startOffset = startAtom(destPlayReadyData, offset, frameData);
		frameData.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopMDAT(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData)
	{
		stopAtom(destPlayReadyData, offset, frameData, FileChunk.copyValueOf(88 - 51, ""), frameData.popStartLoc());
		return offset;
	}

	/**
	 * Still pops a start location to keep the pairing with writeStartMDAT balanced, but the header
	 * is placed 8 bytes before offset, so offset here must be the value writeStartMDAT returned
	 * and size the payload length.
	 */
	public static int writeStopMDAT(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData, int size)
	{
		stopAtom(destPlayReadyData, offset, frameData, FileChunk.copyValueOf(68 + 113, ""), frameData.popStartLoc(), size);
		return offset;
	}

	public static int writeStartTRAF(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData)
	{
		int startOffset = startAtom(destPlayReadyData, offset, frameData);
		frameData.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopTRAF(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData)
	{
		stopAtom(destPlayReadyData, offset, frameData, FileChunk.copyValueOf(60 - -34, ""), frameData.popStartLoc());
		return offset;
	}

	/**
	 * Writes a 16-byte box with version 0, flags 0 and the 4-byte sequence number. On an exception
	 * it prints the message and returns the offset reached so far, with the header still unfilled
	 * because stopAtom was not reached.
	 */
	public static int writeAtomMFHD(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData,
			SmoothStreamingFragmentWriterMedia sswMedia)
	{
		try
		{
			offset = startAtom(destPlayReadyData, offset, frameData);
			int startOffset = offset;
			// version and flags
			destPlayReadyData[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(0, destPlayReadyData, offset, 3);
			offset += 3;
			// sequence_number
			BufferUtils.intToByteArray(sswMedia.sequenceNumber, destPlayReadyData, offset, 4);
			offset += 4;
			stopAtom(destPlayReadyData, offset, frameData, FileChunk.copyValueOf(25 * 13, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 45 * 31) + e.toString());
		}
		return offset;
	}

	/**
	 * Flags of 0 mean that no optional fields follow the track id, which keeps the box at the 16
	 * bytes getFragmentSize counts.
	 */
	public static int writeAtomTFHD(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData,
			SmoothStreamingFragmentWriterMedia sswMedia)
	{
		try
		{
			offset = startAtom(destPlayReadyData, offset, frameData);
			int startOffset = offset;
			// version and flags
			destPlayReadyData[offset] = (byte) 0;
			offset += 1;
			// flags
			BufferUtils.intToByteArray(0, destPlayReadyData, offset, 3);
			offset += 3;

			// trackid
			BufferUtils.intToByteArray(sswMedia.trackId, destPlayReadyData, offset, 4);
			offset += 4;

			stopAtom(destPlayReadyData, offset, frameData, Base64.insert("", 33 * 39), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(1006 / 171, "") + e.toString());
		}
		return offset;
	}

	/**
	 * Writes one 12-byte entry per packet, in packet order, after the version/flags and sample
	 * count.
	 */
	public static int writeAtomTRUN(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData,
			SmoothStreamingFragmentWriterMedia sswMedia)
	{
		try
		{
			offset = startAtom(destPlayReadyData, offset, frameData);
			int startOffset = offset;
			// version and flags
			destPlayReadyData[offset] = (byte) 0;
			offset += 1;

			// 0x100 | 0x200 | 0x800 gives 0xB00; no data-offset or first-sample-flags bits are
			// set, so each entry is exactly the 12 bytes getFragmentSize counts.
			int flags = ((int) 0x000100) | ((int) 0x000200);

			// flags: duration, size and composition time offset present
			BufferUtils.intToByteArray(flags | ((int) 0x000800), destPlayReadyData, offset, 3);
			offset += 3;
			// sampleCount
			int sampleCount = sswMedia.packets.size();
			BufferUtils.intToByteArray(sampleCount, destPlayReadyData, offset, 4);
			offset += 4;
			int curDuration = 0;
			for (int i = 0; i < sampleCount; i++)
			{
				long duration = 0;
				int size = 0;
				long offsetCTTS = 0;
				// Each sample lasts until the next packet's timecode; the last one has no
				// successor and runs to sswMedia.lastTimecode. Example: timecodes 0 and 40 with
				// lastTimecode 80 and timescale 10000 give durations 400000 and 400000.
				if (i == sampleCount - 1)
				{
					duration = sswMedia.lastTimecode - sswMedia.packets.get(i).getTimecode();
					duration *= sswMedia.timescale;
					curDuration += duration;
					size = (int) sswMedia.packets.get(i).getSize();
					offsetCTTS = sswMedia.packets.get(i).getCTTS() * sswMedia.timescale;
				}
				else
				{
					duration = sswMedia.packets.get(i + 1).getTimecode() - sswMedia.packets.get(i).getTimecode();
					duration *= sswMedia.timescale;
					curDuration += duration;
					size = (int) sswMedia.packets.get(i).getSize();
					offsetCTTS = sswMedia.packets.get(i).getCTTS() * sswMedia.timescale;
				}

				// Only 4 bytes are written, so scaled durations and composition offsets must fit
				// in 4 bytes.
				BufferUtils.longToByteArray(duration, destPlayReadyData, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray((int) size, destPlayReadyData, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(offsetCTTS, destPlayReadyData, offset, 4);
				offset += 4;
			}

			stopAtom(destPlayReadyData, offset, frameData, FileChunk.copyValueOf(64 + 90, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -67 + 113) + e.toString());
		}
		return offset;
	}

	/**
	 * Writes one dependency byte per packet after version/flags, matching the packetCount bytes
	 * that getFragmentSize counts.
	 */
	public static int writeAtomSDTP(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData, SmoothStreamingFragmentWriterMedia sswMedia)
	{
		try
		{
			offset = startAtom(destPlayReadyData, offset, frameData);
			int startOffset = offset;
			// version and flags
			destPlayReadyData[offset] = (byte) 0;
			offset += 1;
			// flags
			BufferUtils.intToByteArray(0, destPlayReadyData, offset, 3);
			offset += 3;
			// sampleCount
			int sampleCount = sswMedia.packets.size();
			for (int i = 0; i < sampleCount; i++)
			{
				// In the standard sdtp byte, 0x04 marks the sample as depended on, 0x20 as
				// depending on no other sample and 0x10 as depending on others, so frame type 1
				// gives 0x24 and any other type gives 0x14.
				int value = 0x04;
				if (sswMedia.packets.get(i).getFrameType() == 1)
					value |= 0x20;
				else
					value |= 0x10;
				BufferUtils.longToByteArray(value, destPlayReadyData, offset, 1);
				offset += 1;
			}
			stopAtom(destPlayReadyData, offset, frameData, Base64.insert("", 8 + 22), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 7 + 27) + e.toString());
		}
		return offset;
	}

	/**
	 * Requires sswMedia.playReadySampleData to be non-null; otherwise the exception is caught and
	 * printed, and the returned offset stops at the GUID. Call it only when getPlayReadySize has
	 * counted the box.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData,
			SmoothStreamingFragmentWriterMedia sswMedia)
	{
		try
		{
			offset = startAtom(destPlayReadyData, offset, frameData);
			int startOffset = offset;
			byte[] uuidBytes = BufferUtils.decodeHexString(Base64.insert("", 31 * 59));
			System.arraycopy(uuidBytes, 0, destPlayReadyData, offset, uuidBytes.length);
			offset += uuidBytes.length;

			// version
			destPlayReadyData[offset] = (byte) 0;
			offset += 1;
			byte[] keyId = sswMedia.playReadySampleData.getKeyId();
			// Bit 0x01 tells a reader that algorithm id, IV length and key id follow; bit 0x02
			// comes from isSubSamples.
			int flags = keyId != null ? 1 : 0;
			flags |= sswMedia.playReadySampleData.isSubSamples() ? 0x02 : 0x00;
			// flags
			BufferUtils.intToByteArray(flags, destPlayReadyData, offset, 3);
			offset += 3;

			// getPlayReadySize counts 20 bytes here, which matches only a 16-byte key id.
			if (keyId != null)
			{
				int algorithmId = sswMedia.playReadySampleData.getAlgorithmId();
				int ivLen = sswMedia.playReadySampleData.getIvLen();
				// algo id (3 bytes)
				BufferUtils.intToByteArray(algorithmId, destPlayReadyData, offset, 3);
				offset += 3;
				// iv length (1 byte)
				BufferUtils.intToByteArray(ivLen, destPlayReadyData, offset, 1);
				offset += 1;
				// copy kid
				System.arraycopy(keyId, 0, destPlayReadyData, offset, keyId.length);
				offset += keyId.length;
			}

			// sampleCount
			int sampleCount = sswMedia.playReadySampleData.getCount();
			BufferUtils.intToByteArray(sampleCount, destPlayReadyData, offset, 4);
			offset += 4;

			// copy all fragments
			for (RTPPacketFragment fragment : (List<RTPPacketFragment>) (List) sswMedia.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), destPlayReadyData, offset, fragment.getLen());
				offset += fragment.getLen();
			}
			stopAtom(destPlayReadyData, offset, frameData, Base64.insert("", 55 - 59), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(114 - 80, "") + e.toString());
		}
		return offset;
	}

	/**
	 * Writes the duration box followed by the read-ahead box; these are the two boxes
	 * getFragmentSize counts when writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData, SmoothStreamingFragmentWriterMedia sswMedia)
	{
		try
		{
			offset = writeAtomUUIDDuration(destPlayReadyData, offset, frameData, sswMedia);
			offset = writeAtomUUIDReadAhead(destPlayReadyData, offset, frameData, sswMedia);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(51 - 59, "") + e.toString());
		}
		return offset;
	}

	/**
	 * Version 1 carries 64-bit fields, giving 4 + 8 + 8 bytes after the GUID, as getFragmentSize
	 * counts.
	 */
	public static int writeAtomUUIDDuration(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData,
			SmoothStreamingFragmentWriterMedia sswMedia)
	{
		try
		{
			offset = startAtom(destPlayReadyData, offset, frameData);
			int startOffset = offset;
			byte[] uuidBytes = BufferUtils.decodeHexString(FileChunk.copyValueOf(53 * 35, ""));
			System.arraycopy(uuidBytes, 0, destPlayReadyData, offset, uuidBytes.length);
			offset += uuidBytes.length;

			// version
			destPlayReadyData[offset] = (byte) 1;
			offset += 1;
			// flags
			BufferUtils.intToByteArray(0, destPlayReadyData, offset, 3);
			offset += 3;

			// start timecode
			BufferUtils.longToByteArray(sswMedia.startTimecode, destPlayReadyData, offset, 8);
			offset += 8;

			// duration
			BufferUtils.longToByteArray(sswMedia.duration, destPlayReadyData, offset, 8);
			offset += 8;

			stopAtom(destPlayReadyData, offset, frameData, Base64.insert("", 66 - 64), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 1407 / 203) + e.toString());
		}
		return offset;
	}

	/**
	 * readAheadStartTimes must have at least as many entries as readAheadDurations. With no
	 * entries the box is 8+16+4+1 = 29 bytes.
	 */
	public static int writeAtomUUIDReadAhead(byte[] destPlayReadyData, int offset, SmoothStreamingFragmentWriterContext frameData,
			SmoothStreamingFragmentWriterMedia sswMedia)
	{
		try
		{
			offset = startAtom(destPlayReadyData, offset, frameData);
			int startOffset = offset;
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, destPlayReadyData, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;

			// Read Ahead Times version
			destPlayReadyData[offset] = (byte) 1;
			offset += 1;
			// Read Ahead Times flags
			BufferUtils.intToByteArray(0, destPlayReadyData, offset, 3);
			offset += 3;

			int count = sswMedia.readAheadDurations.length;
			// The count is written as a single byte.
			BufferUtils.intToByteArray(count, destPlayReadyData, offset, 1);
			offset += 1;
			for (int i = 0; i < count; i++)
			{
				// readAheadTime
				BufferUtils.longToByteArray(sswMedia.readAheadStartTimes[i], destPlayReadyData, offset, 8);
				offset += 8;
				// readAheadDuration
				BufferUtils.longToByteArray(sswMedia.readAheadDurations[i], destPlayReadyData, offset, 8);
				offset += 8;
			}

			stopAtom(destPlayReadyData, offset, frameData, Base64.insert("", 85 + 59), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(64 + 88, "") + e.toString());
		}
		return offset;
	}
}
