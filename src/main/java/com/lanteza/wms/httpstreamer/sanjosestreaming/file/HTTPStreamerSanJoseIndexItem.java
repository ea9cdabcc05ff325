/*
 * Represents one rendition of an index. It carries media metadata (dimensions, bitrates, AVC level
 * and profile, MIME type) and a list of child entries with start and stop timecodes. open()
 * resolves the stream name and asks MediaReaderFactory for a reader keyed by the extension. It
 * opens that reader under the application's storage path and keeps it only if it implements
 * IMediaReaderSanJose. indexFile() then lets the reader fill the child list, and getChunk() reads
 * one entry's media into a chunk. The expected order is open, indexFile, getChunk, then close.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height	= -1;
    protected int displayWidth = -1;
    protected int displayHeight	= -1;
	
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = FileChunk.copyValueOf(57*57,"");
	/**
	 * Filled by the media reader during indexFile(); each entry's position is the value
	 * addIndexItem returned for it.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null;
    protected boolean resolvePlayAlias = false;
    protected long playStart = 0;
    protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		super();
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the entry's 0-based position, so the first add returns 0.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Only the upper bound is checked; a negative index makes items.get throw
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}
	public void setMetaData(String metaData)
	{
		this.metaData=metaData;
	}
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width=width;
	}
	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height=height;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName=streamName;
	}
	public long getBitrate()
	{
		return bitrate;
	}
	public void setBitrate(long bitrate)
	{
		this.bitrate=bitrate;
	}

	/**
	 * Spans from the first entry's start to the last entry's stop, for example 0 to 60000 gives
	 * 60000. With no entries it falls back to duration, which is -1 unless it was set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			return lastItem.getStopTimecode()-firstItem.getStartTimecode();
		}
		return duration;
	}

	public long getDuration()
	{
		return duration;
	}
	public void setDuration(long duration)
	{
		this.duration=duration;
	}
	
	/**
	 * Does nothing unless open() has stored a reader.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * Errors are logged, not thrown. If the reader's close throws, the field keeps its reference.
	 */
	public void close()
	{
		try
		{
			
			if (mediaReader != null)
				mediaReader.close();
			mediaReader=null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert("",21*45) + e.toString());
		}
	}
	public void open()
	{
		// Releases any previous reader first, so repeated open() calls do not keep the old one.
		if (mediaReader != null)
			close();
		
		mediaReader=null;
		
		String cdName = "";
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
	        String fullname = streamName;
	        String extension = Base64.insert(cdName,21+90);

	        // The alias is resolved only when resolvePlayAlias is set. A null result returns early
	        // and leaves mediaReader null.
	        if (resolvePlayAlias)
	            fullname = ((ApplicationInstance)appInstance).internalResolvePlayAlias(fullname, index.getHttpStreamerSession());
	        
	        if (fullname == null)
	        	return;
	        	
            String[] nameInfo = ModuleUtils.decodeStreamExtension(fullname, extension);

            fullname = nameInfo[0];

            String extInfo = nameInfo[1];
            String appInstName = "";

            // Uses the same marker and separator split as adjustStreamName in the index base.
            boolean hasAI = fullname.indexOf(FileChunk.copyValueOf(17*21,"")) >= 0;
            int nIdx = fullname.indexOf(cdName);
            if (!hasAI && nIdx >= 0)
            {
                appInstName = fullname.substring(nIdx + 1);
                fullname = fullname.substring(0, nIdx);
            }
            
            // The reader type is the extension info plus a fixed suffix, and it is the key used
            // for the factory lookup.
            String mediaReaderType = extInfo + FileChunk.copyValueOf(43*57,"");

			IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaReaderType);

            // If the factory finds no reader, nothing is opened and mediaReader stays null.
            if (mr != null)
            {
	            String rootDirectory = appInstance.getStreamStoragePath();

	            mr.init(appInstance, index.getStream(), mediaReaderType, rootDirectory, fullname);
	            mr.open(rootDirectory, fullname);
	            // A reader without IMediaReaderSanJose cannot fill chunks, so it is closed and an
	            // error is logged.
	            if (mr instanceof IMediaReaderSanJose)
	        		mediaReader = (IMediaReaderSanJose)mr;
	            else
	            {
		            mr.close();

	            	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert(cdName,61*57) + index.getStreamExt() + cdName + streamName);
	            }
            }
		}
		catch(Exception e)
		{
			// Any failure during resolution or opening is logged, and mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.copyValueOf(7+16,cdName) + e.toString());
		}
	}
	
	/**
	 * offset is 1-based: offset 1 reads items[0]. Offset 0 gives -1, which makes items.get throw;
	 * that is caught and logged, and null is returned. An offset past the end also returns null.
	 * The long is cast to int before the bounds check.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long offset)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (mediaReader != null)
			{
				int adjOffset = (int)(offset-1);
				if (adjOffset < items.size())
				{
					IHTTPStreamerSanJoseIndexItem indexItem = items.get(adjOffset);
				
					chunk = new LiveStreamPacketizerSanJoseChunk(adjOffset);
					mediaReader.fillChunk(indexItem, chunk);
					// The MDAT header is added only after the reader has filled the chunk.
					chunk.addMDATHeader();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert("",49+59) + e.toString());
		}
		return chunk;
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
