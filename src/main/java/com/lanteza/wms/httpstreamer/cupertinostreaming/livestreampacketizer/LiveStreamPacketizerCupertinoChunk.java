/*
 * Collects the output of one media chunk as an ordered list of byte blocks with a running byte
 * total, alongside counters, timing, encryption and codec settings filled in by the chunker. Only
 * the block-list methods are synchronized; the other fields are plain fields read and written
 * without locking.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	/**
	 * dataSize counts source packet bytes that callers report through incDataSize, unlike size,
	 * which counts the output bytes held in blocks.
	 */
	private int dataSize = 0;
	private int audioCount = 0;
	private int videoCount = 0;
	/**
	 * Counters start at zero and only grow, except audioCount, which setAudioCount can overwrite.
	 */
	private int videoKeyCount = 0;
	private boolean cacheable = true;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private int streamMode = 0;
	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Null or empty buffers are skipped; the buffer is kept by reference as a slice, and size
	 * grows by len.
	 */
	public synchronized void addBlock(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len <= 0)
			return;
		this.blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		this.size += len;
	}

	/**
	 * Returns the list itself, so changes made through it are not reflected in size until
	 * setBlockList recomputes it.
	 */
	public synchronized List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return this.blockList;
	}

	/**
	 * Replaces the list and recomputes size as the sum of the block lengths; a null list throws
	 * while summing.
	 */
	public synchronized void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		int newSize = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public synchronized int getBlockCount()
	{
		return this.blockList.size();
	}

	public synchronized int getSize()
	{
		return this.size;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
