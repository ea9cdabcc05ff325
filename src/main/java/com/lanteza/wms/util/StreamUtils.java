/*
 * Writes messages in RTMP chunk form. writeMessage compares each message with the header state
 * cached in the chunk stream's AMFObj and sends the smallest header that covers what changed. It
 * then splits the payload into chunks of writeChunkSize bytes, with a short header before each
 * later chunk. It returns the bytes written; on an exception it logs and returns the count so far.
 */
package com.lanteza.wms.util;

import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

public class StreamUtils
{
	public static int directOutput(byte[] buffer, int[] headerValues, boolean doSendAbsTC, int streamSrc, OutputStream out, AMFObj outbufAMFObj, byte[] writeChunkBuffer, int writeChunkSize)
	{
		// headerValues holds type, data size and timecode in that order; the timecode is masked to
		// an unsigned 32-bit value.
		return writeMessage(buffer, 0, headerValues[0], headerValues[1], headerValues[2] & 0x0ffffffffL, doSendAbsTC, streamSrc, out, outbufAMFObj, writeChunkBuffer, writeChunkSize, false);
	}

	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj lastCache, byte[] workBuffer, int sendChunkSize, boolean referenceWrite)
	{
		// writeMessage writes the timecode as given: absolute only in a full header, else the delta from the chunk stream's previous message
		long prevTC = lastCache.getAbsTimecode();
		// Absolute time is forced on a fresh chunk stream, a backward timecode or a new source.
		// E.g. previous 1000 and now 1040 sends 40, while now 900 sends 900.
		boolean sendAbsTC = lastCache.isNew() || timecode < prevTC || lastCache.getSrc() != stream.getSrc();
		lastCache.setAbsTimecodeLong(timecode);
		return writeMessage(packet.getData(), 0, packet.getType(), packet.getSize(), (sendAbsTC ? timecode : timecode - prevTC) & 0x0ffffffffL, sendAbsTC, stream.getSrc(), out, lastCache, workBuffer, sendChunkSize, referenceWrite);
	}

	private static int writeMessage(byte[] buffer, int bufferOffset, int typecode, int dataSize, long timecode, boolean doSendAbsTC, int streamSrc, OutputStream out, AMFObj outbufAMFObj, byte[] chunkBuffer, int writeChunkSize, boolean referenceWrite)
	{
		int writeCount = 0;
		try
		{
			// Header bytes sit at fixed slots: 0 id and format, 1-3 timecode, 4-6 size, 7 type,
			// 8-11 source in little-endian. The defaults are a 12-byte buffer, a chunk size of
			// 128, and size 0 for a null payload.
			if (chunkBuffer == null || chunkBuffer.length < 12)
				chunkBuffer = new byte[12];
			if (writeChunkSize <= 0)
				writeChunkSize = 128;
			if (buffer == null)
				dataSize = 0;
			IFasterByteArrayWriteReference refOut = (referenceWrite && out instanceof IFasterByteArrayWriteReference) ? (IFasterByteArrayWriteReference)out : null;

			int id = outbufAMFObj.getId();
			boolean checkAbsTC = outbufAMFObj.isNew() | doSendAbsTC;
			outbufAMFObj.setNew(false);
			int headerSize = 1;

			chunkBuffer[0] = (byte)(id & 0x0ff);

			// Each changed field forces the fields after it, which is why checkAbsTC is set; a new
			// source also rewrites size, type and timecode.
			if (checkAbsTC || outbufAMFObj.getSrc() != streamSrc)
			{
				chunkBuffer[8] = (byte)(streamSrc & 0x0ff);
				chunkBuffer[9] = (byte)((streamSrc >> 8) & 0x0ff);
				chunkBuffer[10] = (byte)((streamSrc >> 16) & 0x0ff);
				chunkBuffer[11] = (byte)((streamSrc >> 24) & 0x0ff);
				outbufAMFObj.setSrc(streamSrc);
				headerSize += 4;
				checkAbsTC = true;
			}

			if (checkAbsTC || outbufAMFObj.getSize() != dataSize || outbufAMFObj.getType() != typecode)
			{
				chunkBuffer[4] = (byte)((dataSize >> 16) & 0x0ff);
				chunkBuffer[5] = (byte)((dataSize >> 8) & 0x0ff);
				chunkBuffer[6] = (byte)(dataSize & 0x0ff);
				chunkBuffer[7] = (byte)typecode;
				outbufAMFObj.setSize(dataSize);
				outbufAMFObj.setType(typecode);
				headerSize += 4;
				checkAbsTC = true;
			}

			boolean extendedTimecode = false;
			if (checkAbsTC || outbufAMFObj.getTimecode() != timecode)
			{
				// From 0xffffff up, the 3-byte field holds 0xffffff and the full value follows in
				// four extra bytes, repeated after every continuation header.
				if (timecode >= 0xffffff)
				{
					chunkBuffer[1] = (byte)0xff;
					chunkBuffer[2] = (byte)0xff;
					chunkBuffer[3] = (byte)0xff;
					extendedTimecode = true;
				}
				else
				{
					chunkBuffer[1] = (byte)((timecode >> 16) & 0x0ffL);
					chunkBuffer[2] = (byte)((timecode >> 8) & 0x0ffL);
					chunkBuffer[3] = (byte)(timecode & 0x0ffL);
				}
				outbufAMFObj.setTimecode(timecode);
				headerSize += 3;
			}

			// Header sizes 12, 8, 4 and 1 map to format bits 0, 64, 128 and 192. E.g. a change to
			// the timecode alone gives 1+3 = 4 bytes and format 128.
			int fmtBits = headerSize == 1 ? 192 : (headerSize == 4 ? 128 : (headerSize == 8 ? 64 : 0));
			// Ids of 64 and up use a 2-byte basic header holding id-64, or 3 bytes with the low
			// byte of id-64 first when id exceeds 319.
			if (id >= 64)
			{
				int newID = id - 64;
				int idSize = newID > 255 ? 3 : 2;
				byte[] idBuffer = new byte[idSize];
				idBuffer[0] = (byte)(fmtBits + (idSize - 2));
				idBuffer[1] = (byte)(newID & 0x0ff);
				if (idSize == 3)
					idBuffer[2] = (byte)((newID >> 8) & 0x0ff);
				out.write(idBuffer, 0, idSize);
				out.write(chunkBuffer, 1, headerSize - 1);
				writeCount += idSize + headerSize - 1;
			}
			else
			{
				chunkBuffer[0] |= (byte)fmtBits;
				out.write(chunkBuffer, 0, headerSize);
				writeCount += headerSize;
			}

			if (extendedTimecode)
				writeCount += writeExtendedTimecode(out, chunkBuffer, timecode);

			int wroteData = 0;
			while (wroteData < dataSize)
			{
				if (wroteData > 0)
				{
					if (id >= 64)
					{
						int newID = id - 64;
						int idSize = newID > 255 ? 3 : 2;
						chunkBuffer[0] = (byte)(192 + (idSize - 2));
						chunkBuffer[1] = (byte)(newID & 0x0ff);
						if (idSize == 3)
							chunkBuffer[2] = (byte)((newID >> 8) & 0x0ff);
						out.write(chunkBuffer, 0, idSize);
						writeCount += idSize;
					}
					else
					{
						chunkBuffer[0] = (byte)((id & 0x0ff) | 192);
						out.write(chunkBuffer, 0, 1);
						writeCount++;
					}
					if (extendedTimecode)
						writeCount += writeExtendedTimecode(out, chunkBuffer, timecode);
				}

				int writeBytes = Math.min(writeChunkSize, dataSize - wroteData);
				if (refOut != null)
					refOut.write(buffer, bufferOffset + wroteData, writeBytes, true);
				else
					out.write(buffer, bufferOffset + wroteData, writeBytes);
				writeCount += writeBytes;
				wroteData += writeBytes;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.writeMessage: " + e.toString());
		}
		return writeCount;
	}

	private static int writeExtendedTimecode(OutputStream out, byte[] chunkBuffer, long timecode) throws java.io.IOException
	{
		// Slots 0-3 can be reused here because the header has already been written.
		chunkBuffer[0] = (byte)((timecode >> 24) & 0x0ffL);
		chunkBuffer[1] = (byte)((timecode >> 16) & 0x0ffL);
		chunkBuffer[2] = (byte)((timecode >> 8) & 0x0ffL);
		chunkBuffer[3] = (byte)(timecode & 0x0ffL);
		out.write(chunkBuffer, 0, 4);
		return 4;
	}

	public static void loadConfigFile(StreamList streamList, String path)
	{
	}
}
