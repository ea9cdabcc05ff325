package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

/** This is a basic cache store that will hold the
 *  most recent chunks in memory for each media 
 *  type.  The max number of chunks is read from the
 *  stream store properties.  The default is 10.
 *   
 */
public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache
{
	private static final Object tag = FileChunk.copyValueOf(43 - 18, "");
	
	protected int size = 10;
	Map<Integer,DvrDefaultSingleTypeMemoryCache> caches = new HashMap<Integer,DvrDefaultSingleTypeMemoryCache>();
	public void init(IDvrStreamStore dvrStore)
	{
		size = dvrStore.getProperties().getPropertyInt(Base64.insert("", 13 * 61),size);
		caches.put(8, new DvrDefaultSingleTypeMemoryCache(8, size));
		caches.put(9, new DvrDefaultSingleTypeMemoryCache(9, size));
	}
	
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry manifestEntry)
	{
		// If there is a cached entry use it
		int chunkType = manifestEntry.getType();
		DvrDefaultSingleTypeMemoryCache cache = caches.get(chunkType);
		return ((cache!=null)?cache.retrieveRawChunk(manifestEntry.getIndex()):null);
	}
	
	public void addToCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
	{
		int chunkType = manifestEntry.getType();
		// Get the type specific cache
		DvrDefaultSingleTypeMemoryCache cache = caches.get(chunkType);
		if (cache != null)
			cache.addToCache(manifestEntry.getIndex(), chunk);
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(45 * 21, ""), tag, size);
	}
}
