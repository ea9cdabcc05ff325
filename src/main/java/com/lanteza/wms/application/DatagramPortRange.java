/*
 * Inclusive port-range test, with a flag that accepts any port.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 0;
	private boolean allPorts = false;

	public DatagramPortRange(int startPort, int endPort)
	{
		// The bounds are ordered here, so (9000, 8000) gives 8000 through 9000.
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		DatagramPortRange range = new DatagramPortRange(0, 65535);
		range.allPorts = true;
		return range;
	}

	public boolean isValid(int port)
	{
		if (this.allPorts)
			return true;
		return port >= this.startPort && port <= this.endPort;
	}

}
