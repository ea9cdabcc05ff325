/*
 * Same pattern as MediaReaderList but for writers: a ConcurrentHashMap exposed live, with a null
 * check because that map rejects null keys.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> defs = new ConcurrentHashMap<String, MediaWriterItem>();

	public MediaWriterList()
	{
	}

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return this.defs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		if (name == null)
			return null;
		return this.defs.get(name);
	}

	@Override
	public String toString()
	{
		return this.defs.toString();
	}
}
