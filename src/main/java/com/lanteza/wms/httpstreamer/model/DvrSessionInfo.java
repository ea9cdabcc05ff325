/*
 * Holds the DVR state of one playback session: the application instance, a DVR manager id, an
 * optional playlist request and a map from stream names to version names. Every read or write of
 * the map locks on the map itself, so threads see consistent entries.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	private Map<String, String> streamVersionMap = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
	}

	/**
	 * Copies the entries of the given raw map into this object's own map, so later changes to the
	 * caller's map are not seen here; a null map leaves it empty.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map streamVersionMap, DvrPlaylistRequest playlistRequest)
	{
		this(appInstance, dvrManagerId);
		if (streamVersionMap != null)
			this.streamVersionMap.putAll(streamVersionMap);
		this.playlistRequest = playlistRequest;
	}

	public String getDvrManagerId()
	{
		return this.dvrManagerId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return this.playlistRequest;
	}

	/**
	 * Falls back to the stream name only when asked to; with no entry for "cam1" the result is
	 * "cam1" if useStreamNameIfMissing is true, otherwise null.
	 */
	public String getStreamVersionName(String streamName, boolean useStreamNameIfMissing)
	{
		synchronized (this.streamVersionMap)
		{
			String version = this.streamVersionMap.get(streamName);
			if (version == null && useStreamNameIfMissing)
				version = streamName;
			return version;
		}
	}

	public boolean hasStreamVersion(String streamName)
	{
		synchronized (this.streamVersionMap)
		{
			return this.streamVersionMap.containsKey(streamName);
		}
	}

	public void putStreamVersionMapping(String streamName, String streamVersion)
	{
		synchronized (this.streamVersionMap)
		{
			this.streamVersionMap.put(streamName, streamVersion);
		}
	}
}
