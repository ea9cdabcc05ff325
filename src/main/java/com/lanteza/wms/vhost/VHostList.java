/*
 * Keeps the configured vhosts by name in insertion order and tells listeners when an entry is
 * created, changed or removed. The map and the listener list each lock on themselves, and
 * listeners are called after the map lock is released, on a copy of the listener list, so a
 * listener may call back into this class. setVHostItems reconciles the map against a complete new
 * list.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new LinkedHashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList()
	{
	}

	public Map<String, VHostItem> getVHostMap()
	{
		synchronized (this.vhostMap)
		{
			return new LinkedHashMap<String, VHostItem>(this.vhostMap);
		}
	}

	public VHostItem getVHostItem(String name)
	{
		synchronized (this.vhostMap)
		{
			return this.vhostMap.get(name);
		}
	}

	public List<String> getVHostNames()
	{
		synchronized (this.vhostMap)
		{
			return new ArrayList<String>(this.vhostMap.keySet());
		}
	}

	public void putVHostItem(VHostItem vhostItem)
	{
		VHostItem oldItem = null;
		synchronized (this.vhostMap)
		{
			oldItem = this.vhostMap.put(vhostItem.getName(), vhostItem);
		}
		// Replacing an entry with one that has the same name, directory and limit sends no
		// notification.
		if (oldItem == null)
			notifyCreate(vhostItem);
		else if (!oldItem.equalsConfig(vhostItem))
			notifyUpdate(vhostItem);
	}

	public VHostItem removeVHostItem(String name)
	{
		VHostItem oldItem = null;
		synchronized (this.vhostMap)
		{
			oldItem = this.vhostMap.remove(name);
		}
		if (oldItem != null)
			notifyDestroy(oldItem);
		return oldItem;
	}

	/**
	 * Removals come first, one destroy each, then every given item is put. For example, current
	 * {a, b} and a new list [b', c] destroy a, update b if b' differs from it, and create c.
	 */
	public void setVHostItems(List<VHostItem> vhostItems)
	{
		List<String> newNames = new ArrayList<String>();
		for (VHostItem vhostItem : vhostItems)
			newNames.add(vhostItem.getName());

		Iterator<String> iter = getVHostNames().iterator();
		while (iter.hasNext())
		{
			String name = iter.next();
			if (!newNames.contains(name))
				removeVHostItem(name);
		}

		for (VHostItem vhostItem : vhostItems)
			putVHostItem(vhostItem);
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (this.listeners)
		{
			this.listeners.add(listener);
		}
	}

	private List<IVHostItemNotify> getListeners()
	{
		synchronized (this.listeners)
		{
			return new ArrayList<IVHostItemNotify>(this.listeners);
		}
	}

	private void notifyCreate(VHostItem vhostItem)
	{
		for (IVHostItemNotify listener : getListeners())
			listener.onVHostItemCreate(vhostItem);
	}

	private void notifyUpdate(VHostItem vhostItem)
	{
		for (IVHostItemNotify listener : getListeners())
			listener.onVHostItemUpdate(vhostItem);
	}

	private void notifyDestroy(VHostItem vhostItem)
	{
		for (IVHostItemNotify listener : getListeners())
			listener.onVHostItemDestroy(vhostItem);
	}
}
