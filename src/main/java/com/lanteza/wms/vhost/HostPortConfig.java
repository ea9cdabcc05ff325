/*
 * Holds optional socket settings for a host port and copies only the ones that were set onto a
 * MINA session or connector config. Int fields use -1 (UNSET) and Boolean fields use null to mean
 * that the library's own value is left alone. configureSocketConnector applies the connect timeout
 * and then the same session options as configureSessionConfig.
 */
package com.lanteza.wms.vhost;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

public class HostPortConfig
{
	public static final int UNSET = -1;

	private int acceptorBackLog = UNSET;
	private int connectionTimeout = UNSET;
	/**
	 * null rather than false marks the option as not configured; the setters box their argument,
	 * so an explicit false is still applied.
	 */
	private Boolean reuseAddress = null;
	private int receiveBufferSize = UNSET;
	private int sendBufferSize = UNSET;
	private int trafficClass = UNSET;
	private Boolean keepAlive = null;
	private Boolean oobInline = null;
	private int soLinger = UNSET;
	private Boolean tcpNoDelay = null;

	public HostPortConfig()
	{
	}

	/**
	 * Any session config that is not a socket config is left untouched. Buffer sizes must be above
	 * zero to apply, while traffic class and SO_LINGER accept zero, so setSoLinger(0) is applied
	 * but setReceiveBufferSize(0) is ignored.
	 */
	public void configureSessionConfig(IoSessionConfig ioSessionConfig)
	{
		if (!(ioSessionConfig instanceof SocketSessionConfig))
			return;
		SocketSessionConfig sessionConfig = (SocketSessionConfig) ioSessionConfig;

		if (this.reuseAddress != null)
			sessionConfig.setReuseAddress(this.reuseAddress.booleanValue());
		if (this.receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(this.receiveBufferSize);
		if (this.sendBufferSize > 0)
			sessionConfig.setSendBufferSize(this.sendBufferSize);
		if (this.trafficClass >= 0)
			sessionConfig.setTrafficClass(this.trafficClass);
		if (this.keepAlive != null)
			sessionConfig.setKeepAlive(this.keepAlive.booleanValue());
		if (this.oobInline != null)
			sessionConfig.setOobInline(this.oobInline.booleanValue());
		if (this.soLinger >= 0)
			sessionConfig.setSoLinger(this.soLinger);
		if (this.tcpNoDelay != null)
			sessionConfig.setTcpNoDelay(this.tcpNoDelay.booleanValue());
	}

	/**
	 * A timeout of 0 or less, including UNSET, keeps the connector's own timeout; the session
	 * options are applied afterwards in either case.
	 */
	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		if (this.connectionTimeout > 0)
			connectorConfig.setConnectTimeout(this.connectionTimeout);
		configureSessionConfig(connectorConfig.getSessionConfig());
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = Boolean.valueOf(reuseAddress);
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = Boolean.valueOf(keepAlive);
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = Boolean.valueOf(oobInline);
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = Boolean.valueOf(tcpNoDelay);
	}
}
