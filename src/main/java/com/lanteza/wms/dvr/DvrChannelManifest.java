package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Represents an ordered set of DvrManifestEntries for a channel. This holder
 * helps manage the maintenance and synchronization of these.
 */
public class DvrChannelManifest
{
	private final static Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;
	private int windowSize = 10;
	private int shortenCount = 2;
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	private long firstRecordedTime = 0;
	private int firstIndex = 0;
	private String contextStr = "";

	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	private final TreeMap<Integer, DvrManifestEntry> entriesByIndex = new TreeMap<Integer, DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int recordedPlaylistWindow, int sourceDvrStartTimeLag)
	{
		this.type = type;
		windowSize = recordedPlaylistWindow;
		shortenCount = sourceDvrStartTimeLag;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!this.supportsPlaylistShorter)
		{
			int shortenOffset = 0;
		}
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * Add a DvrManifestEntry to the manifest.
	 * 
	 * @param entry
	 *            the entry to add, keyed by its index and start timecode
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long timeKey = entry.getStartTimecode();
		Integer idxKey = entry.getIndex();
		putEntry(idxKey, timeKey, entry);
	}

	private final void putEntry(Integer idxKey, Long timeKey, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			entriesByIndex.put(idxKey, entry);
			entriesByTime.put(timeKey, entry);
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * @param highestIndex
	 *            index value of the highest entry to purge from the list
	 * @return The list of purged manifest entries.
	 */
	public synchronized List<DvrManifestEntry> purge(int highestIndex)
	{
		List<DvrManifestEntry> purgedEntries = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		try
		{
			int firstRecordedIndex = entriesByIndex.firstKey();
			firstIndex = highestIndex + 1;
			DvrManifestEntry firstEntry = entriesByIndex.get(firstIndex);
			if (null != firstEntry)
			{
				firstRecordedTime = firstEntry.start;
				int startRemovedIndex = firstIndex - windowSize - 1;
				if (startRemovedIndex < 0)
				{
					return purgedEntries;
				}
				startRemovedIndex = Math.max(startRemovedIndex, firstRecordedIndex);
				range = new DvrManifestEntryRange(type, firstRecordedIndex, startRemovedIndex);
				purgedEntries = remove(range);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 51 - 13), FileChunk.copyValueOf(488 / 73, ""), contextStr, type, highestIndex, e.getMessage()), e);
			e.printStackTrace();
		}
		return purgedEntries;
	}

	/**
	 * Remove a range of entries from the manifest. Used to purge old entries
	 * 
	 * @param entryRange
	 *            the index range of entries to remove
	 * @return The entries removed
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange entryRange)
	{
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		int lastIndex = -1;
		boolean missedAny = false;
		try
		{
			if (null == entryRange || entryRange.isEmpty())
			{
				return removedEntries;
			}
			synchronized (this)
			{
				int startRange = entryRange.getStartIndex();
				int endRange = entryRange.getEndIndex();
				for (int i = startRange; i <= endRange; i++)
				{
					DvrManifestEntry entry = entriesByIndex.get(i);
					if (null != entry)
					{
						removedEntries.add(entry);
						removeEntry(entry);
					}
					else if (!missedAny)
					{
						missedAny = true;
						lastIndex = i;
					}
				}
				if (missedAny)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(49 * 37, ""), Base64.insert("", -65 - -4), contextStr, lastIndex, startRange, endRange));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 31 * 33), FileChunk.copyValueOf(549 / 154, ""), contextStr, e.getMessage()), e);
		}
		return removedEntries;
	}

	/**
	 * Remove an entry from the set of entries by key. Note: Must maintain the
	 * synchronized state of the manifest for use.
	 * 
	 * @param entry
	 *            The entry to remove from both the index and the time maps.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (null == entry)
			{
				return;
			}
			synchronized (this)
			{
				int index = entry.getIndex();
				long timeKey = entry.getStartTimecode();
				entriesByIndex.remove(index);
				entriesByTime.remove(timeKey);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 554 / 142), FileChunk.copyValueOf(23 * 37, ""), contextStr, entry, e.getMessage()), e);
		}
	}

	public boolean isEmpty()
	{
		return entriesByTime.isEmpty();
	}

	/**
	 * @return the stop timecode of the last added entry, unless set explicitly.
	 */
	public long getDvrTime()
	{
		return dvrTime;
	}

	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	/**
	 * @return Get the highest index in the manifest. Note that items may have
	 *         been purged.
	 */
	public int getLastRecordedIndex()
	{
		if (entriesByIndex.isEmpty())
		{
			return 0;
		}
		return entriesByIndex.lastKey();
	}

	/**
	 * Get all recorded entries sorted by index.
	 * 
	 * @return The entries recorded
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				list.addAll(allIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 15 - 23), Base64.insert("", 7 * 25), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Get a list of all entries sorted by start index and matching a certain
	 * index range.
	 * 
	 * @param minIndexVal
	 *            the lower bound of entries to return.
	 * @param maxIndexVal
	 *            the upper bound of entries to return (inclusive).
	 * @return the entries in the range
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int minIndexVal, int maxIndexVal)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				list.addAll(indexRangeMap(minIndexVal, maxIndexVal).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 27 * 11), Base64.insert("", 86 - 2), contextStr, type, minIndexVal, maxIndexVal, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Get an unmodifiable view of all entries keyed by index
	 * 
	 * @return the recorded entries
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(entriesByIndex);
	}

	/**
	 * Finds entry using direct map key lookup. The entry key is the
	 * timecode. This is an exact search based on the map key.
	 * 
	 * @param recordedKey
	 *            The record key (time). Direct lookup of map key.
	 * @return The manifest entry if found for the key
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long recordedKey)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			entry = entriesByTime.get(recordedKey);
		}
		return entry;
	}

	/**
	 * Finds entry using probed time key value. This will search for an entry
	 * before a certain time. This will be non-null if other entries exist prior
	 * to the search time.
	 * 
	 * @return The manifest entry if found for the key
	 */
	private final DvrManifestEntry findEntryBeforeTime(long targetTime)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				long beforeKey = entriesByTime.headMap(targetTime).lastKey();
				entry = entriesByTime.get(beforeKey);
			}
			catch (Exception e)
			{
			}
		}
		return entry;
	}

	/**
	 * @param index
	 *            the index value of the item
	 * @return the entry matching the index
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				entry = entriesByIndex.get(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 11 * 19), Base64.insert("", 4 - -49), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * Search for an entry that was recorded prior to a search time. Used for
	 * edge cases between recording boundaries.
	 * 
	 * @param searchTime
	 *            The time to search for and probe below.
	 * @param inclusive
	 *            Set to true to include matching search time.
	 * @return The DvrManifestEntry matching the key. Null if not found.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long searchTime, boolean inclusive)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> searchMap = headTimeMap(searchTime, inclusive);
				if (!searchMap.isEmpty())
				{
					long beforeKey = searchMap.lastKey();
					entry = searchMap.get(beforeKey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(5 * 45, ""), Base64.insert("", 19 * 59), contextStr, type, searchTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * Get all entries starting at or after a certain time.
	 * 
	 * @param startTimecode
	 *            the playlist start time
	 * @return The entries recorded since the start time
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				list.addAll(timeMapFrom(startTimecode, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", -62 - 45), FileChunk.copyValueOf(1388 / 238, ""), contextStr, type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Get all entries recorded between between the two startTimecode values
	 * 
	 * @param startTimecode
	 *            the playlist start time
	 * @param endTimecodeExclusive
	 *            the range end time, the stopTime value of the last entry can be
	 *            set to this value to connect the end.
	 * @return The list of entries
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecodeExclusive)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				list.addAll(timeRangeMap(startTimecode, true, endTimecodeExclusive, false).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 57 - -24), FileChunk.copyValueOf(1001 / 184, ""), contextStr, type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	private final SortedMap<Long, DvrManifestEntry> timeRangeMap(long startTimecode, boolean inclusiveStart, long endTimecodeExclusive, boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (startTimecode <= endTimecodeExclusive)
				{
					map.putAll(entriesByTime.subMap(startTimecode, endTimecodeExclusive));
					if (!inclusiveStart && map.containsKey(startTimecode))
					{
						map.remove(startTimecode);
					}
					if (inclusiveEnd)
					{
						DvrManifestEntry entry = entriesByTime.get(endTimecodeExclusive);
						if (entry != null)
						{
							map.put(endTimecodeExclusive, entry);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 103 + 74), FileChunk.copyValueOf(76 + 89, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Get all entries starting at or after a certain time.
	 * 
	 * @param startTimecode
	 *            the playlist start time
	 * @param maxCount
	 *            The maximum count of entries to return.
	 * @return The entries recorded since the start time within the max count
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int maxCount)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> fullList = getRecordedEntries(startTimecode);
				list = fullList.subList(0, Math.min(fullList.size(), maxCount));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(47 * 5, ""), Base64.insert("", 14 - -48), contextStr, type, startTimecode, maxCount, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Get the nearest entry to a probed timecode.
	 * 
	 * @param startTimecode
	 *            the timecode
	 * @return the start time of the closest entry, or the given timecode if the
	 *         manifest is empty.
	 */
	public long getClosestStartTime(long startTimecode)
	{
		long closestKey = startTimecode;
		synchronized (this)
		{
			try
			{
				if (entriesByTime.isEmpty())
				{
					return startTimecode;
				}
				// last key by default
				long afterKey = entriesByTime.lastKey();
				try
				{
					// returns tailMap inclusive of search key
					afterKey = entriesByTime.tailMap(startTimecode).firstKey();
				}
				catch (Exception e)
				{
				}

				// first key by default
				long beforeKey = entriesByTime.firstKey();
				try
				{
					// returns the closest valid key before search key
					beforeKey = entriesByTime.headMap(startTimecode).lastKey();
				}
				catch (Exception e)
				{
				}

				long afterDelta = Math.abs(startTimecode - afterKey);
				long beforeDelta = Math.abs(startTimecode - beforeKey);

				if (afterDelta == 0 || afterDelta <= beforeDelta)
				{
					closestKey = afterKey;
				}
				else
				{
					// take before if before is closer
					closestKey = beforeKey;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 104 + 23), Base64.insert("", 916 / 206), contextStr, type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
			return closestKey;
		}
	}

	/**
	 * @return Get the live entries in the recorded playlist. This is the
	 *         broadcast live set of entries.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				list.addAll(liveIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 1568 / 243), Base64.insert("", 33 - 19), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * @param index
	 *            index to start at
	 * @return get a list of live tail entries sorted by start index.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int index)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				list.addAll(indexMapFrom(index).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(85 + 2, ""), Base64.insert("", 11 - -32), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Get the number of live entries from a probed time up to the current edge
	 * time.
	 * 
	 * @return get the count of the live entries.
	 */
	public int getNumberLiveEntries(long fromTimecode)
	{
		synchronized (this)
		{
			return liveTimeMap(fromTimecode, true).size();
		}
	}

	/**
	 * Get the number of live entries from a probed time up to the given end
	 * time (exclusive).
	 * 
	 * @return get the count of the live entries.
	 */
	public int getNumberLiveEntries(long fromTimecode, long toTimecodeExclusive)
	{
		synchronized (this)
		{
			return liveTimeRangeMap(fromTimecode, true, toTimecodeExclusive, false).size();
		}
	}

	/**
	 * Get the number of recorded entries from a probed time up to the current
	 * edge time.
	 * 
	 * @return get the count of the recorded entries.
	 */
	public int getNumberRecordedEntries(long fromTimecode)
	{
		synchronized (this)
		{
			return timeMapFrom(fromTimecode, true).size();
		}
	}

	/**
	 * Get the number of recorded entries from a probed time up to the given
	 * end time (exclusive).
	 * 
	 * @return get the count of the recorded entries.
	 */
	public int getNumberRecordedEntries(long fromTimecode, long toTimecodeExclusive)
	{
		synchronized (this)
		{
			return timeRangeMap(fromTimecode, true, toTimecodeExclusive, false).size();
		}
	}

	/**
	 * @return Get the live entries in the recorded playlist after start time.
	 */
	public List<DvrManifestEntry> getLiveEntries(long startTimecode)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				list.addAll(liveTimeMap(startTimecode, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 69 + 50), FileChunk.copyValueOf(834 / 127, ""), contextStr, type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Get the live entries between the two startTimecode values
	 * 
	 * @param startTimecode
	 *            the playlist start time
	 * @param endTimecodeExclusive
	 *            the range end time, the stopTime value of the last entry can be
	 *            set to this value to connect the end.
	 * @return The entries recorded since the start time
	 */
	public List<DvrManifestEntry> getLiveEntries(long startTimecode, long endTimecodeExclusive)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				list.addAll(liveTimeRangeMap(startTimecode, true, endTimecodeExclusive, false).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(13 - -55, ""), FileChunk.copyValueOf(48 + 9, ""), contextStr, type, startTimecode, endTimecodeExclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * This will return a limited number of items in the set of live entries.
	 * Call getNumberLiveEntries to find out the entry count available for a playlist.
	 * 
	 * @param startTimecode
	 *            the playlist start time
	 * @param maxCount
	 *            The maximum count of entries to return.
	 * @return a limited list of manifest live entries from the specified time
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int maxCount)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> liveList = getLiveEntries(startTimecode);
				list = liveList.subList(0, Math.min(liveList.size(), maxCount));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(7 - 3, ""), Base64.insert("", 5 - -49), contextStr, type, startTimecode, maxCount, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * @return first index in the manifest. Note that this may increase if
	 *         purging is enacted.
	 */
	public int getFirstIndex()
	{
		return firstIndex;
	}

	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (entriesByIndex.isEmpty())
			{
				return null;
			}
			return entriesByIndex.get(entriesByIndex.firstKey());
		}
	}

	/**
	 * @return last entry recorded that we are not going to purge.
	 */
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (entriesByIndex.isEmpty())
			{
				return null;
			}
			int lastKey = entriesByIndex.lastKey();
			if (supportsPlaylistShorter)
			{
				lastKey -= shortenCount;
			}
			return entriesByIndex.get(lastKey);
		}
	}

	/**
	 * @return the entry with the highest index, or null if the manifest is empty.
	 */
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (entriesByIndex.isEmpty())
			{
				return null;
			}
			return entriesByIndex.get(entriesByIndex.lastKey());
		}
	}

	/**
	 * Gets a range of live entries ending before the end time.
	 * 
	 * @param endTime the end time that will be used to filter the list from the most recent live entries
	 * @return a value range of manifest entries encompassing the range
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime)
	{
		SortedMap<Long, DvrManifestEntry> map = liveMapBeforeTime(endTime);
		if (map.isEmpty())
		{
			return new DvrManifestEntryRange(type);
		}
		int minIdx = map.get(map.firstKey()).index;
		int maxIdx = map.get(map.lastKey()).index;
		return new DvrManifestEntryRange(type, minIdx, maxIdx);
	}

    /**
     * Gets a range of live entries ending before the end time.
     * 
     * @param endTime the end time that will be used to filter the list from the most recent live entries
     * @param limit true to require at least two entries and drop the first one from the range
     * @return a value range of manifest entries encompassing the range
     */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean limit)
	{
		SortedMap<Long, DvrManifestEntry> map = liveMapBeforeTime(endTime);
		if (map.isEmpty() || (limit && map.size() < 2))
		{
			return new DvrManifestEntryRange(type);
		}
		if (limit)
		{
			map.remove(map.firstKey());
		}
		int minIdx = map.get(map.firstKey()).index;
		int maxIdx = map.get(map.lastKey()).index;
		return new DvrManifestEntryRange(type, minIdx, maxIdx);
	}

	private final SortedMap<Long, DvrManifestEntry> headTimeMap(long headTimecode, boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				map.putAll(entriesByTime.headMap(headTimecode));
				if (inclusiveEnd)
				{
					DvrManifestEntry entry = entriesByTime.get(headTimecode);
					if (entry != null)
					{
						map.put(headTimecode, entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(247 / 81, ""), FileChunk.copyValueOf(45 * 27, ""), contextStr, type, headTimecode, inclusiveEnd, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Drops from the given map the entries among the most recently indexed
	 * ones, up to the shorten count.
	 */
	private final void trimLiveEntries(SortedMap<Long, DvrManifestEntry> liveMap)
	{
		int n = entriesByIndex.isEmpty() ? -1 : entriesByIndex.lastKey();
		int j = 0;
		while (j < shortenCount && !liveMap.isEmpty())
		{
			DvrManifestEntry entry = entriesByIndex.get(n);
			if (null != entry && liveMap.containsKey(entry.start))
			{
				DvrManifestEntry purgedEntry = liveMap.remove(entry.start);
			}
			n--;
			j++;
		}
	}

	/**
	 * @param searchTime time forward from which to search
	 * @param inclusive true to include exact time key
	 * @return map of recorded manifest including matching items in the map
	 */
	private final SortedMap<Long, DvrManifestEntry> timeMapFrom(long searchTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				map.putAll(entriesByTime.tailMap(searchTime));
				if (!inclusive && map.containsKey(searchTime))
				{
					map.remove(searchTime);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 109 + 58), FileChunk.copyValueOf(-28 - 3, ""), contextStr, type, searchTime, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}

		}
		return map;
	}

	/**
	 * @param startIndex min index of range
	 * @param endIndexInclusive max index of range, included if present
	 * @return map of recorded manifest including matching items in the map
	 */
	private final SortedMap<Integer, DvrManifestEntry> indexRangeMap(int startIndex, int endIndexInclusive)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (startIndex <= endIndexInclusive)
				{
					map.putAll(entriesByIndex.subMap(startIndex, endIndexInclusive));
					DvrManifestEntry entry = entriesByIndex.get(endIndexInclusive);
					if (entry != null)
					{
						map.put(endIndexInclusive, entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(-47 - 15, ""), Base64.insert("", 1156 / 174), contextStr, type, startIndex, endIndexInclusive, e.getMessage()), e);
				e.printStackTrace();
			}

		}
		return map;
	}

	/**
	 * Use with care. This is intended for getting the full manifest map from index 0 onwards.
	 * 
	 * @return map of recorded manifest including matching items in the map
	 */
	private final SortedMap<Integer, DvrManifestEntry> allIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				int zeroIdx = 0;
				map.putAll(entriesByIndex.tailMap(zeroIdx));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(1149 / 201, ""), FileChunk.copyValueOf(3 * 3, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}

		}
		return map;
	}

	/**
	 * Internal procedure for building the map of live media prior to a
	 * specific time. This excludes the recording that contains the search time
	 * 
	 * @param searchTime
	 *            The end time where searching will stop
	 * @return Map of table values up to the search time, but not equal to that time
	 */
	private final SortedMap<Long, DvrManifestEntry> liveMapBeforeTime(long searchTime)
	{
		SortedMap<Long, DvrManifestEntry> map = null;
		synchronized (this)
		{
			map = recordedTimeMapBefore(searchTime, false);
			try
			{
				if (!map.isEmpty())
				{
					long finalKey = map.lastKey();
					DvrManifestEntry finalEntry = map.get(finalKey);
					long finalTimecode = finalEntry.getStopTimecode();
					if (finalTimecode >= searchTime)
					{
						map.remove(finalKey);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(11 * 35, ""), FileChunk.copyValueOf(11 - 16, ""), contextStr, type, searchTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Internal procedure for building the map of live media.
	 * 
	 * @param startTimecode
	 *            the time to start returning values forward from.
	 * @param exactTime
	 *            true if the entry matching the time is returned. false if not
	 *            included.
	 * @return Map of table values from a useful start time forward
	 */
	private final SortedMap<Long, DvrManifestEntry> liveTimeMap(long startTimecode, boolean exactTime)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				long usefulStartTime = Math.max(firstRecordedTime, startTimecode);
				map.putAll(entriesByTime.tailMap(usefulStartTime));
				if (!exactTime && map.containsKey(usefulStartTime))
				{
					map.remove(usefulStartTime);
				}
				if (this.supportsPlaylistShorter)
				{
					trimLiveEntries(map);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 10 + 93), FileChunk.copyValueOf(650 / 101, ""), contextStr, type, startTimecode, exactTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * 
	 * Internal procedure for building the map of live media prior to a search time.
	 * 
	 * @param searchTime
	 *            the last time in the range.
	 * @param exactTime
	 *            true if the entry matching the time is returned. false if not
	 *            included.
	 * @return Map of table values from the first live time forward until the end time
	 */
	private final SortedMap<Long, DvrManifestEntry> recordedTimeMapBefore(long searchTime, boolean exactTime)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (firstRecordedTime <= searchTime)
				{
					map.putAll(entriesByTime.subMap(firstRecordedTime, searchTime));
					if (exactTime)
					{
						DvrManifestEntry entry = entriesByTime.get(searchTime);
						if (entry != null)
						{
							map.put(searchTime, entry);
						}
					}
				}
				if (this.supportsPlaylistShorter)
				{
					trimLiveEntries(map);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(90 - 5, ""), FileChunk.copyValueOf(87 + 74, ""), contextStr, type, searchTime, exactTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	private final SortedMap<Long, DvrManifestEntry> liveTimeRangeMap(long startTimecode, boolean exactStartTime, long endTimecodeExclusive, boolean exactEndTime)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				long usefulStartTime = Math.max(firstRecordedTime, startTimecode);
				if (usefulStartTime <= endTimecodeExclusive)
				{
					map.putAll(entriesByTime.subMap(usefulStartTime, endTimecodeExclusive));
					if (!exactStartTime && map.containsKey(startTimecode))
					{
						map.remove(startTimecode);
					}
					if (exactEndTime)
					{
						DvrManifestEntry entry = entriesByTime.get(endTimecodeExclusive);
						if (entry != null)
						{
							map.put(endTimecodeExclusive, entry);
						}
					}
				}
				if (this.supportsPlaylistShorter)
				{
					trimLiveEntries(map);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(31 * 55, ""), FileChunk.copyValueOf(-21 - -31, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * @return Get a live index map beginning with the first index.
	 */
	private final SortedMap<Integer, DvrManifestEntry> liveIndexMap()
	{
		int startIndex = firstIndex;
		return indexMapFrom(startIndex);
	}

	/**
	 * @param searchIndex index forward from which to search
	 * @return map of recorded manifest including matching items in the map
	 */
	private final SortedMap<Integer, DvrManifestEntry> indexMapFrom(int searchIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				map.putAll(entriesByIndex.tailMap(searchIndex));
				if (this.supportsPlaylistShorter)
				{
					int p = 0;
					while (p < shortenCount && !map.isEmpty())
					{
						map.remove(map.lastKey());
						p++;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 56 - 51), Base64.insert("", 150 / 50), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	public void serialize(DataOutputStream dos, boolean manifestOnly)
	{
		try
		{
			int version = 1;
			dos.writeByte(version);
			dos.writeInt(type);
			dos.writeInt(shortenCount);
			dos.writeInt(windowSize);
			dos.writeByte(supportsPlaylistShorter ? 1 : 0);
			dos.writeInt(firstIndex);
			dos.writeLong(firstRecordedTime);
			if (manifestOnly)
			{
				dos.writeInt(0);
			}
			else
			{
				Collection<DvrManifestEntry> recorded = getRecordedEntries();
				if(null == recorded || recorded.isEmpty())
				{
					dos.writeInt(0);
				}
				else
				{
					dos.writeInt(recorded.size());
					for (DvrManifestEntry entry : recorded)
					{
						byte[] entryData = entry.serialize();
						dos.writeInt(entryData.length);
						dos.write(entryData);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(417 / 89, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean manifestOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos), manifestOnly);
		return bos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	public void deserialize(ByteBuffer bb)
	{

		try
		{
			bb.get();//skip version
			int type = bb.getInt();
			int shorterSize = bb.getInt();
			int playlistSize = bb.getInt();
			byte useShift = bb.get();
			int firstIndex = bb.getInt();
			long firstRecordedTime = bb.getLong();
			int manifestSize = bb.getInt();
			for(int v=0;v<manifestSize;v++)
			{
				int packedLen = bb.getInt();
				byte[] packed = null;
				if(packedLen>0)
				{
					packed = new byte[packedLen];
					bb.get(packed,0,packedLen);
					DvrManifestEntry rx = DvrManifestEntryFactory.deserialize(packed);
					addToManifest(rx);
				}
			}
			this.type = type;
			this.firstIndex = firstIndex;
			this.firstRecordedTime = firstRecordedTime;
			this.supportsPlaylistShorter = (useShift != 0);
			this.shortenCount = shorterSize;
			this.windowSize = playlistSize;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(51 * 19, "") + bb.capacity() + "" + bb.position() + FileChunk.copyValueOf(25 * 19, "") + e.toString());
			e.printStackTrace();
		}
	}

	public long expandStartTime(long startTime)
	{
		long expandedStartTimecode = startTime;
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryBeforeTime(startTime);
			if (null != entry)
			{
				expandedStartTimecode = entry.getStartTimecode();
			}
		}
		return expandedStartTimecode;
	}

	public long expandEndTime(long endTime)
	{
		long expandedEndTimecode = endTime;
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryBeforeTime(endTime);
			if (null != entry)
			{
				expandedEndTimecode = entry.getStopTimecode();
			}
		}
		return expandedEndTimecode;
	}
}
