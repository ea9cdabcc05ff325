package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Streams started by name on an application instance's media casters (startup streams, stream manager):
 * a started stream is held (acquired) until stopped.
 */
public class MediaCasterStreamManager
{
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private Map<String, MediaCasterStreamItem> streams = new HashMap<String, MediaCasterStreamItem>();

	public MediaCasterStreamManager(MediaCasterStreamMap mediaCasterStreamMap)
	{
		this.mediaCasterStreamMap = mediaCasterStreamMap;
	}

	/**
	 * Starts a stream with the named media caster; false if it runs already or cannot be started.
	 */
	public boolean startStream(String streamName, String mediaCasterType)
	{
		synchronized (this.streams)
		{
			if (this.streams.containsKey(streamName))
				return false;
			MediaCasterItem mediaCasterDef = this.mediaCasterStreamMap.getApplicationInstance().getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn("MediaCasterStreamManager.startStream: media caster not found: " + mediaCasterType);
				return false;
			}
			MediaCasterStreamItem msi = this.mediaCasterStreamMap.acquire(streamName, mediaCasterDef);
			if (msi == null)
				return false;
			this.streams.put(streamName, msi);
			return true;
		}
	}

	/**
	 * Stops a started stream; false if it was not started here.
	 */
	public boolean stopStream(String streamName)
	{
		MediaCasterStreamItem msi = null;
		synchronized (this.streams)
		{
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
			return new ArrayList<String>(this.streams.keySet());
		}
	}
}
