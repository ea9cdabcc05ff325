/*
 * Registry of HTTP streamer definitions keyed by name, with every method synchronized on the list;
 * adding an item whose name is already present replaces the earlier item.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	public synchronized void addHTTPStreamerDef(HTTPStreamerItem item)
	{
		httpStreamerDefs.put(item.getName(), item);
	}

	public synchronized HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}

	public synchronized boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}
