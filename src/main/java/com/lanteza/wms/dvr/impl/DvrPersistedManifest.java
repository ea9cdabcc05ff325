/*
 * A manifest that writes its changes through a persister: added entries are persisted as records,
 * and refreshManifest and each purge persist the main manifest. With a null persister it changes
 * only in memory.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store);
		this.persister = persister;
	}

	@Override
	public void refreshManifest()
	{
		if (this.persister != null)
			this.persister.persistMainManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Entries join the in-memory manifest before their record is persisted.
		super.addToManifest(entries);
		if (this.persister != null)
			this.persister.persistManifestRecord(entries);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		List<DvrManifestEntry> removed = super.purgeEntries(entryGroup);
		// The main manifest is persisted after removal so that it reflects the purge; the removed
		// list is returned as the base class gave it.
		refreshManifest();
		return removed;
	}
}
