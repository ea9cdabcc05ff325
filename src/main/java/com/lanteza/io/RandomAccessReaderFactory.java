/*
 * Builds a reader by reflectively instantiating a configured class name. It falls back to
 * DirectRandomAccessReader when the name is null, blank or fails to load, then initialises
 * whichever reader results.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		if (className != null && className.trim().length() > 0)
		{
			try
			{
				// The trimmed name needs a no-argument constructor; a class that is not an
				// IRandomAccessReader fails the cast, which the catch also handles.
				reader = (IRandomAccessReader)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				// Only logs; the caller still receives the fallback reader.
				WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance: " + className + ": " + e.toString());
			}
		}
		if (reader == null)
			reader = new DirectRandomAccessReader();
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		return reader;
	}
}
