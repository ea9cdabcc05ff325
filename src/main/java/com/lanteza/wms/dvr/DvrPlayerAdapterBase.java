/*
 * Shared logic for DVR player adapters. It picks which stream store version to serve, clamps
 * playlist start and end times to the storage window and stored chunk boundaries, and checks
 * whether a playlist has any entries. It also selects live or recorded manifest entries, estimates
 * bitrate, and builds a DvrPlaylistRequest through a delegate that a DVR property can replace.
 * Most helpers use media type 9 when the store has video and type 8 otherwise, then defer to the
 * store's manifest or its getClosestStartTime.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	private static final Object managerMissingDetail = FileChunk.copyValueOf(9 - -46, "");
	protected boolean debug = false;

	/**
	 * Tries stores in order: the store for relPath when a version parses from it (non-negative
	 * result), then the default streaming store, then the highest-versioned store. Returns null
	 * when there is no manager or no store is found.
	 */
	public String determineStreamVersion(IDvrStreamManager manager, Map<String, String> variantParams, String relPath)
	{
		String streamVersion = null;

		IDvrStreamStore streamStore = null;
		if (manager != null)
		{
			int keyIndex = DvrStreamManagerUtils.parseVersionedStreamForVersion(relPath);

			if (keyIndex > -1)
				streamStore = manager.getStreamStore(relPath);

			if (streamStore == null)
				streamStore = manager.getDefaultStreamingStore();

			if (streamStore == null)
				streamStore = manager.getHighestVersionedStore();

			if (streamStore != null)
				streamVersion = streamStore.getStreamName();
		}

		return streamVersion;
	}

	protected long determineDvrStartTime(long startTime, IDvrStreamStore store)
	{
		if (store == null)
			return startTime;

		int mediaType = 9;
		// Type 8 is used only for an audio-only store; a store with neither track falls through to
		// type 9.
		if (!store.hasVideo() && store.hasAudio())
			mediaType = 8;

		return determineDvrStartTime(mediaType, startTime, store);
	}

	protected long determineDvrEndTime(long stopTime, IDvrStreamStore store)
	{
		if (store == null)
			return stopTime;

		int mediaType = 9;
		if (!store.hasVideo() && store.hasAudio())
			mediaType = 8;

		// The end time is snapped to the closest stored start, so a playlist ends on a chunk
		// boundary.
		return store.getClosestStartTime(mediaType, stopTime);
	}

	protected long determineDvrStartTime(int mediaType, long startTime, IDvrStreamStore store)
	{
		if (store == null)
			return startTime;

		IDvrStreamManager streamManager = store.getDvrManager();

		int dvrStorageWindowSeconds = streamManager.getDvrStorageWindowSeconds();
		// With a positive storage window, the start is raised to at least the current time minus
		// the window, floored at 0. For example, a current time of 600000 ms and a window of 300 s
		// give 300000, so a requested start of 100000 becomes 300000. The 1000L keeps the multiply
		// in long.
		if (dvrStorageWindowSeconds > 0)
		{
			long windowStartTime = store.getPurgeController().getCurrentTime() - dvrStorageWindowSeconds * 1000L;

			if (windowStartTime < 0)
				windowStartTime = 0;

			if (startTime < windowStartTime)
				startTime = windowStartTime;
		}
		// The clamped start is then snapped to the closest stored start time for this media type.
		startTime = store.getClosestStartTime(mediaType, startTime);
		return startTime;

	}

	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null)
			return false;

		IDvrStreamManager manager = store.getDvrManager();
		if (manager == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 365 / 87), managerMissingDetail, store));
			return false;
		}

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;

		int numberEntries = 0;
		long startTime = playlistRequest.getPlaylistStart();
		long stopTime = playlistRequest.getPlaylistEnd();
		// Here a store with neither track defaults to type 8, unlike determineDvrStartTime, which
		// defaults to 9.
		int mediaType = 8;
		if (store.hasVideo())
			mediaType = 9;

		// Live requests count entries from the start onward, recorded requests count entries
		// between start and stop; any count above zero makes the playlist ready.
		if (playlistRequest.isLiveRequest())
			numberEntries = manifest.getNumberLiveEntries(mediaType, startTime);
		else
			numberEntries = manifest.getNumberRecordedEntries(mediaType, startTime, stopTime);

		return (numberEntries > 0);
	}

	protected long calculateDuration(List<DvrManifestEntry> listEntries)
	{
		long duration = 0;
		if (listEntries != null)
		{
			int numClips = listEntries.size();
	
			// The duration is the last entry's stop minus the first entry's start. A null list, an
			// empty list or a single entry all give 0.
			if (numClips > 1)
			{
				DvrManifestEntry lastEntry = listEntries.get(numClips - 1);
				DvrManifestEntry firstEntry = listEntries.get(0);
				duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
		}

		return duration;
	}

	/**
	 * Calculates the bitrate from up to 5 recorded entries starting at startTimeMS.
	 */
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTimeMS)
	{
		// Uses at most 5 entries and calls getManifest without a null check, so the store must
		// already have a manifest.
		List<DvrManifestEntry> listRecordedEntries = store.getManifest().getRecordedEntriesWithLimit(mediaType, startTimeMS, 5);

		return calcBitrate(listRecordedEntries);
	}

	public int calcBitrate(List<DvrManifestEntry> listRecordedEntries)
	{
		long byteCount = 0;
		long totalDuration = 0;

		// Only chunk entries with an artifact count. The result in bits per second is bytes × 8 ×
		// 1000 / duration in ms, so 250000 bytes over 2000 ms gives 1000000. It is 0 when nothing
		// counts or the total duration is 0.
		if (listRecordedEntries != null && !listRecordedEntries.isEmpty())
		{
			for (DvrManifestEntry recordedEntry : listRecordedEntries)
			{
				if (recordedEntry instanceof DvrManifestChunkEntry && ((DvrManifestChunkEntry) recordedEntry).getDvrArtifact() != null)
				{
					DvrManifestChunkEntry recordedChunk = (DvrManifestChunkEntry) recordedEntry;
					byteCount += recordedChunk.getDvrArtifact().size;
					totalDuration += recordedChunk.getDuration();
				}
			}
			if (totalDuration > 0)
				return (int) ((byteCount * 8 * 1000) / totalDuration);
		}

		return 0;
	}

	protected List<DvrManifestEntry> getLiveEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null)
			return null;

		// Video takes priority over audio; a store with neither track returns null.
		if (store.hasVideo())
			return getLiveEntries(9, store, playlistRequest);
		else if (store.hasAudio())
			return getLiveEntries(8, store, playlistRequest);

		return null;
	}

	protected List<DvrManifestEntry> getLiveEntries(int mediaType, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null)
			return null;

		IDvrManifest manifest = store.getManifest();
		if (playlistRequest == null)
		{
			// With no request, this returns live entries from time 0.
			return manifest.getLiveEntries(mediaType, 0);
		}

		// An open-ended request is served as a recorded one once the store has stopped recording.
		boolean liveRequest = playlistRequest.isLiveRequest() && store.isRecording();

		long startTime = playlistRequest.getPlaylistStart();
		// The manifest expands the start before either the live or the recorded lookup.
		startTime = manifest.expandStartTime(mediaType, startTime);
		if (liveRequest)
			return manifest.getLiveEntries(mediaType, startTime);

		// With an explicit end, the end is expanded too; otherwise only the start is passed to the
		// recorded lookup.
		if (playlistRequest.hasSpecifiedEnd())
			return manifest.getRecordedEntries(mediaType, startTime, manifest.expandEndTime(mediaType, playlistRequest.getPlaylistEnd()));

		return manifest.getRecordedEntries(mediaType, startTime);
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
		// An empty property set is returned when there is no context, no app instance or no DVR
		// properties, so callers can read defaults without null checks.
		WMSProperties props = new WMSProperties();

		IApplicationInstance appInstance = null;
		if (ctx != null)
			appInstance = ctx.getAppInstance();
		else
			return props;

		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getDvrProperties();
			if (appProps != null)
				props = appProps;
		}

		return props;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore, Map<String, String> params)
	{
		// The base delegate is used unless a DVR property names another. If the factory returns
		// null, the new empty request (start and end 0, so live) is returned as it is.
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		WMSProperties properties = getDvrProperties(ctx);

		String playlistRequestDelegateString = properties.getPropertyStr(FileChunk.copyValueOf(460 / 113, ""), "");
		if (!StringUtils.isEmpty(playlistRequestDelegateString))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(playlistRequestDelegateString);

		if (delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(ctx, streamStore, params);
		return playlistRequest;
	}
	
	/**
	 * Same selection flow as the single-store version, but the delegate builds one request from
	 * the whole list of stores.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> streamStores, Map<String, String> params)
	{
		DvrBasePlaylistRequestDelegate   delegate        = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest               playlistRequest = new DvrPlaylistRequest();

		WMSProperties properties = getDvrProperties(ctx);
		String playlistRequestDelegateString = properties.getPropertyStr(Base64.insert("", 39 * 17), "");
		
		if (!StringUtils.isEmpty(playlistRequestDelegateString))
		{
			delegate = (DvrPlaylistRequestDelegateFactory.createInstance(playlistRequestDelegateString));
		}

		if (delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(ctx, streamStores, params);
		return playlistRequest;
	}

	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		return null;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debugLog)
	{
		this.debug = debugLog;
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore streamStore)
	{
		// Returns null when the store or its manager is missing, so callers must handle the
		// absence of an encryption delegate.
		if (streamStore != null)
		{
			IDvrStreamManager manager = streamStore.getDvrManager();

			if (manager != null)
				return manager.getEncryptionDelegate();
		}

		return null;
	}
}
