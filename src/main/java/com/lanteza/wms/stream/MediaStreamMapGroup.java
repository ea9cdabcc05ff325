/*
 * Named group of stream names kept in a sorted set guarded by the object's lock. The sorting gives
 * toHashString a stable order, and getNames hands out a copy so callers can iterate without
 * holding the lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class MediaStreamMapGroup
{
	private long id = -1;
	private String name = null;
	private MediaList mediaList = null;
	private Set<String> names = new TreeSet<String>();

	public MediaStreamMapGroup()
	{
	}

	public long getId()
	{
		return this.id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public synchronized void add(String streamName)
	{
		if (streamName != null)
			this.names.add(streamName);
	}

	public synchronized Set<String> getNames()
	{
		return new TreeSet<String>(this.names);
	}

	public synchronized void addNamesToSet(Set<String> nameSet)
	{
		// Adds the names into the caller's set while holding this group's lock; nameSet itself is
		// not locked.
		nameSet.addAll(this.names);
	}

	public synchronized String toHashString()
	{
		// Example: name "live" with names {"b","a"} gives "live|a,b"; a null name gives "|a,b",
		// and there is never a trailing comma.
		StringBuffer buf = new StringBuffer();
		buf.append(this.name == null ? "" : this.name);
		buf.append('|');
		Iterator<String> iter = this.names.iterator();
		while (iter.hasNext())
		{
			buf.append(iter.next());
			if (iter.hasNext())
				buf.append(',');
		}
		return buf.toString();
	}

	@Override
	public String toString()
	{
		return "{id: " + this.id + ", " + toHashString() + "}";
	}
}
