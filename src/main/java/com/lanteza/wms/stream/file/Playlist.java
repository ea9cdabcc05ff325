/*
 * Ordered list of PlaylistNode where every method locks the object; get returns null for an
 * out-of-range index, such as get(3) on three nodes, instead of throwing.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public Playlist()
	{
	}

	public synchronized void add(PlaylistNode node)
	{
		this.nodes.add(node);
	}

	public synchronized PlaylistNode get(int index)
	{
		if (index < 0 || index >= this.nodes.size())
			return null;
		return this.nodes.get(index);
	}

	public synchronized int size()
	{
		return this.nodes.size();
	}

	public synchronized void clear()
	{
		this.nodes.clear();
	}
}
