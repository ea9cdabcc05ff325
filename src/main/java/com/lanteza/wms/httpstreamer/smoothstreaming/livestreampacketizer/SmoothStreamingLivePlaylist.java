/*
 * Keeps an ordered map from bitrate string to playlist entry, plus a separate audio stream name
 * and audio bitrate. Each change to the map through put or remapBitrates renumbers every entry's
 * index to its position in iteration order, so get(int) and the indexes stored in the entries
 * agree. Methods that touch the map are synchronized on the instance; the audio and entry-bitrate
 * accessors are not.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingLivePlaylist
{
	/**
	 * Iteration order is insertion order; putting an existing bitrate replaces the entry but keeps
	 * the key's original position.
	 */
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		entries.put(bitrate, entry);
		// Renumbering after every put keeps each entry's index equal to its map position, even
		// when the key was already present.
		reindex();
	}

	/**
	 * Assigns 0, 1, 2, ... in map order; callers hold the instance lock, so indexes never reflect
	 * a half-applied change.
	 */
	private void reindex()
	{
		int index = 0;
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies all values into a list on each call, so a lookup by position costs time
		// proportional to the entry count.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Null stream names are skipped and repeated names are listed once; the audio stream
			// name, if set and new, goes last.
			if (entry.getStreamName() != null && !ret.contains(entry.getStreamName()))
				ret.add(entry.getStreamName());
		}
		if (audioStreamName != null && !ret.contains(audioStreamName))
			ret.add(audioStreamName);
		return ret;
	}

	/**
	 * Bitrates missing from bitrateMap keep their old value. If two old bitrates map to the same
	 * new one, the later entry replaces the earlier at the earlier one's position, so the map
	 * shrinks by one.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> mapEntry : entries.entrySet())
		{
			String newBitrate = bitrateMap.get(mapEntry.getKey());
			if (newBitrate == null)
				newBitrate = mapEntry.getKey();
			SmoothStreamingLivePlaylistEntry entry = mapEntry.getValue();
			entry.setBitrate(newBitrate);
			newEntries.put(newBitrate, entry);
		}
		// The map is replaced as a whole, then renumbered, because its keys changed.
		entries = newEntries;
		reindex();
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
