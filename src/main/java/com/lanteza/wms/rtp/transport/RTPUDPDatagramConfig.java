/*
 * Holds UDP socket settings read by both multicast listeners and copied onto a MINA datagram
 * session config. Defaults are reuse address on, 64 KB send and receive buffers, traffic class 0,
 * a 50 ms multicast timeout and an 8192-byte maximum datagram.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	private int receiveBufferSize = 65536;
	private int sendBufferSize = 65536;
	private int trafficClass = 0;
	/**
	 * Milliseconds; used as the socket timeout (at least 1) by RTPMulticastListener and the select
	 * timeout (at least 10) by RTPMulticastListener2, so it bounds how fast they react to stop
	 * requests and queued sends.
	 */
	private int multicastTimeout = 50;
	/**
	 * Receive buffer size in bytes; the listeners never use less than 1500.
	 */
	private int datagramMaximumPacketSize = 8192;
	/**
	 * When false, RTPMulticastListener receives a multicast group by binding the wildcard address
	 * instead of the group address.
	 */
	private boolean multicastBindToAddress = false;
	/**
	 * Local interface address, resolved with InetAddress.getByName; null leaves interface choice
	 * to the socket or to interface scanning.
	 */
	private String multicastInterfaceAddress = null;

	public RTPUDPDatagramConfig()
	{
	}

	/**
	 * Applies only positive buffer sizes but any non-negative traffic class, so the default 0 is
	 * set here while the listeners skip it.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setReuseAddress(this.reuseAddress);
		if (this.receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(this.receiveBufferSize);
		if (this.sendBufferSize > 0)
			sessionConfig.setSendBufferSize(this.sendBufferSize);
		if (this.trafficClass >= 0)
			sessionConfig.setTrafficClass(this.trafficClass);
	}

	public boolean isReuseAddress()
	{
		return this.reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return this.receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return this.sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return this.trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return this.multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return this.datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}

	public boolean isMulticastBindToAddress()
	{
		return this.multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return this.multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}
}
