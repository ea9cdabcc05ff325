/*
 * Delivers queued UDP messages one at a time in arrival order. handleMessage appends to the queue
 * and submits the runner to the executor only when it is not already scheduled, so at most one run
 * loop drains the queue at once. setExecutor must be called before the first handleMessage.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{

	private long packetCount = 0;
	/**
	 * Read and written only under synchronized(this); run clears it in the same block that finds
	 * the queue empty, so a message added afterwards schedules the runner again.
	 */
	private boolean scheduled = false;
	private List<UDPMessage> messages = new ArrayList<UDPMessage>();
	private Executor executor = null;

	public UDPRunner()
	{
	}

	public long incPacketCount()
	{
		return ++packetCount;
	}

	public synchronized void handleMessage(SocketAddress sockAddr, IUDPMessageHandler handler, Object message)
	{
		messages.add(new UDPMessage(sockAddr, handler, message));
		if (!scheduled)
		{
			scheduled = true;
			executor.execute(this);
		}
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;

		public UDPMessage(SocketAddress sockAddr, IUDPMessageHandler handler, Object message)
		{
			this.socketAddr = sockAddr;
			this.handler = handler;
			this.message = message;
		}
	}

	public void run()
	{
		while (true)
		{
			UDPMessage msg = null;
			int count = 0;
			synchronized (this)
			{
				if ((count = messages.size()) > 0)
				{
					msg = messages.remove(0);
				}
				else
				{
					scheduled = false;
					break;
				}
			}

			if (msg != null)
				msg.handler.handleMessage(msg.socketAddr, msg.message);
		}

	}

}
