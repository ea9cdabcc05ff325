/*
 * Keeps the streams started by name, each holding an item acquired from the shared
 * MediaCasterStreamMap. startStream looks up the caster definition by type on the application's
 * virtual host, acquires an item and records it. stopStream removes the record and releases the
 * item. A name can be started only once until it is stopped.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private Map<String, MediaCasterStreamItem> streams = new HashMap<String, MediaCasterStreamItem>();

	public MediaCasterStreamManager(MediaCasterStreamMap mediaCasterStreamMap)
	{
		this.mediaCasterStreamMap = mediaCasterStreamMap;
	}

	public boolean startStream(String streamName, String mediaCasterType)
	{
		synchronized (this.streams)
		{
			// A duplicate start returns false without touching the stream map.
			if (this.streams.containsKey(streamName))
				return false;
			MediaCasterItem mediaCasterDef = this.mediaCasterStreamMap.getApplicationInstance().getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn("MediaCasterStreamManager.startStream: media caster not found: " + mediaCasterType);
				return false;
			}
			MediaCasterStreamItem msi = this.mediaCasterStreamMap.acquire(streamName, mediaCasterDef);
			// A failed acquire leaves nothing recorded for the name.
			if (msi == null)
				return false;
			this.streams.put(streamName, msi);
			return true;
		}
	}

	public boolean stopStream(String streamName)
	{
		MediaCasterStreamItem msi = null;
		synchronized (this.streams)
		{
			// Removed under the lock but released outside it, so the map's release never runs
			// while the streams lock is held.
			msi = this.streams.remove(streamName);
		}
		if (msi == null)
			return false;
		this.mediaCasterStreamMap.release(msi, true);
		return true;
	}

	public List<String> getStreamList()
	{
		synchronized (this.streams)
		{
			// Returns a copy, so callers can iterate while streams start or stop.
			return new ArrayList<String>(this.streams.keySet());
		}
	}
}
