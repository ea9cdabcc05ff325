/*
 * Contract for the per-stream index of recorded DVR entries, kept per entry type. It hands out the
 * next index for chunks, codecs, metadata and time maps. It answers lookups by index, by time and
 * by range, adds and purges entries, imports another manifest, and serializes itself.
 * DvrPurgeControllerBase scans getRecordedEntries(type) from its start to build the ranges it
 * later passes to purging.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public DvrChannelManifest getManifestChannel(int type);

	public void addToManifest(List<DvrManifestEntry> entries);

	public void importManifest(IDvrManifest manifest, boolean persist);

	/**
	 * DvrPersistedManifest returns this list of removed entries to its own caller after
	 * re-persisting.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup);

	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	public long getDvrTime(int type);

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public DvrManifestCodecEntry getCodecEntryForTime(long time);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);

	/**
	 * The purge controller reads each entry's index and its start and stop timecodes from this
	 * list.
	 */
	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTimeExclusive);

	/**
	 * Takes a range of one type, such as those getPurgeRange builds from entry indices.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);

	public int getNumberLiveEntries(int type, long fromTime);

	public int getNumberRecordedEntries(int type, long fromTime, long toTimeExclusive);

	public long getClosestStartTime(int type, long startTime);

	public long expandStartTime(int type, long startTime);

	public long expandEndTime(int type, long endTime);

	public byte[] serialize(boolean manifestOnly);

	public void deserialize(byte[] data);
}
