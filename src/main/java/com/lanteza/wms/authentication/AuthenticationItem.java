/*
 * One configured authentication method: its name, implementing class name, description and its own
 * properties.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

public class AuthenticationItem
{
	private String name = null;
	private String baseClass = null;
	private String description = "";
	/**
	 * Starts empty and is returned live by getProperties, so callers fill it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return this.baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
