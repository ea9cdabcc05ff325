/*
 * Guards a list of data tracks with a lock object. getDataTracks returns a snapshot copy, so
 * callers can iterate it without holding the lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		// Passing a shared lock lets this list be guarded together with the caller's state; null
		// gets a private lock.
		this.lock = lock == null ? new Object() : lock;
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

}
