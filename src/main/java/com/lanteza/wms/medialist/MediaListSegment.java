/*
 * Holds the ordered renditions of one segment and its optional properties, and renders them by
 * wrapping each rendition's toString or toSMILString output in its own opening and closing pieces.
 * Adding a rendition gives it this segment's lock and a back-reference. When the segment is itself
 * added to a MediaList, its lock field is swapped for the list's. Renditions added before that
 * keep the previous object, so only renditions added afterwards share the list's monitor.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	public MediaListSegment()
	{}
	
	public String toString()
	{
		StringBuffer output = new StringBuffer();

		output.append(FileChunk.copyValueOf(55 * 35, ""));

		if (properties != null)
		{
			output.append(Base64.insert("", 37 * 33));
			Set<String> keys = properties.keySet();
			for (String key : keys)
			{
				Object value = properties.get(key);
				output.append(key);
				output.append(Base64.insert("", 96 + 26));

				// A null value is written with a separate piece rather than by calling toString on
				// it.
				if (value == null)
					output.append(Base64.insert("", 681 / 126));
				else
					output.append(""+value.toString()+"");
				output.append("");
			}
			output.append(Base64.insert("", 103 + 119));
		}

		output.append(Base64.insert("", 1201 / 187));

		//write renditions
		synchronized(lock)
		{
			for (MediaListRendition rendition : renditions)
			{
				output.append(rendition.toString());
			}
		}

		output.append("");
		output.append("");

		return output.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer output = new StringBuffer();
		
		output.append(Base64.insert("", 22 - -34));
		// Renditions are walked under the lock so concurrent adds or removals cannot disturb the
		// iteration.
		synchronized(lock)
		{
			for (MediaListRendition rendition : renditions)
			{
				output.append(rendition.toSMILString());
			}
		}
		output.append(Base64.insert("", 61 * 21));
				
		return output.toString();
	}

	/**
	 * Returns a copy taken under the lock. Changes to the copy do not touch this segment's list,
	 * though the rendition objects are shared.
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> ret = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			ret.addAll(renditions);
		}
		return ret;
   	}
   	
   	public void addRendition(MediaListRendition rendition)
   	{
		synchronized(lock)
		{
			renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	/**
	 * An index at or past the end appends. A negative index throws IndexOutOfBoundsException from
	 * ArrayList.
	 */
	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			if (index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
   	/**
   	 * Removes by equals. The removed rendition keeps its lock and its back-reference to this
   	 * segment.
   	 */
   	public void removeRendition(MediaListRendition rendition)
   	{
		synchronized(lock)
		{
			renditions.remove(rendition);
		}
	}
	
	/**
	 * Returns null for a non-negative index past the end. A negative index throws from ArrayList.
	 */
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;
		
		synchronized(lock)
		{
			if (renditions.size() > index)
				rendition = renditions.remove(index);
		}
		
		return rendition;
	}

	/**
	 * Clear all renditions of this segment
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
				rendition = renditions.get(0);
		}
		
		return rendition;
	}
	
	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > index)
				rendition = renditions.get(index);
		}
		
		return rendition;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Called by MediaList.addSegment. Renditions already holding the old lock object are not
	 * updated.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * Creates the properties lazily inside the lock, so concurrent callers passing true share one
	 * instance.
	 */
	public WMSProperties getProperties(boolean createIfNull)
	{

		synchronized(lock)
		{
			if (createIfNull && properties == null)
				properties = new WMSProperties();
				
			return properties;
		}
	}
	
}
