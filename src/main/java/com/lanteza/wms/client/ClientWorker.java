/*
 * Drains a client's queued request data on one thread. run repeatedly takes the next request from
 * the client, then parses and dispatches it through processNextReq. It stops when running is
 * cleared or the queue is empty. The running flag and the thread reference are shared under the
 * worker's lock. Whoever schedules the worker must call setRunning(true) before run, or the loop
 * exits at once.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Parsing collects the functions found in the buffer slice that starts at index and spans len
	 * bytes. They are dispatched only when at least one was found.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int index, int len)
	{
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, buffer, index, len, functions);
		if (functions.size() > 0)
			RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		synchronized (this)
		{
			this.thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData data = null;
				synchronized (this)
				{
					if (!this.running)
						break;
					// Taking the request and clearing running on an empty queue happen together
					// under the lock, so isRunning reports false as soon as this loop has chosen
					// to stop.
					data = this.client.getNextRequestData();
					if (data == null)
					{
						this.running = false;
						break;
					}
				}
				try
				{
					// Processing runs outside the lock, so callers of isRunning and setRunning do
					// not wait on a long request. An exception is logged and the loop moves on to
					// the next request.
					processNextReq(this.client.getVHost(), this.client, data.getData(), data.getOffset(), data.getBytesRead());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
				}
			}
		}
		finally
		{
			// However the loop ends, including on an unchecked error, the worker is marked stopped
			// and its thread reference is cleared.
			synchronized (this)
			{
				this.running = false;
				this.thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return this.thread;
	}
}
