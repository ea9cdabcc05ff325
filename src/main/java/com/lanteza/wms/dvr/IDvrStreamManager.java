/*
 * Contract for the DVR side of a live packetizer, which owns the stream stores of one base stream.
 * It starts recording and stores incoming chunks and onMetaData. It adds and purges manifest
 * entries by stream name, feeds repeater items, notifies listeners, and exposes storage, window
 * and encryption settings. DvrStreamManagerUtils finds a manager by checking a packetizer from the
 * application's stream map against this type.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getStreamBaseName();

	public IDvrStreamStore getRecordingStreamStore();

	public IDvrStreamStore getDefaultStreamingStore();

	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getHighestVersionedStore();

	/**
	 * DvrStreamManagerUtils.getDvrStore calls this with versioned names and uses
	 * getDefaultStreamingStore when it returns null.
	 */
	public IDvrStreamStore getStreamStore(String streamName);

	public IDvrStreamStore startRecording();

	public boolean isRecording();

	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifest);

	public void resetStream();

	public long storeChunks(int videoDuration, DvrPacketHolder videoChunk, int audioDuration, DvrPacketHolder audioChunk, int dataDuration, DvrPacketHolder dataChunk);

	public boolean storeOnMetadata(long time, AMFPacket onMetaData);

	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries);

	/**
	 * DvrPurgeControllerBase calls this with its store's stream name and the ranges it built; an
	 * exception here leaves its last purge time unchanged.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup purgeGroup);

	public void getInitialRepeaterItems(List<DvrRepeaterHolder> initialEvents);

	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long seqNo);

	public void addDvrRecordingListener(IDvrRecordingListener listener);

	public void notifyTimeReset(IDvrStreamStore store, long prevTime, long newTime, long prevOffset, long newOffset);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean successfullyDeleted);

	/**
	 * DvrPurgeControllerBase multiplies this by 1000 to get its window in ms; a value of zero or
	 * less turns its purging off.
	 */
	public int getDvrStorageWindowSeconds();

	public int getMinimumAvailableChunks();

	public String getArchiveStrategy();

	public String getDvrStorageDir();

	public String getDvrFileSystemClass();

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();

	public String getEncryptionRepeaterSharedSecret();
}
