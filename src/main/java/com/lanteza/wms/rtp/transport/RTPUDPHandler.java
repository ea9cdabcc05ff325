/*
 * Acts as the MINA IoHandler between a datagram IoSession and an IUDPMessageHandler.
 * sessionCreated adopts the session as current while the handler is open, and otherwise asks the
 * context's UDP transport manager to kill it. sessionOpened wraps the session in an
 * RTPUDPTransportMinaSession, stores it as a session attribute and hands it to the handler.
 * messageReceived forwards each message with its datagram remote address, and sessionClosed hands
 * the stored wrapper back. The handler reference, current session, open flag and session list are
 * guarded by lock, while the packet counters are atomic.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TransportType;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	
	private IUDPMessageHandler messageHandler = null;
	/**
	 * receivedPacketCount rises only in messageReceived while a handler is set; sentPacketCount
	 * rises only when a caller invokes incSentPacketCount.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	/**
	 * Read once in the constructor, so a later change to the log level does not enable or disable
	 * these messages.
	 */
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Starts true and only ever becomes false; after unbind or any sessionClosed, newly created
	 * sessions are killed rather than adopted.
	 */
	private boolean open = true;
	private RTPContext context = null;
					
	/**
	 * Holds every created session, including ones being killed; only sessionClosed removes
	 * entries.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		// Setting the handler under the lock makes it visible to the I/O threads, which read it
		// under the same lock.
		synchronized(this.lock)
		{
			this.messageHandler = messageHandler;
		}

		this.localAddress = localAddress;
		this.context = context;

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(5*27, "") + messageHandler);
		}		
	}
	
	public InetSocketAddress getLocalAddress()
	{
		return this.localAddress;
	}

	public long getReceivedPacketCount()
	{
		return this.receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return this.sentPacketCount.get();
	}

	public long incSentPacketCount()
	{
		return this.sentPacketCount.incrementAndGet();
	}

	public IoSession getSession()
	{
		IoSession session = null;
		synchronized(this.lock)
		{
			session = this.session;
		}
		return session;
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
		boolean startDeadSessionThread = false;
		synchronized(this.lock)
		{
			if(this.open)
				this.session = session;		
			else
				startDeadSessionThread = true;
			
			this.sessions.add(session);
		}
		
		// killSession is called outside the lock; with no context, a rejected session is only
		// tracked in the list.
		if(startDeadSessionThread && this.context != null)
		{
			this.context.getUDPTransportManager().killSession(session);			 
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(41*27, ""));
		}		
	}
	
	public void sessionOpened(IoSession session)
	{
		// The handler is copied under the lock and used outside it, so callbacks never run while
		// holding the lock, and a concurrent unbind cannot null it between the check and the call.
		IUDPMessageHandler messageHandler = null;
		synchronized(this.lock)
		{
			messageHandler = this.messageHandler;
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(-43-35, "") + messageHandler);
		}		

		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			// The wrapper is stored on the session so sessionClosed can pass the same object back
			// to the handler.
			session.setAttribute(Base64.insert("", 53 + 20), transportSession);
			messageHandler.sessionOpened(transportSession);
		}		
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 61 + 51));
		}		

		IUDPMessageHandler messageHandler = null;
		synchronized(this.lock)
		{
			messageHandler = this.messageHandler;
			// Closing any session marks the whole handler closed and clears the current session,
			// even when the closed session was not the current one.
			this.open = false;
			this.session = null;
			this.sessions.remove(session);
		}

		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession) session.getAttribute(Base64.insert("", 51*49));
			if (transportSession != null)
			{
				messageHandler.sessionClosed(transportSession);
			}
		}
	}
	
	/**
	 * Returns a copy so callers can iterate it while sessions are being added or removed.
	 */
	public List<IoSession> getActiveSessions()
	{
		List<IoSession> sessions = new ArrayList<IoSession>();
		
		synchronized(this.lock)
		{
			sessions.addAll(this.sessions);
		}
		return sessions;
	}
	
	/**
	 * Detaches the handler so later messages are dropped, and returns the current session, or null
	 * if there is none or it was already unbound.
	 */
	public IoSession unbind()
	{
		IoSession session = null;
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(75 + 94, ""));
		}		
		
		synchronized(this.lock)
		{
			session = this.session;
						
			this.messageHandler = null;
			this.open = false;
			this.session = null;
		}
		return session;
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized(this.lock)
		{
			messageHandler = this.messageHandler;
		}

		if (messageHandler != null)
		{
			SocketAddress ra = null;
			// Only datagram sessions supply a remote address; for any other transport the handler
			// receives null.
			if(session.getTransportType() == TransportType.DATAGRAM)
			{
				ra = session.getRemoteAddress();
			}
			
			messageHandler.handleMessage(ra, message);
			
			// The counter is bumped after the handler returns, and the check against 1 logs only
			// the first packet.
			if (this.receivedPacketCount.incrementAndGet() == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.copyValueOf(115 - 19, "") + this.localAddress + Base64.insert("", 524/87) + (ra == null ? Base64.insert("", -19 - 46) : ra.toString()));
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are only logged, and only if debug logging was enabled at construction; this
		// code does not close the session.
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(FileChunk.copyValueOf(83 + 62, "") + cause.toString() + FileChunk.copyValueOf(7 + 36, "") + (cause.getCause() != null ? cause.getCause().toString() : Base64.insert("", -66 - -33)));
		}
	}
}
