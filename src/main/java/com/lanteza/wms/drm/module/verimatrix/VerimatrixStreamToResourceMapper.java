/*
 * Maps stream names to key-server resource settings read from a text file at mapPath. Each usable
 * line is split at the delimiter into a stream name and a property list, which parseResource turns
 * into a ResourceHolder. Entries without a positive first id are logged and dropped.
 * streamToResource reloads the file whenever its modification time or size differs from the values
 * recorded at the last load, then looks the name up under the lock and copies the holder into a
 * new VerimatrixResourceToStream. setMapPath and setDelimiter need to be called before init, since
 * init loads the file immediately.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper {
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * -1 until the first successful load; mapFileChanged compares the file's current timestamp and
	 * length with these.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";

	/**
	 * Parsed values for one stream; -1 in a numeric field means the property was absent or not a
	 * valid number.
	 */
	class ResourceHolder{
		String streamName = null;
		long firstId = -1;
		long positionCount = -1;
		int index = -1;
	}
	
	/**
	 * Splits the trimmed text into parts and splits each nonempty part at its first separator into
	 * a trimmed name and value. Names are matched case-insensitively, and unknown names are
	 * ignored. A value that fails Long.parseLong leaves its field at -1, so a bad number reads the
	 * same as an absent one.
	 */
	public ResourceHolder parseResource(String resourceText)
	{
		ResourceHolder results = new ResourceHolder();
		String trimmed = resourceText.trim();
		if (trimmed.startsWith(""))
			trimmed = trimmed.substring(1);
		if (trimmed.endsWith(""))
			trimmed = trimmed.substring(0, trimmed.length()-1);
		
		String parts[] = trimmed.split("");
		for(int i=0;i<parts.length;i++)
		{
			String part = parts[i].trim();
			if (part.length()>0)
			{
				int separator = part.indexOf("");
				if (separator>=0)
				{
					String propName = part.substring(0, separator).trim();
					String propValue = part.substring(separator+1).trim();
					if (propName.equalsIgnoreCase(FileChunk.copyValueOf(63 * 49, "")))
					{
						long firstId = -1;
						try{
							firstId = Long.parseLong(propValue);
						}catch(Exception e){}
						results.firstId = firstId;
					}
					else if (propName.equalsIgnoreCase(FileChunk.copyValueOf(13 * 41, "")))
					{
						long positionCount = -1;
						try{
							positionCount = Long.parseLong(propValue);
						}catch(Exception e){}
						results.positionCount = positionCount;
					}
					else if (propName.equalsIgnoreCase(Base64.insert("", -26 - -45)))
					{
						long index = -1;
						try{
							index = Long.parseLong(propValue);
						}catch(Exception e){}
						// Narrowed from long with a cast, so out-of-range values wrap instead of
						// failing: 4294967297 becomes 1.
						results.index = (int) index;
					}
				}
			}
		}

		
		return results;
	}
	
	/**
	 * Builds a complete new map before touching the shared one. A missing file or a read error
	 * therefore leaves the previous map and recorded timestamp and size in place, and only a fully
	 * read file replaces the contents in one locked step.
	 */
	public void loadMapFile(){
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		long lastModified = -1;
		long lastSize = -1;
		BufferedReader reader = null;
		boolean loaded = false;

		try{
			File file = new File(mapPath);
			if (file.exists() == false)
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.copyValueOf(617 / 102, "")+mapPath+Base64.insert("", 20 - 61));
			else
			{
				reader = new BufferedReader(new FileReader(file));

				String line = null;

				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("") || line.length() == 0)
						continue;

					String key = null;
					String value = null;

					// Splits at the first occurrence of the delimiter, and the value starts one
					// character past that match. Lines with no delimiter are skipped.
					int cut = line.indexOf(delimiter);
					if (cut >= 0) {
						key = line.substring(0, cut).trim();
						value = line.substring(cut + 1).trim();

						if (key != null && value != null) {
							ResourceHolder holder = parseResource(value);
							holder.streamName = key;
							// A first id of zero, a negative one or an unparsable one (-1) rejects
							// the line; a later line with the same stream name replaces an earlier
							// one.
							if (holder.firstId>0)
								newMap.put(key, holder);
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.insert("", 11 * 51)+key);
						}
					}
				}
				
				reader.close();
				reader = null;
				lastModified = file.lastModified();
				lastSize = file.length();
				loaded = true;
			}
		}catch(Exception e){
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.copyValueOf(1288 / 222, "")+e.toString());
			e.printStackTrace();
		}
	    // Reached on both paths, but only closes the reader when an exception left it open; on
	    // success it was already closed and nulled.
	    try
	    {
	    	if (reader != null)
	    		reader.close();
	    	reader=null;
		}catch(Exception closeException){
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.insert("", 21 * 45)+closeException.toString());
		}
	    
	    if (loaded)
	    {
			int mapSize = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(newMap);
				
				// Recorded only when positive; File.lastModified returns 0 when the time cannot be
				// read.
				if (lastModified>0)
				{
					mapFileLastModDate = lastModified;
					mapFileLastSize = lastSize;
				}
				mapSize = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.copyValueOf(56 + 27, "")+mapSize);
	    }
	}

	/**
	 * Returns true when the file exists and its modification time or length differs from the
	 * values recorded at the last load. A missing file or a failed stat returns false, so the
	 * current map stays in use. Example: recorded 1000 bytes, file now 1200 bytes with the same
	 * timestamp, so the result is true.
	 */
	public boolean mapFileChanged() {
		long lastModified = -1;
		long lastSize = -1;
		try
		{
			File file = new File(mapPath);
			if (file.exists())
			{
				lastModified = file.lastModified();
				lastSize = file.length();
			}
		}catch(Exception e){
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.copyValueOf(-23 - -34, "")+e.toString());
		}
		
		boolean changed = false;

		if (lastModified>0 && (lastModified != mapFileLastModDate))
			changed=true;
		if (lastSize>0 && (lastSize != mapFileLastSize))
			changed=true;
		
		return changed;
	}

	public VerimatrixStreamToResourceMapper() {
	}

	@Override
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		loadMapFile();
	}

	@Override
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

    @Override
    public String getMapPath() {
          return mapPath;
    }

    @Override
    public void setMapPath(String mapPath) {
          this.mapPath = mapPath;
    }

	// the session is not used for the lookup
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession) {
		return streamToResource(streamName);
	}

	// the packetizer is not used for the lookup
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer) {
		return streamToResource(streamName);
	}

	/**
	 * Each lookup stats the file first, so edits take effect on the next request. The check and
	 * reload run outside the lock, so concurrent callers may each reload. Returns null for an
	 * unmapped name.
	 */
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName) {
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder holder = null;
		
		synchronized(lock)
		{
			holder = map.get(streamName);
		}

		VerimatrixResourceToStream stream = null;

		if (holder != null)
		{
			stream = new VerimatrixResourceToStream();
			stream.streamName = holder.streamName;
			// the first id goes into the base class field, the index into the subclass field
			stream.resourceId = holder.firstId;
			// positionCount and index are copied only when non-negative, so a missing property
			// leaves the target object's own default in place.
			if (holder.positionCount >= 0)
				stream.positionCount = holder.positionCount;
			if (holder.index >= 0)
				stream.index = holder.index;
		}

		return stream;
	}

}
