/*
 * Handles every network session for one virtual host as a MINA handler: it attaches an
 * RtmpSessionInfo to each new session, then sends each received request, or each idle tick,
 * through handle(). handle() lets only one thread work on a session at a time, queueing input that
 * arrives meanwhile. service() picks an adapter by the request's protocol number, and
 * sendResponse() writes the result, notifies the vhost once per session and closes the session if
 * the adapter asked for it. On close, a client that was given an id under protocol 1 or 3 gets a
 * close request before the session leaves the vhost.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandler extends IoHandlerAdapter
{
	/**
	 * Attribute key under which each session's RtmpSessionInfo is stored; sessionCreated writes it
	 * and getSessionInfo reads it with the same key.
	 */
	public static final String SESSIONINFO_ATTR = "";

	private IVHost vhost = null;
	private HostPort hostPort = null;
	/**
	 * One counter per handler, so it totals traffic for every session this handler serves:
	 * messageReceived adds header plus content length, and sendResponse adds the bytes written.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	public ServerHandler(IVHost vhost, HostPort hostPort)
	{
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	public static RtmpSessionInfo getSessionInfo(IoSession session)
	{
		Object obj = session.getAttribute(SESSIONINFO_ATTR);
		// Gives null when the attribute is absent or holds another type, and every caller here
		// checks for null before use.
		return obj instanceof RtmpSessionInfo ? (RtmpSessionInfo)obj : null;
	}

	public static String dDecode(String str, int f)
	{
		return str;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}

	public void sessionCreated(IoSession session)
	{
		// The SSL flag is false when hostPort is null.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(this.hostPort != null && this.hostPort.isSSL(), this.vhost.getName(), this.hostPort);
		session.setAttribute(SESSIONINFO_ATTR, sessionInfo);
		((VHost)this.vhost).addSession(session);
	}

	public void sessionOpened(IoSession session)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo == null)
			return;
		SocketAddress socketAddr = session.getRemoteAddress();
		if (socketAddr instanceof InetSocketAddress)
			sessionInfo.setIpAddress(((InetSocketAddress)socketAddr).getAddress().getHostAddress());
		sessionInfo.setOpen(true);
		// The client timeout is in milliseconds and MINA takes whole seconds, with a floor of one:
		// 2500 gives 2 and 500 gives 1, while zero or less leaves the idle time unset.
		int timeout = this.vhost.getClientTimeout();
		if (timeout > 0)
			session.setIdleTime(IdleStatus.BOTH_IDLE, Math.max(1, timeout / 1000));
	}

	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			sessionInfo.setOpen(false);
			// The close request is sent at most once and only for protocols 1 and 3 with an
			// assigned id; sendResponse sets closed and an id of -1 when an adapter closed the
			// client, so that path skips this.
			if (!sessionInfo.isClosed() && (protocol == 1 || protocol == 3) && sessionInfo.getClientId() >= 0)
			{
				RtmpRequestMessage closeRequest = new RtmpRequestMessage(sessionInfo, this.vhost.getName(), protocol, sessionInfo.isSSL());
				closeRequest.setType(RtmpRequestMessage.REQTYPE_CLOSE);
				closeRequest.setClientId(sessionInfo.getClientId());
				try
				{
					RTMPRequestAdapter.service(closeRequest, new RtmpResponseMessage(this.vhost.getName()));
				}
				catch (Exception e)
				{
					// A failed close request is logged only at debug level, and the cleanup below
					// still runs.
					WMSLoggerFactory.getLogger(ServerHandler.class).debug("ServerHandler.sessionClosed: " + e.toString());
				}
			}
			// Closed with an id of -1 makes later idle ticks return at once and keeps any repeat
			// close from sending another request.
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
		}
		((VHost)this.vhost).removeSession(session);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		// A null message passed to handle stands for an idle tick; sessions with protocol 0 get
		// none.
		if (sessionInfo == null || sessionInfo.isClosed() || sessionInfo.getProtocol() == 0)
			return;
		handle(session, sessionInfo, null);
	}

	public void messageReceived(IoSession session, Object message)
	{
		if (!(message instanceof RtmpRequestMessage))
			return;
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo == null)
			return;
		RtmpRequestMessage request = (RtmpRequestMessage)message;
		this.ioPerformanceCounter.incrementMessagesIn(request.getContentLength() + request.getHeaderLength());
		handle(session, sessionInfo, request);
	}

	private final RtmpRequestMessage newIdleRequest(IoSession session, RtmpSessionInfo sessionInfo)
	{
		RtmpRequestMessage idleRequest = new RtmpRequestMessage(sessionInfo, this.vhost.getName(), sessionInfo.getProtocol(), sessionInfo.isSSL());
		idleRequest.setType(RtmpRequestMessage.REQTYPE_IDLE);
		idleRequest.setClientId(sessionInfo.getClientId());
		idleRequest.setHostPort(this.hostPort);
		// This is the time elapsed since the last read, not a timestamp: a read at T seen at
		// T+3000 gives 3000.
		idleRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		return idleRequest;
	}

	/**
	 * Only one thread at a time runs service for a session. Checking and raising the in-handler
	 * count share the session lock, so two threads can't both enter; a late arrival queues its
	 * message, and a null idle tick is queued the same way, then returns, and the thread already
	 * inside runs it.
	 */
	private final void handle(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage message)
	{
		synchronized (session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		while (true)
		{
			try
			{
				if (message == null)
				{
					// An idle tick that finds the session already closed is dropped.
					if (!sessionInfo.isClosed())
						service(session, sessionInfo, newIdleRequest(session, sessionInfo));
				}
				else
					service(session, sessionInfo, message);
			}
			catch (Exception e)
			{
				// The exception is only logged, so the queued messages after a failing one are
				// still handled.
				WMSLoggerFactory.getLogger(ServerHandler.class).error("ServerHandler.handle: " + e.toString());
			}

			synchronized (session)
			{
				// The empty check and the decrement share the lock used for queueing, so a message
				// queued by another thread is either taken here or finds the count at zero and is
				// run by its own thread.
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				message = (RtmpRequestMessage)sessionInfo.getFirstMessageQueue();
			}
		}
	}

	/**
	 * Any early return below skips sendResponse entirely, so no response is written and no
	 * session-open notice is sent for that request.
	 */
	private final void service(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request)
	{
		int protocol = request.getProtocol();
		RtmpResponseMessage response = new RtmpResponseMessage(this.vhost.getName());
		if (request.getVHost() == null)
			request.setVHost(this.vhost);

		switch (protocol)
		{
			case 1:
			{
				// an RTMP socket: the client is made by an open request before the first data
				if (sessionInfo.getClientId() < 0)
				{
					RtmpRequestMessage openRequest = new RtmpRequestMessage(sessionInfo, this.vhost.getName(), 1, sessionInfo.isSSL());
					openRequest.setType(RtmpRequestMessage.REQTYPE_OPEN);
					RtmpResponseMessage openResponse = new RtmpResponseMessage(this.vhost.getName());
					RTMPRequestAdapter.service(openRequest, openResponse);
					int clientId = openResponse.getClientId();
					// A negative id from the open request means no client was made; the session is
					// closed and this request is dropped.
					if (clientId < 0)
					{
						session.close();
						return;
					}
					sessionInfo.setClientId(clientId);
					IClient client = this.vhost.getClient(clientId);
					// The client is tied to this socket so it can reach the session.
					if (client != null)
						((Client)client).setIoSession(session);
				}
				request.setClientId(sessionInfo.getClientId());
				RTMPRequestAdapter.service(request, response);
				break;
			}
			// Protocols 3 and 5 skip the open step, and no client id is set on the request here.
			case 3:
			case 5:
				RTMPRequestAdapter.service(request, response);
				break;
			case 34:
			case 38:
				if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
					RTSPRequestAdapter.handleIdle(session, request, response);
				else
					RTSPRequestAdapter.service(session, request, response);
				break;
			case 37:
			{
				// idle is the vhost's idle workers' job
				IHTTPStreamerAdapter adapter = request.getHTTPStreamerAdapter();
				// With no streamer adapter on the request, nothing is serviced and no response is
				// sent.
				if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE || adapter == null)
					return;
				sessionInfo.setHTTPStreamerAdapter(adapter);
				adapter.service(session, request, response);
				break;
			}
			default:
				// HTTP: idle sessions are looked after by the vhost's idle workers
				if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
					return;
				HTTPRequestAdapter.service(request, response);
				break;
		}

		sendResponse(session, sessionInfo, protocol, response);
	}

	private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, int protocol, RtmpResponseMessage response)
	{
		// Protocol 1 writes only the body buffer and only when it has content; other protocols
		// write the whole response object, but only if it reports itself valid.
		if (protocol == 1)
		{
			if (response.getContentLength() > 0)
			{
				ByteBuffer body = response.getBody();
				this.ioPerformanceCounter.incrementMessagesOut(body.remaining());
				response.notifyResponseStart();
				session.write(body);
				response.notifyResponseStop();
			}
		}
		else if (response.isResponseValid())
		{
			this.ioPerformanceCounter.incrementMessagesOut(response.getContentLength());
			response.notifyResponseStart();
			session.write(response);
			response.notifyResponseStop();
		}

		// The vhost hears of the session once, after its first response reaches this point, with
		// the client if an id was assigned and null otherwise.
		if (!sessionInfo.isDidNotifySessionOpen())
		{
			IClient client = sessionInfo.getClientId() >= 0 ? this.vhost.getClient(sessionInfo.getClientId()) : null;
			((VHost)this.vhost).notifySessionOpen(session, protocol, client);
			sessionInfo.setDidNotifySessionOpen(true);
		}

		// Session state is cleared before closing, so the sessionClosed that follows sends no
		// second close request.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).debug("ServerHandler.exceptionCaught: " + cause.toString());
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo != null)
			sessionInfo.setOpen(false);
		// Closing here leads MINA to call sessionClosed, which does the rest of the cleanup.
		session.close();
	}
}
