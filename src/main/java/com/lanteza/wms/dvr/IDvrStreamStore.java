/*
 * Contract for one stream version's DVR storage. It ties a manifest, file system, chunker and
 * purge controller to a stream name and its manager. It covers recording control through start,
 * pause, resume and stop, and stores chunks and onMetaData. It reads chunks and entries by type,
 * index or time, and adds or purges manifest entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public void reset();

	public String getStreamName();

	public String getContextStr();

	/**
	 * DvrPurgeControllerBase reads the storage window from this manager and routes purges through
	 * it.
	 */
	public IDvrStreamManager getDvrManager();

	public WMSProperties getProperties();

	/**
	 * DvrPurgeControllerBase skips a purge when this returns null.
	 */
	public IDvrManifest getManifest();

	public IDvrFileSystem getFileSystem();

	public IDvrChunker getChunker();

	public IDvrPurgeController getPurgeController();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecording();

	public boolean isRecordingPaused();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	public long storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder);

	public boolean storeOnMetadata(long timecode, AMFPacket packet);

	public DvrChunk getDvrChunkAtTime(int type, long time);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);

	public long getClosestStartTime(int type, long requestedStartTime);

	public void purgeEntries(DvrManifestEntryRangeGroup entryGroup);

	public void addManifestEntries(List<DvrManifestEntry> entries);

}
