/*
 * Describes one listening endpoint: an address taken from the IP address, then the domain name,
 * then the "*" wildcard, plus a port, optional SSL settings, a worker count, a suspended flag,
 * socket options, HTTP providers and streamer adapter IDs. getSocketAddress turns the address and
 * port into the address to bind. The lists and the config object are returned as they are, so
 * callers add to them in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.http.IHTTPProvider;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class HostPort
{
	public static final String ANY_ADDRESS = "*";

	private String ipAddress = null;
	private String domainName = null;
	private int port = -1;
	private String sslFactoryClass = null;
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Defaults to the number of CPUs plus one; on a 4-core machine this is 5.
	 */
	private int processorCount = Runtime.getRuntime().availableProcessors() + 1;
	private boolean suspended = false;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = new ArrayList<String>();

	public HostPort()
	{
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	/**
	 * An empty string counts as unset, so an empty IP address with a domain name set yields the
	 * domain name; with both unset or empty the result is "*".
	 */
	public String getAddressStr()
	{
		if (this.ipAddress != null && this.ipAddress.length() > 0)
			return this.ipAddress;
		if (this.domainName != null && this.domainName.length() > 0)
			return this.domainName;
		return ANY_ADDRESS;
	}

	public boolean isAnyAddress()
	{
		return getAddressStr().equals(ANY_ADDRESS);
	}

	/**
	 * "*" binds to every local address on the port; otherwise InetSocketAddress resolves the host
	 * name when built. With the default port of -1 the constructor throws
	 * IllegalArgumentException, so setPort must run first.
	 */
	public InetSocketAddress getSocketAddress()
	{
		if (isAnyAddress())
			return new InetSocketAddress(this.port);
		return new InetSocketAddress(getAddressStr(), this.port);
	}

	public int getPort()
	{
		return this.port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	/**
	 * A port counts as SSL once setSSLConfig has been given a non-null config.
	 */
	public boolean isSSL()
	{
		return this.sslConfig != null;
	}

	public int getProcessorCount()
	{
		return this.processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public boolean isSuspended()
	{
		return this.suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		return this.httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return this.httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID)
	{
		// A repeated ID is ignored after a linear contains check, so the list keeps
		// first-insertion order without duplicates.
		if (!this.httpStreamerAdapterIDs.contains(httpStreamerAdapterID))
			this.httpStreamerAdapterIDs.add(httpStreamerAdapterID);
	}

	/**
	 * With an unset address and port 1935 this gives "*:1935" with the address and "1935" without
	 * it.
	 */
	public String toString(boolean includeAddress)
	{
		if (includeAddress)
			return getAddressStr() + ":" + this.port;
		return String.valueOf(this.port);
	}

	public String toString()
	{
		return toString(true);
	}
}
