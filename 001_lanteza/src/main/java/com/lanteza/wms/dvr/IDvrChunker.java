package com.lanteza.wms.dvr;

/**
 * Groups chunks into containers by DVR time.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);

	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);
}
