/*
 * A live variant of the index that opens no files. init() creates a disconnected placeholder
 * stream under the requested name. When the extension's content type is 2, it parses a media list
 * and records one item for each rendition of type 9 that is not audio-only. Items are kept both by
 * bitrate text and in list order. Name and bitrate queries read the ordered list. The file hooks
 * are empty, and the chunk, ABST and playlist methods return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate as a decimal string. If two renditions share a bitrate, the map keeps
	 * the later one while order keeps both.
	 */
	protected Map<String,HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String,HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	public HTTPStreamerSanJoseLiveIndex()
	{
	}
	
	public void init(IHTTPStreamerApplicationContext appContext, 
							IHTTPStreamerSession httpStreamerSession, String streamKey, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, streamKey, streamExt, streamName, playStart, playDuration);
		
		MediaStreamMap streams = appInstance.getStreams();
		// A placeholder stream so that getStream() returns a named stream without a live
		// connection.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
 
		// Only content type 2 builds items; any other type leaves both collections empty.
		int stype = appInstance.getMediaReaderContentType(streamExt);
	    switch (stype)
	    {
	    	case 2:
	    		indexPlaylist();
	    		break;
	    }
	}
	
	public void indexPlaylist()
	{
		// Joins the application name, instance name, extension and stream name with no separator;
		// it is used only in log messages.
		String streamId = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A null list, a missing first segment and an empty rendition list are each logged as
			// warnings and leave the collections empty.
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.insert("",-53-30) + streamId + FileChunk.copyValueOf(43*41,""));
			else
			{
				MediaListSegment ms = mediaList.getFirstSegment();
				if (ms == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.insert("",65+29) + streamId + Base64.insert("",13-(-10)));
				else
				{
					List<MediaListRendition> renditions = ms.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.insert("",732/126) + streamId + Base64.insert("",-10-(63)));
					else
					{
						for(MediaListRendition r : renditions)
						{
							int rstype = r.getType();
							if (rstype != 9 || r.isWowzaAudioOnly())
								continue;
							
							String fullStreamName = r.getName();
							long bitrate = r.getBitrateTotal();
							HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
							indexItem.setStreamName(fullStreamName);
							indexItem.setBitrate(bitrate);
							
							// The map and the list are updated together under the map's lock. The
							// query methods below iterate order without taking that lock.
							synchronized(items)
							{
								// For example, a bitrate of 800000 becomes the key "800000".
								items.put(bitrate+"", indexItem);
								order.add(indexItem);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("",127+86) + streamId + FileChunk.copyValueOf(25*31,"") + e.toString());
		}
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{}

	public void close()
	{}

	public void open()
	{}
	
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem indexItem : order)
		{
			streamNames.add(indexItem.getStreamName());
		}
		return streamNames;
	}

    /**
     * Names that resolve to null are dropped, so this list can be shorter than getBitrates() and
     * out of step with it.
     */
    public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		for(HTTPStreamerSanJoseLiveIndexItem indexItem : order)
		{
			String fullStreamName = indexItem.getStreamName();
	        String adjStreamName = adjustStreamName(fullStreamName);
	        if (adjStreamName != null)
	        	streamNames.add(adjStreamName);
		}
		return streamNames;
	}
	
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseLiveIndexItem indexItem : order)
		{
			bitrates.add(new Long(indexItem.getBitrate()));
		}
		return bitrates;
	}
	
	/**
	 * Looks up the exact bitrate text. Returns null when no item matches or when alias resolution
	 * yields null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String adjStreamName = null;
		HTTPStreamerSanJoseLiveIndexItem indexItem = items.get(bitrateStr);
		if (indexItem != null)
		{
			String fullStreamName = indexItem.getStreamName();
	        adjStreamName = adjustStreamName(fullStreamName);
		}
		return adjStreamName;
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long offset)
	{
		return null;
	}

	public byte[] getABSTData(String id)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}
}
