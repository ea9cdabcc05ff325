package com.lanteza.wms.dvr;

/**
 * Keeps recently stored or read DVR chunks in memory.
 */
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore dvrStore);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry manifestEntry);

	public void addToCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk);
}
