/*
 * Decodes single atom payloads into small value objects: each method reads fields from getData()
 * at fixed offsets with BufferUtils and wraps them in a matching data class. The uuid parsers
 * start at offset 20 (16 for the DVR header), past leading bytes they do not decode, while trun,
 * mfhd and tfhd skip a 4-byte version/flags field. Only the codec, metadata and DVR header parsers
 * accept a null atom or payload, returning null; the others need a payload long enough for every
 * field they read.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser {

	/**
	 * parses 'uuid' atom with duration data
	 * @param atom UuidDurationAtom
	 * @return duration data
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		// Start time comes from bytes 20–27 and duration from 28–35, so the payload needs at least
		// 36 bytes.
		int pos = 20;
		byte[] buffer = atom.getData();
		long startTime = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		long duration = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		return new UUIDDurationData(duration, startTime);
	}

	/**
	 * parses 'uuid' atom with read ahead data
	 * @param atom  UuidReadAheadAtom
	 * @return UuidReadAheadData
	 */
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		int pos = 20;
		byte[] buffer = atom.getData();
		// The entry count is one byte, followed by that many pairs of 8-byte start time and
		// duration; e.g. a count of 2 reads bytes 21–52, so the payload needs 53 bytes.
		int n = BufferUtils.byteArrayToInt(buffer, pos, 1);
		pos += 1;
		long[] startTime = new long[n];
		long[] duration = new long[n];

		for (int i = 0; i < n; i++) {
			startTime[i] = BufferUtils.byteArrayToLong(buffer, pos, 8);
			pos += 8;
			duration[i] = BufferUtils.byteArrayToLong(buffer, pos, 8);
			pos += 8;
		}
		return new UUIDReadAheadData(startTime, duration);
	}
	
	/**
	 * parses 'sdtp' atom sample dependency info
	 * @param atom  SdtpAtom
	 * @return SdtpData
	 */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] buffer = atom.getData();
		// Copies everything after the 4-byte version/flags field, so the payload must hold at
		// least 4 bytes.
		byte[] sdtpData = new byte[buffer.length - 4];
		System.arraycopy(buffer, 4, sdtpData, 0, sdtpData.length);
		return new SdtpData(sdtpData);
	}
	
	/**
	 * parses 'trun' atom fragment information
	 * @param atom TrunAtom
	 * @return TrunData
	 */
	public static TrunData parseTrunAtom(IAtom atom)
	{
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		int pos = 4; // 0 version/flags
		byte[] buffer = atom.getData();
		// Each record takes 12 bytes (duration, size, ctts) after the 8-byte header, so n records
		// need 8 + 12·n bytes; e.g. n = 3 reads through byte 43.
		int n = BufferUtils.byteArrayToInt(buffer, pos, 4); // number of records
		pos += 4;
		for (int i = 0; i < n; i++) {
			int duration = BufferUtils.byteArrayToInt(buffer, pos, 4); // duration
			pos += 4;
			int size = BufferUtils.byteArrayToInt(buffer, pos, 4); // size
			pos += 4;
			int ctts = BufferUtils.byteArrayToInt(buffer, pos, 4); // ctts
			pos += 4;
			TrunDataRecord rec = new TrunDataRecord(duration, size, ctts);
			records.add(rec);
		}
		return new TrunData(records);
	}

	/**
	 * parses 'mfhd' atom sequence number 
	 * @param atom   MfhdAtom
	 * @return MfhdData
	 */
	public static MfhdData parseMfrdAtom(IAtom atom)
	{
		int pos = 4; // skip 0 version/flags
		byte[] buffer = atom.getData();
		int sequence = BufferUtils.byteArrayToInt(buffer, pos, 4); // sequence
		MfhdData data = new MfhdData(sequence);
		return data;
	}

	/**
	 * parses 'tfhd' atom track id data from clean atom tree
	 * @param atom TfhdAtom
	 * @return TfhdData
	 */
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		int pos = 4; // skip 0 version/flags
		byte[] buffer = atom.getData();
		// Only the track id after version/flags is read; any later tfhd fields are left unread.
		int trackId = BufferUtils.byteArrayToInt(buffer, pos, 4); // track id
		TfhdData data = new TfhdData(trackId);
		return data;
	}
	
	/**
	 * parses 'uuid' atom with codec data from clean atom tree
	 * @param atom UuidCodecInfoAtom
	 * @return UuidCodecInfoData
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		UUIDCodecInfoData codecData = null;
		if (atom != null) {
			int pos = 0;
			byte[] buffer = atom.getData();
			if (buffer == null)
				return null;

			pos = 20;
			// Layout from offset 20: 2-byte type, 4-byte codec, 2-byte config length, then that
			// many config bytes.
			int type = BufferUtils.byteArrayToInt(buffer, pos, 2);
			pos += 2;
			int codec = BufferUtils.byteArrayToInt(buffer, pos, 4);
			pos += 4;

			// configs
			IMediaCodecInfo codecInfo = null;
			int len = BufferUtils.byteArrayToInt(buffer, pos, 2);
			pos += 2;
			// Type 8 builds audio codec info and type 9 video; any other type, or a zero length,
			// leaves codecInfo null while type and codec are still returned.
			if (len > 0) {
				if (type == 8) {
					codecInfo = new MediaCodecInfoAudio();
					codecInfo.deserialize(buffer, pos, len);
				} else if (type == 9) {
					codecInfo = new MediaCodecInfoVideo();
					codecInfo.deserialize(buffer, pos, len);
				}
				pos += len;
			}

			codecData = new UUIDCodecInfoData(type, codec, codecInfo);
		}
		return codecData;
	}


	/**
	 * parses 'uuid' atom with metadata on clean atom tree
	 * @param atom UuidMetadataAtom
	 * @return UuidMetadataData
	 */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		UUIDMetadataData metadataData = null;
		if (atom != null) {
			int pos = 0;
			byte[] buffer = atom.getData();
			if (buffer == null)
				return null;

			pos = 20;
			int metaLen = BufferUtils.byteArrayToInt(buffer, pos, 4);
			pos += 4;
			// Rejects a negative length or one running past the payload end before copying; e.g. a
			// 30-byte payload allows at most 6 metadata bytes after the 24 read so far.
			if (metaLen < 0 || metaLen > buffer.length - pos)
				return null;
			// A zero length gives an empty array, not null.
			byte[] metaData = new byte[metaLen];
			if (metaLen > 0) {
				System.arraycopy(buffer, pos, metaData, 0, metaLen);
				pos += metaLen;
			}
			
			metadataData = new UUIDMetadataData(metaData);
		}
		return metadataData;
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		UUIDDvrHeaderData headerData = null;
		if (atom != null) {
			int pos = 0;
			byte[] buffer = atom.getData();
			if (buffer == null)
				return null;
			
			pos = 16;
			// Header type byte sits at offset 16; the next three bytes are skipped, so the numeric
			// fields start at 20.
			byte type = buffer[pos];
			pos++;
			pos++;
			pos++;
			pos++;

			// Four 8-byte and two 4-byte values fill bytes 20–59, so an encryption length, when
			// present, starts at 60.
			long dvrStart = BufferUtils.byteArrayToLong(buffer, pos, 8);
			pos += 8;
			long dvrRealStart = BufferUtils.byteArrayToLong(buffer, pos, 8);
			pos += 8;
			long packetStart = BufferUtils.byteArrayToLong(buffer, pos, 8);
			pos += 8;
			long packetStart90 = BufferUtils.byteArrayToLong(buffer, pos, 8);
			pos += 8;
			int duration = BufferUtils.byteArrayToInt(buffer, pos, 4);
			pos += 4;
			int bitrate = BufferUtils.byteArrayToInt(buffer, pos, 4);
			pos += 4;
			
			// Created on every successful parse, so the result carries a non-null holder even when
			// nothing is deserialized into it.
			DvrEncryptionInfoHolder encryptionInfo = new DvrEncryptionInfoHolder();
			
			// Only types above 1 carry an encryption block; a length past the payload end makes
			// the whole parse return null, while zero or a negative length leaves the holder
			// empty.
			if (type > 1) {
				int encryptionLen = BufferUtils.byteArrayToInt(buffer, pos, 4);
				pos += 4;
				if (encryptionLen > buffer.length - pos)
					return null;
				if (encryptionLen > 0) {
					byte[] encryptionData = new byte[encryptionLen];
					System.arraycopy(buffer, pos, encryptionData, 0, encryptionLen);
					pos += encryptionLen;
					encryptionInfo.deserialize(encryptionData);
				}
			}
			
			headerData = new UUIDDvrHeaderData(dvrStart, dvrRealStart, packetStart, packetStart90, duration, bitrate, encryptionInfo);
		}
		return headerData;
	}

}
