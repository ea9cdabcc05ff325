/*
 * Maps playback time to stored positions. Slot i of a growable long array holds the position for
 * second i, so lookups divide the timecode by 1000. indexFileSet fills slots and tracks length,
 * indexFileGet and indexFileLast read them, and indexFileShrink trims spare capacity down to
 * length.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex 
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	@Override
	public MediaStreamIndex clone()
	{
		// Copies the whole allocated array, spare slots included, and keeps length 0 when there is
		// no array.
		MediaStreamIndex idx = new MediaStreamIndex();
		idx.hitEnd = this.hitEnd;
		idx.length = 0;
		if (this.index != null)
		{
			idx.index = new long[this.index.length];
			System.arraycopy(this.index, 0, idx.index, 0, idx.index.length);
			idx.length = this.length;
		}
		return idx;
	}
	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.copyValueOf(237/63,"")+length);
		for(int i=0; i<length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.insert("",-8-(-61))+i+FileChunk.copyValueOf(41*49,"")+index[i]);
		}
	}

	public void indexFileIncSize(int count)
	{
		int alloc = index == null ? 0 : index.length;
		if (count > alloc)
		{
			long[] newIndex = new long[count];
			if (index != null)
			{
				System.arraycopy(index, 0, newIndex, 0, index.length);
			}
			index = newIndex;
		}
	}
	
	//shrink the index to fit the recorded data ( length )
	public void indexFileShrink()
	{
		if (index == null)
		{
			return;
		}
		if (this.length == 0)
		{
			index = null;
			return;
		}
		if (this.length != index.length)
		{
			long[] oldIndex = index;
			index = new long[this.length];
			System.arraycopy(oldIndex, 0, index, 0, this.length);
		}
	}

	public void indexFileSet(int i, long pos)
	{
		int alloc = index == null ? 0 : index.length;
		// Grows by 3600 slots past the current capacity. An index still beyond that, such as 5000
		// on an empty index, leaves the call with no effect. length becomes i+1 even when i is
		// below entries set earlier.
		if (i >= alloc)
		{
			indexFileIncSize(alloc+3600);
		}
		if (i < index.length)
		{
			index[i] = pos;
			length = i+1;
		}
	}	

	public long indexFileGet(long timecode)
	{
		if (timecode < 0)
		{
			timecode = 0;
		}
		// Timecode 2500 gives slot 2. A slot at or past length returns the last recorded position,
		// and -1 means no array exists.
		int i = (int)(timecode / 1000);
		if (index != null)
		{
			if (i < this.length)
			{
				return index[i];
			}
			return index[this.length-1];
		}
		return -1;
	}

	public long indexFileLast()
	{
		if (index != null)
		{
			return index[this.length-1];
		}
		return -1;
	}
	
	public long get(int i)
	{
		return index[i];
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	/**
	 * Replaces the array without touching length, so callers set length separately.
	 */
	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}


}
