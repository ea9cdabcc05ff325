/*
 * Manifest subclass whose two overrides only forward to DvrManifestBase, so adding and purging
 * entries behave exactly as in the base class.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;

import java.util.List;

public class DvrInternalManifest extends DvrManifestBase
{
	@Override
	public void addToManifest(List<DvrManifestEntry> list)
	{
		super.addToManifest(list);
	}
	
	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup dvrManifestEntryRangeGroup)
	{
		// Returns whatever list the base purge produces, unchanged.
		return super.purgeEntries(dvrManifestEntryRangeGroup);
	}

	
}
