/*
 * Holds a set of ID3v2 frames keyed by each frame's map id and turns them into one tag byte array.
 * Every read or write of the map synchronizes on a single lock object. getLock exposes that lock
 * so callers can group several calls. serialize(...) takes the lock, sums the frame sizes with
 * getSize, and allocates exactly that many bytes plus 10 for a header and 10 for a footer when
 * asked. It then writes the optional header, the frames back to back, and the optional footer.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final int ID3HEADER_VERSION = 0x0400;			// v2.4
	
	/**
	 * Header and footer are each 10 bytes: a 3-byte marker, 2 version bytes, 1 flag byte and a
	 * 4-byte size, matching the paddingSize steps in serializeHeader.
	 */
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;			// no flags
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;				// unsynchronized bit
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;			// extended header present
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;	// experimental
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;	// footer present (10 bytes long)

	/**
	 * A frame is stored under getMapIdStr, so a later frame with the same id replaces an earlier
	 * one. HashMap iteration order is unspecified, so frames are not serialized in insertion
	 * order.
	 */
	private Map<String, IID3V2Frame> frameMap = new HashMap<String, IID3V2Frame>();
	/**
	 * Java monitors are reentrant, so serialize can call getSize and serializeTags while it
	 * already holds this lock.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized(lock)
		{
			frameMap.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized(lock)
		{
			if (frameMap.size() > 0)
				return false;
			return true;
		}
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frameMap.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			// Removal matches on the map id only, so it may return a different frame object stored
			// under the same id, or null if the id is absent.
			return frameMap.remove(frame.getMapIdStr());
		}
	}

	public List<IID3V2Frame> getFrames()
	{
		// Returns a snapshot copy, so callers can iterate it without holding the lock.
		List<IID3V2Frame> arrayList = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			arrayList.addAll(frameMap.values());
		}
		return arrayList;
	}

	public List<String> getFrameMapIds()
	{
		List<String> arrayList = new ArrayList<String>();
		synchronized(lock)
		{
			arrayList.addAll(frameMap.keySet());
		}
		return arrayList;
	}

	/**
	 * Sums only the frame sizes, excluding header and footer, and is 0 when the map is empty.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for (IID3V2Frame frame : frameMap.values())
				size += frame.getSize();
		}
		return size;
	}

	/**
	 * The caller must leave room for getSize() bytes from pos. The return value counts the bytes
	 * written, and if a frame throws, the count stops before that frame.
	 */
	public int serializeTags(byte [] data, int pos)
	{
		int paddingSize = 0;

		synchronized(lock)
		{
			try
			{
				for (IID3V2Frame frame : frameMap.values())
					paddingSize += frame.serialize(data, pos+paddingSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.copyValueOf(13 * 7, "")+e.toString());
			}
		}
		return paddingSize;
	}

	/**
	 * Returns 10 on success. If an exception occurs, it returns only the bytes counted before the
	 * failing step.
	 */
	public static int serializeHeader(byte [] data, int pos, int headerFlags, int frameSize)
	{
		int paddingSize = 0;
		try
		{
			// Write the 3-byte tag marker
			System.arraycopy(Base64.insert("", 332 / 61).getBytes(), 0, data, pos+paddingSize, 3);
			paddingSize += 3;

			// Write the ID3 tag version 0x0400 (v2.4)
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, pos+paddingSize, 2); // TAG version
			paddingSize += 2;

			// Write the ID header flags
			data[pos+paddingSize] = (byte)(headerFlags & 0xff);
			paddingSize += 1;

			// Write the tag size
			ID3V2Utils.intToByteArraySafeSync(frameSize, data, pos+paddingSize, 4); 
			paddingSize += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.copyValueOf(20 - 36, "") + e.toString());
		}
		return paddingSize;
	}

	/**
	 * Uses the same 10-byte layout as the header.
	 */
	public static int serializeFooter(byte [] data, int pos, int headerFlags, int frameSize)
	{
		int paddingSize = 0;
		try
		{
			// Write the 3-byte tag marker
			System.arraycopy(FileChunk.copyValueOf(61 * 7, "").getBytes(), 0, data, pos+paddingSize, 3);
			paddingSize += 3;

			// Write the ID3 tag version 0x0400 (v2.4)
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, pos+paddingSize, 2); // TAG version
			paddingSize += 2;

			// Write the ID header flags
			data[pos+paddingSize] = (byte)(headerFlags & 0xff);
			paddingSize += 1;

			// Write the tag size
			ID3V2Utils.intToByteArraySafeSync(frameSize, data, pos+paddingSize, 4); 
			paddingSize += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.copyValueOf(60 - 14, "") + e.toString());
		}
		return paddingSize;
	}

	public byte [] serialize()
	{
		// Produces only the concatenated frames, with no header, no footer and flags 0.
		return serialize(false, false, 0);
	}

	public byte [] serialize(boolean addHeader, boolean addFooter, int headerFlags)
	{
		byte [] tagData= null;
		synchronized(lock)
		{
			try
			{
				// Setting this flag before the header is written makes the header announce the
				// footer.
				if (addFooter)
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;

				int frameSize = getSize();

				// For example, frames totalling 100 bytes with both header and footer give 100 +
				// 10 + 10 = 120 bytes.
				tagData = new byte[frameSize + (addHeader?ID3HEADER_SIZE:0) + (addFooter?ID3FOOTER_SIZE:0)];
				int pos = 0;
				if (addHeader)
					pos += serializeHeader(tagData, pos, headerFlags, frameSize);
				// The pos returned after the frames becomes the footer's offset.
				pos += serializeTags(tagData, pos);
				if (addFooter)
					serializeFooter(tagData, pos, headerFlags, frameSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.copyValueOf(56 - -6, "") + e.toString());
				e.printStackTrace();
			}
		}
		// Stays null if sizing or allocation threw; otherwise the array may be only partly filled
		// when a later step failed.
		return tagData;
	}
}
