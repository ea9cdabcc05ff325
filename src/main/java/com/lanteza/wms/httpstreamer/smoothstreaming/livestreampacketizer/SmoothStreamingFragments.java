/*
 * Time-ordered store of fragments for one track, keyed by start timecode in a sorted map so the
 * first and last entries are the oldest and newest. Writers add fragments and call trim to drop
 * old ones; readers ask for spans, timing lists, the newest media info and fragment bytes. Every
 * method touching the map holds one lock object, which getLock exposes so callers can group calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SmoothStreamingFragments
{
	/**
	 * Timecodes here run at 10,000 units per millisecond, so trim multiplies its millisecond
	 * target by this value.
	 */
	public static final long MILLISTOSILVERLIGHT = 10000;

	/**
	 * Evaluates to 20: the byte position in a fragment's first part where getFragmentBytes
	 * overwrites a big-endian 4-byte sequence number.
	 */
	public static final int MFHD_SEQUENCE_OFFSET = 8 + 8 + 4;

	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private String contextStr = "";
	/**
	 * In milliseconds; trim turns the default 50,000 into 500,000,000 timecode units.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			fragments.put(Long.valueOf(startTimecode), fragment);
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public void trim(long lastStartTimecode)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return;
			// The span is measured to the newest fragment's stop time, capped at lastStartTimecode
			// when that is positive.
			long endTime = fragments.lastEntry().getValue().getStopTimecode();
			if (lastStartTimecode > 0)
				endTime = Math.min(endTime, lastStartTimecode);
			long targetDuration = smoothBufferTargetDuration * MILLISTOSILVERLIGHT;

			// Drops the oldest fragment only while the span from the second-oldest start to
			// endTime still reaches the target and more than the minimum count remain. With the
			// default target and 2-second fragments at 0, 2 ... 58 s ending at 60 s, those at 0 to
			// 8 s go, and the loop stops with 10 s first since 60 - 12 = 48 s is short.
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				Map.Entry<Long, SmoothStreamingFragment> first = fragments.firstEntry();
				Map.Entry<Long, SmoothStreamingFragment> second = fragments.higherEntry(first.getKey());
				if (second == null || endTime - second.getKey().longValue() < targetDuration)
					break;
				fragments.remove(first.getKey());
			}
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstEntry().getValue().getStartTimecode();
		}
	}

	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;
			long start = fragments.firstEntry().getValue().getStartTimecode();
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			// The third value spans the newest minFragmentCount fragments, a count below 1 acting
			// as 1: five 2-second fragments from 0 with minFragmentCount 3 give {0, 10, 6}.
			int idx = Math.max(0, list.size() - Math.max(1, minFragmentCount));
			long minDuration = stop - list.get(idx).getStartTimecode();
			return new long[]{start, stop, minDuration};
		}
	}

	public List<long[]> getTimeInfo(long startTime, long stopTime, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int firstIdx = -1;
			for (int i = 0; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				// Selects fragments starting at or after startTime and, unless stopTime is
				// negative, before stopTime.
				if (fragment.getStartTimecode() >= startTime && (stopTime < 0 || fragment.getStartTimecode() < stopTime))
				{
					if (firstIdx < 0)
						firstIdx = i;
					ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
				}
			}
			// With too few matches and more stored, the result becomes the newest minFragmentCount
			// fragments instead: 1 match, 6 stored and a minimum of 4 give the last 4.
			if (ret.size() < minFragmentCount && list.size() > ret.size())
			{
				ret.clear();
				int idx = Math.max(0, list.size() - minFragmentCount);
				for (int i = idx; i < list.size(); i++)
					ret.add(new long[]{list.get(i).getStartTimecode(), list.get(i).getStopTimecode()});
			}
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			// Scans newest first, so the most recent fragment carrying audio info wins.
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoAudio() != null)
					return fragment.getMediaInfoAudio();
			}
		}
		return null;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoVideo() != null)
					return fragment.getMediaInfoVideo();
			}
		}
		return null;
	}

	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean checkExists)
	{
		return getFragmentBytes(timecode, checkExists, 0);
	}

	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean checkExists, int sendSequence)
	{
		SmoothStreamingFragment fragment = null;
		synchronized (lock)
		{
			fragment = fragments.get(Long.valueOf(timecode));
		}
		if (fragment == null)
			return null;
		// Returns the stored list itself, not a copy.
		if (checkExists)
			return fragment.getFragmentList();

		RTPPacketFragmentList source = fragment.getFragmentList();
		RTPPacketFragmentList ret = new RTPPacketFragmentList();
		List<RTPPacketFragment> parts = source.getFragments();
		for (int i = 0; i < parts.size(); i++)
		{
			RTPPacketFragment part = parts.get(i);
			// The first part is copied before patching because parts are shared with the stored
			// fragment, and patching in place would change the bytes every other reader gets;
			// sendSequence 258 writes 00 00 01 02 at bytes 20 to 23. A part shorter than 24 bytes,
			// or sendSequence 0, passes through unchanged.
			if (i == 0 && sendSequence > 0 && part.getLen() >= MFHD_SEQUENCE_OFFSET + 4)
			{
				byte[] header = new byte[part.getLen()];
				System.arraycopy(part.getBuffer(), part.getOffset(), header, 0, part.getLen());
				header[MFHD_SEQUENCE_OFFSET] = (byte)((sendSequence >> 24) & 0xFF);
				header[MFHD_SEQUENCE_OFFSET + 1] = (byte)((sendSequence >> 16) & 0xFF);
				header[MFHD_SEQUENCE_OFFSET + 2] = (byte)((sendSequence >> 8) & 0xFF);
				header[MFHD_SEQUENCE_OFFSET + 3] = (byte)(sendSequence & 0xFF);
				ret.addPacketFragment(new RTPPacketFragment(header, 0, header.length));
			}
			else
				ret.addPacketFragment(part);
		}
		ret.setStartTime(fragment.getStartTimecode());
		ret.setDuration(fragment.getDuration());
		return ret;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

}
