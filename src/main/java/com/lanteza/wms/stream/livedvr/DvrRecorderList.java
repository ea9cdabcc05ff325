/*
 * Keeps DVR recorder definitions keyed by name in a concurrent map, and returns that map itself
 * for callers to fill. Lookups treat a null name as absent rather than passing it to the map,
 * because ConcurrentHashMap rejects null keys.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> defs = new ConcurrentHashMap<String, DvrRecorderItem>();

	public DvrRecorderList()
	{
	}

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return this.defs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		if (name == null)
			return null;
		return this.defs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return name != null && this.defs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return this.defs.toString();
	}
}
