/*
 * Holds one client's streaming session: a map from stream name to an opened index, where each
 * index is created and indexed on first request and every index is closed on shutdown. Live and
 * on-demand indexes go through the same init, open and indexFile order, and any failure closes the
 * partly built index and yields null. Logging a chunk moves the session's stream position to the
 * chunk's end, and a break in on-demand chunk numbers is logged as a seek. A set of request ids
 * records which requests have already been seen.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by stream name in getIndex and getIndexLive.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Stays -1 until the first on-demand chunk is logged, so the first chunk is never treated as a
	 * seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> abstRequestIds = new HashSet<String>();

    public HTTPStreamerSessionSanJose()
    {
    	super();
    	connectionHolder.setConnectionType(4);
    	setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING);
    	setSessionTimeout(20000);
    }
    
    private final void closeIndexes()
    {
    	// Copies and clears the map while holding its lock, then closes each index outside the
    	// lock, so a slow close does not hold the lock and later lookups find an empty map.
    	List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
    	
    	synchronized(indexes)
        {
    		indexList.addAll(indexes.values());
    		indexes.clear();
        }
    	
    	for(IHTTPStreamerSanJoseIndex index : indexList)
    	{
    		index.close();
    	}
    }

    @Override
	public void shutdown()
    {
        // Indexes are closed before the base shutdown; the disconnect event is logged only for
        // validated sessions, with logging values set just for that call.
        closeIndexes();
    	super.shutdown();
		if (isValidated())
		{
	    	updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.insert("", 102 + 55), "disconnect", 200, getSessionId());
	    	clearLoggingValues();
		}
    }
        
	public boolean containsIndex(String urlId)
	{
		return indexes.containsKey(urlId);
	}

	/**
	 * Static, so it builds a live index without touching any session map; on any failure it closes
	 * what was created and returns null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String uriPath, String queryStr, String streamName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean success = false;

		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(httpContext, httpSession, uriPath, queryStr, streamName, 0, -1);
			index.open();
			index.indexFile(httpSession);
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.copyValueOf(80 + 56, "") + e.toString());
		}
		if (!success)
		{
			// Errors from closing a failed index are ignored, since null is returned either way.
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e2)
			{
			}
			index = null;
		}
		
		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String uriPath, String queryStr, String streamName)
	{
		IHTTPStreamerSanJoseIndex index = null;

		// Returns the cached index for the stream name if there is one; otherwise builds one and
		// caches it only on success, so a failed attempt is tried again on the next call.
		index = indexes.get(streamName);
		if (index == null)
		{
			index = createIndexLive(httpContext, httpSession, uriPath, queryStr, streamName);

			if (index != null)
				indexes.put(streamName, index);
		}
		
		return index;
	}
	
	/**
	 * playStart and playLength take effect only when the index is first built; an index already
	 * cached for the stream name is returned whatever values are passed.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String uriPath, String queryStr, String streamName, long playStart, long playLength)
    {
		IHTTPStreamerSanJoseIndex index = null;
		httpContext.getAppInstance();
		
		index = indexes.get(streamName);
		if (index == null)
		{
			boolean success = false;
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(httpContext, httpSession, uriPath, queryStr, streamName, playStart, playLength);
				index.open();
				index.indexFile(httpSession);
				// Added to the map only after indexFile returns, so an index that failed is never
				// cached.
				indexes.put(streamName, index);
				success = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.insert("", 797 / 211) + e.toString());
			}
			
            if (!success)
            {
                try
                {
                	if (index != null)
                		index.close();
                }
                catch(Exception e){}
                index = null;
            }
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a protocol label under a global log key on top of the base values.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(9 + 40, ""), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// A live chunk moves the position to its end timecode, e.g. start 60000 with
				// duration 10000 gives 70000.
				setStreamPosition(startTimecode + duration);
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// Any chunk index other than the previous one plus one counts as a jump: the
				// position is first set to the chunk start and a seek event is logged. E.g. after
				// chunk 4, chunk 5 is sequential, but chunk 9 or a repeated chunk 4 is logged as a
				// seek.
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex + 1)
					{
						setStreamPosition(startTimecode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(948 / 234, ""), "seek", 200, stream.getName());
					}
				}
				
				lastChunkIndex = chunkIndex;
				// In every case the position ends at the chunk's end timecode.
				setStreamPosition(startTimecode + duration);
			}
		}
	}

    /**
     * Only checks; ids are recorded by addFirstABSTRequest, so an id keeps reporting true until
     * that is called.
     */
    public boolean isFirstABSTRequest(String id)
    {
    	synchronized(abstRequestIds)
    	{
        	return !abstRequestIds.contains(id);
    	}
    }

    public void addFirstABSTRequest(String id)
    {
    	synchronized(abstRequestIds)
    	{
        	abstRequestIds.add(id);
    	}
    }
}
