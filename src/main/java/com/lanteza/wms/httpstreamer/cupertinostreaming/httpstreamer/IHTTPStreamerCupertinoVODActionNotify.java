/*
 * Listener for the lifecycle of a VOD index and for chunk filling. HTTPStreamerSessionCupertino
 * asks the Cupertino application context to fire onCreate right after the index is constructed. It
 * then fires onInit, onOpen and onIndex after the matching setup steps. These calls pass the
 * stream name as vodPlaylist, the server ip:port, and null for versionStr. onDestroy comes before
 * an index is closed. onFillChunkStart and onFillChunkEnd bracket the filling of one chunk for an
 * index item.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String vodPlaylist, String socketHostPort, String versionStr);

	public void onInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String vodPlaylist, String socketHostPort, String versionStr);

	public void onOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String vodPlaylist, String socketHostPort, String versionStr);

	public void onIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String vodPlaylist, String socketHostPort, String versionStr);

	public void onFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isReset);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isReset);

	public void onDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex);
}
