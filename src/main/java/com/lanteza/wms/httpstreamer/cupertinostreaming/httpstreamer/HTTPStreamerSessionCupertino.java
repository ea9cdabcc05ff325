/*
 * HTTP streaming session for the Cupertino protocol that caches one index per stream name and
 * tracks how far the client has played. getIndex returns a cached index or builds one, choosing a
 * playlist or file index by the reader content type. It then runs init, open and indexFile, with a
 * VOD listener notification after each step. Only a fully built index is cached, and a failed one
 * is closed. shutdown closes every cached index before the base session shuts down. The two log
 * methods move the stream position to the end of each served chunk while holding the base lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by stream name, and guarded by synchronizing on the map itself.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged, or -1 before the first. It is used to detect
	 * chunks that are not consecutive.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		// Connection type 2 and a session timeout of 20000 are fixed for this protocol.
		connectionHolder.setConnectionType(2);
		setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// The map is copied and cleared under the lock and the indexes are closed outside it, so
		// slow close calls never hold the map lock.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : indexList)
			closeIndex(index);
	}

	private static void closeIndex(IHTTPStreamerCupertinoIndex index)
	{
		try
		{
			IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
			// Only the Cupertino context notifies VOD listeners, which get onDestroy before the
			// index closes. Errors are logged and swallowed, so one failing index does not stop
			// the rest from closing.
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(index);
			index.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.closeIndex: " + e.toString());
		}
	}

	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();
		// A disconnect is logged only for sessions that passed validation. The logging values are
		// filled just for that call and cleared afterwards.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, WMSLoggerIDs.CAT_session, WMSLoggerIDs.EVT_disconnect, 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Resolves the name under the application's storage path, or as given when there is none. If
	 * that file is absent, it retries with "." plus streamExt appended, unless the name already
	 * ends that way. For example, name clip with ext mp4 tries clip and then clip.mp4.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null || resolvedName == null)
			return false;

		String storagePath = appInstance.getStreamStoragePath();
		File file = storagePath == null ? new File(resolvedName) : new File(storagePath, resolvedName);
		if (file.exists())
			return true;
		if (streamExt != null && !resolvedName.endsWith("." + streamExt))
		{
			File extFile = storagePath == null ? new File(resolvedName + "." + streamExt) : new File(storagePath, resolvedName + "." + streamExt);
			if (extFile.exists())
				return true;
		}
		return false;
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		synchronized (indexes)
		{
			index = indexes.get(streamName);
		}
		if (index != null)
			return index;

		HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer ? (HTTPStreamerApplicationContextCupertinoStreamer)appContext : null;
		// The server side's ip:port is passed to every listener call. It is null when there is no
		// session.
		String socketHostPort = httpSession == null ? null : httpSession.getServerIp() + ":" + httpSession.getServerPort();

		boolean success = false;
		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			// Content type 2 selects the playlist-backed index. Any other value uses the file
			// index.
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnCreate(index, appContext, httpSession, streamName, socketHostPort, null);

			index.init(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnInit(index, appContext, httpSession, streamName, socketHostPort, null);

			index.open();
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnOpen(index, appContext, httpSession, streamName, socketHostPort, null);

			index.indexFile(httpSession);
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnIndex(index, appContext, httpSession, streamName, socketHostPort, null);

			// The index is cached only after indexFile and its listener call have both succeeded.
			synchronized (indexes)
			{
				indexes.put(streamName, index);
			}
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
		}

		// An exception from any step or listener closes the half-built index, which also sends
		// onDestroy, and null is returned.
		if (!success)
		{
			if (index != null)
				closeIndex(index);
			index = null;
		}

		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				// The live position is the chunk's end, its start timecode plus its duration.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				// When chunks are not consecutive, for example last 4 then 9, the position is
				// first set to chunk 9's start and then moved to its end, as for any chunk.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
					setStreamPosition(startTimecode);
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode + chunk.getDuration());
			}
		}
	}
}
