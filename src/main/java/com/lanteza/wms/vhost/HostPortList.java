/*
 * Thread-safe list of host ports that drops null entries and returns snapshot copies, so callers
 * can iterate while others add.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public HostPortList()
	{
	}

	public synchronized void add(HostPort hostPort)
	{
		if (hostPort != null)
			this.hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(this.hostPorts);
	}
}
