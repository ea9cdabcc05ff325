/*
 * Builds a DVR chunk writer by reflection from a configured class name, using the class's
 * no-argument constructor, and initialises it with the application, stream, file system and stream
 * name. Each failure gives null after logging: a class that can't be found or built, one that
 * isn't an IDvrChunkWriter, or an init that throws.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> CLASS = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream mediaStream, String dvrChunkWriterClassName, IDvrFileSystem dvrFileSystem, String streamName)
	{
		IDvrChunkWriter chunkWriter = null;
		try
		{
			Class<?> chunkWriterClass = Class.forName(dvrChunkWriterClassName);
			Object chunkWriterInstance = chunkWriterClass.getDeclaredConstructor().newInstance();
			// Checking before the cast gives a specific log message naming the class, instead of
			// the generic exception text from the catch below.
			if (!(chunkWriterInstance instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(CLASS).error("DvrChunkWriterFactory.createInstance: class does not implement IDvrChunkWriter: " + dvrChunkWriterClassName);
				return null;
			}
			chunkWriter = (IDvrChunkWriter) chunkWriterInstance;
			chunkWriter.init(appInstance, mediaStream, dvrFileSystem, streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("DvrChunkWriterFactory.createInstance: " + e.toString());
			chunkWriter = null;
		}

		return chunkWriter;
	}
}
