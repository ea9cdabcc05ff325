/*
 * Public-field record of a fragment being assembled: start time, duration, id, size, collected
 * frames, audio and video media info, and PlayReady sample data.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingPendingFragment
{
	/**
	 * Starts at -1 rather than 0, so a real start time of zero can be told apart from no start set
	 * yet.
	 */
	public long startTime = -1;
	public long duration = 0;
	public long fragmentId = 0;
	public int size = 0;
	public List<SmoothStreamingMediaPacket> frames = new ArrayList<SmoothStreamingMediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
