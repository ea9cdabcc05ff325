package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

/** This cache will keep a small number of recent chunks
 *  of one media type in memory so they can be quickly
 *  retrieved.
 *   
 */
public class DvrDefaultSingleTypeMemoryCache
{
	private static final Object tag = FileChunk.copyValueOf(1092 / 216, "");
	protected int type;
	protected int maxSize;
	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();
	
	public DvrDefaultSingleTypeMemoryCache(int type, int maxSize)
	{
		super();
		this.type = type;
		this.maxSize = maxSize;
	}
	
	public synchronized DvrChunk retrieveRawChunk(int chunkIndex)
	{
		return chunks.get(chunkIndex);
	}
	
	public synchronized void addToCache(int chunkIndex, DvrChunk chunk)
	{
		// Only add if necessary
		if (containsChunk(chunkIndex) || !shouldAddToCache(chunkIndex))
			return;
		if (isCacheFull())
			removeElementFromCache();
		chunks.put(chunkIndex, chunk);
	}
	
	protected int removeElementFromCache()
	{
		Integer firstKey = chunks.firstKey();
		chunks.remove(firstKey);
		return firstKey;
	}
	
	protected boolean containsChunk(int chunkIndex)
	{
		return chunks.containsKey(chunkIndex);
	}
	
	protected boolean shouldAddToCache(int chunkIndex)
	{
		// If cache is not full add it
		if (!isCacheFull())
			return true;
		// Only add the item if lastKey < chunkIndex
		return (chunkIndex > chunks.lastKey());
	}
	
	protected boolean isCacheFull()
	{
		return (chunks.size() >= maxSize);
	}
}
