/*
 * Models one client's Smooth Streaming HTTP session. It caches opened index objects keyed by base
 * file path and holds an optional live playlist reference. getIndex builds, opens and indexes an
 * index on the first request for a path, then reuses it on later requests. shutdown closes and
 * forgets every cached index before the base shutdown runs. Validated sessions then log a
 * disconnect event.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * Every read and write of this map synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		this.connectionHolder.setConnectionType(3);
		this.setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING);
		this.setSessionTimeout(50000);
	}

	/**
	 * Values are copied and the map cleared under the lock, but close runs outside it. Slow closes
	 * therefore do not block threads calling getIndex or containsIndex.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex index : indexList)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown, and a later getIndex finds an empty map.
		closeIndexes();
		
		super.shutdown();
		
		// The disconnect entry is written only for validated sessions. Logging values are filled
		// in just for this entry and cleared right after it.
		if (this.isValidated())
		{
			this.updateLoggingValues();			
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, FileChunk.copyValueOf(115 + 68, ""), "disconnect", 200,
					this.getSessionId());		
			this.clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String basePath)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(basePath);
		}
	}

	/**
	 * Returns the cached index for baseFilePath, or builds one. The lock is held through the whole
	 * build, so concurrent calls for the same path create only one index. Calls for any path wait
	 * meanwhile. Returns null when building fails.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext streamerContext, String basePath,
			String baseFilePath, long expireStartTime, long rangeLength)
	{
		IApplicationInstance appInstance = streamerContext.getAppInstance();

		IHTTPStreamerSmoothStreamerIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(baseFilePath);
			if (index == null)
			{
				boolean isValid = false;
				try
				{
					// The index class is chosen from basePath's content type, while the cache key
					// is baseFilePath.
					int mrctype = appInstance.getMediaReaderContentType(basePath);

					// content type 2 is a SMIL playlist
					if(mrctype==2)
					{
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					}
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();

					// The index goes into the map only after init, open and indexFile all succeed.
					// A failure leaves no entry, so the next call tries again.
					index.init(httpSession, streamerContext, basePath, baseFilePath, expireStartTime, rangeLength);
					index.open();
					index.indexFile();

					indexes.put(baseFilePath, index);
					isValid = true;
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.insert("", 34 - -59) + ex.toString());
					ex.printStackTrace();
				}
				// A partly built index is closed, errors from close are ignored, and the caller
				// receives null.
				if (!isValid)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception ex)
					{
					}
					index = null;
				}
			}
		}

		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds this protocol's value to the global log values after the base class sets its own.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -17 - -45), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList rtpPacketFragmentList)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList rtpPacketFragmentList)
	{

	}
}
