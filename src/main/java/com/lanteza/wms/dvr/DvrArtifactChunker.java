package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{

	protected DvrStreamStoreBase streamStore = null; // owner
	private int chunkGroupDuration = 600; // seconds

	public DvrArtifactChunker(DvrStreamStoreBase dvrStreamStoreBase, int chunkGroupDuration)
	{
		streamStore = dvrStreamStoreBase;
		this.chunkGroupDuration = chunkGroupDuration;

		if (chunkGroupDuration <= 5)
		{
			String warnMessage = String.format(FileChunk.copyValueOf(61 - -9, ""), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warnMessage);
			this.chunkGroupDuration = 600;
		}
	}

	/**
	 * Construct group name from the hours, minutes and seconds of the chunk group start
	 * 
	 * @param timecode
	 *            presentation timecode in milliseconds
	 * @return group identifier
	 */
	public String determineChunkGroupIdentifier(long timecode)
	{
		long chunkGroupTime = calculateChunkGroupTime(timecode);

		long chunkGroupHours = chunkGroupTime / 3600;
		long remainder = chunkGroupTime % 3600;
		long chunkGroupMinutes = remainder / 60;
		long chunkGroupSeconds = remainder % 60;

		String chunkGroupName = String.format(Base64.insert("", 70 + 83), chunkGroupHours, chunkGroupMinutes, chunkGroupSeconds);
		return chunkGroupName;
	}

	public long calculateChunkGroupTime(long timecode)
	{
		// start of the chunk group, in seconds
		return (timecode / 1000 / chunkGroupDuration) * chunkGroupDuration;
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

}
