/*
 * Reorders packets by timecode for each destination before handing each one to its holder's
 * sender. Each destination has a queue that is kept sorted on insert. The head of a queue is
 * released once both media types have caught up to it, or once it has waited long enough. A daemon
 * timer re-applies that rule, and shutdown drains everything and then lets packets straight
 * through. All queue state is guarded by lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TranscoderPacketSorterSession
{
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	private Object lock = new Object();
	private Map<String, DestinationQueue> queues = new HashMap<String, DestinationQueue>();
	private Timer timer = null;
	private boolean running = true;

	class DestinationQueue
	{
		LinkedList<TranscoderPacketSorterHolder> packets = new LinkedList<TranscoderPacketSorterHolder>();
		/**
		 * Highest timecode seen for each media type, or -1 until the first packet of that type
		 * arrives.
		 */
		long lastAudioTimecode = -1;
		long lastVideoTimecode = -1;
	}

	public TranscoderPacketSorterSession(String name, int sortBufferSize, int sortFlushInterval)
	{
		this.sortBufferSize = sortBufferSize;
		this.sortFlushInterval = sortFlushInterval > 0 ? sortFlushInterval : 75;

		// The timer is a daemon. Its first flush runs after one interval and then repeats every
		// interval.
		this.timer = new Timer(name, true);
		this.timer.schedule(new TimerTask()
		{
			public void run()
			{
				flush(false);
			}
		}, this.sortFlushInterval, this.sortFlushInterval);
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder, true);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder, false);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder holder, boolean isAudio)
	{
		synchronized (lock)
		{
			// After shutdown, packets skip sorting and go to their sender at once.
			if (!running)
			{
				holder.sender.sendSorterHolder(holder);
				return;
			}

			DestinationQueue queue = queues.get(destinationName);
			if (queue == null)
			{
				queue = new DestinationQueue();
				queues.put(destinationName, queue);
			}

			if (isAudio)
				queue.lastAudioTimecode = Math.max(queue.lastAudioTimecode, holder.packetTimecode);
			else
				queue.lastVideoTimecode = Math.max(queue.lastVideoTimecode, holder.packetTimecode);

			// Walks back from the tail to the last entry whose timecode is at or below the new
			// one, then inserts after it, so equal timecodes keep arrival order. In [10, 20, 30],
			// a 25 lands between 20 and 30; a packet older than all of them lands at the head.
			ListIterator<TranscoderPacketSorterHolder> iter = queue.packets.listIterator(queue.packets.size());
			while (iter.hasPrevious())
			{
				if (iter.previous().packetTimecode <= holder.packetTimecode)
				{
					iter.next();
					break;
				}
			}
			iter.add(holder);

			send(queue, false);
		}
	}

	private void send(DestinationQueue queue, boolean all)
	{
		long now = System.currentTimeMillis();
		// With audio at 1000 and video at 980, caughtUp is 980: a head packet at 970 goes out,
		// while one at 990 waits for video or for its age limit. A -1 from an unseen type turns
		// this test off, and the loop stops at the first packet that is not ready, so later
		// packets never overtake it.
		long caughtUp = Math.min(queue.lastAudioTimecode, queue.lastVideoTimecode);
		while (queue.packets.size() > 0)
		{
			TranscoderPacketSorterHolder holder = queue.packets.getFirst();
			boolean ready = all || (now - holder.arrivalTime) >= sortBufferSize || (caughtUp >= 0 && holder.packetTimecode <= caughtUp);
			if (!ready)
				break;
			queue.packets.removeFirst();
			// A failing sender is logged and the loop continues with the next packet.
			try
			{
				holder.sender.sendSorterHolder(holder);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.send: " + e.toString());
			}
		}
	}

	public void flush(boolean all)
	{
		synchronized (lock)
		{
			List<DestinationQueue> list = new ArrayList<DestinationQueue>(queues.values());
			for (DestinationQueue queue : list)
				send(queue, all);
		}
	}

	/**
	 * Sends every pending packet and forgets all destinations, but the timer keeps running and
	 * sorting stays on.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			flush(true);
			queues.clear();
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			flush(true);
			queues.clear();
			running = false;
		}
		// The timer is cancelled after lock is released.
		this.timer.cancel();
	}
}
