/*
 * Deletes a DVR store's file system as a Runnable task and reports the outcome to the stream
 * manager. run() logs an exception at error level, then logs info on success or a warning
 * otherwise. Finally it calls notifyDvrStreamStorageDeleted with the store, the file system and
 * the success flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{

	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = dvrFileSystem;
		this.store = dvrStreamStore;
	}

	public void run()
	{
		boolean didDelete = false;
		try
		{
			// If deleteFileSystem throws, didDelete stays false, so that path also logs the
			// warning and is reported to the manager as not deleted.
			didDelete = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 61 + 111), Base64.insert("", -66 - 53), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (didDelete)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 72 - 17), FileChunk.copyValueOf(88 + 68, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(88 - 26, ""), FileChunk.copyValueOf(37 - -35, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}

		// Reached on every path, so the manager learns the outcome whether deletion succeeded,
		// returned false or threw.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, didDelete);
	}

}
