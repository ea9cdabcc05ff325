/*
 * Writes one DVR chunk's bytes to a stream store through a chunk writer built by
 * DvrChunkWriterFactory. persistChunk calls the private writeChunk and turns its boolean result
 * into either the same chunk or null. writeChunk picks the writer class from the store's
 * properties and falls back to a built-in default. It then opens the writer, writes the whole byte
 * array and closes it, in that order. Every failure is logged and reported as false rather than
 * thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{

	private static boolean writeChunk(IDvrStreamStore dvrStreamStore,IApplicationInstance appInstance, String streamName, DvrChunk dc)
	{
		try
		{
			String contextStr = appInstance.getContextStr();
			String className = FileChunk.copyValueOf(697 / 124, "");
			// If the store's property is set, its value replaces the default class name from the
			// line above; otherwise the default is kept.
			className = dvrStreamStore.getProperties().getPropertyStr(Base64.insert("", -57 - 42), className);
			
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null,className, dvrStreamStore.getFileSystem(), streamName);
			// A null writer means the factory could not build the named class, so warn with the
			// context string and class name and report failure.
			if (chunkWriter == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class);
				logger.warn(String.format(FileChunk.copyValueOf(-55 - 16, ""), FileChunk.copyValueOf(97 - 40, ""),  contextStr, className));
				return false;
			}

			chunkWriter.open();
			byte[] chunkData = dc.getBytes();
			chunkWriter.write(chunkData, 0, chunkData.length);
			// Errors from close are ignored, so a chunk whose bytes were already written still
			// counts as persisted.
			try
			{
				chunkWriter.close();
			}
			catch (Exception e)
			{
			}
			chunkWriter = null;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class);
			logger.error(String.format(FileChunk.copyValueOf(-20 - -50, ""), FileChunk.copyValueOf(59 * 35, ""),streamName), e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static DvrChunk persistChunk(IDvrStreamStore dvrStreamStore,IApplicationInstance appInstance, String streamName, DvrChunk chunk)
	{
		try
		{
			// Returns the same chunk object on success; null means any failure, whether writeChunk
			// reported it or it escaped as an exception.
			if (!writeChunk(dvrStreamStore, appInstance,streamName, chunk))
				return null;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class);
			logger.error(String.format(FileChunk.copyValueOf(-33 - -42, ""), FileChunk.copyValueOf(-57 - -62, ""),streamName), e);
			e.printStackTrace();
			return null;
		}

		return chunk;
	}

	

}
