/*
 * Collects byte-array slices in the order they are added and keeps a running byte total, so they
 * can be joined into one contiguous array. Start time and duration are carried alongside but play
 * no part in the joining.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Sum of getLen() for every fragment added through addPacketFragment. It is not recomputed if
	 * a fragment's length changes later or if the list returned by getFragments is edited
	 * directly.
	 */
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public RTPPacketFragmentList()
	{
	}

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		if (fragment == null)
			return;
		this.fragments.add(fragment);
		this.size += fragment.getLen();
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		for (RTPPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<RTPPacketFragment> getFragments()
	{
		return this.fragments;
	}

	public List<RTPPacketFragment> getFragmentsInternal()
	{
		return this.fragments;
	}

	public int size()
	{
		return this.size;
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public byte[] toByteArray()
	{
		// Allocates exactly size bytes and copies each fragment at the running position, e.g.
		// lengths 3 and 5 fill bytes 0-2 and then 3-7.
		byte[] ret = new byte[this.size];
		int pos = 0;
		for (RTPPacketFragment fragment : this.fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
