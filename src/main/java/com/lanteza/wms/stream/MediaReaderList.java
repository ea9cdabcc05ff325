/*
 * Reader definitions keyed by name in a ConcurrentHashMap. getMediaReaderDefs exposes the live map
 * for registering and scanning, and getMediaReaderDef checks for null because
 * ConcurrentHashMap.get throws on a null key.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> defs = new ConcurrentHashMap<String, MediaReaderItem>();

	public MediaReaderList()
	{
	}

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return this.defs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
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
