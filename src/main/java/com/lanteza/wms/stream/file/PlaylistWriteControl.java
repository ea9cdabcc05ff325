/*
 * Holds the options for a write pass: a maximum timecode, a bit mask choosing which video frame
 * types pass, two audio flags and a chunk size. testVideoFrame applies the mask to a frame's first
 * byte. reset restores the defaults of every field except the chunk size.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	/**
	 * All three frame-type bits are set, so frames of types 1 to 3 all pass.
	 */
	public static final int VIDEOFILTER_ALL = 7;

	private long maxTC = 0;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	public void reset()
	{
		this.maxTC = 0;
		this.videoFilter = VIDEOFILTER_ALL;
		this.audioFilter = false;
		this.skipAudio = false;
	}

	public long getMaxTC()
	{
		return this.maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return this.videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean testVideoFrame(int firstByte)
	{
		// Bits 4-5 of the first byte give the frame type; e.g. 0x27 & 0x30 = 0x20, and shifting
		// right by 4 gives 2.
		int frameType = (firstByte & 0x30) >> 4;
		// The masked value can only be 0 to 3, so only type 0 reaches here, and it always passes.
		if (frameType < 1 || frameType > 3)
			return true;
		// Type n maps to bit n-1. With filter 1 only type 1 passes, and type 2 tests bit 0x02 and
		// gives false.
		return (this.videoFilter & (0x01 << (frameType - 1))) != 0;
	}

	public boolean isAudioFilter()
	{
		return this.audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return this.skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return this.chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
