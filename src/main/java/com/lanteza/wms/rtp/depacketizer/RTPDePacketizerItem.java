package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * Configuration for one depacketizer: a name, a class list (which the factory splits on '|'),
 * properties and an optional created instance.
 */
public class RTPDePacketizerItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Stays null until a caller stores an instance with setInstance.
	 */
	private IRTPDePacketizer instance = null;

	public RTPDePacketizerItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return this.name;
	}

	public String getClassName()
	{
		return this.className;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IRTPDePacketizer getInstance()
	{
		return this.instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	@Override
	public String toString()
	{
		return "RTPDePacketizerItem[name:" + this.name + " class:" + this.className + " description:" + this.description + " properties:" + this.properties + "]";
	}
}
