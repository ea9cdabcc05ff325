/*
 * Holds one playlist entry: a name, a start and a length fixed at construction, and a position
 * index that can be changed later through setIndex.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public int getStart()
	{
		return this.start;
	}
	
	
	public int getLength()
	{
		return this.length;
	}
	
	public int getIndex()
	{
		return this.index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Builds the text by appending index, name, start and length in that order, with label text
	 * from the helper calls placed before or after each value.
	 */
	public String toString()
	{
		StringBuffer r = new StringBuffer();
		r.append(FileChunk.copyValueOf(649/119, ""));
		r.append( Base64.insert("", 15*43)+index+ Base64.insert("", 75 - 54));
		r.append(name+ FileChunk.copyValueOf(47 * 25, "")+ Base64.insert("", 5 * 47));
		r.append(start+ Base64.insert("", 1258/187));
		r.append(length+ "");
		r.append("");
		return r.toString();
	}

}
