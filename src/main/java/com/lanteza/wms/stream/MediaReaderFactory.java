/*
 * Finds reader definitions by name or extension and builds readers from their class names by
 * reflection. getInstance chains findItem, newInstance, item and property assignment, and then an
 * optional application notification.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;

public class MediaReaderFactory
{
	public static MediaReaderItem findItem(MediaReaderList mediaReaderList, String name)
	{
		if (mediaReaderList == null || name == null)
			return null;

		// The exact key is tried first, then the lowercased key: for "MP4" with only "mp4"
		// registered, the second lookup finds it.
		MediaReaderItem item = mediaReaderList.getMediaReaderDef(name);
		if (item == null)
			item = mediaReaderList.getMediaReaderDef(name.toLowerCase());
		if (item == null)
		{
			Iterator<MediaReaderItem> iter = mediaReaderList.getMediaReaderDefs().values().iterator();
			while (iter.hasNext())
			{
				MediaReaderItem testItem = iter.next();
				if (testItem.getName() != null && testItem.getName().equalsIgnoreCase(name))
				{
					item = testItem;
					break;
				}
				// An extension match is taken only while nothing has matched yet, and a later name
				// match still replaces it and ends the loop, so names win over extensions.
				// ConcurrentHashMap iterates in no fixed order, so when several items share an
				// extension the one picked can vary.
				if (item == null && testItem.getFileExtension() != null && testItem.getFileExtension().equalsIgnoreCase(name))
					item = testItem;
			}
		}
		return item;
	}

	public static Object newInstance(String className)
	{
		Object result = null;
		try
		{
			// A null or empty name returns null without logging; any Throwable, such as a missing
			// class or constructor, is logged and also gives null.
			if (className != null && className.length() > 0)
				result = Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.newInstance[" + className + "]: " + e.toString());
		}
		return result;
	}

	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String name)
	{
		MediaReaderItem item = findItem(mediaReaderList, name);
		if (item == null)
			return null;

		Object obj = newInstance(item.getBaseClass());
		if (!(obj instanceof IMediaReader))
			return null;

		IMediaReader mediaReader = (IMediaReader)obj;
		mediaReader.setMediaReaderItem(item);
		mediaReader.setProperties(item.getProperties());
		if (appInstance != null)
			appInstance.notifyMediaReaderCreate(mediaReader);
		return mediaReader;
	}
}
