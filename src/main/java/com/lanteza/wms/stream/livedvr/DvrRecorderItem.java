/*
 * Describes one DVR recorder definition. The name and base class are fixed at construction, the
 * description can be set, and callers fill in a properties object through getProperties. toString
 * shows the name, base class and properties, but not the description.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;

	/**
	 * Created along with the item and returned by reference, so callers change it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public String toString()
	{
		return "{" + this.name + ": " + this.baseClass + " " + this.properties + "}";
	}
}
