/*
 * Lets several shared UDP transports use one bound socket per local address, so they can listen on
 * the same port. bind looks up or creates a SharedPort for the address, binds one real transport
 * (multicast or MINA unicast) with the SharedPort as its message handler, and registers the
 * caller's handler on it. Each incoming datagram is copied once and handed to every registered
 * handler through that handler's own UDPRunner and executor. unbind removes the handler, and when
 * the last one leaves it drops the port and unbinds the real transport. isPortAutoAssigned depends
 * on init having set the port manager.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;

public class UDPPortSharingManager
{
	/**
	 * Pairs one sharing transport with its handler and a runner that delivers messages on the
	 * executor given at registration.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared inTransport, IUDPMessageHandler inHandler, Executor executor)
		{
			transport = inTransport;
			handler = inHandler;
			runner.setExecutor(executor);
		}
	}
	
	/**
	 * Acts both as the message handler of the real bound transport and as the session given to
	 * every sharing handler, so their writes go out through the single bound socket.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		/**
		 * Guarded by handlersLock and keyed by the sharing transport; handlerArray mirrors its
		 * values as a snapshot that handleMessage reads without taking the lock.
		 */
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object handlersLock = new Object();
		private volatile IUDPTransportSession session = null;
		
		public SharedPort()
		{
			
		}
		
		public void sessionOpened(IUDPTransportSession session)
		{
			this.session = session;
		}
		
		public void sessionClosed(IUDPTransportSession session)
		{
			// Clears only when the closing session is the current one, so a close for an earlier
			// session cannot drop a newer one.
			if (this.session == session)
				this.session = null;
		}

		public void write(byte[] b, int off, int len, SocketAddress addr)
		{
			// the handlers write through the bound port's session
			IUDPTransportSession session = this.session;
			if (session != null)
				session.write(b, off, len, addr);
		}

		public void handleMessage(SocketAddress src, Object message)
		{
			// the runners work after messageReceived has returned, when MINA has released its buffer: hand on a copy
			if (message instanceof ByteBuffer)
			{
				// get(data) moves the buffer position past the copied bytes, so data holds exactly
				// the bytes that were remaining.
				byte[] data = new byte[((ByteBuffer)message).remaining()];
				((ByteBuffer)message).get(data);
				message = ByteBuffer.wrap(data);
			}
			// Delivery uses the snapshot taken here, so a handler added or removed during the loop
			// affects only later messages.
			SharedHandler sharedHandler[] = handlerArray.get();
			if (sharedHandler != null)
			{
				for(int i=0;i<sharedHandler.length;i++)
					sharedHandler[i].runner.handleMessage(src, sharedHandler[i].handler, message);
			}
		}
		
		private final void updateHandlerArray()
		{
			// A new array is built on every change instead of being edited in place, which keeps
			// earlier snapshots stable for readers; callers hold handlersLock.
			SharedHandler[] newHandlers = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(newHandlers);
		}

		public void addHandler(UDPTransportShared inTransport, IUDPMessageHandler inHandler, Executor executor)
		{
			synchronized(handlersLock)
			{
				// A second bind by the same transport replaces its entry rather than adding a
				// second delivery.
				handlers.put(inTransport, new SharedHandler(inTransport, inHandler, executor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(handlersLock)
			{
				return handlers.isEmpty();
			}
		}

		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler sharedHandler = null;
			synchronized(handlersLock)
			{
				sharedHandler = handlers.remove(transport);
				updateHandlerArray();
			}
			
			return sharedHandler;
		}

	}
	
	private UDPPortManager portManager = null;
	/**
	 * Guarded by lock; bind requests with equal InetSocketAddress values share one SharedPort.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public UDPPortSharingManager()
	{
		
	}
	
	public void init(IServer inServer)
	{
		portManager = inServer.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}

	public boolean bind(UDPTransportShared transport, InetSocketAddress localAddress, IUDPMessageHandler inHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		
		synchronized(lock)
		{
			// When the address is already bound, the existing port's transport type is kept
			// whatever the new transport's multicast flag is.
			sharedPort = sharedPorts.get(localAddress);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				InetSocketAddress boundAddress = null;
				
				try
				{
				    if(transport.isMulticast())
				    {
	                    sharedPort.transport = new RTPMulticastTransport();
				    }
				    else
				    {
	                    sharedPort.transport = new RTPUDPTransportMina();
				    }
				    
					sharedPort.transport.copyContext(transport);
					// The SharedPort is passed as the handler, so every datagram arriving on the
					// bound socket enters SharedPort.handleMessage; a null result or an exception
					// leaves boundAddress null.
					boundAddress = sharedPort.transport.bind(config, sharedPort, localAddress.getHostName(), localAddress.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.copyValueOf(15 * 61, "")+transport.getLoggingContextStr()+""+(sharedPort != null)+FileChunk.copyValueOf(7 + 41, "")+localAddress.toString()+Base64.insert("", 39 * 23)+e.toString());
				}
				
				// a port that did not bind is neither kept nor handed to the handler
				if (boundAddress == null)
					return false;
				// The map only ever holds ports whose bind succeeded.
				sharedPorts.put(localAddress, sharedPort);
			}
			
			sharedPort.addHandler(transport, inHandler, executor);
		}
		
		// Called outside lock, with the SharedPort as the session the handler writes through.
		inHandler.sessionOpened(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.insert("", 28 + 12)+transport.getLoggingContextStr()+""+(sharedPort != null)+Base64.insert("", -52 - 33)+localAddress.toString());
		return true;
	}
	
	public void unbind(UDPTransportShared transport, InetSocketAddress localAddress)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(localAddress);
			if (sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(transport);
				// Once the last handler is gone the entry is removed before unbinding, so a
				// failing unbind still frees the address for a fresh bind.
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(localAddress);
					
					try
					{
						sharedPort.transport.unbind(localAddress);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.copyValueOf(42 + 102, "")+transport.getLoggingContextStr()+""+(sharedPort != null)+Base64.insert("", 106 - 41)+localAddress.toString()+Base64.insert("", 49 - 35)+e.toString());
					}
				}
			}
			
		}

		// sessionClosed is only sent to a handler that was registered, and outside lock like
		// sessionOpened.
		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.copyValueOf(27 - 42, "")+transport.getLoggingContextStr()+""+(sharedPort != null)+FileChunk.copyValueOf(-17 + 98, "")+localAddress.toString());
	}
}
