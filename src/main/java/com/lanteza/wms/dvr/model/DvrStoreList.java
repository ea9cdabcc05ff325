/*
 * Keeps DVR store definitions in a HashMap keyed by store name; lookups and containment checks go
 * straight to that map.
 */
package com.lanteza.wms.dvr.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();
	
	public DvrStoreList()
	{
		
	}
	
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		// Returns the live map, so callers add or remove definitions through it.
		return dvrStoreDefs;
	}
	
	public List<String> getDvrStoreNames()
	{
		// Returns a fresh copy of the keys in HashMap order, which is unspecified; changing the
		// list leaves the map untouched.
		return new ArrayList<String>(dvrStoreDefs.keySet());
	}
	
	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}
	
	public DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStoreDefs.get(name);
	}
}
