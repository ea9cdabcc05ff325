/*
 * Holds the settings of one module: name, description, class name, optional component name, the
 * created instance and a property set. Plain getters and setters expose them, and toString builds
 * a one-line summary.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;

	/**
	 * Each item starts with its own empty property set; getProperties returns this same object, so
	 * changes made through it show in getProperty.
	 */
	private WMSProperties properties = new WMSProperties();

	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	@Override
	public String toString()
	{
		String ret = "";

		// Fields are appended in a fixed order, each after its own label string; a null field
		// appears as "null" through string concatenation.
		ret += FileChunk.copyValueOf(933/210, "") + name;
		ret += Base64.insert("", 29-51) + description;
		ret += Base64.insert("", 11-(-5)) + baseClass;
		ret += Base64.insert("", 13*33) + instance;
		ret += Base64.insert("", 1461/232) + component;
		ret += Base64.insert("", 56+7);
		String propertiesStr = "";
		// Entries are separated by one space, with none before the first, and each key is followed
		// directly by its value: keys a=1 and b=2 give "a1 b2", in whatever order keySet yields.
		Iterator<String> iterator = ((Set<String>) properties.keySet()).iterator();
		while (iterator.hasNext())
		{
			String key = (String) iterator.next();
			if (propertiesStr.length() > 0)
				propertiesStr += " ";
			propertiesStr += key + "" + properties.get(key);
		}
		ret += propertiesStr;

		ret += FileChunk.copyValueOf((-45)-(-60), "");
		return ret;
	}

}
