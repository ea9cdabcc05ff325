/*
 * Settings holder for remote JMX access. It stores an on/off switch, the RMI connection and
 * registry ports (8084 and 8085 by default), a bind address, an RMI server host name, paths to the
 * password and access files, and SSL and authentication flags. The defaults are off, no SSL and
 * authentication required. Server.startAdmin fills each field from jmx.* properties, reading these
 * getters back as fallbacks for the ports, and passes the object to the admin agent.
 */
package com.lanteza.wms.server;

public class JMXRemoteConfig
{
	private boolean enabled = false;
	private int rmiConnectionPort = 8084;
	private int rmiRegistryPort = 8085;
	private String ipAddress = null;
	private String rmiServerHostName = null;
	private String passwordFile = null;
	private String accessFile = null;
	private boolean ssl = false;
	private boolean authenticate = true;

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public int getRmiConnectionPort()
	{
		return this.rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return this.rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getIpAddress()
	{
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getRmiServerHostName()
	{
		return this.rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

	public String getPasswordFile()
	{
		return this.passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public String getAccessFile()
	{
		return this.accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public boolean isSSL()
	{
		return this.ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isAuthenticate()
	{
		return this.authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}
}
