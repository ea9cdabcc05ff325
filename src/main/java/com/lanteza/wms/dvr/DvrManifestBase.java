/*
 * Keeps a DVR manifest as one DvrChannelManifest per entry type, held in a TreeMap keyed by type.
 * It also keeps four counters for the next chunk, codec, metadata and time-map index. Entries
 * arrive through addToManifest or importManifest, go to the channel for their type and push the
 * matching counter past their index. Queries are forwarded to the channel for the requested type.
 * The channel map is guarded by its own lock, while the counters use the object's lock. serialize
 * and deserialize write and read a version byte, the counters, and each channel's bytes with a
 * length prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	public static final int TYPE_ONMETADATA = 0;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;
	public static final int TYPE_TIMEMAP = 998;
	public static final int TYPE_CODEC = 999;

	/**
	 * The types initialize creates up front and importManifest copies from another manifest, in
	 * this order.
	 */
	protected static final int[] CHANNEL_TYPES = { TYPE_ONMETADATA, TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA, TYPE_TIMEMAP, TYPE_CODEC };

	protected IDvrStreamStore store = null;
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	/**
	 * Settings passed to each new channel. Channels built by the constructor use these defaults.
	 * Values changed later apply only to channels created afterwards, by getOrCreateChannel or
	 * deserialize.
	 */
	protected boolean supportsPlaylistShorter = false;
	protected int recordedPlaylistWindow = 10;
	protected int sourceDvrStartTimeLag = 2;

	/**
	 * Next unused index for each kind. Audio, video, data and any unlisted type all share
	 * nextChunkIndex.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	public DvrManifestBase()
	{
		initialize();
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		initialize();
	}

	public void initialize()
	{
		// Can be called again safely: existing channels are kept and only missing types are added.
		synchronized (this.channels)
		{
			for (int type : CHANNEL_TYPES)
			{
				if (!this.channels.containsKey(type))
					this.channels.put(type, createChannel(type));
			}
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel = new DvrChannelManifest(type, this.supportsPlaylistShorter, this.recordedPlaylistWindow, this.sourceDvrStartTimeLag);
		// The store's context string is copied to the channel only when a store was given.
		if (this.store != null)
			channel.setContextStr(this.store.getContextStr());
		return channel;
	}

	public void refreshManifest()
	{
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		// Returns null for a type with no channel. The query methods below turn that null into -1,
		// null, an empty list, 0 or the input time.
		synchronized (this.channels)
		{
			return this.channels.get(type);
		}
	}

	protected DvrChannelManifest getOrCreateChannel(int type)
	{
		// Unknown types are created on demand under the map lock, so concurrent callers for one
		// type receive the same channel.
		synchronized (this.channels)
		{
			DvrChannelManifest channel = this.channels.get(type);
			if (channel == null)
			{
				channel = createChannel(type);
				this.channels.put(type, channel);
			}
			return channel;
		}
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;

		for (DvrManifestEntry entry : entries)
		{
			// Null entries are skipped. Each added entry can only raise a counter; for example, a
			// video entry with index 41 moves nextChunkIndex from 40 to 42.
			if (entry == null)
				continue;
			getOrCreateChannel(entry.getType()).addToManifest(entry);
			updateNextIndex(entry.getType(), entry.getIndex());
		}
	}

	protected synchronized void updateNextIndex(int type, int index)
	{
		// Math.max keeps each counter from moving back, so re-adding an older entry never causes
		// an index that was already issued to be issued again.
		switch (type)
		{
			case TYPE_ONMETADATA:
				this.nextMetadataIndex = Math.max(this.nextMetadataIndex, index + 1);
				break;
			case TYPE_TIMEMAP:
				this.nextTimeMapIndex = Math.max(this.nextTimeMapIndex, index + 1);
				break;
			case TYPE_CODEC:
				this.nextCodecIndex = Math.max(this.nextCodecIndex, index + 1);
				break;
			default:
				this.nextChunkIndex = Math.max(this.nextChunkIndex, index + 1);
				break;
		}
	}

	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		if (manifest == null)
			return;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Only types in CHANNEL_TYPES are copied. persist set to true goes through the public
		// addToManifest, which subclasses can override. false uses the final
		// addToManifestInternal, which does the same work in memory.
		for (int type : CHANNEL_TYPES)
			entries.addAll(manifest.getRecordedEntries(type));

		if (persist)
			addToManifest(entries);
		else
			addToManifestInternal(entries);
	}

	protected final void addToManifestInternal(List<DvrManifestEntry> entries)
	{
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
				continue;
			getOrCreateChannel(entry.getType()).addToManifest(entry);
			updateNextIndex(entry.getType(), entry.getIndex());
		}
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (entryGroup == null)
			return removed;

		// Each range is removed from the channel for its type, and ranges for types without a
		// channel are skipped. The counters are not lowered, so purged indexes are not reissued.
		for (DvrManifestEntryRange range : entryGroup.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	public synchronized int getNextChunkIndex()
	{
		// Returns the current value and then advances it; for example, 42 is returned and the next
		// call returns 43.
		return this.nextChunkIndex++;
	}

	public synchronized int getNextCodecIndex()
	{
		return this.nextCodecIndex++;
	}

	public synchronized int getNextMetadataIndex()
	{
		return this.nextMetadataIndex++;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return this.nextTimeMapIndex++;
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	protected boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(TYPE_VIDEO);
	}

	public boolean hasAudio()
	{
		return hasEntries(TYPE_AUDIO);
	}

	public boolean hasData()
	{
		return hasEntries(TYPE_DATA);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(TYPE_ONMETADATA);
	}

	protected DvrManifestEntry getEntryInEffect(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		// The entry in effect is the recorded one starting before the given time. If there is
		// none, the first entry is used, so a time earlier than the recording still gets the
		// earliest codec or metadata entry.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryInEffect(TYPE_CODEC, time);
		// Returns null when the channel is missing, is empty or holds a different entry class.
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry) entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryInEffect(TYPE_ONMETADATA, time);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry) entry : null;
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTimeExclusive)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTimeExclusive);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// A null or empty range returns an empty list without looking up a channel.
		if (range == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		DvrChannelManifest channel = getManifestChannel(range.getType());
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	public int getNumberLiveEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(fromTime);
	}

	public int getNumberRecordedEntries(int type, long fromTime, long toTimeExclusive)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(fromTime, toTimeExclusive);
	}

	public long getClosestStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.getClosestStartTime(startTime);
	}

	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	public byte[] serialize(boolean manifestOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			List<DvrChannelManifest> channelList;
			// The channels are copied from the map first, so each channel serializes outside the
			// map lock.
			synchronized (this.channels)
			{
				channelList = new ArrayList<DvrChannelManifest>(this.channels.values());
			}
			// Layout: a version byte of 1, four counter ints, a channel count, then a length and
			// the bytes for each channel. For example, channels of 10 and 20 bytes give 1 + 16 + 4
			// + 14 + 24 = 59 bytes. On an exception, the error is logged and the bytes written so
			// far are returned.
			dos.writeByte(1);
			synchronized (this)
			{
				dos.writeInt(this.nextChunkIndex);
				dos.writeInt(this.nextCodecIndex);
				dos.writeInt(this.nextMetadataIndex);
				dos.writeInt(this.nextTimeMapIndex);
			}
			dos.writeInt(channelList.size());
			for (DvrChannelManifest channel : channelList)
			{
				byte[] channelData = channel.serialize(manifestOnly);
				dos.writeInt(channelData.length);
				dos.write(channelData);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString());
		}
		return bos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The version byte is skipped. Truncated data throws inside the try block, which is
			// caught and logged. Channels read before the failure stay, and the counters are left
			// unchanged.
			bb.get();
			int chunkIndex = bb.getInt();
			int codecIndex = bb.getInt();
			int metadataIndex = bb.getInt();
			int timeMapIndex = bb.getInt();
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int len = bb.getInt();
				// A length of zero or less is skipped without reading any bytes for that channel.
				if (len <= 0)
					continue;
				byte[] channelData = new byte[len];
				bb.get(channelData, 0, len);
				// Built with type 0, the channel takes its real type from its own data. It then
				// replaces any existing channel of that type.
				DvrChannelManifest channel = new DvrChannelManifest(0, this.supportsPlaylistShorter, this.recordedPlaylistWindow, this.sourceDvrStartTimeLag);
				channel.deserialize(channelData);
				if (this.store != null)
					channel.setContextStr(this.store.getContextStr());
				synchronized (this.channels)
				{
					this.channels.put(channel.getType(), channel);
				}
			}
			synchronized (this)
			{
				// Raising instead of overwriting keeps indexes issued before loading from being
				// reused.
				this.nextChunkIndex = Math.max(this.nextChunkIndex, chunkIndex);
				this.nextCodecIndex = Math.max(this.nextCodecIndex, codecIndex);
				this.nextMetadataIndex = Math.max(this.nextMetadataIndex, metadataIndex);
				this.nextTimeMapIndex = Math.max(this.nextTimeMapIndex, timeMapIndex);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		// Lists each channel's type and recorded entry count in ascending type order, for example
		// "{ 0:1 8:5 9:5 18:0 998:2 999:1 }".
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		synchronized (this.channels)
		{
			for (DvrChannelManifest channel : this.channels.values())
				sb.append(" ").append(channel.getType()).append(":").append(channel.getRecordedEntries().size());
		}
		sb.append(" }");
		return sb.toString();
	}
}
