/*
 * Keeps a DVR recording within a sliding window by purging old manifest entries as DVR time
 * advances. init reads the window length from the store's manager and derives a purge interval
 * from it. Each setCurrentDvrTime decides under this object's lock whether a purge is due, then
 * calls purge outside the lock. purge builds one leading range per entry type and sends the group
 * to the manager. If init has not run, or the window is zero, no purge runs.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	protected static final int[] PURGE_TYPES = { DvrManifestBase.TYPE_ONMETADATA, DvrManifestBase.TYPE_AUDIO, DvrManifestBase.TYPE_VIDEO, DvrManifestBase.TYPE_DATA, DvrManifestBase.TYPE_TIMEMAP, DvrManifestBase.TYPE_CODEC };

	protected IDvrStreamStore store = null;
	protected long dvrWindowSize = 0;
	protected long purgeInterval = 10000;
	protected long currentDvrTime = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore store)
	{
		this.store = store;
		IDvrStreamManager manager = store == null ? null : store.getDvrManager();
		if (manager != null)
			this.dvrWindowSize = manager.getDvrStorageWindowSeconds() * 1000L;
		if (this.dvrWindowSize > 0)
			this.purgeInterval = Math.max(1000, Math.min(this.purgeInterval, this.dvrWindowSize / 4));
	}

	public long getCurrentTime()
	{
		return this.currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return this.lastPurgeTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		boolean doPurge = false;
		synchronized (this)
		{
			this.currentDvrTime = currentDvrTime;
			if (this.dvrWindowSize > 0 && currentDvrTime >= this.nextPurgeTime)
			{
				// The next purge is scheduled from the reported time, so a jump forward causes one
				// purge rather than a run of catch-up purges.
				this.nextPurgeTime = currentDvrTime + this.purgeInterval;
				doPurge = true;
			}
		}

		if (doPurge)
			purge(currentDvrTime - this.dvrWindowSize);
	}

	protected void purge(long purgeTime)
	{
		// A cutoff of zero or less means the window has not filled yet.
		if (this.store == null || purgeTime <= 0)
			return;

		IDvrManifest manifest = this.store.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : PURGE_TYPES)
		{
			DvrManifestEntryRange range = getPurgeRange(manifest, type, purgeTime);
			if (range != null)
				group.addRange(range);
		}

		if (group.isEmpty())
			return;

		try
		{
			// through the manager, so that repeater edges get the purge too
			this.store.getDvrManager().purgeManifestEntries(this.store.getStreamName(), group);
			synchronized (this)
			{
				// This is updated only when the manager call returns without throwing.
				this.lastPurgeTime = purgeTime;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPurgeControllerBase.purge: " + e.toString());
		}
	}

	/**
	 * Collects the indices of the leading entries of one type that stopped at or before the
	 * cutoff, and halts at the first entry that stops later. Metadata, time map and codec entries
	 * also halt at the last entry, or at one whose successor starts after the cutoff. For example,
	 * codec entries starting at 0 and 30000 with a cutoff of 40000, both stopped by then: the
	 * first is purged and the second stays in effect. Returns null when no entry qualifies.
	 */
	protected DvrManifestEntryRange getPurgeRange(IDvrManifest manifest, int type, long purgeTime)
	{
		List<DvrManifestEntry> entries = manifest.getRecordedEntries(type);
		int startIndex = -1;
		int endIndex = -1;
		int count = entries.size();
		for (int i = 0; i < count; i++)
		{
			DvrManifestEntry entry = entries.get(i);
			// metadata, codec and time map entries stay while they are the ones in effect
			boolean inEffect = (type == DvrManifestBase.TYPE_ONMETADATA || type == DvrManifestBase.TYPE_TIMEMAP || type == DvrManifestBase.TYPE_CODEC) && (i + 1 >= count || entries.get(i + 1).getStartTimecode() > purgeTime);
			if (entry.getStopTimecode() > purgeTime || inEffect)
				break;
			if (startIndex < 0)
				startIndex = entry.getIndex();
			endIndex = entry.getIndex();
		}
		if (startIndex < 0)
			return null;
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}
}
