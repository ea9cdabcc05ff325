/*
 * Queues outgoing UDP send requests and drains them in FIFO order on an executor. The scheduled
 * flag keeps at most one run task queued or running at a time, so sends from one UDPSender never
 * run in parallel.
 */
package com.lanteza.wms.transport.udp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPSender implements Runnable
{
	class UDPMessage
	{
		public IUDPSender handler = null;
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		
		public UDPMessage(IUDPSender handler, byte[] buffer, int offset, int len)
		{
			this.handler = handler;
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private long packetCount = 0;
	private boolean scheduled = false;
	private List<UDPMessage> messages = new ArrayList<UDPMessage>();
	private Executor executor = null;
	
	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}
	
	public long incPacketCount()
	{
		// Pre-increment: the first call returns 1.
		return ++packetCount;
	}
	
	public synchronized void handleMessage(IUDPSender sender, byte[] buffer, int offset, int len)
	{
		messages.add(new UDPMessage(sender, buffer, offset, len));
		if (!scheduled)
		{
			scheduled = true;
			// Set together with the queue change under the monitor, so a burst of messages
			// schedules this runner only once.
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

	public void run()
	{
		while(true)
		{
			UDPMessage message = null;
			synchronized(this)
			{
				if (messages.size() > 0)
				{
					// Removes from the head to keep arrival order; the send itself happens outside
					// the lock so new messages can be queued meanwhile.
					message = messages.remove(0);
				}
				else
				{
					// Cleared in the same locked block that saw the queue empty, so a message
					// added afterwards finds scheduled false and schedules a new run.
					scheduled = false;
					break;
				}
			}
			
			if (message != null)
				message.handler.handleSendMessage(message.buffer, message.offset, message.len);
			
		}
	}
}
