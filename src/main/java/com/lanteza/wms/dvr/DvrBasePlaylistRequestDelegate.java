/*
 * Builds a default DvrPlaylistRequest that gives the time range to serve from one store or from a
 * list of stores. A store counts as live while it is recording: live requests set only a start,
 * while recorded ones set both a start and an end. For a list, the range is the overlap across
 * stores, from the latest first-entry start to the earliest last-recorded stop. The manifest type
 * passed to the lookups is 9, or 8 for audio-only stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	public DvrBasePlaylistRequestDelegate()
	{
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext applicationContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap)
	{
		return getDefaultPlaylistRequest(dvrStreamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext applicationContext, List<IDvrStreamStore> availableStores, Map<String, String> queryMap)
	{
		return getDefaultPlaylistRequest(availableStores);
	}
	
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrStreamStore store)
	{
		if (store == null)
			return null;
		// A null store yields null rather than an empty request.
		return (isStoreLive(store) ? getDefaultLivePlaylistRequest(store) : getDefaultRecordedPlaylistRequest(store));
	}
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrStreamStore store)
	{
		if (store == null)
			return null;
		
		int manifestType = chooseManifestType(store);
		DvrManifestEntry first = store.getManifest().getFirstEntry(manifestType);
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		// When the manifest has no first entry of this type, the start is left at
		// DvrPlaylistRequest's own default.
		if (first != null)
			request.setPlaylistStart(first.getStartTimecode());
		
		return request;
	}
	
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrStreamStore store)
	{
		if (store == null)
			return null;
		
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry first = manifest.getFirstEntry(manifestType);
		// The end comes from the last recorded entry's stop timecode; a missing entry leaves the
		// end unset.
		DvrManifestEntry last = manifest.getLastRecordedEntry(manifestType);
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		if (first != null)
			request.setPlaylistStart(first.getStartTimecode());
		if (last != null)
			request.setPlaylistEnd(last.getStopTimecode());
		
		return request;
	}
	
	protected int chooseManifestType(IDvrStreamStore store)
	{
		int manifestType = 9;
		// A store with audio but no video uses type 8; anything else, including a null store, uses
		// 9.
		if (store != null && !store.hasVideo() && store.hasAudio())
		{
			manifestType = 8;
		}
		
		return manifestType;
	}
	
	protected boolean isStoreLive(IDvrStreamStore store)
	{
		// A null store counts as live.
		if (store == null)
			return true;
		
		return store.isRecording();
	}
	
	protected DvrPlaylistRequest getDefaultPlaylistRequest(List<IDvrStreamStore> availableStores)
	{
		if (CollectionUtils.isEmpty(availableStores))
			return null;
		
		return (areStoresLive(availableStores) ? getDefaultLivePlaylistRequest(availableStores) : getDefaultRecordedPlaylistRequest(availableStores));
	}
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(List<IDvrStreamStore> availableStores)
	{
		if (CollectionUtils.isEmpty(availableStores))
			return null;
		
		int manifestType = chooseManifestType(availableStores);
		// -1 means no start found yet; if no store has a first entry, the request start stays -1.
		// For example, starts of 1000 and 4000 give 4000, the latest point every store covers.
		long commonStartTimecode = -1L;
		for (IDvrStreamStore s : availableStores)
		{
			if (s == null)
				continue;
			
			DvrManifestEntry start = s.getManifest().getFirstEntry(manifestType);
			if (start != null)
			{
				if (commonStartTimecode == -1L)
					commonStartTimecode = start.getStartTimecode();
				else
					commonStartTimecode = Math.max(commonStartTimecode, start.getStartTimecode());
			}
		}
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setPlaylistStart(commonStartTimecode);
		
		return request;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(List<IDvrStreamStore> availableStores)
	{
		if (CollectionUtils.isEmpty(availableStores))
			return null;
		
		int manifestType = chooseManifestType(availableStores);
		long commonStartTimecode = -1L;
		long commonStopTimecode = -1L;
		for (IDvrStreamStore s : availableStores)
		{
			if (s == null)
				continue;
			
			IDvrManifest m = s.getManifest();
			DvrManifestEntry start = m.getFirstEntry(manifestType);
			DvrManifestEntry end = m.getLastRecordedEntry(manifestType);
			if (start != null)
			{
				if (commonStartTimecode == -1L)
					commonStartTimecode = start.getStartTimecode();
				else
					commonStartTimecode = Math.max(commonStartTimecode, start.getStartTimecode());
			}
			if (end != null)
			{
				// For example, stops of 9000 and 7000 give 7000. Combined with the latest start,
				// this is the window all stores share. A store with no entry does not narrow the
				// window.
				if (commonStopTimecode == -1)
					commonStopTimecode = end.getStopTimecode();
				else
					commonStopTimecode = Math.min(commonStopTimecode, end.getStopTimecode());
			}
		}
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setPlaylistStart(commonStartTimecode);
		request.setPlaylistEnd(commonStopTimecode);
		
		return request;
	}
	
	/**
	 * The list is live only if every store is live. Because isStoreLive treats null as live, null
	 * elements do not make the list count as recorded.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> availableStores)
	{
		if (CollectionUtils.isEmpty(availableStores))
			return false;
		
		boolean allLive = true;
		for (IDvrStreamStore s : availableStores)
		{
			if (!isStoreLive(s))
			{
				allLive = false;
				break;
			}
		}
		
		return allLive;
	}
	
	protected int chooseManifestType(List<IDvrStreamStore> availableStores)
	{
		int manifestType = 9;
		if (!CollectionUtils.isEmpty(availableStores))
		{
			for (IDvrStreamStore s : availableStores)
			{
				// Each pass overwrites manifestType, so the value returned is the one for the last
				// store in the list. For example, an audio-only store followed by a video store
				// gives 9.
				manifestType = chooseManifestType(s);
				if (!s.hasVideo() && s.hasAudio())
					manifestType = 8;
			}
		}
		
		return manifestType;
	}
}
