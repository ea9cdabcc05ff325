/*
 * Loads a DVR chunk file from disk into memory and wraps it as a DvrChunk. readChunkBytes resolves
 * a path against the file system's base path and reads the whole file into one array.
 * retrieveChunk calls it, then tries to parse the chunk's DVR header and copies its timing,
 * bitrate and encryption fields onto the chunk. Read failures give null, but a header that fails
 * to parse still gives a chunk that holds only the bytes.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> CLASS = DvrChunkReaderUtils.class;

	public static byte[] readChunkBytes(IDvrFileSystem fileSystem, String path)
	{
		if (fileSystem == null || path == null)
			return null;

		File file = new File(fileSystem.getBasePath(), path);
		if (!file.isFile())
			return null;

		// The array is sized from the file length, so the loop below must fill exactly that many
		// bytes.
		byte[] data = new byte[(int) file.length()];
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			int offset = 0;
			// A single read may return fewer bytes than asked for, so the loop repeats until the
			// array is full or read returns -1 at end of stream.
			while (offset < data.length)
			{
				int len = in.read(data, offset, data.length - offset);
				if (len < 0)
					break;
				offset += len;
			}
			// A short read gives null rather than a partly filled array. For example, a 1000-byte
			// array that only gets 600 bytes before end of stream is rejected.
			if (offset != data.length)
				return null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("DvrChunkReaderUtils.readChunkBytes[" + file + "]: " + e.toString());
			data = null;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return data;
	}

	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String path)
	{
		if (dvrStreamStore == null)
			return null;

		byte[] data = readChunkBytes(dvrStreamStore.getFileSystem(), path);
		// An empty file is treated the same as a missing one.
		if (data == null || data.length == 0)
			return null;

		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(data);

		try
		{
			// Header fields are copied only when the parser returns a header. Encryption info is
			// set only when the header carries it, so otherwise the chunk keeps its default.
			UUIDDvrHeaderData header = new DvrChunkToAMFPacketParser().extractHeaderInfo(chunk);
			if (header != null)
			{
				chunk.setDvrStart(header.dvrStart);
				chunk.setRealStart(header.realStart);
				chunk.setPacketStart(header.packetStart);
				chunk.setPacketStart90(header.packetStart90);
				chunk.setDuration(header.duration);
				chunk.setBitrate(header.bitrate);
				if (header.encrypts != null)
					chunk.setEncrypts(header.encrypts);
			}
		}
		catch (Exception e)
		{
			// metadata chunks carry no DVR header atom: the bytes alone are the chunk
		}

		return chunk;
	}
}
