/*
 * Contract for an in-memory cache of raw DVR chunks, bound to one store and keyed by manifest
 * chunk entry.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore dvrStore);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry manifestEntry);

	public void addToCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk);
}
