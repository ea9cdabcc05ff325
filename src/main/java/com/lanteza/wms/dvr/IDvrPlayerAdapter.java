/*
 * Contract for the DVR playback side over HTTP. It picks a stream version from variant parameters
 * and a path, checks whether a playlist is ready, computes a bitrate per media type and start
 * time, and builds a DvrPlaylistRequest for one store or several. It also has a debug flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager manager, Map<String, String> variantParams, String relPath);

	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);

	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTimeMS);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore, Map<String, String> params);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> streamStores, Map<String, String> params);

	public boolean isDebug();

	public void setDebug(boolean debugLog);
}
