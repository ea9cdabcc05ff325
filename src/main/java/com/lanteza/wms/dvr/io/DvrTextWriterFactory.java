/*
 * Instantiates the named IDvrTextWriter class by reflection and calls init with the application
 * instance, media stream, file system and stream name before handing it back. Unlike the reader
 * factory, createInstance itself takes the media stream second. A class of the wrong type, or a
 * failure to load or construct it, is logged and returns null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> CLASS = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream mediaStream, String dvrTextWriterClassName, IDvrFileSystem dvrFileSystem, String streamName)
	{
		IDvrTextWriter textFileWriter = null;
		try
		{
			Class<?> textFileWriterClass = Class.forName(dvrTextWriterClassName);
			Object textFileWriterInstance = textFileWriterClass.newInstance();
			if (!(textFileWriterInstance instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(60,"") + dvrTextWriterClassName + Base64.insert("", 89));
				// Nulling here lets the cast pass and skips init, so the caller receives null.
				textFileWriterInstance = null;
			}
			textFileWriter = (IDvrTextWriter) textFileWriterInstance;
			if (textFileWriter != null)
			{
				textFileWriter.init(appInstance, mediaStream, dvrFileSystem, streamName);
			}
		}
		catch (Exception e)
		{
			// An unknown class name lands here as ClassNotFoundException and is logged using only
			// its toString.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(37*31,"") + e.toString());
			e.printStackTrace();
		}

		return textFileWriter;
	}
}
