package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of stream definitions keyed by lower-cased name, so lookups ignore case, and a later
 * definition whose name differs only in case replaces the earlier one. Items with a null name are
 * skipped.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new LinkedHashMap<String, StreamItem>();

	public StreamList()
	{
	}

	private static String toKey(String name)
	{
		return name == null ? null : name.toLowerCase();
	}

	public synchronized void addStreamDef(StreamItem streamItem)
	{
		if (streamItem != null && streamItem.getName() != null)
			this.streamDefs.put(toKey(streamItem.getName()), streamItem);
	}

	public synchronized StreamItem getStreamDef(String name)
	{
		if (name == null)
			return null;
		return this.streamDefs.get(toKey(name));
	}

	/**
	 * Names come back as each item spells them, in the order their keys were first added, because
	 * LinkedHashMap keeps a replaced key's position.
	 */
	public synchronized List<String> getStreamTypeNames()
	{
		List<String> names = new ArrayList<String>();
		for (StreamItem streamItem : this.streamDefs.values())
			names.add(streamItem.getName());
		return names;
	}

}
