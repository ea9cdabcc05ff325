/*
 * Callback contract for a DVR store's creation, initialization and destruction, for loading of its
 * storage, and for deletion of that storage, reporting the file system used and whether deletion
 * succeeded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void dvrStreamStoreInit(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void dvrStreamStoreDestroy(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore store);

	public void dvrStreamStorageDeleted(IDvrStreamManager dvrManager, IDvrStreamStore store, IDvrFileSystem fileSystem, boolean successfullyDeleted);
}
