package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of a VOD Smooth Streaming index: start time and end time (100ns units; endTimecode -1 when unknown),
 * plus the sample range the media reader uses to build it.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;

}
