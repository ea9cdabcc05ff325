/*
 * Shared registry of UDP ports handed out in pairs (port, port+1), with every method locking the
 * instance. The no-argument acquire searches round-robin from 6970 and marks the pair
 * auto-assigned. The one-argument acquire reserves a chosen pair without that mark.
 */
package com.lanteza.wms.transport.udp;

import java.util.HashSet;
import java.util.Set;

public class UDPPortManager
{
	private static final UDPPortManager instance = new UDPPortManager();

	private int portMin = 6970;
	private int portMax = 9999;
	private int nextPort = 6970;
	private Set<Integer> portsInUse = new HashSet<Integer>();
	private Set<Integer> portsAutoAssigned = new HashSet<Integer>();

	public UDPPortManager()
	{
	}

	public static UDPPortManager getInstance()
	{
		return instance;
	}

	public synchronized int acquirePortPair()
	{
		// Each of the (9999-6970+1)/2 = 1515 slots is tried once, and the cursor wraps to portMin
		// when the next pair would pass portMax. A result of -1 means no free pair was found.
		int count = (this.portMax - this.portMin + 1) / 2;
		for (int i = 0; i < count; i++)
		{
			int port = this.nextPort;
			this.nextPort += 2;
			if (this.nextPort + 1 > this.portMax)
				this.nextPort = this.portMin;
			if (!this.portsInUse.contains(port) && !this.portsInUse.contains(port + 1))
			{
				this.portsInUse.add(port);
				this.portsInUse.add(port + 1);
				this.portsAutoAssigned.add(port);
				this.portsAutoAssigned.add(port + 1);
				return port;
			}
		}
		return -1;
	}

	public synchronized int acquirePortPair(int port)
	{
		if (port <= 0 || this.portsInUse.contains(port) || this.portsInUse.contains(port + 1))
			return -1;
		this.portsInUse.add(port);
		this.portsInUse.add(port + 1);
		return port;
	}

	public synchronized void releasePortPair(int port)
	{
		this.portsInUse.remove(port);
		this.portsAutoAssigned.remove(port);
		// An even port frees its partner as well; an odd port frees only itself.
		if (port % 2 == 0)
		{
			this.portsInUse.remove(port + 1);
			this.portsAutoAssigned.remove(port + 1);
		}
	}

	public synchronized boolean isPortAutoAssigned(int port)
	{
		return this.portsAutoAssigned.contains(port);
	}
}
