/*
 * Runs a thread that owns one DatagramSocket. run opens the socket, opens an
 * RTPUDPTransportSession on the message handler, and then loops: it receives datagrams, dispatches
 * them through the UDPRunner, and sends queued writes from the same thread after each receive or
 * timeout. Other threads call write to queue data and quit to ask the loop to stop, and the loop
 * checks for quit once per pass. When the loop exits, the handler's session is closed and the
 * socket is closed. Writes with no destination go to the sender of the most recent packet.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	class SendMessage
	{
		public byte buffer[] = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * running and quitRequested are read and written only under this object's monitor; running
	 * becomes false whenever the loop exits.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress configuredAddress = null;
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private UDPRunner runner = null;												
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private SocketAddress lastSender = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress configuredAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.configuredAddress = configuredAddress;
		// localAddress starts as the configured address and may be replaced by the wildcard
		// fallback in openSocket; configuredAddress keeps the original for logging.
		this.localAddress = configuredAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	
	final private void openSocket()
	{
		try
		{
			// Holds the text of the latest failure, so if both bind attempts fail the second error
			// is the one logged.
			String savedError = FileChunk.copyValueOf(7+101, "");
			
			try
			{
				this.socket = new DatagramSocket(this.localAddress);
			}
			catch(Exception e)
			{
				savedError = e.toString();
			}

			// if the original socket address could not be bound, fall back to just a port number
			if(this.socket == null && this.localAddress.getAddress() != null)
			{
				this.localAddress = new InetSocketAddress(this.localAddress.getPort());
	
				try
				{
					this.socket = new DatagramSocket(this.localAddress);
				}
				catch(Exception e)
				{
					savedError = e.toString();
				}
			}
			
			if(this.socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 39-3) + this.localAddress.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.copyValueOf(56+25, "") + this.configuredAddress.toString() + "" + this.localAddress.toString() + Base64.insert("", 39*13) + savedError);
			}

			// Options are applied after binding. The receive timeout makes receive return
			// periodically, so queued sends and quit requests are handled even with no incoming
			// traffic. If one setter throws, the remaining options are skipped but the socket
			// stays open.
			if (this.socket != null) 
			{
				this.socket.setTrafficClass(this.config.getTrafficClass());
				this.socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
				this.socket.setSendBufferSize(this.config.getSendBufferSize());
				this.socket.setReuseAddress(this.config.isReuseAddress());
				this.socket.setSoTimeout(this.config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 1084/206) + e.toString());
		}	
	}

	public long getReceivedPacketCount()
	{
		return this.receivedPacketCount.get();
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * Closing the socket from another thread makes a blocked receive throw; the loop catches it,
	 * finds the socket null on its next pass and exits. The result is -1 in every case.
	 */
	public synchronized int unbind()
	{
		int retStatus = -1;
		try
		{
			if (this.socket != null) 
			{
				this.socket.close();
			}

			this.socket = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.copyValueOf(92+39, "") + e.toString());
		}
		return retStatus;
	}
	
	/**
	 * Only the array reference is queued, so the caller must not change the buffer until the run
	 * thread has sent it.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		
		synchronized(this.sendQueue)
		{
			this.sendQueue.add(sendMessage);
		}		
	}
	
	final private void flushSendQueue()
	{
		List<SendMessage> sendQueueBuffer = null;
		// The queue is emptied into a local list under the lock, so sending happens outside it and
		// writers are not blocked by slow sends.
		synchronized(this.sendQueue)
		{
			if(this.sendQueue.size() > 0)
			{
				sendQueueBuffer = new ArrayList<SendMessage>();
				sendQueueBuffer.addAll(this.sendQueue);
				this.sendQueue.clear();
			}
		}
		
		if(sendQueueBuffer == null)
			return;
	
		for(SendMessage sendMessage : sendQueueBuffer)
		{
			// replies without a destination go to the last sender
			if(sendMessage.destination == null)
				sendMessage.destination= this.lastSender;

			// Messages with no destination that are written before any packet arrives are dropped.
			if(sendMessage.destination == null)
				continue;
			
			try
			{
				DatagramPacket sendPkt = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, sendMessage.destination);
				// A failed send is ignored, and the remaining queued messages are still sent.
				this.socket.send(sendPkt);
			}					
			catch(Exception e)
			{
			}				
		}		
	}
	
	@Override
	public void run()
	{
		this.openSocket();

		// Each receive buffer is this size; a longer datagram is truncated to it by
		// DatagramSocket.
		int mtu = this.config.getDatagramMaximumPacketSize();
		
		RTPUDPTransportSession transportSession = new RTPUDPTransportSession();
		transportSession.init(this);
		// The handler session is opened even when the socket failed to open; the loop then exits
		// at once and sessionClosed follows.
		this.messageHandler.sessionOpened(transportSession);
		
		for (;;)
		{
			if (this.socket == null)
			{
				synchronized (this)
				{
					this.running = false;	
				}
				break;
			}
			
			try
			{
				// A new array is used for each packet because the wrapped ByteBuffer passed to the
				// runner shares it, and reusing one array would overwrite data still being
				// handled.
				byte buffer[] = new byte[mtu];
				DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
				this.socket.receive(pkt);
				
				// process packets
				int len = pkt.getLength();
				if (len > 0)
				{						
					ByteBuffer bufsf = ByteBuffer.wrap(buffer, 0, len);
					
					// lastSender is set before dispatch, so replies written during handling with a
					// null destination return to this sender.
					this.lastSender = pkt.getSocketAddress();
					this.runner.handleMessage(this.lastSender, this.messageHandler, bufsf);

					if (this.receivedPacketCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.copyValueOf(63*41, "") + this.localAddress.toString());
					}
				}
				
				this.flushSendQueue();
			}
			catch (SocketTimeoutException SKT)
			{
				this.flushSendQueue();
			}
			catch (Exception e)
			{
			}

			// Checked once per pass, so a quit takes effect after the current receive returns,
			// which can take up to the receive timeout.
			synchronized (this)
			{
				if (this.quitRequested)
				{
					this.running = false;
					break;
				}
			}
		}

		try
		{
			// make sure we close the sessions
			if(transportSession != null)
			{						
				// transportSession is always non-null here, so the handler always gets a matching
				// sessionClosed.
				this.messageHandler.sessionClosed(transportSession);
			}

			// just in case - close the socket ...
			synchronized (this)
			{
				if (this.socket != null)
				{
					this.socket.close();
				}
				this.socket = null;
			}
		}
		catch (Exception e)
		{
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.insert("", 2-17) + (this.configuredAddress == null ? "" : this.configuredAddress.toString()));
	}
		
}
