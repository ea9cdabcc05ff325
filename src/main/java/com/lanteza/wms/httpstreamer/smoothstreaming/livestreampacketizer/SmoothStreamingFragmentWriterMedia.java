/*
 * Mutable per-track writer state in public fields: queued packets, timing values, sequence number
 * and track id, a UUID flag, read-ahead start times and durations, and optional sample data.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingFragmentWriterMedia
{
	public List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>();
	public long lastTimecode = 0;
	public long timescale = 1;
	public long startTimecode = 0;
	public long duration = 0;
	public int sequenceNumber = 1;
	public int trackId = 1;
	public boolean writeUUID = true;
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	public PlayReadySampleData playReadySampleData = null;
}
