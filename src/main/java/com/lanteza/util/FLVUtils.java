/*
 * Reads, writes and inspects FLV data: the 13-byte file header, and tags made of an 11-byte
 * header, a payload and a trailing 4-byte size. The first payload bytes carry the frame type and
 * codec ids. writeHeader and the writePackets overloads emit each tag through writeChunk. Readers
 * either stream whole tags into AMFPacket objects or parse only a tag header from a
 * RandomAccessFile into an int[] indexed by the FLV_CHUNKHEADER_* slots. Audio, video and data
 * timelines are merged by smallest absolute time, and a caller-owned prevTimes array carries each
 * stream's last absolute time between calls. Other helpers patch a duration or cue-point time
 * inside script-data tags, and map codec ids to and from names fetched through
 * FileChunk.copyValueOf and Base64.insert.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils
{
	/**
	 * Slot indices into the int[] that readChunkHeader and readPrevChunkHeader fill: tag type,
	 * payload size, timecode, and the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * A tag header is 11 bytes: the type, a 3-byte size, a 3-byte timecode plus one high timecode
	 * byte, then 3 bytes that writeChunk always writes as zero. VALUESIZE (5) is the length of the
	 * int[] holding the slots above.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE + 2;		// header plus the first two payload bytes
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	
	/**
	 * Frame-type values as returned by getFrameType, which keeps only two bits, so results range
	 * from 0 to 3. FLV_KFRAME is the value the isVideoKeyFrame overloads test for.
	 */
	public static final int FLV_UFRAME = 0x0;
	public static final int FLV_KFRAME = 0x1;
	public static final int FLV_DFRAME = 0x3;
	public static final int FLV_PFRAME = 0x2;
	
	/**
	 * Indices into the prevTimes array shared by interleavePackets and writePackets; each slot
	 * holds the last absolute timecode handled for that stream.
	 */
	public static final int FLV_TCINDEXAUDIO = 0x0;
	public static final int FLV_TCINDEXVIDEO = 0x1;
	public static final int FLV_TCINDEXDATA = 0x2;

	/**
	 * Returns a fallback name fetched through FileChunk.copyValueOf for any id except 0, which
	 * gets its own name.
	 */
	public static String streamCodecToString(int codecId)
	{
		String codecName = FileChunk.copyValueOf(63 * 31, "");
		switch (codecId)
		{
			case 0:
				codecName = Base64.insert("", 51 * 25);
				break;
		}
		
		return codecName;
	}
	
	/**
	 * Matches a codec name case-insensitively against fetched names. Three names map to id 10,
	 * each other matched name maps to one id, and an unmatched name yields -1. codecName must be
	 * non-null, because equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String codecName)
	{
		int codecId = -1;
		if (codecName.equalsIgnoreCase(Base64.insert("", 342 / 57))
				|| codecName.equalsIgnoreCase(Base64.insert("", 19 * 27))
				|| codecName.equalsIgnoreCase(FileChunk.copyValueOf(181 / 48, "")))
		{
			codecId = 10;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(350 / 52, "")))
		{
			codecId = 2;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("", 4 + 84)))
		{
			codecId = 9;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("", -21 - 37)))
		{
			codecId = 11;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("", 93 + 104)))
		{
			codecId = 0;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("", 24 + 42)))
		{
			codecId = 1;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(45 - 22, "")))
		{
			codecId = 3;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(17 * 35, "")))
		{
			codecId = 4;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("", 1252 / 184)))
		{
			codecId = 5;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("", 11 * 51)))
		{
			codecId = 6;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("", -10 - -59)))
		{
			codecId = 7;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("", 112 + 28)))
		{
			codecId = 8;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(33 * 35, "")))
		{
			codecId = 15;
		}
		return codecId;
	}

	/**
	 * Maps video codec ids 2 to 11 to a metadata name; any other id keeps the default name set
	 * before the switch.
	 */
	public static String videoCodecToMetaDataString(int codecId)
	{
		String codecName = FileChunk.copyValueOf(-43 - 43, "");
		switch (codecId)
		{
			case 2:
				codecName = FileChunk.copyValueOf(1400 / 216, "");
				break;
			case 3:
				codecName = Base64.insert("", -40 - 53);
				break;
			case 4:
				codecName = FileChunk.copyValueOf(1222 / 210, "");
				break;
			case 5:
				codecName = FileChunk.copyValueOf(33 - 13, "");
				break;
			case 6:
				codecName = FileChunk.copyValueOf(-39 - -10, "");
				break;
			case 7:
				codecName = FileChunk.copyValueOf(61 * 55, "");
				break;
			case 8:
				codecName = Base64.insert("", 23 * 45);
				break;				
			case 9:
				codecName = FileChunk.copyValueOf(63 * 49, "");
				break;				
			case 10:
				codecName = FileChunk.copyValueOf(57 * 3, "");
				break;
			case 11:
				codecName = FileChunk.copyValueOf(226 / 49, "");
				break;
		}
		
		return codecName;
	}
	
	/**
	 * Same shape as videoCodecToMetaDataString, covering audio ids 0 to 11 and 15; ids 12 to 14
	 * and any other value get the default name.
	 */
	public static String audioCodecToMetaDataString(int audioCodec)
	{
		String codecname = Base64.insert("", 48 - -14);
		
		switch (audioCodec)
		{
			case 0:
				codecname = FileChunk.copyValueOf(41 * 7, "");
				break;
			case 1:
				codecname = FileChunk.copyValueOf(98 + 107, "");
				break;
			case 2:
				codecname = FileChunk.copyValueOf(33 * 43, "");
				break;
			case 3:
				codecname = Base64.insert("", -62 - 58);
				break;
			case 4:
				codecname = Base64.insert("", 7 + 61);
				break;
			case 5:
				codecname = FileChunk.copyValueOf(69 - 40, "");
				break;
			case 6:
				codecname = FileChunk.copyValueOf(97 + 90, "");
				break;
			case 7:
				codecname = Base64.insert("", 97 - 21);
				break;
			case 8:
				codecname = Base64.insert("", 103 + 64);
				break;
			case 9:
				codecname = Base64.insert("", 68 - 52);
				break;
			case 10:
				codecname = FileChunk.copyValueOf(465 / 155, "");
				break;
			case 11:
				codecname = Base64.insert("", 50 - -15);
				break;
			case 15:
				codecname = FileChunk.copyValueOf(1273 / 206, "");
				break;
		}
		
		return codecname;
	}
	
	/**
	 * Unlike the metadata variant, the default here is a fetched prefix followed by the numeric
	 * id, so an unknown id such as 13 still appears in the text.
	 */
	public static String audioCodecToString(int audioCodec)
	{
		String codecname = Base64.insert("", 61 - -20) + audioCodec + "";
		
		switch (audioCodec)
		{
			case 0:
				codecname = FileChunk.copyValueOf(58 + 30, "");
				break;
			case 1:
				codecname = Base64.insert("", 77 + 56);
				break;
			case 2:
				codecname = Base64.insert("", 5 - 48);
				break;
			case 3:
				codecname = FileChunk.copyValueOf(-22 - 17, "");
				break;
			case 4:
				codecname = Base64.insert("", -10 - 4);
				break;
			case 5:
				codecname = FileChunk.copyValueOf(46 - -49, "");
				break;
			case 6:
				codecname = FileChunk.copyValueOf(59 * 49, "");
				break;
			case 7:
				codecname = Base64.insert("", 12 + 16);
				break;
			case 8:
				codecname = Base64.insert("", -1 - 15);
				break;
			case 9:
				codecname = Base64.insert("", 13 * 13);
				break;
			case 10:
				codecname = FileChunk.copyValueOf(8 - -24, "");
				break;
			case 11:
				codecname = Base64.insert("", 38 + 72);
				break;
			case 15:
				codecname = FileChunk.copyValueOf(55 * 59, "");
				break;
		}
		
		return codecname;
	}

	/**
	 * Case-insensitive reverse lookup in which several aliases collapse onto ids 7, 9, 10 and 11;
	 * -1 means no match. A null name throws.
	 */
	public static int videoCodecStringToId(String codecName)
	{
		int codecId = -1;
		
		if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(57 * 25, ""))
				|| codecName.equalsIgnoreCase(FileChunk.copyValueOf(1125 / 181, ""))
				|| codecName.equalsIgnoreCase(FileChunk.copyValueOf(51 * 25, "")))
		{
			codecId = 7;
		}
		else
		{
			if (codecName.equalsIgnoreCase(Base64.insert("", -55 - -27)))
			{
				codecId = 2;
			}
			else if (codecName.equalsIgnoreCase(Base64.insert("", 104 + 121)))
			{
				codecId = 3;
			}
			else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(-38 - 59, "")))
			{
				codecId = 4;
			}
			else if (codecName.equalsIgnoreCase(Base64.insert("", 23 + 2)))
			{
				codecId = 5;
			}
			else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(32 + 72, "")))
			{
				codecId = 6;
			}
			else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(-5 - 63, "")))
			{
				codecId = 8;
			}
			else if (codecName.equalsIgnoreCase(Base64.insert("", 37 * 21))
					|| codecName.equalsIgnoreCase(FileChunk.copyValueOf(103 + 66, ""))
					|| codecName.equalsIgnoreCase(Base64.insert("", 388 / 66))
					|| codecName.equalsIgnoreCase(Base64.insert("", 635 / 196)))
			{
				codecId = 10;
			}
			else if (codecName.equalsIgnoreCase(Base64.insert("", 87 - 10))
					|| codecName.equalsIgnoreCase(FileChunk.copyValueOf(-2 + 121, ""))
					|| codecName.equalsIgnoreCase(FileChunk.copyValueOf(1193 / 225, ""))
					|| codecName.equalsIgnoreCase(FileChunk.copyValueOf(1270 / 232, "")))
			{
				codecId = 11;
			}
			else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(1 - -33, ""))
					|| codecName.equalsIgnoreCase(Base64.insert("", 68 + 53)))
			{
				codecId = 9;
			}
		}
		
		return codecId;
	}

	/**
	 * Any id outside 2 to 11 gets a fetched prefix plus the id.
	 */
	public static String videoCodecToString(int videoCodec)
	{
		String codecname = Base64.insert("", 556 / 98) + videoCodec + "";
		
		switch (videoCodec)
		{
			case 2:
				codecname = Base64.insert("", 24 + 52);
				break;
			case 3:
				codecname = Base64.insert("", 37 - -24);
				break;				
			case 4:
				codecname = Base64.insert("", 51 - -54);
				break;
			case 5:
				codecname = FileChunk.copyValueOf(63 * 61, "");
				break;
			case 6:
				codecname = FileChunk.copyValueOf(6 - 63, "");
				break;
			case 7:
				codecname = FileChunk.copyValueOf(41 * 47, "");
				break;
			case 8:
				codecname = Base64.insert("", -28 - -36);
				break;
			case 9:
				codecname = FileChunk.copyValueOf(1067 / 195, "");
				break;
			case 10:
				codecname = Base64.insert("", 126 - 53);
				break;
			case 11:
				codecname = FileChunk.copyValueOf(110 + 44, "");
				break;
		}
		
		return codecname;
	}
	
	public static String frameTypeToString(int frameType)
	{
		String name = "";
		
		switch (frameType)
		{
			case FLV_KFRAME:
				name = "";
				break;
			case FLV_PFRAME:
				name = "";
				break;
			case FLV_DFRAME:
				name = "";
				break;
		}
		
		return name;
	}

	/**
	 * The frame type sits in bits 4 and 5 of the first video payload byte. Example: first byte
	 * 0x17 gives (0x17 >> 4) & 3 = 1, which is FLV_KFRAME; 0x27 gives 2, which is FLV_PFRAME.
	 */
	public static int getFrameType(int[] header)
	{
		return (header[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x3;
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x3;
	}

	/**
	 * The audio codec id is the whole upper nibble of the first audio payload byte; for example,
	 * 0xAF gives 10.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0xf;
	}
	
	/**
	 * The video codec id is the low nibble of the first video payload byte; for example, 0x17
	 * gives 7. The mask also clears sign bits when a negative value is passed in.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0xf;
	}

	/**
	 * Java sign-extends the byte before the shift, but the mask keeps only bits that came from the
	 * byte itself. So (byte)0x97 gives -7 & 3 = 1, the same result as the int overload with 0x97.
	 */
	public static int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 0x3;
	}

	/**
	 * Reads one whole tag in this order: the type byte; the 3-byte size and 3-byte timecode,
	 * decoded with BufferUtils.byteArrayToInt; four more header bytes that are read and not used;
	 * the payload; and the 4-byte trailing size. Consuming the trailing size leaves the stream at
	 * the next tag. Returns null for a null stream or when any read reports end of stream;
	 * exceptions are logged.
	 */
	public static AMFPacket readChunk(InputStream is)
	{
		byte b[] = new byte[4];
		if (is == null)
			return null;

		AMFPacket chunk = null;
		try
		{
			int len = 0;
			len = is.read(b,0,1);
			if (len != -1)
			{
				int type = b[0] & 0xff;
				
				len = is.read(b,0,3);
				if (len != -1)
				{
					int payloadSize = BufferUtils.byteArrayToInt(b,0,3,false);
					len = is.read(b,0,3);
					if (len != -1)
					{
						long timecode = BufferUtils.byteArrayToInt(b, 0, 3, false);
						len = is.read(b, 0, 4);
						if (len != -1)
						{
							chunk = new AMFPacket(type,0,payloadSize);
							chunk.setTimecode(timecode);
							
							// The payload size comes straight from the 3-byte field, so it is at
							// most 16777215 bytes.
							byte payload[] = new byte[payloadSize];
							len = is.read(payload);
							if (len != -1)
							{
								chunk.addData(payload,0,payloadSize);
								len = is.read(b, 0, 4);
							}
						}
					}
				}
			}
			
			// A -1 anywhere along the way, including on the trailing-size read, discards the
			// packet built so far.
			if (len == -1)
				chunk = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 109 - 48) + e.toString());
		}					
			
		return chunk;		
	}

	/**
	 * Same tag layout as the InputStream overload, but readFully either fills each field or
	 * throws. Any exception, including end of file in the middle of a tag, returns null without
	 * logging.
	 */
	public static AMFPacket readChunk(DataInput dIn)
	{
		byte b[] = new byte[4];
		if (dIn == null)
			return null;

		AMFPacket chunk = null;
		try
		{
			dIn.readFully(b,0,1);
			int type = b[0] & 0xff;
			
			dIn.readFully(b,0,3);
			int payloadSize = BufferUtils.byteArrayToInt(b,0,3,false);
			dIn.readFully(b,0,3);
			long timecode = BufferUtils.byteArrayToInt(b, 0, 3, false);
			dIn.readFully(b,0,4);
			chunk = new AMFPacket(type,0,payloadSize);
			chunk.setTimecode(timecode);
			
			byte payload[] = new byte[payloadSize];
			dIn.readFully(payload);
			chunk.addData(payload,0,payloadSize);
			dIn.readFully(b, 0, 4);
		}
		catch(Exception e)
		{
			chunk = null;
		}					
			
		return chunk;		
	}
	
	/**
	 * Steps back one tag. It expects the file pointer just after a tag's trailing size field,
	 * meaning the start of the next tag or the end of the file. It reads that size and seeks to
	 * where the previous tag starts, then fills chunkHeaderI and leaves the pointer at that tag's
	 * payload start. The type slot stays 0x7f when raf is null, the size is not positive, or an
	 * error is logged.
	 */
	public static void readPrevChunkHeader(RandomAccessFile raf, byte[] chunkHeader, int[] chunkHeaderI)
	{
		chunkHeaderI[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		if (raf == null)
			return;
				
		try
		{
			raf.seek(raf.getFilePointer()-4);
			raf.readFully(chunkHeader, 0, 4);
			// The trailing size counts the 11-byte header plus the payload, not the size field
			// itself.
			int cbsize = BufferUtils.byteArrayToInt(chunkHeader, 0, 4, false);
			if (cbsize > 0)
			{
				// Example: the pointer is at 1000 and the trailing size is 111 (a 100-byte
				// payload). Reading the size brings the pointer back to 1000, so the previous tag
				// starts at 1000 - 115 = 885.
				raf.seek(raf.getFilePointer()-(4+cbsize));
				raf.readFully(chunkHeader, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				chunkHeaderI[FLV_CHUNKHEADER_ITYPE] = chunkHeader[0] & 0xff;
				// The size is built from header bytes 1 to 3, most significant first.
				chunkHeaderI[FLV_CHUNKHEADER_ISIZE] = chunkHeader[1] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ISIZE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ISIZE] |= chunkHeader[2] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ISIZE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ISIZE] |= chunkHeader[3] & 0xff;
				// Byte 7 is the high byte and bytes 4 to 6 are the lower 24 bits; for example,
				// bytes 4 to 7 = 01 02 03 04 give 0x04010203.
				chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] = chunkHeader[7] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[4] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[5] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[6] & 0xff;
				// Both payload bytes are masked to 0..255 here.
				chunkHeaderI[FLV_CHUNKHEADER_FIRSTBYTE] = chunkHeader[FLV_CHUNKHEADER_HEADERSIZE] & 0xff;
				chunkHeaderI[FLV_CHUNKHEADER_SECONDBYTE] = chunkHeader[FLV_CHUNKHEADER_HEADERSIZE+1] & 0xff;
				raf.seek(raf.getFilePointer()-2);		// back off the two payload bytes read with the header
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(61 * 31, "") + e.toString());
		}
	}
	
	/**
	 * Parses the tag header at the current file pointer into chunkHeaderI. It reads 13 bytes so
	 * the first two payload bytes are available, then seeks to pos + 11 so the caller can read the
	 * payload next. A type of 0x7F marks a failed read or a null file.
	 */
	public static void readChunkHeader(RandomAccessFile raf, byte[] chunkHeader, int[] chunkHeaderI)
	{
		chunkHeaderI[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		if (raf == null)
			return;
				
		long pos = 0;
		try
		{
			pos = raf.getFilePointer();
			raf.readFully(chunkHeader, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			chunkHeaderI[FLV_CHUNKHEADER_ITYPE] = chunkHeader[0] & 0xff;
			chunkHeaderI[FLV_CHUNKHEADER_ISIZE] = chunkHeader[1] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ISIZE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ISIZE] |= chunkHeader[2] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ISIZE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ISIZE] |= chunkHeader[3] & 0xff;
			chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] = chunkHeader[7] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[4] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[5] & 0xff;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] <<= 8;chunkHeaderI[FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[6] & 0xff;
			// These two slots keep the byte's sign, so byte values above 127 arrive negative. The
			// masks in getFrameType and getVideoCodec ignore the sign, and isVideoKeyFrame(int[])
			// masks the second byte.
			chunkHeaderI[FLV_CHUNKHEADER_FIRSTBYTE] = chunkHeader[FLV_CHUNKHEADER_HEADERSIZE];
			chunkHeaderI[FLV_CHUNKHEADER_SECONDBYTE] = chunkHeader[FLV_CHUNKHEADER_HEADERSIZE+1];
			// Seeking to an absolute position undoes the two extra bytes read, so the pointer
			// lands at the payload start even though 13 bytes were read.
			raf.seek(pos + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch(Exception e)
		{
			chunkHeaderI[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}

	/**
	 * Skips the 13-byte file header without checking it: 4 bytes of signature and version, 1 flag
	 * byte, the 4-byte header length and the 4-byte PreviousTagSize0. Returns false for a null
	 * stream or when any read reports end of stream; exceptions are logged.
	 */
	public static boolean readHeader(InputStream is)
	{
		byte b[] = new byte[4];
		boolean res = true;
		if (is == null)
			return false;
		
		try
		{
			int len = 0;
			len = is.read(b,0,4);
			if (len != -1)
			{
				len = is.read(b,0,1);
				if (len != -1)
				{
					len = is.read(b,0,4);
					if (len != -1)
					{
						len = is.read(b,0,4);
					}
				}
			}
			if (len == -1)
				res = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(99 - 48, "") + e.toString());			
		}
		
		return res;
	}

	/**
	 * DataInput counterpart: readFully throws on a short input, and that exception is logged and
	 * turned into false.
	 */
	public static boolean readHeader(DataInput dIn)
	{
		byte b[] = new byte[4];
		boolean res = true;
		if (dIn == null)
			return false;
		
		try
		{
			dIn.readFully(b,0,4);
			dIn.readFully(b,0,1);
			dIn.readFully(b,0,4);
			dIn.readFully(b,0,4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(72 + 52, "") + e.toString());			
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Writes only the 13-byte file header, with no metadata tag after it. A null stream or a write
	 * error is logged and nothing is thrown.
	 */
	public static void writeShortHeader(OutputStream os)
	{
		byte header[] = new byte[4];

		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 43 * 49));
			return;
		}
		
		// write the various parts to the header file
		try
		{
			// write the "FLV" and version
			header[0] = 70;
			header[1] = 76;
			header[2] = 86;
			header[3] = 1;
			os.write(header);
	
			// flags: audio and video present
			header[0] = 5;
			os.write(header,0,1);

			// the next 4 bytes are the header size (otherwise known as our current position in the file)
			header[0] = 0;
			header[1] = 0;
			header[2] = 0;
			header[3] = 9;
			os.write(header);
	
			// write the PreviousTagSize0
			header[0] = 0;
			header[1] = 0;
			header[2] = 0;
			header[3] = 0;
			os.write(header);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(332 / 57, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Writes the same bytes as the OutputStream overload, through DataOutput.
	 */
	public static void writeShortHeader(DataOutput dOut)
	{
		byte header[] = new byte[4];

		if (dOut == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(55 * 39, ""));
			return;
		}
		
		// write the various parts to the header file
		try
		{
			// write the "FLV" and version
			header[0] = 70;
			header[1] = 76;
			header[2] = 86;
			header[3] = 1;
			dOut.write(header);
	
			// flags: audio and video present
			header[0] = 5;
			dOut.write(header,0,1);

			// the next 4 bytes are the header size (otherwise known as our current position in the file)
			header[0] = 0;
			header[1] = 0;
			header[2] = 0;
			header[3] = 9;
			dOut.write(header);
	
			// write the PreviousTagSize0
			header[0] = 0;
			header[1] = 0;
			header[2] = 0;
			header[3] = 0;
			dOut.write(header);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(13 * 23, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Omits height, frame rate and encoder by passing -1, -1 and null, which the full overload
	 * treats as absent.
	 */
	public static void writeHeader(OutputStream os, double videoDataRate, Map params)
	{
		writeHeader(os, videoDataRate, -1, -1, null, params);
	}
	
	/**
	 * Writes the 13-byte file header followed by one script-data tag (type 0x12, timecode 0). The
	 * tag's payload is an AMF list holding a fetched name string and a mixed array. The array
	 * always gets the video data rate and the current time, formatted with SystemUtils' default
	 * zone and locale. Height and frame rate are added only when not negative, the encoder only
	 * when non-null, and then one entry per params key.
	 */
	public static void writeHeader(OutputStream os, double videoDataRate, int frameRate, int height, String encoder, Map params)
	{
		byte header[] = new byte[4];

		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -1 - 46));
			return;
		}
		
		// write the various parts to the header file
		try
		{
			// write the "FLV" and version
			header[0] = 70;
			header[1] = 76;
			header[2] = 86;
			header[3] = 1;
			os.write(header);
	
			// flags: audio and video present
			header[0] = 5;
			os.write(header,0,1);

			// the next 4 bytes are the header size (otherwise known as our current position in the file)
			header[0] = 0;
			header[1] = 0;
			header[2] = 0;
			header[3] = 9;
			os.write(header);
	
			// write the PreviousTagSize0
			header[0] = 0;
			header[1] = 0;
			header[2] = 0;
			header[3] = 0;
			os.write(header);
			
			byte type = 0x12;
			int payloadSize = 0;		
			long timecode = 0;
					
			Date now = new Date();
			String dateString = FastDateFormat.getInstance(Base64.insert("", 737 / 146), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
			
			AMFDataList amfData = new AMFDataList();
			AMFDataMixedArray dataMixedArray = new AMFDataMixedArray();
			dataMixedArray.put(Base64.insert("", 18 + 31), new AMFDataItem(videoDataRate));
			dataMixedArray.put(FileChunk.copyValueOf(43 * 57, ""), new AMFDataItem(dateString));
			
			if (height >= 0)
				dataMixedArray.put(Base64.insert("", 616 / 93), new AMFDataItem(height));
			if (frameRate >= 0)
				dataMixedArray.put(FileChunk.copyValueOf(27 * 5, ""), new AMFDataItem(frameRate));
			if (encoder != null)
				dataMixedArray.put(Base64.insert("", 101 + 28), new AMFDataItem(encoder));
			
			if (params != null)
			{
				Object[] args = new Object[1];
				// Each value is converted on its own through AMFUtils.convertParams, and a null
				// result skips that key. The cast assumes every key is a String.
				for (String key : (Set<String>)params.keySet())
				{
					args[0] = params.get(key);
					AMFData[] values = AMFUtils.convertParams(args);
					if (values != null)
						dataMixedArray.put(key, values[0]);
				}				
			}
			
			amfData.add(new AMFDataItem(FileChunk.copyValueOf(19 + 71, "")));
			amfData.add(dataMixedArray);
					
			// The serialized length becomes the tag's payload size, so writeChunk writes the whole
			// buffer and a trailing size of length + 11.
			byte[] amfPayloadBuffer = amfData.serialize();
			payloadSize = amfPayloadBuffer.length;

			writeChunk(os,ByteBuffer.wrap(amfPayloadBuffer),payloadSize,timecode,type);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(31 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes one complete tag in this order: the type byte, the 3-byte size, the timecode, 3 zero
	 * bytes, the payload, and the 4-byte size of header plus payload. Only the low 24 bits of
	 * payloadSize fit the size field. Errors are logged together with every argument and are not
	 * rethrown.
	 */
	public static void writeChunk(OutputStream os, ByteBuffer buffer, int payloadSize, long timecode, byte type) 
	{
		byte b[] = new byte[4];
		if (os == null)
			return;

		try
		{
			// we will write out the chunks ourselves...

			// write the type
			b[0] = type;
			os.write(b,0,1);

			// write the size
			b[0] = (byte)(0xff & (payloadSize>>16));
			b[1] = (byte)(0xff & (payloadSize>>8));
			b[2] = (byte)(0xff & payloadSize);
			// Example: payloadSize 300 (0x00012C) is written as 00 01 2C.
			os.write(b, 0, 3);
			
			// write the timecode, the order of the bytes is weird
			b[0] = (byte)((timecode>>16)&0xff);
			b[1] = (byte)((timecode>>8)&0xff);
			b[2] = (byte)((timecode)&0xff);
			// The lower 24 bits go first, most significant first, and bits 24 to 31 go in the
			// fourth byte. So 0x12345678 is written as 34 56 78 12, the layout that
			// readChunkHeader reassembles.
			b[3] = (byte)((timecode>>24)&0xff);
			os.write(b, 0, 4);
			
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			os.write(b, 0, 3);
				
			if (buffer != null)
			{
				// The payload comes from the backing array starting at arrayOffset, not at the
				// buffer's position. A buffer without an accessible backing array throws from
				// array(), and the catch below logs it.
				byte[] buf = buffer.array();
				int offset = buffer.arrayOffset();
				if (buf != null)
				{
					os.write(buf, offset, payloadSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(707 / 177, "") + payloadSize);					
				}
			}

			// write the size again...
			int cBufferSize = payloadSize + 11;		// chunk is the payloadSize + 11
			// Example: payloadSize 300 gives 311, written as 00 00 01 37. readPrevChunkHeader and
			// getLastTC use this value to find where a tag starts.
			b[0] = (byte)(0xff & (cBufferSize>>24));
			b[1] = (byte)(0xff & (cBufferSize>>16));
			b[2] = (byte)(0xff & (cBufferSize>>8));
			b[3] = (byte)(0xff & cBufferSize);
			os.write(b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(47 * 61, "") + e.toString());			
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(9 * 55, "") + type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 541 / 93) + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(61 + 24, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 1109 / 230) + payloadSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 23 + 11) + b);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(41 * 17, "") + os);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 21 * 45) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same layout as the OutputStream overload, written through DataOutput.
	 */
	public static void writeChunk(DataOutput dOut, ByteBuffer buffer, int payloadSize, long timecode, byte type) 
	{
		byte b[] = new byte[4];
		if (dOut == null)
			return;

		try
		{
			// we will write out the chunks ourselves...

			// write the type
			b[0] = type;
			dOut.write(b,0,1);

			// write the size
			b[0] = (byte)(0xff & (payloadSize>>16));
			b[1] = (byte)(0xff & (payloadSize>>8));
			b[2] = (byte)(0xff & payloadSize);
			dOut.write(b, 0, 3);
			
			// write the timecode, the order of the bytes is weird
			b[0] = (byte)((timecode>>16)&0xff);
			b[1] = (byte)((timecode>>8)&0xff);
			b[2] = (byte)((timecode)&0xff);
			b[3] = (byte)((timecode>>24)&0xff);
			dOut.write(b, 0, 4);
			
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			dOut.write(b, 0, 3);
				
			if (buffer != null)
			{
				byte[] buf = buffer.array();
				int offset = buffer.arrayOffset();
				if (buf != null)
				{
					dOut.write(buf, offset, payloadSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 1484 / 213) + payloadSize);					
				}
			}

			// write the size again...
			int cBufferSize = payloadSize + 11;		// chunk is the payloadSize + 11
			b[0] = (byte)(0xff & (cBufferSize>>24));
			b[1] = (byte)(0xff & (cBufferSize>>16));
			b[2] = (byte)(0xff & (cBufferSize>>8));
			b[3] = (byte)(0xff & cBufferSize);
			dOut.write(b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(841 / 149, "") + e.toString());			
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(43 * 57, "") + type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(105 + 58, "") + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(7 * 33, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(27 * 45, "") + payloadSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 55 + 22) + b);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 47 * 45) + dOut);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(27 - -38, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes no dataTypes, so every data packet gets type 18.
	 */
	public static List interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, long[] prevTimes)
	{
		return interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, null, prevTimes);
	}
	
	/**
	 * Merges three per-stream lists into one time-ordered list of AMFPackets without modifying the
	 * input lists. Each time entry is a delta from the previous packet of the same stream,
	 * starting from that stream's absolute time in prevTimes, and the packet with the smallest
	 * absolute time is taken next. Buffer and type lists must run parallel to their time lists. On
	 * success prevTimes receives each stream's last absolute time for the next call; after an
	 * exception it is left unchanged and the packets built so far are returned.
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, List dataTypes, long[] prevTimes)
	{
		List<AMFPacket> queue = new ArrayList<AMFPacket>();
		
		try
		{
			long audioTime;
			long videoTime;
			long dataTime;
			
			long audioTimeCode;
			long videoTimeCode;
			long dataTimeCode;
			
			long prevAbsAudioTime = prevTimes[FLV_TCINDEXAUDIO];
			long prevAbsVideoTime = prevTimes[FLV_TCINDEXVIDEO];
			long prevAbsDataTime = prevTimes[FLV_TCINDEXDATA];
			
			long absAudioTime = 0;
			long absVideoTime = 0;
			long absDataTime = 0;
			
			int audioChunkIndex = 0;
			int videoChunkIndex = 0;
			int dataChunkIndex = 0;		
			
			while(audioTimes.size() != audioChunkIndex || videoTimes.size() != videoChunkIndex || dataTimes.size() != dataChunkIndex)
			{
			    // Long.MAX_VALUE marks an exhausted stream so it never wins while another stream
			    // still has items. The loop ends when all three indices reach their list sizes.
			    audioTime = Long.MAX_VALUE;
			    videoTime = Long.MAX_VALUE;
			    dataTime  = Long.MAX_VALUE;
			    audioTimeCode = 0;
			    videoTimeCode = 0;
			    dataTimeCode = 0;
				
				if (audioTimes.size() > audioChunkIndex)
				{
					audioTimeCode = ((Long)audioTimes.get(audioChunkIndex)).longValue();
					audioTime = absAudioTime = audioTimeCode + prevAbsAudioTime;
				}

				if (videoTimes.size() > videoChunkIndex)
				{
					videoTimeCode = ((Long)videoTimes.get(videoChunkIndex)).longValue();
					videoTime = absVideoTime = videoTimeCode + prevAbsVideoTime;
				}

				if (dataTimes.size() > dataChunkIndex)
				{
					dataTimeCode = ((Long)dataTimes.get(dataChunkIndex)).longValue();
					dataTime = absDataTime = dataTimeCode + prevAbsDataTime;
				}
				
				ByteBuffer chunkBuffer = null;
				
				AMFPacket packet = null;
				// Ties go to data first, then video, then audio. Example: prevTimes {1000, 1000,
				// 0}, audio deltas [0, 23], video deltas [0, 33] and no data. Video at 1000 wins
				// the tie, then audio at 1000, audio at 1023 and video at 1033, which leaves
				// prevTimes as {1023, 1033, 0}.
				if (dataTime <= videoTime && dataTime <= audioTime)
				{
		            chunkBuffer = (ByteBuffer)dataBuffers.get(dataChunkIndex);
		            // dataTypes entries are Integers narrowed to a byte; without that list, type
		            // 18 is used.
		            byte dataType = dataTypes == null ? (byte)18 : ((Integer)dataTypes.get(dataChunkIndex)).byteValue();
		            packet = new AMFPacket();
		            packet.setType(dataType);
		            // The packet keeps the per-stream delta as its timecode and the merged
		            // timeline value as its absolute timecode.
		            packet.setTimecode(dataTimeCode);
		            packet.setAbsTimecode(absDataTime);
		            packet.setDataBuffer(chunkBuffer);
		            prevAbsDataTime = absDataTime;
		            dataChunkIndex++;
				}
				else if (videoTime <= audioTime && videoTime <= dataTime)
				{
		            chunkBuffer = (ByteBuffer)videoBuffers.get(videoChunkIndex);
		            packet = new AMFPacket();
		            packet.setType(9);
		            packet.setTimecode(videoTimeCode);
		            packet.setAbsTimecode(absVideoTime);
		            packet.setDataBuffer(chunkBuffer);
		            prevAbsVideoTime = absVideoTime;
					videoChunkIndex++;
				}
				else
				{
		            chunkBuffer = (ByteBuffer)audioBuffers.get(audioChunkIndex);
		            packet = new AMFPacket();
		            packet.setType(8);
		            packet.setTimecode(audioTimeCode);
		            packet.setAbsTimecode(absAudioTime);
		            packet.setDataBuffer(chunkBuffer);
		            prevAbsAudioTime = absAudioTime;
					audioChunkIndex++;
				}
				
				if (packet != null)
					queue.add(packet);
			}
			
			prevTimes[FLV_TCINDEXAUDIO] = prevAbsAudioTime;
			prevTimes[FLV_TCINDEXVIDEO] = prevAbsVideoTime;
			prevTimes[FLV_TCINDEXDATA] = prevAbsDataTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 295 / 66) + audioTimes.size() + FileChunk.copyValueOf(169 / 50, "") + videoTimes.size() + Base64.insert("", 882 / 176) + dataTimes.size() + FileChunk.copyValueOf(-2 - -50, "") + e.toString());
			e.printStackTrace();
		}
		
		return queue;
	}

	/**
	 * Writes packets such as those from interleavePackets, rebasing each absolute timecode by
	 * firstTC; a negative result is logged and written as 0. Each payload is the buffer's backing
	 * array from arrayOffset up to the buffer's limit.
	 */
	public static void writePackets(OutputStream os, List packets, long firstTC)
	{
		try
		{
		    for (AMFPacket packet : (List<AMFPacket>)packets)
		    {
		    	ByteBuffer buffer = packet.getDataBuffer();
		    	// Example: an absolute timecode of 5040 with firstTC 5000 is written as 40; 4990
		    	// gives -10, which becomes 0.
		    	long timecode = packet.getAbsTimecode() - firstTC;
		    	if (timecode < 0)
		    	{
		    		WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.copyValueOf(465 / 73, "") + packet.getAbsTimecode() + "" + firstTC);
		    		timecode = 0;
		    	}
		    	writeChunk(os,buffer,buffer.limit(),timecode,(byte)packet.getType());
		    }		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(764 / 129, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes no data types and no timecode adjuster.
	 */
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, long[] prevTimes)
	{
		writePackets(os, audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, null, prevTimes);
	}
	
	/**
	 * Passes a null adjuster, so data buffers are written unchanged.
	 */
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, List dataTypes, long[] prevTimes)
	{
		writePackets(os, audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataTypes, prevTimes, null);
	}
	
	/**
	 * Streaming variant of interleavePackets that writes tags directly and consumes its lists. The
	 * chosen head item is removed from its buffer and time lists, and for data also from the type
	 * list, so on success all lists end empty. Time entries are deltas from the stream's previous
	 * absolute time, starting from prevTimes, and ties favour data, then video, then audio. An
	 * exception leaves the lists partly consumed and prevTimes unchanged.
	 */
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, List dataTypes, long[] prevTimes, IFLVWriterAdjustTimecode iFLVWriterAdjustTimecode)
	{
		try
		{
			long audioTime;
			long videoTime;
			long dataTime;
			
			long absAudioTime = prevTimes[FLV_TCINDEXAUDIO];
			long absVideoTime = prevTimes[FLV_TCINDEXVIDEO];
			long absDataTime  = prevTimes[FLV_TCINDEXDATA];			
						
			// Only the time lists are tested here, so each buffer list must hold at least as many
			// items as its time list or get(0) throws.
			while(audioTimes.size() != 0 || videoTimes.size() != 0 || dataTimes.size() != 0)
			{
			    audioTime = Long.MAX_VALUE;
			    videoTime = Long.MAX_VALUE;
			    dataTime  = Long.MAX_VALUE;
				
				if (audioTimes.size() > 0)
				{
				    audioTime = ((Long)audioTimes.get(0)).longValue() + absAudioTime;
				}

				if (videoTimes.size() > 0)
				{
				    videoTime = ((Long)videoTimes.get(0)).longValue() + absVideoTime;
				}

				if (dataTimes.size() > 0)
				{
				    dataTime = ((Long)dataTimes.get(0)).longValue() + absDataTime;
				}
				
				ByteBuffer chunkBuffer = null;
				byte type;
				
				if (dataTime <= videoTime && dataTime <= audioTime)
				{
		            chunkBuffer = (ByteBuffer)dataBuffers.get(0);
		            type = dataTypes == null ? (byte)18 : ((Integer)dataTypes.get(0)).byteValue();
		            // Only data packets pass through the adjuster, which receives the computed
		            // absolute time; a null return keeps the original buffer.
		            if (iFLVWriterAdjustTimecode != null)
		            {
		            	ByteBuffer adjustedBuffer = iFLVWriterAdjustTimecode.adjustDataTimecode(chunkBuffer, type, dataTime);
		            	if (adjustedBuffer != null)
		            		chunkBuffer = adjustedBuffer;
		            }
		            // Every written timecode is the absolute time, not the delta from the list.
		            writeChunk(os,chunkBuffer,chunkBuffer.limit(),dataTime,type);
		            absDataTime = dataTime;
		            if (dataTypes != null)
		                dataTypes.remove(0);
		            dataBuffers.remove(0);
		            dataTimes.remove(0);
				}
				else if (videoTime <= audioTime && videoTime <= dataTime)
				{
		            chunkBuffer = (ByteBuffer)videoBuffers.get(0);
		            type = 9;
		            writeChunk(os,chunkBuffer,chunkBuffer.limit(),videoTime,type);
		            absVideoTime = videoTime;
					videoBuffers.remove(0);
					videoTimes.remove(0);
				}
				else
				{
		            chunkBuffer = (ByteBuffer)audioBuffers.get(0);
		            type = 8;
		            writeChunk(os,chunkBuffer,chunkBuffer.limit(),audioTime,type);
		            absAudioTime = audioTime;
		            audioBuffers.remove(0);
					audioTimes.remove(0);
				}
	
			}
			prevTimes[FLV_TCINDEXAUDIO] = absAudioTime;
			prevTimes[FLV_TCINDEXVIDEO] = absVideoTime;
			prevTimes[FLV_TCINDEXDATA] = absDataTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -56 - -37) + audioTimes.size() + Base64.insert("", -4 + 29) + videoTimes.size() + FileChunk.copyValueOf(31 * 17, "") + dataTimes.size() + Base64.insert("", 1604 / 230) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Rebases the head entries of the three time lists on their smallest head value and returns
	 * that value; only index 0 of each list changes. Example: audio head 5000 and video head 5040
	 * with no data return 5000 and set the heads to 0 and 40. When all three lists are empty,
	 * nothing changes and Long.MAX_VALUE is returned.
	 */
	public static long adjustFirstPacketTCs(List audioTimes, List videoTimes, List dataTimes)
	{
		long audioTime = Long.MAX_VALUE;
		long videoTime = Long.MAX_VALUE;
		long dataTime  = Long.MAX_VALUE;
		long minTC = 0;
		
		if (audioTimes.size() > 0)
		{
		    audioTime = ((Long)audioTimes.get(0)).longValue();
		}

		if (videoTimes.size() > 0)
		{
		    videoTime = ((Long)videoTimes.get(0)).longValue();
		}

		if (dataTimes.size() > 0)
		{
		    dataTime = ((Long)dataTimes.get(0)).longValue();
		}
		
		minTC = Math.min(audioTime, Math.min(videoTime, dataTime));
		
		if (audioTimes.size() > 0)
		{
			long t = ((Long)audioTimes.get(0)).longValue();
			audioTimes.set(0, new Long(t-minTC));
		}
		
		if (videoTimes.size() > 0)
		{
			long t = ((Long)videoTimes.get(0)).longValue();
			videoTimes.set(0, new Long(t-minTC));
		}

		if (dataTimes.size() > 0)
		{
			long t = ((Long)dataTimes.get(0)).longValue();
			dataTimes.set(0, new Long(t-minTC));
		}
		
		return minTC;
	}
	
	/**
	 * Overwrites an 8-byte duration double inside an existing file, in place. Fast path: when the
	 * 8 bytes at offset 44 match a fetched name, the value is written at 53, one byte past them.
	 * Otherwise it reads the first tag at offset 13; if that tag is type 18 or 15, it scans the
	 * payload for a ten-byte pattern and writes the double right after the match. Nothing is
	 * written when neither path finds it, errors are logged, and the file is closed in all cases.
	 */
	public static void writeDuration(File inputFile, double duration)
	{
		boolean dVal = false;
		RandomAccessFile raf = null;

		try
		{
			// Opened through the project's RandomAccessFile subclass with a mode string fetched
			// through Base64.insert.
			raf = new WowzaRandomAccessFile(inputFile.toString(), Base64.insert("", 3 * 13));
			raf.seek(44);
			byte ttag[] = new byte[8];
			// new String(ttag) decodes with the platform default charset.
			raf.read(ttag);
			String tagval = "";
			try
			{
				tagval = new String(ttag);
			}
			catch(Exception e)
			{
			}
			if (!dVal && (tagval != null && tagval.equals(Base64.insert("", 522 / 97))))
			{
				// found duration, write value
				raf.seek(53);					// offset of the duration value
				raf.writeDouble(duration);
				dVal = true;
			}
			
			// fallback - find duration in metadata
			if (!dVal)
			{
				raf.seek(13);
				int[] chunkHeaderI = new int[FLV_CHUNKHEADER_VALUESIZE];
				byte[] chunkHeader = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
				// readChunkHeader leaves the pointer at the payload start, so the read below loads
				// exactly the payload. A failed header read leaves type 0x7F, which fails the type
				// test.
				FLVUtils.readChunkHeader(raf,chunkHeader,chunkHeaderI);
				if (chunkHeaderI[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeaderI[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15)
				{
					byte dChunk[] = new byte[chunkHeaderI[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					raf.read(dChunk, 0, dChunk.length);
					// Stopping at length - 10 keeps i + 9 inside the array for the ten-byte
					// comparison.
					for(int i=0;i<dChunk.length-10;i++)
					{
						// search for duration string in metadata
						if (
								(dChunk[i+0] == 8 && dChunk[i+1] == 100 && dChunk[i+2] == 117 && dChunk[i+3] == 114)
								&& (dChunk[i+4] == 97 && dChunk[i+5] == 116 && dChunk[i+6] == 105 && dChunk[i+7] == 111)
								&& (dChunk[i+8] == 110 && dChunk[i+9] == 0)
						)
						{
							// writeDuration value after the duration string
							raf.seek(raf.getFilePointer()-chunkHeaderI[FLVUtils.FLV_CHUNKHEADER_ISIZE]+i+10);
							// After the payload read the pointer sits at the end of the payload,
							// so pointer - size + i + 10 is the byte just past the match. Example:
							// a payload at 24 with size 200 leaves the pointer at 224, and a match
							// at i = 18 writes at 224 - 200 + 18 + 10 = 52.
							raf.writeDouble(duration);
							dVal = true;
							break;
						}
					}
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(47 + 14, "") + e.toString());
			e.printStackTrace();
		}
		
		// Closing runs whether or not the update succeeded.
		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(21 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Returns a duration in milliseconds, or 0 when both methods fail. First it reads the first
	 * tag: if that tag is type 18, its second AMF item is a mixed array and the array holds a
	 * fetched key, the stored seconds value is multiplied by 1000 and rounded. Otherwise it reads
	 * the trailing size at the end of the file, seeks to the last tag and returns that tag's
	 * timecode.
	 */
	public static long getLastTC(File inputFile)
	{
		long mediaLength = 0;
		boolean found = false;
		
		if (!found)
		{
			BufferedInputStream bis = null;
			
			try
			{
				bis = new BufferedInputStream(new FileInputStream(inputFile));
				FLVUtils.readHeader(bis);
				AMFPacket packet = FLVUtils.readChunk(bis);
				if (packet.getType() == 18)
				{
					AMFDataList list = new AMFDataList(packet.getData());			
					if (list.size() > 1 && list.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
					{
						AMFDataMixedArray ma = (AMFDataMixedArray)list.get(1);
						if (ma.containsKey(FileChunk.copyValueOf(36 - -6, "")))
						{
							double duration = ma.getDouble(Base64.insert("", 25 + 105));
							// Example: 12.3456 seconds gives Math.round(12345.6) = 12346.
							mediaLength = Math.round(duration * 1000.0);
							found = true;
						}						
					}
				}						
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(803 / 126, "") + e.toString());
			}
			try
			{
				if (bis != null)
					bis.close();
				bis = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 530 / 115) + e.toString());
			}
		}
		
		if (!found)
		{
			RandomAccessFile raf = null;
			
			try
			{
				raf = new WowzaRandomAccessFile(inputFile.toString(), "");
				long flen = raf.length();
				// The file must be longer than 17 bytes before the trailing size at flen - 4 is
				// read.
				if (flen > FLV_CHUNKHEADER_HEADERSIZE+6)
				{
					raf.seek(flen-4);
					int cbsize = raf.readInt();
					if (cbsize > 0)
					{
						// Example: a 5000-byte file ending in a trailing size of 111 puts the last
						// tag at 5000 - 115 = 4885.
						raf.seek(flen-(4+cbsize));
						int[] chunkHeaderI = new int[FLV_CHUNKHEADER_VALUESIZE];
						byte[] chunkHeader = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
						FLVUtils.readChunkHeader(raf,chunkHeader,chunkHeaderI);
						// Masking with 0xffffffffL treats the 32-bit timecode as unsigned, so a
						// high byte of 0x80 or above still gives a positive length.
						mediaLength = chunkHeaderI[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xffffffffL;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(970 / 234, "") + e.toString());
			}
			
			try
			{
				if (raf != null)
					raf.close();
				raf = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -2 - -35) + e.toString());
			}			
		}
		
		return mediaLength;
	}
	
	// Is this video packet a key frame?
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
    	// A video tag (type 9) with at least two bytes counts only when its frame type is
    	// FLV_KFRAME, and for codec id 7 the second byte must also be 1. Example: 17 01 is a key
    	// frame, while 17 00 and 27 01 are not.
    	boolean videoKeyFrame = false;
    	if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
    	{
	    	int firstByte = amfPacket.getFirstByte();
	    	
	    	videoKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
	    	if (videoKeyFrame)
	    	{
	    		int secondByte = amfPacket.getSecondByte();
	    		if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
	    		{
	    			videoKeyFrame = false;
	    		}    		
	    	}
    	}
    	return videoKeyFrame;
	}

	/**
	 * True for a video tag whose codec id is 7, 10 or 11 and whose second byte is 0; for example,
	 * 17 00.
	 */
	public static boolean isVideoCodecConfig(AMFPacket amfPacket)
    {
    	boolean videoCodecConfig = false;
    	if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
    	{
	    	int firstByte = amfPacket.getFirstByte();
	    	int secondByte = amfPacket.getSecondByte();
	    	
	    	int videoCodec = FLVUtils.getVideoCodec(firstByte);
	    	if ((videoCodec == 7 || videoCodec == 10 || videoCodec == 11) && secondByte == 0)
	    	{
	    		videoCodecConfig = true;
	    	}
    	}
    	return videoCodecConfig;
    }
    
    /**
     * True for an audio tag whose upper-nibble codec id is 10 and whose second byte is 0; AF 00
     * gives true and AF 01 gives false.
     */
    public static boolean isAudioCodecConfig(AMFPacket amfPacket)
    {
    	boolean audioCodecConfig = false;
    	if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
    	{
	    	int firstByte = amfPacket.getFirstByte();
	    	int secondByte = amfPacket.getSecondByte();
	    	if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte == 0)
	    	{
	    		audioCodecConfig = true;
	    	}
    	}
    	return audioCodecConfig; 
    }
	
	/**
	 * For audio codec id 2 with at least 5 payload bytes, passes the payload after the first byte
	 * to MP3Utils.getLayer and returns its result. All other packets give -1.
	 */
	public static int getAudioMP3Layer(AMFPacket amfPacket)
	{
    	int location = -1;
    	if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
    	{
	    	int firstByte = amfPacket.getFirstByte();
	    	
	    	if (FLVUtils.getAudioCodec(firstByte) == 2)
	    	{
	    		if (amfPacket.getSize() >= 5)
	    		{
		    		byte[] header = amfPacket.getData();
		    		location = MP3Utils.getLayer(header, 1, amfPacket.getSize()-1);
	    		}
	    	}
    	}
    	
    	return location;
	}
    
    /**
     * Returns -1 for non-audio or empty packets, otherwise the upper nibble of the first byte.
     */
    public static int getAudioCodec(AMFPacket amfPacket)
    {
    	int audioCodec = -1;
    	if (amfPacket.getType() == 8 && amfPacket.getSize() >= 1)
    	{
	    	int firstByte = amfPacket.getFirstByte();
	    	audioCodec = FLVUtils.getAudioCodec(firstByte);
    	}
    	return audioCodec;
    }

    /**
     * Returns -1 for non-video or empty packets, otherwise the low nibble of the first byte.
     */
    public static int getVideoCodec(AMFPacket amfPacket)
    {
    	int videoCodec = -1;
    	if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
    	{
	    	int firstByte = amfPacket.getFirstByte();
	    	videoCodec = FLVUtils.getVideoCodec(firstByte);
    	}
    	return videoCodec;
    }
    
    /**
     * For video codec ids 7, 10 and 11 with at least 5 bytes, decodes the 3 bytes at offsets 2 to
     * 4 with BufferUtils.byteArrayToInt. Any other packet gives 0.
     */
    public static int getVideoTimecodeOffset(AMFPacket amfPacket)
    {
    	int timecodeOffset = 0;
    	if (amfPacket.getType() == 9 && amfPacket.getSize() >= 5)
    	{
    		byte[] data = amfPacket.getData();
	    	// data[0] is a signed byte widened to int, and the low-nibble mask in getVideoCodec
	    	// removes the sign bits.
	    	int videoCodec = FLVUtils.getVideoCodec(data[0]);
	    	if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10)
	    	{
	    		timecodeOffset = BufferUtils.byteArrayToInt(data, 2, 3);
	    	}
    	}
    	return timecodeOffset;
    }
	
	/**
	 * Reads bytes 0 and 1 by absolute index, ignoring the buffer's position, and requires a limit
	 * of at least 2. Same rules as the AMFPacket overload, but with no tag type check.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer byteBuffer)
	{
    	boolean videoKeyFrame = false;
    	if (byteBuffer.limit() >= 2)
    	{
	    	int firstByte = byteBuffer.get(0) & 0xFF;
	    	
	    	videoKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
	    	if (videoKeyFrame)
	    	{
	    		int secondByte = byteBuffer.get(1) & 0xFF;
	    		if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
	    		{
	    			videoKeyFrame = false;
	    		}    		
	    	}
    	}
    	return videoKeyFrame;
	}
	
	/**
	 * Applies the same test to a raw payload array, with no tag type check.
	 */
	public static boolean isVideoKeyFrame(byte[] header)
	{
    	boolean videoKeyFrame = false;
    	if (header.length >= 2)
    	{
	    	int firstByte = header[0] & 0xFF;
	    	
	    	videoKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
	    	if (videoKeyFrame)
	    	{
	    		int secondByte = header[1] & 0xFF;
	    		if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
	    		{
	    			videoKeyFrame = false;
	    		}    		
	    	}
    	}
    	return videoKeyFrame;
	}
	
	/**
	 * Works on the int[] from readChunkHeader or readPrevChunkHeader; type 9 is required but no
	 * size is checked. The second byte is masked because readChunkHeader stores it sign-extended,
	 * so it is compared in the range 0..255.
	 */
	public static boolean isVideoKeyFrame(int[] header)
	{
		boolean videoKeyFrame = false;
    	if (header[FLV_CHUNKHEADER_ITYPE] == 9)
    	{
	    	videoKeyFrame = FLVUtils.getFrameType(header[FLV_CHUNKHEADER_FIRSTBYTE]) == FLV_KFRAME;
	    	if (videoKeyFrame)
	    	{
	    		int secondByte = header[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
	    		if (FLVUtils.getVideoCodec(header[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1)
	    		{
	    			videoKeyFrame = false;
	    		}    		
	    	}
    	}
    	return videoKeyFrame;
	}

	/**
	 * Returns a new packet carrying the rewritten payload plus the source packet's type, src,
	 * timecode and absolute timecode. Returns null when the packet is empty, has no buffer or
	 * nothing matched, or when an error is logged.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long newTimecode)
	{
		AMFPacket newAmfPacket = null;
		try
		{
			if (amfPacket.getSize() > 0)
			{
				ByteBuffer byteBuffer = amfPacket.getDataBuffer();
				if (byteBuffer != null)
				{
	 				ByteBuffer newByteBuffer = updateOnCuePointTimecode(byteBuffer, amfPacket.getType(), newTimecode);
					if (newByteBuffer != null)
					{
						byte[] newPacketData = new byte[newByteBuffer.limit()];
						// The wrapped buffer starts at position 0, so get copies all limit bytes;
						// the position is then restored.
						int pos = newByteBuffer.position();
						newByteBuffer.get(newPacketData);
						newByteBuffer.position(pos);
						
						newAmfPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), newPacketData.length);
						newAmfPacket.setTimecode(amfPacket.getTimecode());
						newAmfPacket.setAbsTimecode(amfPacket.getAbsTimecode());
						newAmfPacket.addData(newPacketData, 0, newPacketData.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(1176 / 247, "") + e.toString());
		}
		
		return newAmfPacket;
	}

	/**
	 * Parses the buffer as an AMF list and checks that it has at least two items. The first must
	 * be a string matching a fetched name case-insensitively, and the second an object (type 3) or
	 * mixed array (type 8) holding a fetched key. When all of this holds, newTimecode is stored in
	 * seconds and the list is reserialized; otherwise the method returns null.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer byteBuffer, int type, long newTimecode)
	{
		ByteBuffer newByteBuffer = null;

		try
		{
			if (byteBuffer != null && byteBuffer.limit() > 0)
			{
				AMFDataList amfData = new AMFDataList(byteBuffer);
				if (amfData != null && amfData.size() >= 2)
				{
					if (amfData.get(0).getType() == AMFData.DATA_TYPE_STRING
						&& amfData.getString(0).equalsIgnoreCase(FileChunk.copyValueOf(-59 - -4, ""))
						)
					{
						boolean found = false;
						int amfType = amfData.get(1).getType();
						if (amfType == 3 || amfType == 8)
						{
							switch(amfType)
							{
								case 3:
								{
									AMFDataObj dataObj = (AMFDataObj)amfData.get(1);
									if (dataObj.containsKey(FileChunk.copyValueOf(6 - -20, "")))
									{
										// Milliseconds become seconds as a double; for example,
										// 65432 becomes 65.432.
										dataObj.put(FileChunk.copyValueOf(713 / 173, ""), new AMFDataItem(newTimecode/1000.0));
										found = true;
									}
									break;
								}
								case 8:
								{
									AMFDataMixedArray dataMixedArray = (AMFDataMixedArray)amfData.get(1);
									if (dataMixedArray.containsKey(Base64.insert("", 32 + 70)))
									{
										dataMixedArray.put(FileChunk.copyValueOf(96 + 28, ""), new AMFDataItem(newTimecode/1000.0));
										found = true;
									}
									break;
								}									
							}
								
							// serialize receives 3 for type 15 packets and 0 otherwise, and the
							// returned buffer wraps the new bytes at position 0.
							if (found)
							{
								// update value in packet
								byte[] newData = amfData.serialize(type == 15 ? 3 : 0);
								if (newData != null)
								{
									newByteBuffer = ByteBuffer.wrap(newData);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(-33 - 11, "") + e.toString());
		}
		
		return newByteBuffer;
	}
	
	/**
	 * True for a type 18 or 15 packet whose AMF body names a fetched command string, with case
	 * ignored. A first string matching another fetched name may come before it and shifts the
	 * index by one. At least one item must follow the command.
	 */
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean isOnMetadata = false;

		int packetType = amfPacket.getType();
		if (packetType == 18 || packetType == 15)
		{
			byte data[] = amfPacket.getData();
			if (data != null && data.length > 0)
			{
				int pos = 0;
				// A single leading zero byte is skipped, so a payload of 00 followed by AMF data
				// is parsed from offset 1 with length - 1 bytes.
				if (data[pos] == 0)
					pos++;
				
				AMFDataList inData = new AMFDataList(data, pos, data.length-pos);
				if (inData.size() > 1)
				{
					// at least 2 items
					AMFData item = inData.get(0);
					if (item.getType() == AMFData.DATA_TYPE_STRING)
					{
						String cmd = inData.getString(0);
						int cmdNdx = 0;
						if (cmd.equals(FileChunk.copyValueOf(-54 - 40, "")))
							cmdNdx++;
							
						if (inData.size() > cmdNdx+1)
						{
							item = inData.get(cmdNdx);
							if (item.getType() == AMFData.DATA_TYPE_STRING)
							{
								cmd = inData.getString(cmdNdx);
								if (cmd.equalsIgnoreCase(Base64.insert("", -14 - 23)))
								{
									isOnMetadata = true;
								}
							}
						}							
					}
				}
			}
		}
		
		return isOnMetadata;
	}
}
