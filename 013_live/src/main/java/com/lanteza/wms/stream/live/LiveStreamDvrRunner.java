package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its DVR recorders on a thread of the VHost's handler pool, in order:
 * the first packet (and the first after a timecode reset) starts the stream at each of them.
 */
public class LiveStreamDvrRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private Map<String, ILiveStreamDvrRecorder> items = new HashMap<String, ILiveStreamDvrRecorder>();
	private Map<String, Boolean> started = new HashMap<String, Boolean>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> items)
	{
		synchronized (this.lock)
		{
			this.items = new HashMap<String, ILiveStreamDvrRecorder>(items);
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
			Map<String, ILiveStreamDvrRecorder> current = null;
			synchronized (this.lock)
			{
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
				current = new HashMap<String, ILiveStreamDvrRecorder>(this.items);
			}
			count++;

			Iterator<Map.Entry<String, ILiveStreamDvrRecorder>> iter = current.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, ILiveStreamDvrRecorder> entry = iter.next();
				ILiveStreamDvrRecorder item = resolve(entry.getKey(), entry.getValue());
				if (item == null)
					continue;
				try
				{
					if (holder.command == COMMAND_RESETSTREAM)
					{
						if (isStarted(entry.getKey()))
							item.resetStream(this.stream);
						continue;
					}
					if (!isStarted(entry.getKey()))
					{
						setStarted(entry.getKey());
						item.handleStartStream(this.stream);
					}
					item.handlePacket(this.stream, holder.packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run[" + entry.getKey() + "]: " + e.toString());
				}
			}
		}
	}

	/**
	 * The instance of the name: the one known if it is still active, else the one of the stream map
	 * (created there if missing), which then starts anew.
	 */
	private ILiveStreamDvrRecorder resolve(String name, ILiveStreamDvrRecorder item)
	{
		if (item != null && item.isActive())
			return item;

		ILiveStreamDvrRecorder result = null;
		try
		{
			result = this.stream.getStreams().getDvrRecorder(this.stream.getName(), name, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.resolve[" + name + "]: " + e.toString());
		}

		synchronized (this.lock)
		{
			if (this.items.containsKey(name))
				this.items.put(name, result);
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

	public int getMaxCycleCount()
	{
		return this.maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	class PacketHolder
	{
		int command = COMMAND_PACKET;
		AMFPacket packet = null;

		PacketHolder(int command, AMFPacket packet)
		{
			this.command = command;
			this.packet = packet;
		}
	}
}
