/*
 * Outcome of IMediaReader.seek: the requested timecode, the timecode and stream position found, an
 * optional separate video timecode and position, and a seek type and flags.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * -1 means no video timecode has been recorded.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int seekType = 0;
	private int seekFlags = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		// Because the result starts at the search value, a reader that never calls setResults
		// reports the requested timecode unchanged.
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Leaves the video fields alone; they change only through their own setters.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int seekType, int seekFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.seekType = seekType;
		this.seekFlags = seekFlags;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return this.resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return this.resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return this.streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return this.videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

}
