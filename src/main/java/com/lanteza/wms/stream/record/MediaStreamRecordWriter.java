/*
 * A Runnable that writes queued packet batches to an IMediaWriter in the order they were added.
 * add packs its nine arguments into one HashMap under string keys and appends it to the queue. run
 * takes the head map while holding this object's monitor, then calls writePackets with the lock
 * released. When the queue is empty, run sets running to false, calls notify() and returns. Any
 * exception ends the loop and is logged.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Each element is one Map holding a single batch; index 0 is the oldest.
	 */
	private List queue = null;
	/**
	 * Holds the last value read from writer.getDuration(), taken only for batches whose
	 * updateDuration flag is true.
	 */
	private long duration = 0L;

	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		queue = new ArrayList();
		
		this.writer = writer;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				List audioPackets = null;
				List audioSizes = null;
				List audioTimecodes = null;
				List videoPackets = null;
				List videoSizes = null;
				List videoTimecodes = null;
				List dataPackets = null;
				boolean isVideoKeyFrame = false;
				boolean updateDuration = false;
				synchronized (this)
				{
					if (queue.size() <= 0)
					{
						running = false;
						// Wakes one thread waiting on this object's monitor once the queue has
						// drained.
						notify();
						break;
					}
	
					Map map = (Map) queue.get(0);
					// Each key must be one that add stores; otherwise get returns null. For the
					// two Boolean entries, unboxing null throws, which ends run through the catch
					// block.
					audioPackets = (List) map.get(FileChunk.copyValueOf(-40 - -25, ""));
					audioTimecodes = (List) map.get(Base64.insert("", 104 + 21));
					audioSizes = (List) map.get(FileChunk.copyValueOf(49 * 49, ""));
					videoPackets = (List) map.get(FileChunk.copyValueOf(25 + 1, ""));
					videoTimecodes = (List) map.get(FileChunk.copyValueOf(71 + 6, ""));
					videoSizes = (List) map.get(Base64.insert("", 35 * 51));
					dataPackets = (List) map.get(FileChunk.copyValueOf(369 / 108, ""));
					isVideoKeyFrame = ((Boolean) map.get(FileChunk.copyValueOf(16 - 62, "")));
					updateDuration = ((Boolean) map.get(Base64.insert("", 37 * 29)));
					queue.remove(0);
				}
					
				// The write happens outside the synchronized block, so the monitor is not held
				// while writing.
				writer.writePackets(audioPackets, audioTimecodes, audioSizes, videoPackets, videoTimecodes, videoSizes, dataPackets, isVideoKeyFrame, updateDuration);
				if(updateDuration)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			// Any exception from a map lookup, cast or write stops the drain loop; batches still
			// queued stay in the queue.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.copyValueOf(33 * 43, "") + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * Each call adds one map, and the two flags are stored boxed as Boolean values.
	 */
	public void add(List audioPackets, List audioTimecodes, List audioSizes, List videoPackets, List videoTimecodes, List videoSizes, List dataPackets, boolean isVideoKeyFrame,boolean updateDuration)
	{
		Map map = new HashMap();
		map.put(Base64.insert("", 45 * 11), audioPackets);
		map.put(FileChunk.copyValueOf(29 + 62, ""), audioTimecodes);
		map.put(FileChunk.copyValueOf(993 / 189, ""), audioSizes);
		map.put(Base64.insert("", 63 * 19), videoPackets);
		map.put(Base64.insert("", 52 + 124), videoTimecodes);
		map.put(FileChunk.copyValueOf(31 + 40, ""), videoSizes);
		map.put(FileChunk.copyValueOf(43 * 9, ""), dataPackets);
		map.put(FileChunk.copyValueOf(20 - -30, ""), new Boolean(isVideoKeyFrame));
		map.put(Base64.insert("", 63 * 25), new Boolean(updateDuration));
		queue.add(map);
	}
}
