package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	/**
	 * Insertion order is kept. A put with an existing name replaces that entry.
	 */
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return this.items.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		this.items.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return name == null ? null : this.items.get(name);
	}

	public synchronized List<RTPDePacketizerItem> getDePacketizerItems()
	{
		// Returns a copy, so callers can iterate without holding this lock.
		return new ArrayList<RTPDePacketizerItem>(this.items.values());
	}
}
