package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The sparse data (text/metadata) tracks of a live Smooth Streaming manifest.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock == null ? new Object() : lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized (lock)
		{
			return new ArrayList<SmoothStreamingDataTrack>(dataTracks);
		}
	}

	public int getDataTrackCount()
	{
		synchronized (lock)
		{
			return dataTracks.size();
		}
	}

	public void addDataTrack(SmoothStreamingDataTrack dataTrack)
	{
		synchronized (lock)
		{
			dataTracks.add(dataTrack);
		}
	}

	public SmoothStreamingDataTrack getDataTrack(String name)
	{
		synchronized (lock)
		{
			for (SmoothStreamingDataTrack dataTrack : dataTracks)
			{
				if (name == null ? dataTrack.getName() == null : name.equals(dataTrack.getName()))
					return dataTrack;
			}
		}
		return null;
	}

	public boolean removeDataTrack(SmoothStreamingDataTrack dataTrack)
	{
		synchronized (lock)
		{
			return dataTracks.remove(dataTrack);
		}
	}
}
