/*
 * Routes MINA connection callbacks for each connection either straight to the wrapped
 * ServerHandler on the calling thread or onto a per-connection ServerHandlerThreadedSession, which
 * replays them on the shared Executor. sessionCreated builds that per-connection object and stores
 * it as a session attribute. The closed, message, idle and exception callbacks fetch it back and
 * ask isThreaded() which route to take. messageReceived first copies the protocol from an
 * RtmpSessionInfo attribute when one is present, so the route can change once the protocol is
 * known. The created and opened events always go to the handler directly.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "SHThreaded";
	private ServerHandler serverHandler = null;
	private Executor executor = null;

    public ServerHandlerThreaded(ServerHandler handler, Executor executor)
    {
    	this.serverHandler = handler;
    	this.executor = executor;
    }

	/**
	 * Casts whatever is stored under this attribute key; the result is null when no attribute is
	 * stored there.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
	{
		return (ServerHandlerThreadedSession)session.getAttribute(FileChunk.copyValueOf(56 - 27, ""));
	}

    /**
     * The IoSession argument is not passed on, because the threaded session already holds its own
     * IoSession reference.
     */
    private final void queueEvent(ServerHandlerThreadedSession threadedSession, IoSession session, int type, Object message, IdleStatus status, Throwable cause)
    {
    	threadedSession.addEvent(type, message, status, cause);
    }

    public void sessionCreated(IoSession session)
    {
    	// One threaded session object per connection, sharing this handler's ServerHandler and
    	// Executor.
    	ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, this.serverHandler, this.executor);
        session.setAttribute(Base64.insert("", 19 - -39), threadedSession);
        this.serverHandler.sessionCreated(session);
    }

    public void sessionOpened(IoSession session) throws Exception
    {
    	this.serverHandler.sessionOpened(session);
    }

    public void sessionClosed(IoSession session)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
    	// Type code 3 is the sessionClosed case in ServerHandlerThreadedSession.run, so a queued
    	// close is delivered after every event queued before it.
    	if (threadedSession.isThreaded())
    		queueEvent(threadedSession, session, 3, null, null, null);
    	else
    		this.serverHandler.sessionClosed(session);
    }

    public void messageReceived(IoSession session, Object message)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);

		// Setting the protocol before the isThreaded check means the first message whose session
		// info carries a threaded protocol code already takes the queued path.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 43 * 7));
		if (rtmpSessionInfo != null)
			threadedSession.setProtocol(rtmpSessionInfo.getProtocol());

    	if (threadedSession.isThreaded())
    		queueEvent(threadedSession, session, 4, message, null, null);
    	else
    		this.serverHandler.messageReceived(session, message);
    }

    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
    	if (threadedSession.isThreaded())
    		queueEvent(threadedSession, session, 5, null, status, null);
    	else
    		this.serverHandler.sessionIdle(session, status);
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
    	if (threadedSession.isThreaded())
    		queueEvent(threadedSession, session, 6, null, null, cause);
    	else
    		this.serverHandler.exceptionCaught(session, cause);
    }

    public ServerHandler getServerHandler()
    {
    	return this.serverHandler;
    }
}
