/*
 * Turns MINA session events for one net connection into serviced RTMP requests and written
 * responses. sessionCreated stores an RtmpSessionInfo and the connection as session attributes and
 * registers the session with the vhost, and later events read that info back. Received messages
 * and idle events share a per-session in-handler count: while one thread is handling, new events
 * are queued on the session info and that thread's loop drains them. Each request runs through
 * NetConnectionAdapter.service, after which the response may be written, the vhost may get a
 * one-time session-open notice, and the session may be closed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Fixed at construction, so every session this handler sees reports to the same connection and
	 * vhost.
	 */
	private INetConnection connection = null;
	private String vhostName = "";
	
	public NetConnectionSessionHandler(INetConnection connection)
	{
		this.connection = connection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.copyValueOf(63 * 7, ""));
		// The vhost name is read once here and reused for every response message this handler
		// builds.
		vhostName = connection.getAppInstance().getVHost().getName();
	}
	
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		// Looks up the per-session info that the event handlers use for queueing, protocol choice
		// and close state.
		return (RtmpSessionInfo) session.getAttribute(Base64.insert("", 55 * 53));
	}
	
	@Override
    public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.copyValueOf(25 - 38, ""));
		
		// The session info and the connection are attached before the vhost learns of the session.
		session.setAttribute(FileChunk.copyValueOf(-59 - 18, ""), new RtmpSessionInfo(false, Base64.insert("", 70 + 54)));
		session.setAttribute(Base64.insert("", 17 + 71), connection);
		((VHost)connection.getAppInstance().getVHost()).addSession(session);
	}
	
	@Override
    public void sessionClosed(IoSession session)
	{
		((VHost)connection.getAppInstance().getVHost()).removeSession(session);
		// The idle handler is optional, so every call to it is guarded by a null check.
		INetConnectionIdle ih = connection.getIdleHandler();
		if (ih != null)
			ih.onSessionClosed(connection, session);
	}
	
	@Override
    public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("", 1105 / 188));
		// This default stays in place unless the remote address is an IP socket address.
		String ipAddress = FileChunk.copyValueOf(15 * 7, "");
		SocketAddress socketAddr = session.getRemoteAddress();
		if(socketAddr instanceof InetSocketAddress) {
			InetSocketAddress inetAddr = (InetSocketAddress) socketAddr;
			ipAddress = inetAddr.getAddress().toString().replace("", "");
		}

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", -21 - 47));
		// Protocol 1 makes sendResponse write only the response body rather than the response
		// message object.
		rtmpSessionInfo.setProtocol(1);
		rtmpSessionInfo.setIpAddress(ipAddress);

		// Opening a session services a response with no request message at all.
		this.sendResponse(session, rtmpSessionInfo, null, new RtmpResponseMessage(vhostName));

		INetConnectionIdle ih = connection.getIdleHandler();
		if (ih != null)
			ih.onSessionOpened(connection, session);

	}
	
	private final void handleRequest(IoSession session, Object message)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 117 - 26));
		this.sendResponse(session, rtmpSessionInfo, (RtmpRequestMessage)message, new RtmpResponseMessage(vhostName));
	}
	
	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle ih = connection.getIdleHandler();
		if (ih != null)
			ih.onIdle(connection, session);	
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(59 * 31, ""));
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtmpSessionInfo, connection.getAppInstance().getVHost().getName(), 1, false);
		requestMessage.setType(RtmpRequestMessage.REQTYPE_IDLE);
		// The value is milliseconds since the last read; a last read 1500 ms ago gives 1500.
		requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		this.sendResponse(session, rtmpSessionInfo, requestMessage, responseMessage);
	}

	@Override
    public void sessionIdle(IoSession session, IdleStatus status)
	{		
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
		Object message = null;

		synchronized(this)
		{
			// If another thread is already inside a handler, a null entry is queued as an idle
			// marker and this thread returns; the active loop will run it as an idle pass.
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(null);
				return;
			}
		
			rtmpSessionInfo.incInHandler();
		}	

		while(true)
		{
			if (message == null)
			{
				handleIdle(session);
			}
			else
			{
				handleRequest(session, message);
			}

			synchronized(this)
			{
				// After each pass the next queued item is taken: null runs an idle pass, anything
				// else a request, and an empty queue ends the loop and releases the in-handler
				// count.
				boolean syncMessage = message == null;
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					message = rtmpSessionInfo.getFirstMessageQueue();
					// A null taken right after an idle pass also ends the loop, so back-to-back
					// idle markers collapse into the pass already run.
					if (message == null && syncMessage)
					{
						rtmpSessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	@Override
    public void messageReceived(IoSession session, Object message)
	{		
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);

		synchronized(this)
		{
			// Same queueing as sessionIdle, except the real message is queued for the active loop
			// to handle.
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(message);
				return;
			}
		
			rtmpSessionInfo.incInHandler();
		}	

		while(true)
		{
			if (message == null)
			{
				handleIdle(session);
			}
			else
			{
				handleRequest(session, message);
			}

			synchronized(this)
			{	
				boolean syncMessage = message == null;
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					message = rtmpSessionInfo.getFirstMessageQueue();
					if (message == null && syncMessage)
					{
						rtmpSessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	@Override
    public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.copyValueOf(62 - -20, "")+cause.toString());
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 645 / 129));
		// The session info is marked closed with client id -1 before the socket is closed, the
		// same steps used when a response asks to close.
		rtmpSessionInfo.setOpen(false);
		rtmpSessionInfo.setClosed(true);
		rtmpSessionInfo.setClientId(-1);
		session.close();
	}

	private final void sendResponse(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo si = getSessionInfo(session);
		
		// The adapter fills the response first; nothing is written when it leaves a content length
		// of 0.
		NetConnectionAdapter.service(connection, requestMessage, responseMessage);
		
		int protocol = rtmpSessionInfo.getProtocol();

		if (responseMessage.getContentLength() > 0)
		{
			if (protocol == 1)
			{
				session.write(responseMessage.getBody());
			}
			else
			{
				// For any other protocol the whole message is written and join waits for that
				// write to finish.
				session.write(responseMessage).join();
			}
		}
		
		// The vhost's session-open notice is sent once per session, after its first serviced
		// response, and the flag on the session info keeps it from repeating.
		if (!si.isDidNotifySessionOpen())
		{
			((VHost)connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			si.setDidNotifySessionOpen(true);
		}
		
		if (responseMessage.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			session.close();
		}
	}
}
