/*
 * Callback contract invoked before and after a chunk is added to a store and before and after a
 * range group is purged; the post-purge call also receives the deleted entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void postChunkAdded(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void preChunksPurged(IDvrStreamManager dvrManager, IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup);

	public void postChunksPurged(IDvrStreamManager dvrManager, IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> deletedEntries);
}
