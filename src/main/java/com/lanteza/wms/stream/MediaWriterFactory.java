/*
 * Finds a writer definition and builds the writer. It tries the exact key first, then takes the
 * first value whose name or extension equals the name ignoring case, and instantiates it through
 * MediaReaderFactory.newInstance.
 */
package com.lanteza.wms.stream;

import java.util.Iterator;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String name, IMediaStream parent)
	{
		if (mediaWriterList == null || name == null)
			return null;

		MediaWriterItem item = mediaWriterList.getMediaWriterDef(name);
		if (item == null)
		{
			Iterator<MediaWriterItem> iter = mediaWriterList.getMediaWriterDefs().values().iterator();
			while (iter.hasNext())
			{
				MediaWriterItem testItem = iter.next();
				// Unlike MediaReaderFactory.findItem, there is no lowercased-key step and an
				// extension match ends the scan at once, so whichever match the map yields first
				// wins.
				if ((testItem.getName() != null && testItem.getName().equalsIgnoreCase(name)) || (testItem.getFileExtension() != null && testItem.getFileExtension().equalsIgnoreCase(name)))
				{
					item = testItem;
					break;
				}
			}
		}
		if (item == null)
			return null;

		Object obj = MediaReaderFactory.newInstance(item.getBaseClass());
		if (!(obj instanceof IMediaWriter))
			return null;

		IMediaWriter writer = (IMediaWriter)obj;
		writer.setMediaWriterItem(item);
		writer.setParent(parent);
		return writer;
	}
}
