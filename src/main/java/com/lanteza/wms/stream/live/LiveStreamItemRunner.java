/*
 * Delivers a stream's packets and reset commands to a set of named items on a thread pool, one
 * command at a time and in queue order. handlePacket and resetTimecodes enqueue commands and
 * schedule run when no task is pending. Each run task handles up to maxCycleCount commands and
 * schedules a new task if more remain. Null or inactive items are fetched again through getItem,
 * and each item is started before its first packet. One lock guards the items, the started flags,
 * the queue and the running flag, while item callbacks run outside the lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class LiveStreamItemRunner<T> implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	protected IMediaStream stream = null;
	private Map<String, T> items = new HashMap<String, T>();
	/**
	 * Names whose current item has had startItemStream since the last setItems or replacement of
	 * that item; reset commands reach only these names.
	 */
	private Map<String, Boolean> started = new HashMap<String, Boolean>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a task is scheduled until it ends, so at most one task drains the queue
	 * at a time.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * After this many commands a task ends and schedules a new one if work remains; e.g. 50 queued
	 * commands take three tasks of 20, 20 and 10.
	 */
	private int maxCycleCount = 20;

	public LiveStreamItemRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	protected abstract T getItem(String name);

	protected abstract boolean isItemActive(T item);

	protected abstract void startItemStream(T item);

	protected abstract void resetItemStream(T item);

	protected abstract void handleItemPacket(T item, AMFPacket packet);

	protected void setItems(Map<String, T> items)
	{
		synchronized (this.lock)
		{
			// Copies the map, so later changes to the caller's map do not reach the runner, and
			// clears the started flags, so every item gets startItemStream again.
			this.items = new HashMap<String, T>(items);
			this.started.clear();
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(new PacketHolder(COMMAND_PACKET, packet));
	}

	public void resetTimecodes()
	{
		queue(new PacketHolder(COMMAND_RESETSTREAM, null));
	}

	private void queue(PacketHolder holder)
	{
		synchronized (this.lock)
		{
			this.packetQueue.add(holder);
			// Schedules a task only when none is pending; a task that is already running picks up
			// commands added meanwhile.
			if (!this.running)
			{
				this.running = true;
				this.threadPool.execute(this);
			}
		}
	}

	public void run()
	{
		int count = 0;
		while (true)
		{
			PacketHolder holder = null;
			Map<String, T> current = null;
			synchronized (this.lock)
			{
				// Clearing and re-setting the flag here, under the lock, means a command queued at
				// this moment either gets a fresh task or is seen by this one, so none is left
				// waiting.
				if (this.packetQueue.size() == 0 || count >= this.maxCycleCount)
				{
					this.running = false;
					if (this.packetQueue.size() > 0)
					{
						this.running = true;
						this.threadPool.execute(this);
					}
					break;
				}
				holder = this.packetQueue.remove(0);
				// A snapshot of the items lets the loop call item code without holding the lock
				// while setItems or resolve change the map.
				current = new HashMap<String, T>(this.items);
			}
			count++;

			Iterator<Map.Entry<String, T>> iter = current.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, T> entry = iter.next();
				// May replace a null or inactive item; a null result skips this name for the
				// current command only.
				T item = resolve(entry.getKey(), entry.getValue());
				if (item == null)
					continue;
				try
				{
					// A reset reaches only items that have already started and never starts one.
					if (holder.command == COMMAND_RESETSTREAM)
					{
						if (isStarted(entry.getKey()))
							resetItemStream(item);
						continue;
					}
					// The item is started lazily, just before its first packet.
					if (!isStarted(entry.getKey()))
					{
						setStarted(entry.getKey());
						startItemStream(item);
					}
					handleItemPacket(item, holder.packet);
				}
				catch (Exception e)
				{
					// Each item's failure is logged on its own, so the remaining items still
					// receive the command and the loop continues.
					WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName() + ".run[" + entry.getKey() + "]: " + e.toString());
				}
			}
		}
	}

	private T resolve(String name, T item)
	{
		// An active stored item is used as is; otherwise the item is fetched again by name.
		if (item != null && isItemActive(item))
			return item;

		T result = null;
		try
		{
			result = getItem(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName() + ".resolve[" + name + "]: " + e.toString());
		}

		synchronized (this.lock)
		{
			// The result is stored only if the name is still mapped, so a concurrent setItems that
			// dropped the name is not undone. A null result is stored too, which causes another
			// lookup on the next command.
			if (this.items.containsKey(name))
				this.items.put(name, result);
			// A different instance has not had startItemStream yet, so its flag is cleared; e.g.
			// an inactive item that is replaced by a new one is started before its next packet.
			if (result != item)
				this.started.remove(name);
		}
		return result;
	}

	private boolean isStarted(String name)
	{
		synchronized (this.lock)
		{
			return this.started.containsKey(name);
		}
	}

	private void setStarted(String name)
	{
		synchronized (this.lock)
		{
			this.started.put(name, Boolean.TRUE);
		}
	}

	class PacketHolder
	{
		/**
		 * For COMMAND_PACKET this carries the packet; reset commands carry null.
		 */
		int command = COMMAND_PACKET;
		AMFPacket packet = null;

		PacketHolder(int command, AMFPacket packet)
		{
			this.command = command;
			this.packet = packet;
		}
	}
}
