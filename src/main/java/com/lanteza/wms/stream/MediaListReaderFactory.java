/*
 * Builds an IMediaListReader from the reader list: it finds the item with
 * MediaReaderFactory.findItem and instantiates the item's class. It returns null when no item
 * matches, creation fails or the object is not a list reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String name)
	{
		MediaReaderItem item = MediaReaderFactory.findItem(mediaReaderList, name);
		if (item == null)
			return null;

		Object obj = MediaReaderFactory.newInstance(item.getBaseClass());
		if (!(obj instanceof IMediaListReader))
			return null;

		IMediaListReader reader = (IMediaListReader)obj;
		reader.setMediaReaderItem(item);
		return reader;
	}
}
