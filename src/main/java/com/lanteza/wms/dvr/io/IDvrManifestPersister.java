/*
 * Contract for manifest storage that DvrManifestWriterFactory creates, calling init with the file
 * system and stream store first. It then persists lists of entries, writes the main manifest and
 * purges individual manifests named in a sorted set.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore dvrStreamStore);
	
	void persistManifestRecord(List<DvrManifestEntry> list);
	void persistMainManifest();
	void purgeIndividualManifests(SortedSet<String> oldFullFileNames);
}
