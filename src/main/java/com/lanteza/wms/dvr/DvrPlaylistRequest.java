/*
 * Holds a playlist's start and end times. An end of 0 or less marks the request as live and
 * open-ended. isLiveRequest is the negation of hasSpecifiedEnd, so the two always agree.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	/**
	 * Both times default to 0, so a new request is live from time 0 until an end above zero is
	 * set.
	 */
	private long playlistStart = 0;
	private long playlistEnd   = 0;

	/**
	 * @param playlistStart
	 *            the playlistStart to set
	 */
	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	/**
	 * @return the playlistStart
	 */
	public long getPlaylistStart()
	{
		return playlistStart;
	}

	/**
	 * @param playlistEnd
	 *            the playlistEnd to set
	 */
	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	/**
	 * @return the playlistEnd
	 */
	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		return (playlistEnd > 0);
	}

	public String toString()
	{
		// The label is chosen by isLiveRequest, and both raw times are printed after it.
		String invokedAt        = isLiveRequest()?FileChunk.copyValueOf(19 - 4, ""):Base64.insert("", 221 / 39);
		String playlistStartStr = String.format(Base64.insert("", -34 - 33),invokedAt,this.playlistStart,this.playlistEnd);

		return playlistStartStr;
	}
}
