/*
 * Keeps a version string and a map of named properties, with typed getters that accept either a
 * value already of the right type or its string form. Every read and write of the map is
 * synchronized on the map itself.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

public class DvrManifestHolder
{
	private String version = null;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public void setProperty(String name, Object value)
	{
		synchronized (this.properties)
		{
			this.properties.put(name, value);
		}
	}

	public Object getProperty(String name)
	{
		synchronized (this.properties)
		{
			return this.properties.get(name);
		}
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = getProperty(name);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		// Any other non-null value is read from its trimmed text, and anything but "true" (case
		// ignored) gives false, not the default.
		if (value != null)
			return Boolean.parseBoolean(value.toString().trim());
		return defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = getProperty(name);
		// A Number is truncated, so a Double of 12.9 gives 12.
		if (value instanceof Number)
			return ((Number) value).intValue();
		// Text that doesn't parse as an int, such as "12.5", falls back to the default.
		if (value != null)
		{
			try
			{
				return Integer.parseInt(value.toString().trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	@Override
	public String toString()
	{
		return "{version:" + this.version + " properties:" + this.properties + "}";
	}
}
