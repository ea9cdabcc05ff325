/*
 * Sends each UDP bind for a local address either to one RTP transport that this object creates on
 * first need or to the port sharing manager. It records which way each address went, so unbind
 * sends it back the same way. init must run before bind, because bind queries the manager on every
 * call. The address map and the transport are guarded by lock, while the actual bind and unbind
 * calls run outside it. A failed bind removes its entry again, so only bound addresses stay
 * recorded.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Read only when the transport is first created, so setMulticast has no effect once that
	 * transport exists.
	 */
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	/**
	 * Created at most once, under lock, and reused for every address that is not shared.
	 */
	private IUDPTransport transport = null;
	/**
	 * Keyed by local socket address; binding the same address again replaces the earlier entry.
	 */
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();
	
	/**
	 * Records whether an address went through the port sharing manager (shared) or through this
	 * object's own transport.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * Java monitors are reentrant, so callers that already hold lock can call this safely.
	 * copyContext runs before the first return, so the new transport carries this object's
	 * context.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();

				transport.copyContext(this);
			}
			
			return transport;
		}
	}
	
	/**
	 * Returns the local socket address on success and null on failure; a null localAddress means
	 * the wildcard address on localPort. For example, protocol 1 on a fixed port 5000 goes to the
	 * manager, while protocol 1 on an auto-assigned port, or any other protocol, goes to the
	 * private transport.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler callback, String localAddress, int localPort, String remoteAddress, int remotePort, int protocol)
	{
		InetSocketAddress localSocketAddress = null;

		if (localAddress == null)
			localSocketAddress = new InetSocketAddress(localPort);
		else
			localSocketAddress = new InetSocketAddress(localAddress, localPort);

		int transportType = protocol;
		// only UDP on a fixed port goes through the port sharing manager
		boolean isShared = (transportType == 1 && !portSharingManager.isPortAutoAssigned(localPort));
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.insert("", 88 - 63)+getLoggingContextStr()+FileChunk.copyValueOf(-52 + 109, "")+localPort+Base64.insert("", -47 - 45) + (transportType == 1)+Base64.insert("", 21 * 9)+portSharingManager.isPortAutoAssigned(localPort)+Base64.insert("", 3 * 35)+isShared);

		IUDPTransport useTransport = null;
		
		synchronized(lock)
		{
			if (!isShared)
			{
				useTransport = getOrCreateTransport();
			}
			
			// Recorded before binding and removed below if binding fails.
			addressHolders.put(localSocketAddress, new AddressHolder(localSocketAddress, isShared));
		}
		
		Executor executor = getExecutor();

		boolean bound = false;
		if (useTransport != null)
		{
			// Any non-null result counts as success, but this method returns its own address
			// rather than the transport's.
			bound = useTransport.bind(config, callback, localAddress, localPort, remoteAddress, remotePort, protocol) != null;
		}
		else
		{
			bound = portSharingManager.bind(this, localSocketAddress, callback, executor, config);
		}
		
		// a port that did not bind is not kept
		if (!bound)
		{
			synchronized(lock)
			{
				addressHolders.remove(localSocketAddress);
			}
			return null;
		}
		return localSocketAddress;
	}
	
	/**
	 * A null entry does nothing; a non-shared entry needs a non-null transport.
	 */
	protected void unbind(AddressHolder entry, IUDPTransport transport)
	{
		if (entry != null)
		{
			if (!entry.shared)
			{
				transport.unbind(entry.address);
			}
			else
			{
				portSharingManager.unbind(this, entry.address);
			}
		}
	}
	
	/**
	 * The entry is removed under lock and unbound after the lock is released; an unknown address
	 * is a no-op.
	 */
	public void unbind(InetSocketAddress localAddress)
	{
		AddressHolder entry = null;
		IUDPTransport transport = null;
		
		synchronized(lock)
		{
			entry = addressHolders.remove(localAddress);
			if (entry != null && !entry.shared)
			{
				transport = getOrCreateTransport();
			}
		}

		unbind(entry, transport);
	}
	
	/**
	 * Takes a snapshot of the map and clears it under lock, then unbinds each entry outside the
	 * lock. The transport is fetched only if at least one entry is not shared.
	 */
	public void unbindAll()
	{
		List<AddressHolder> holders = new ArrayList<AddressHolder>();
		
		IUDPTransport transport = null;
		
		synchronized(lock)
		{
			for(AddressHolder addressHolder : addressHolders.values())
			{
				if (addressHolder == null)
					continue;
				
				if (!addressHolder.shared)
				{
					transport = getOrCreateTransport();
				}
				
				holders.add(addressHolder);
			}
			
			addressHolders.clear();
		}
		
		
		for(AddressHolder holder : holders)
		{
			unbind(holder, transport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
