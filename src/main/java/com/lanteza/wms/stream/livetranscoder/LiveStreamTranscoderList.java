/*
 * Registry of transcoder definitions keyed by name in a concurrent map, with a cap on concurrent
 * transcodes that is -1 until set.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> defs = new ConcurrentHashMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = -1;

	public int getMaximumConcurrentTranscodes()
	{
		return this.maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	public LiveStreamTranscoderList()
	{
	}

	/**
	 * Returns the map itself, so callers add and remove definitions through it.
	 */
	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return this.defs;
	}

	/**
	 * A null name gives null here and false below without reaching the map, which rejects null
	 * keys.
	 */
	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		if (name == null)
			return null;
		return this.defs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return name != null && this.defs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return this.defs.toString();
	}
}
