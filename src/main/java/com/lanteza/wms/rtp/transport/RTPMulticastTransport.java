/*
 * Keeps one RTPMulticastListener thread per bound socket address and passes bind, unbind and
 * packet-count calls through to it. bind chooses the server or client address pair, creates and
 * configures a listener, records it in the map under the resulting address, and starts it as a
 * daemon thread at maximum priority. unbind and the count getters look the listener up by the
 * exact address that bind returned, so callers must keep that value.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	};

	/**
	 * Keyed by the address bind returns; a second bind to an equal address replaces the earlier
	 * entry.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress,MulticastListener>();
	
	public RTPMulticastTransport()
	{
		super();
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String trackServerAddress, int trackServerPort, String trackClientAddress, int trackClientPort, int trackFlavor)
	{
		InetSocketAddress mcBindAddress = null;

		try
		{
			String bindAddress = null;
			int bindPort = 0;

			if (trackFlavor == 1)
			{
				bindAddress = trackServerAddress;
				bindPort = trackServerPort;
				mcBindAddress = (bindAddress == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(bindAddress, bindPort));
			}
			else
			{
				bindAddress = trackClientAddress;
				bindPort = trackClientPort;
				mcBindAddress = (bindAddress == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(bindAddress, bindPort));			
			}

			RTPMulticastListener listener = new RTPMulticastListener();
			Executor executor =  this.getExecutor();
			listener.setLoggingContextStr(this.loggingContextStr);
			// The listener receives the address string and port, not the InetSocketAddress built
			// above.
			listener.bind(config, executor, messageHandler, bindAddress, bindPort, trackFlavor);
			// The listener is registered before its TTL, interface and thread settings are applied
			// and before it starts, so it stays in the map even if one of those later steps
			// throws.
			this.listeners.put(mcBindAddress, new MulticastListener(mcBindAddress, listener));

			// timeToLive and multicastInterfaceAddress are not declared here; they come from
			// UDPTransportBase.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			// Any failure is logged and null is returned, so a null result means the bind did not
			// complete.
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.insert("", -34 - 24) + e.toString());
			e.printStackTrace();
			mcBindAddress = null;
		}
		
		return mcBindAddress;
	}
	
	public void unbindAll()
	{
        try
        {
        	// The map is cleared only after every listener has been unbound, so an exception from
        	// one unbind skips the rest and leaves the map unchanged.
        	for(InetSocketAddress ikey : this.listeners.keySet())
        	{
        		MulticastListener mc = this.listeners.get(ikey);
        		if(mc != null)
        			mc.listener.unbind();
        	}
    		
        	this.listeners.clear();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error( FileChunk.copyValueOf(63*17, "") + e.toString());
            e.printStackTrace();
        }
	}

	public void unbind(InetSocketAddress socketAddress)
	{
        try
        {
        	// remove does the lookup and the removal in one step; an address that is not bound is
        	// ignored.
        	MulticastListener mc = this.listeners.remove(socketAddress);
        	if(mc != null)
        		mc.listener.unbind();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error( FileChunk.copyValueOf(76+56, "") + e.toString());
            e.printStackTrace();
        }
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// Returns 0 for an address that was never bound or was already unbound, the same value as
		// for a bound listener that has seen no traffic.
		long count = 0;
		
		MulticastListener ml = this.listeners.get(socketAddress);
		if (ml != null)
		{
			count = ml.listener.getReceivedPacketCount();
		}		
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0;
		
		MulticastListener ml = this.listeners.get(socketAddress);
		if (ml != null)
		{
			count = ml.listener.getSentPacketCount();
		}		
		return count;
	}

}
