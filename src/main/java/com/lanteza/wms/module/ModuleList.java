/*
 * Registry of ModuleItem objects by name, kept in insertion order; every method holds the list's
 * lock.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public ModuleList()
	{
	}

	public synchronized boolean exists(String name)
	{
		return this.moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		// Reusing a name replaces the item but keeps its first position in the order.
		this.moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return this.moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		// Returns a copy, so callers can iterate without holding the lock while others change the
		// list.
		return new LinkedHashMap<String, ModuleItem>(this.moduleItems);
	}

	public synchronized int size()
	{
		return this.moduleItems.size();
	}
}
