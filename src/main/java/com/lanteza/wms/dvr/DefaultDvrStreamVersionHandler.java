/*
 * Decides, from the stream manager's archive strategy string, which DVR store to record into or
 * play from, and whether archived stores are loaded or deleted. Each strategy-based decision goes
 * through getArchiveStrategy, which falls back to a fixed strategy string if the manager throws.
 * Recording reuses an existing store only under one strategy. Playing prefers the currently
 * recording store, and otherwise the last playable store in the manager's list.
 * handleArchivedStream consults shouldLoadArchivedStream and either loads the archive into the
 * manager or logs that it was skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{

	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName)
	{
		try
		{
			return streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			// Any exception from the manager is swallowed and a fixed default strategy is
			// returned, so callers get a strategy string instead of an exception.
			return Base64.insert("", 53 * 25);
		}
	}

	@SuppressWarnings("unchecked")
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore result = null;
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		// Only this one strategy value allows recording into an existing store; any other value
		// yields null.
		if (Base64.insert("", 792/251).equals(archiveStrategy))
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				// Collections.reverse reorders the returned list in place, so the scan starts from
				// the list's last element and picks the first store there whose canRecord() is
				// true.
				Collections.reverse(streamStores);
				for (IDvrStreamStore streamStore : streamStores)
				{
					if (streamStore.canRecord())
					{
						result = streamStore;
						break;
					}
				}
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore result = null;

		// A playable recording store wins outright; only when it is null or not playable is the
		// store list scanned from its end.
		IDvrStreamStore streamStore = streamManager.getRecordingStreamStore();

		if (streamStore != null && streamStore.canPlay())
		{
			result = streamStore;
		}
		else
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				Collections.reverse(streamStores);
				for (IDvrStreamStore potentialStreamStore : streamStores)
				{
					if (potentialStreamStore.canPlay())
					{
						result = potentialStreamStore;
						break;
					}
				}
			}
		}

		// Stays null when neither the recording store nor any listed store can play.
		return result;
	}

	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedName, SortedSet<Integer> logicalStreamVersions, DvrManifestHolder holder)
	{
		boolean didLoad = false;

		if (shouldLoadArchivedStream(streamManager, streamName, versionedName, logicalStreamVersions, holder))
		{
			streamManager.loadArchivedStore(versionedName, holder);
			didLoad = true;
		}
		else
		{
			// A skipped archive is logged at info level with the application context string and
			// the versioned name.
			WMSLoggerFactory
					.getLogger(loggerClass)
					.info(String.format(
							FileChunk.copyValueOf(41 * 13, ""),
							FileChunk.copyValueOf(303/61, ""), streamManager
									.getApplicationInstance().getContextStr(), versionedName));
		}

		return didLoad;
	}

	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedName, SortedSet<Integer> logicalStreamVersions, DvrManifestHolder holder)
	{
		boolean shouldLoad = false;

		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		// Under this strategy only the highest logical version loads. For example, versions {1, 2,
		// 3} with versionedName parsing to 3 loads, while 2 is skipped. last() throws
		// NoSuchElementException on an empty set.
		if (archiveStrategy.equals(Base64.insert("", 55 * 21)))
		{
			int versionNumber = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedName);
			if (logicalStreamVersions.last() == versionNumber)
			{
				shouldLoad = true;
			}
		}
		else
		{
			// Under any other strategy, loading depends on either of two boolean manifest
			// properties, each defaulting to false, so a manifest lacking both is not loaded.
			boolean loadAll = holder.getPropertyBoolean(Base64.insert("", 1266 / 193), false);
			boolean loadAllManifests = holder.getPropertyBoolean(Base64.insert("", 49 * 55), false);
			if (loadAll || loadAllManifests)
			{
				shouldLoad = true;
			}
		}

		return shouldLoad;
	}

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// Deletion is decided by the strategy alone: the result is true only when it equals one
		// fixed value.
		return archiveStrategy.equals(FileChunk.copyValueOf(653/95, ""));
	}

}
