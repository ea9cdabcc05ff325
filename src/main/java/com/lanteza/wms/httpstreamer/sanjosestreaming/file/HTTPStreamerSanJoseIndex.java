/*
 * Builds and serves a per-session index of one or more renditions of a stream for San Jose HTTP
 * streaming. init sets up a disconnected media stream, then either expands a media-list playlist
 * into one index item per eligible rendition or creates a single item for the named file. The
 * `order` list keeps items in insertion order, and `items` maps a bitrate string to its item.
 * Callers index, open and close all items together, then ask for per-item ABST bytes, the playlist
 * text or media chunks chosen by bitrate and timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{	
	/**
	 * Keys are a rendition's total bitrate as a decimal string, so 800000 becomes "800000"; only
	 * indexPlaylist fills this map, so a single-file index leaves it empty. A second rendition
	 * with the same bitrate replaces the first here while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Insertion order of every item; it drives playlist numbering and every per-item loop, and its
	 * size decides whether bitrate lookups use the map at all.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
	}
	
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamName, String streamExt, long playStart, long playDuration)
	{
		// Runs before anything below reads the inherited fields such as appInstance, streamName
		// and streamExt.
		super.init(httpStreamerApplicationContext, httpStreamerSession, streamPath, streamName, streamExt, playStart, playDuration);
		
		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream registered against the application's stream map with fresh, empty
		// properties, named from the extension and stream name.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0D, -1.0D, 1);
		
		// content type 2 is a playlist (media list)
		if (appInstance.getMediaReaderContentType(streamName) == 2)
			indexPlaylist();
		else
		{
			// Single-file path: the item's name is the stream name and extension joined with no
			// separator, and it takes the session's play window.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamName+streamExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			
			// The lock on items guards both collections; this item goes into order only, so
			// lookups rely on the one-item branch rather than a bitrate key.
			synchronized(items)
			{
				order.add(item);				
			}
		}
	}
	
	/**
	 * Names exactly as stored on each item, one per item in order, with no adjustment.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		
		for(HTTPStreamerSanJoseIndexItem io : order)
		{
			names.add(io.getStreamName());
		}
		
		return names;	
	}

	/**
	 * Null results from adjustStreamName are dropped, so this list can be shorter than order and
	 * its positions may not line up with getBitrates.
	 */
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		
		for(HTTPStreamerSanJoseIndexItem io : order)
		{
			String streamName = adjustStreamName(io.getStreamName());
			if (streamName != null)
				names.add(streamName);
		}
		
		return names;		
	}
	
	/**
	 * One entry per item in order; the single-file item never has setBitrate called on it here.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		
		for(HTTPStreamerSanJoseIndexItem io : order)
		{
			bitrates.add(io.getBitrate());
		}
		
		return bitrates;		
	}

	/**
	 * Exact string match against the map key; null when no item has that key or when the adjusted
	 * name is null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
    	HTTPStreamerSanJoseIndexItem item = items.get(bitrateStr);
    	if (item != null)
    		streamName = adjustStreamName(item.getStreamName());

    	return streamName;
	}
	
	public void indexPlaylist()
	{
    	// Only used to give log messages context.
    	String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
    	
    	try
    	{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
	    	// Each early failure (no list, no first segment, no renditions) logs a warning and
	    	// leaves order empty, so later ABST, playlist and chunk requests find no item.
	    	if (mediaList == null)
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", -32 - -41)+contextStr+FileChunk.copyValueOf(11 + 37, ""));
	    	else
	    	{
	    		MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	    		if(mediaListSegment == null)
	    			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", -24 + 125)+contextStr+FileChunk.copyValueOf(15 + 87, ""));
	    		else
	    		{
		    		List<MediaListRendition> renditions = mediaListSegment.getRenditions();
	
		    		if (renditions.size() <= 0)
		    			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 9 - -39)+contextStr+Base64.insert("", 419 / 113));
		    		else
		    		{
			    		// Each accepted rendition becomes one item that resolves play aliases and
			    		// shares the session's play start and duration.
			    		for(MediaListRendition rendition : renditions)
			    		{
			    			// only renditions of type 9 that are not audio-only are indexed
			    			if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
			    				continue;
			    			
			    			String streamNameRaw = rendition.getName();
			    			long bitrate = rendition.getBitrateTotal();
			
			    			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			    			item.setStreamName(streamNameRaw);
			    			item.setBitrate(bitrate);
			    			item.setResolvePlayAlias(true);
			    			
			    			item.setPlayStart(getPlayStart());
			    			item.setPlayDuration(getPlayDuration());
			    			
			    			synchronized(items)
			    			{
			    				// String concatenation turns the long bitrate into the map key,
			    				// matching what getABSTData(String) and getChunk look up.
			    				items.put(bitrate+"", item);				
			    				order.add(item);				
			    			}
			    		}	
		    		}
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
			// Any exception ends indexing; items already added before the failure stay in both
			// collections.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 61 * 57)+contextStr+FileChunk.copyValueOf(19 * 7, "")+e.toString());
    	}
    	
	}
	
	/**
	 * A failure on one item is logged and the loop moves on, so the remaining items are still
	 * indexed.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
	    	String contextStr = appInstance.getContextStr()+""+item.getStreamName();
	    	
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.copyValueOf(-62 - -57, "")+contextStr+FileChunk.copyValueOf(58 - 55, "")+e.toString());
			}
			
		}
	}
	
	/**
	 * Closes each item independently; one failure is logged and does not stop the others.
	 */
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
	    	String contextStr = appInstance.getContextStr()+""+item.getStreamName();
	    	
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.copyValueOf(12 - -6, "")+contextStr+Base64.insert("", 17 * 57)+e.toString());
			}
		}
	}
	
	/**
	 * Opens each item independently with the same log-and-continue handling as close.
	 */
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
	    	String contextStr = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.copyValueOf(57 * 25, "")+contextStr+Base64.insert("", 56 + 44)+e.toString());
			}
		}
	}

	/**
	 * With one item the bitrate string is ignored; with several it must match a key exactly, e.g.
	 * "500000" missing from items gives null; an empty order also gives null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		
		byte[] abst = null;

		HTTPStreamerSanJoseIndexItem item = null;
		
		if (order.size() == 1)
			item = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			item = items.get(bitrateStr);
		
		if (item != null)
			abst = getABSTData(item);
		
		return abst;
	}

	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		// Calls the no-argument init before reading any item data, as the other public readers do.
		init();
		
		byte[] retVal = null;
		
		if(item != null)
		{
			SanJoseRandomAccessBuffer sb = null;
			int  currentIndex;
		
			try 
			{ 
				// An item with no index entries yields null and no buffer is built.
				int itemCount = item.getIndexCount();
				if (itemCount > 0)
				{
					// Sizes the buffer: the fixed fields add up to 88 bytes, plus each string's
					// ABST length, plus 16 bytes per entry, e.g. 10 entries give 248 bytes before
					// string lengths.
					int dataLength = 8;//base
					dataLength += 4;
					dataLength += 4;
					dataLength += 1;
					dataLength += 4;
					dataLength += 8;
					dataLength += 8;
					
					String serverBaseURL = ""; //(not currently implemented)
					String qualityURL = ""; //(not currently implemented)
					String dr = ""; //(not currently implemented)
					String drm = ""; //(not currently implemented)
					int    qualityEntryCount = 1;
					
					dataLength += SanJoseUtilities.getABSTStringLength(serverBaseURL);
					dataLength += 1;
					dataLength += 1;
					dataLength += 1;
					dataLength += SanJoseUtilities.getABSTStringLength(qualityURL);
					dataLength += SanJoseUtilities.getABSTStringLength(dr);
					dataLength += SanJoseUtilities.getABSTStringLength(drm);
					dataLength += 1;
					dataLength += 8;
					dataLength += 4;
					dataLength += 1;
					
					String movieIdentifier = ""; //(not currently implemented)
					dataLength += SanJoseUtilities.getABSTStringLength(movieIdentifier);
	
					dataLength += 4;
					dataLength += qualityEntryCount*8;
					
					dataLength += 1;
					dataLength += 8;
					dataLength += 4;
					dataLength += 4;
					dataLength++;
	
					String theMetadata = ""; //(not currently implemented)
					dataLength += SanJoseUtilities.getABSTStringLength(theMetadata);
					
					dataLength += 4; //no. of seg tables
					dataLength += itemCount*16;
	
					sb = new SanJoseRandomAccessBuffer(dataLength);
	
					byte[] b = new byte[4];
					byte[] bb = new byte[8];
					// Start of the outer atom; four zero bytes reserve its size field until
					// writeAtomSize(fp1) runs at the end.
					long fp1 = sb.getFilePointer();
					long fp2;
					sb.write(b); //atom size
					sb.write(FileChunk.copyValueOf(804 / 175, "").getBytes());
					BufferUtils.longToByteArray(1, b, 0, 1);
					sb.write(b,0,1); //ver
					BufferUtils.longToByteArray(0, b, 0, 3);
					sb.write(b,0,3); //flags
					BufferUtils.intToByteArray(1,b,0,4);
					sb.write(b); //bootstrap version
	
					int Profile = 0;
					int Live = 0;
					int Update = 0; 
	
					// Profile sits in the top bits (shifted by 6), 0x20 marks live and 0x01 marks
					// update; with all three zero the byte is 0, while Profile 1 and Live 1 would
					// give 64 + 32 = 96.
					BufferUtils.intToByteArray((Profile << 6) + (Live != 0 ? 0x20 : 0) + (Update != 0 ? 0x01 : 0), b, 0, 1);
					sb.write(b,0,1); //bootstrap flags
					// A timescale of 1000 units per second applies to the timecodes written below.
					BufferUtils.longToByteArray(1000,bb,0,4);
					sb.write(bb,0,4); //time scale
	
					// Current media time is the stop timecode of the last index entry.
					long sampleTimecode = item.getIndexItem(itemCount-1).getStopTimecode();					
					
					BufferUtils.longToByteArray(sampleTimecode, bb, 0, 8);
					sb.write(bb); //current media time
					BufferUtils.longToByteArray(0L, bb, 0, 8);
					sb.write(bb); //sm pts
					sb.write(serverBaseURL.getBytes());sb.write(0);
					sb.write(1);
					sb.write(0);
					sb.write(1);
					sb.write(qualityURL.getBytes()); sb.write(0);
					sb.write(dr.getBytes());sb.write(0);
					sb.write(drm.getBytes());sb.write(0);
					sb.write(1);
	
					// Start of the first nested atom; whatever b holds is only a placeholder for
					// the size written by writeAtomSize(fp2).
					fp2 = sb.getFilePointer();
					sb.write(b); //atom size
					sb.write(FileChunk.copyValueOf(-23 - 29, "").getBytes());
					BufferUtils.longToByteArray(1, b, 0, 1);
	
					sb.write(b,0,1); //ver
					BufferUtils.longToByteArray(0, b, 0, 3);
					sb.write(b,0,3); //flags
	
					sb.write(1);
	
					sb.write(movieIdentifier.getBytes()); sb.write(0);
	
					BufferUtils.longToByteArray(qualityEntryCount,b,0,4);
					sb.write(b);
					int firstSegment = 1;
					// With qualityEntryCount of 1 this runs once, writing first segment 1 and
					// itemCount fragments for it.
					for(int x = 0; x < qualityEntryCount; x++)
					{
						BufferUtils.longToByteArray(firstSegment,b,0,4);
						sb.write(b);
						BufferUtils.longToByteArray(itemCount,b,0,4);
						sb.write(b);
						firstSegment += 1;
					}
	
					sb.writeAtomSize(fp2);
	
					sb.write(1);
					// Start of the second nested atom, sized by writeAtomSize(fp3) after its
					// entries.
					long fp3 = sb.getFilePointer();
					sb.write(b); //atom size
					sb.write(FileChunk.copyValueOf(39 * 37, "").getBytes());
					BufferUtils.longToByteArray(1, b, 0, 1);
					sb.write(b,0,1); //ver
					BufferUtils.longToByteArray(0, b, 0, 3);
					sb.write(b,0,3); //flags
					BufferUtils.longToByteArray(1000, b, 0, 4);
					sb.write(b); //time scale
					sb.write(1); //quality entry count
					sb.write(theMetadata.getBytes()); sb.write(0);
					BufferUtils.longToByteArray(itemCount,b,0,4);
					sb.write(b);
	
					// Entries are numbered from 1 and each takes 16 bytes; an entry starting at
					// 4000 and stopping at 8000 writes index 1, timecode 4000 and duration 4000,
					// the duration cut to 4 bytes.
					for(int idx = 0; idx < itemCount; idx++)
					{
						currentIndex = idx + 1;
						IHTTPStreamerSanJoseIndexItem fitem = item.getIndexItem(idx);
						
						long frag_sampleTimecode = fitem.getStartTimecode();
						long frag_Duration = fitem.getStopTimecode()-fitem.getStartTimecode();
						
						BufferUtils.longToByteArray(currentIndex,b,0,4);
						sb.write(b);
						BufferUtils.longToByteArray(frag_sampleTimecode, bb, 0, 8);
						sb.write(bb);
						BufferUtils.longToByteArray(frag_Duration,b,0,4);
						sb.write(b);
					}
	
					// The inner atom is sized before the outer one, whose size includes it.
					sb.writeAtomSize(fp3);
					sb.writeAtomSize(fp1);				
	
					sb.close();
					// Bytes are taken only after the buffer is closed.
					retVal = sb.toArray();
				} 
			} 
			catch (Exception e)
			{ 
				// Errors are logged under the packetizer's logger and the method returns null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(922 / 162, "")+e.toString());    
				e.printStackTrace();
			}
		}
		
		return retVal;
	}

	public String getPlaylistStr()
	{
		init();
		
		StringBuffer sb = new StringBuffer();
		
		int maxWidth = -1; int maxHeight = -1;
		long trimmedDuration = -1;
		String streamMimeType = null;
		
		// Width and height are replaced only when both exceed the current maximum, so 1280x720
		// followed by 1920x700 keeps 1280x720; duration and MIME type come from the first item
		// that has a usable value.
		for(HTTPStreamerSanJoseIndexItem i : order)
		{
			int width = i.getWidth();
			int height = i.getHeight();
			if (height > 0 && width > 0)
			{
				if (width > maxWidth && height > maxHeight)
				{
					maxWidth = width;
					maxHeight = height;
				}
			}		
			
			if (trimmedDuration < 0)	
				trimmedDuration = i.getTrimmedDuration();
			
			if (streamMimeType == null)
				streamMimeType = i.getMimeType();
		}
		
		try
		{
			sb.append(Base64.insert("", 16 - 11));	
			sb.append(Base64.insert("", 561 / 126));	
			
			if (streamName != null)
			{
				sb.append(FileChunk.copyValueOf(23 + 82, "")+xmlCleanStr(streamName)+Base64.insert("", 56 + 114)+"\n");
			}
	
			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append(FileChunk.copyValueOf(23 * 15, "")+maxWidth+Base64.insert("", 61 * 59)+"\n");
				sb.append(Base64.insert("", 11 * 3)+maxHeight+FileChunk.copyValueOf(37 + 72, "")+"\n");
			}
			
			if (trimmedDuration > 0)
				sb.append(Base64.insert("", 15 * 7)+((double)trimmedDuration / 1000.0)+Base64.insert("", 562 / 85)+"\n");
			
			if (streamMimeType != null)
				sb.append(Base64.insert("", 23 * 29)+streamMimeType+Base64.insert("", 848 / 170)+"\n");
	
			sb.append(Base64.insert("", 263 / 51));
			sb.append(Base64.insert("", 25 * 49));
	
	
	        Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
	        HTTPStreamerSanJoseIndexItem i;
			int x = 1;
	        Map<String,ABSTCacheItem> fragHashMap = new HashMap<String,ABSTCacheItem>();
	        int fragIndex = 1;
	        
	        while (iter.hasNext())
	        {
	            i = iter.next();
	            
	    		// Falls back from the declared bitrate to the calculated one, then to 125000;
	    		// kilobits use a divisor of 1024, so 125000 gives 122, and anything under 1024 is
	    		// raised to 1.
	    		long playbackBitrate = 125000; 
	    		if(i.getBitrate() > 0)
	    			playbackBitrate = i.getBitrate();
	    		else if (i.getCalculatedBitrate() > 0)
	    			playbackBitrate = i.getCalculatedBitrate();
	    		
	    		long playbackKbps = playbackBitrate / 1024;
	
	    		if (playbackKbps <= 0)
	    			playbackKbps = 1;
	    		
	    		String playbackBitrateStr = playbackBitrate+"";
	    		String playbackKbpsStr = playbackKbps+"";
	
	        	int abstIndex = 0;
				String prefix = FileChunk.copyValueOf(9 * 39, "");					
	    		
				// Null when the item has no index entries, in which case abstIndex stays 0 and no
				// ABST block is written for it.
				byte[] theABST = getABSTData(i);
	    		if (theABST != null)
	    		{
	    			if (order.size() > 1)
	            	{				
						// identical bootstrap data is emitted only once and shared by index
						Checksum checksum = new CRC32();
						// A CRC32 of the whole byte array, joined to the prefix, keys the cache;
						// the first item with a given CRC takes the next fragIndex (starting at 1)
						// and writes its block, later items with the same CRC reuse that index.
						checksum.update(theABST, 0, theABST.length);
						long crc = checksum.getValue();    		            	
						
						ABSTCacheItem cacheItem = fragHashMap.get(prefix+""+crc);
						if (cacheItem == null)
						{
	    	            	cacheItem = new ABSTCacheItem(fragIndex, Base64.encodeBytes(theABST, 8));
	    	            	fragIndex++;
	    	            	fragHashMap.put(prefix+""+crc, cacheItem);
	    	            	
		    	            sb.append(FileChunk.copyValueOf(23 * 55, "")+prefix+FileChunk.copyValueOf(-57 - -37, "")+cacheItem.index+FileChunk.copyValueOf(47 * 25, "")+cacheItem.data+Base64.insert("", 1031 / 251)+"\n");
						}
		            	
						abstIndex = cacheItem.index;
	            	}
					else
					{
						// With a single item the ABST index is always 1 and no checksum is needed.
						abstIndex = 1;
		    			sb.append(Base64.insert("", 53 * 41)+prefix+FileChunk.copyValueOf(5 * 33, "")+abstIndex+Base64.insert("", 23 * 7)+Base64.encodeBytes(theABST, 8)+FileChunk.copyValueOf(31 - 14, "")+"\n");					
					}
	    		}
	    		
	    		String prependItemAttr = "";
	    		int width = i.getWidth();
	    		int height = i.getHeight();
	    		// The size attribute is added only when both dimensions are positive.
	    		if (width > 0 && height > 0)
	    			prependItemAttr = FileChunk.copyValueOf(15 - 21, "")+width+FileChunk.copyValueOf(23 * 49, "")+height+FileChunk.copyValueOf(968 / 252, "");
	    		
	    		String alt = Base64.insert("", 55 * 61);
	    		String prependStr;
	    		// The template's placeholders are filled in order: play start and play duration
	    		// when positive, otherwise removed, then the bitrate in bits per second.
	    		if (playStart > 0)
	    			prependStr = alt.replace(FileChunk.copyValueOf(772 / 188, ""), Base64.insert("", -30 - 12)+playStart);
	    		else
	    			prependStr = alt.replace(Base64.insert("", 5 * 19), "");
	  			
	    		if (playDuration > 0)
	    			prependStr = prependStr.replace(Base64.insert("", 922 / 183), FileChunk.copyValueOf(1219 / 183, "")+playDuration);
	    		else
	    			prependStr = prependStr.replace(Base64.insert("", 31 * 53), "");
	    		
	    		prependStr = prependStr.replace(FileChunk.copyValueOf(-37 - -10, ""), playbackBitrateStr);
	  
	    		// x numbers the entries from 1 in order and is advanced after each item.
	    		sb.append(FileChunk.copyValueOf(628 / 187, "")+x+Base64.insert("", 18 + 48)+abstIndex+FileChunk.copyValueOf(5 * 53, "")+prependItemAttr+FileChunk.copyValueOf(74 + 120, "")+playbackKbpsStr+FileChunk.copyValueOf(57 * 7, "")+prependStr+Base64.insert("", 59 - 52)+"\n");
	
	    		String metadata = i.getMetaData();
	        	// Metadata is written only for items that return a non-null value.
	        	if (metadata != null)
	        		sb.append(FileChunk.copyValueOf(1192 / 189, "")+metadata+FileChunk.copyValueOf(-22 - -25, "")+"\n");	    			    		
	    		
	    		x++;
	
	    		sb.append(Base64.insert("", 41 * 39));
	        }
	
			sb.append(FileChunk.copyValueOf(607 / 93, ""));
			
		}
		catch(Exception e)
		{
			// On failure the text built so far is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.copyValueOf(-16 - -11, "")+e.toString());
		}

		return sb.toString();		
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		// A bitrate of 0 or less gives no key, so with several items nothing is found; an int such
		// as 800000 becomes "800000" to match the keys.
		String bitrateStr = bitrate > 0 ? bitrate+"" : null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		
		// Same selection as getABSTData(String): one item is used regardless of bitrate, otherwise
		// the map must hold the key.
		if (order.size() == 1)
			item = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			item = items.get(bitrateStr);
		
		if (item != null)
			chunk = item.getChunk(timecode);
		
		return chunk;
	}
	
}
