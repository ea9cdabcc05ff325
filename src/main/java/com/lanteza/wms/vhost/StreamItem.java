package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of a stream type: a name fixed at construction, an optional description, base and
 * play class names, and a properties object created up front and returned as is, so callers edit
 * it in place. The description has a setter but no getter.
 */
public class StreamItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return this.baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getPlayClass()
	{
		return this.playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
