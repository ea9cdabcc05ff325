/*
 * Serialises handler callbacks for one connection onto an Executor. addEvent appends to a queue
 * and submits this Runnable only when it is not already scheduled. run drains the queue one event
 * at a time and clears the flag when the queue is empty. Both steps hold the same lock, so at most
 * one run per session is active, and events reach the handler in the order they were added.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public boolean isThreaded()
	{
		// Protocol codes 1, 16 and 17 use the queued path; 0 (the initial value) and any other
		// code are handled inline.
		return protocol == 1 ||  protocol == 16 ||  protocol == 17;
	}

	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		super();
		
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		synchronized (this.lock)
		{
			// an idle event directly following another idle event is dropped
			boolean duplicate = false;
			// Example: queue [4, 5] plus a new 5 drops the new event; queue [5, 4] plus a 5 keeps
			// it. An empty queue never counts as a duplicate.
			if (type == 5)
			{
				if (this.events.size() > 0)
				{
					duplicate = (this.events.getLast().getType() == 5);
				}
			}
			
			if (!duplicate)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
				this.events.add(event);
				// The flag is set inside the lock before execute, so a concurrent addEvent sees it
				// and does not submit a second runner.
				if (!this.scheduled)
				{
					this.scheduled = true;
					this.executor.execute(this);
				}
			}
		}
	}

	public void run()
	{
		while (true)
		{
			ServerHandlerEvent event = null;
			synchronized (this.lock)
			{
				event = this.events.poll();
				// Clearing scheduled under the lock once the queue is empty lets the next addEvent
				// submit a fresh run, so no event is left waiting in the queue.
				if (event == null)
				{
					this.scheduled = false;
					break;
				}
			}

			// The handler call runs outside the lock, so addEvent is not blocked while it
			// executes. An exception is logged at debug level and draining continues with the next
			// event.
			try
			{
				switch (event.getType())
				{
					case 1:
						this.handler.sessionCreated(this.session);
						break;
					case 2:
						this.handler.sessionOpened(this.session);
						break;
					case 3:
						this.handler.sessionClosed(this.session);
						break;
					case 4:
						this.handler.messageReceived(this.session, event.getMessage());
						break;
					case 5:
						this.handler.sessionIdle(this.session, event.getStatus());
						break;
					case 6:
						this.handler.exceptionCaught(this.session, event.getCause());
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.insert("", 41 * 51) + e.toString());
			}
		}
	}}
