/*
 * Holds repeater items in arrival order, each stamped with the next sequence number. Readers fetch
 * everything from a given sequence onward, and trim removes whole leading fragments once the later
 * data covers a target duration.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingRepeaterList
{
	/**
	 * Scales targetDuration into the timecode units used by trim, so a duration of 2 becomes
	 * 20000.
	 */
	public static final long MILLISTOSILVERLIGHT = 10000;

	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	private long nextSequence = 0;
	private Object lock = null;
	private int type = 0;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public synchronized void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		// Sequence numbers increase by one per item, and trim removes only from the front, so item
		// position equals sequence minus the first item's sequence.
		item.setSequence(nextSequence++);
		items.add(item);
	}

	/**
	 * Returns -1 when the list is empty.
	 */
	public synchronized long getRepeaterLastSeqence()
	{
		if (items.isEmpty())
			return -1;
		return items.get(items.size() - 1).getSequence();
	}

	public synchronized void getRepeaterItems(List<SmoothStreamingRepeaterHolder> itemsOut, long sequence)
	{
		if (items.isEmpty())
			return;
		if (sequence < 0)
		{
			itemsOut.addAll(items);
			return;
		}
		// The requested sequence is included in the result. For example, with a first sequence of
		// 10, a request for 13 starts at position 3. A request below the first sequence starts at
		// 0, and one past the last sequence adds nothing.
		int idxStart = (int)(sequence - items.get(0).getSequence());
		if (idxStart < 0)
			idxStart = 0;
		for (int i = idxStart; i < items.size(); i++)
			itemsOut.add(items.get(i));
	}

	/**
	 * Example: fragment starts at 0, 20000, 40000 and 60000, minFragmentCount 2, targetDuration 2
	 * (target 20000), and lastStartTimecode 60000. The first drop happens because 60000 - 20000 ≥
	 * 20000, and the second because 60000 - 40000 ≥ 20000. The loop then stops because only two
	 * starts remain, so items before the start at 40000 are removed.
	 */
	public synchronized void trim(int minFragmentCount, int targetDuration, long lastStartTimecode)
	{
		// A negative last timecode means no trimming happens.
		if (lastStartTimecode < 0)
			return;
		long target = targetDuration * MILLISTOSILVERLIGHT;

		List<Long> fragmentStarts = new ArrayList<Long>();
		for (SmoothStreamingRepeaterHolder item : items)
		{
			if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
				fragmentStarts.add(Long.valueOf(item.getStartTime()));
		}

		int dropCount = 0;
		while (fragmentStarts.size() - dropCount > minFragmentCount)
		{
			// A fragment is dropped only while the next fragment's start is still at least target
			// behind lastStartTimecode. When no next start exists, which is possible only when
			// minFragmentCount is below 1, the current start is compared instead.
			long nextStart = fragmentStarts.get(dropCount + 1 < fragmentStarts.size() ? dropCount + 1 : dropCount).longValue();
			if (lastStartTimecode - nextStart < target)
				break;
			dropCount++;
		}
		if (dropCount <= 0)
			return;

		long keepFrom = fragmentStarts.get(dropCount).longValue();
		// Removes every item, of any kind, ahead of the first start item at or after keepFrom.
		while (!items.isEmpty())
		{
			SmoothStreamingRepeaterHolder item = items.get(0);
			if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START && item.getStartTime() >= keepFrom)
				break;
			items.remove(0);
		}
	}
}
