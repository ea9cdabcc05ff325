/*
 * Loads the named IDvrTextReader class, builds it with its no-argument constructor and initializes
 * it with the application instance, media stream, file system and stream name. A wrong type is
 * logged and gives null. A load or construction exception is logged and also gives null. An
 * exception from init is logged, but the instance it came from is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> CLASS = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String dvrTextReaderClassName, IDvrFileSystem dvrFileSystem, String streamName, IMediaStream mediaStream)
	{
		IDvrTextReader textReader = null;
		try
		{
			Class<?> textReaderClass = Class.forName(dvrTextReaderClassName);
			Object textReaderInstance = textReaderClass.newInstance();
			if (!(textReaderInstance instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(1147,"") + dvrTextReaderClassName + FileChunk.copyValueOf(24,""));
				textReaderInstance = null;
			}
			textReader = (IDvrTextReader) textReaderInstance;
			if (textReader != null)
			{
				// init takes mediaStream before dvrFileSystem and streamName, an order that
				// differs from this method's own parameter list.
				textReader.init(appInstance, mediaStream,dvrFileSystem,streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(11 - -28,"") + e.toString());
			e.printStackTrace();
		}

		return textReader;
	}
}
