/*
 * String-keyed property map whose basic operations lock on the map itself. Its typed getters
 * convert stored values or fall back to a default. A stored value may be a number, a boolean or
 * any object whose trimmed text is parsed.
 */
package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public WMSProperties()
	{
	}

	/**
	 * Copies only keys that dest lacks, so existing values in dest win. src is snapshotted under
	 * its own lock and dest is filled under its lock, so the two locks are never held at once.
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dest)
	{
		if (src == null || dest == null || src == dest)
			return;

		Map<String, Object> copy;
		synchronized (src)
		{
			copy = new HashMap<String, Object>(src);
		}

		synchronized (dest)
		{
			Iterator<Map.Entry<String, Object>> iter = copy.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Object> entry = iter.next();
				if (!dest.containsKey(entry.getKey()))
					dest.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized Object get(Object key)
	{
		return super.get(key);
	}

	public synchronized Object put(String key, Object value)
	{
		return super.put(key, value);
	}

	public synchronized void putAll(Map<? extends String, ? extends Object> map)
	{
		super.putAll(map);
	}

	public synchronized Object remove(Object key)
	{
		return super.remove(key);
	}

	public synchronized boolean containsKey(Object key)
	{
		return super.containsKey(key);
	}

	/**
	 * A null name is ignored and a null value removes the key, so this method never leaves a key
	 * mapped to null.
	 */
	public synchronized void setProperty(String name, Object value)
	{
		if (name == null)
			return;
		if (value == null)
			remove(name);
		else
			put(name, value);
	}

	public synchronized Object getProperty(String name)
	{
		if (name == null)
			return null;
		return get(name);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = getProperty(name);
		if (value == null)
			return defaultValue;
		return value.toString();
	}

	/**
	 * A Number is truncated by intValue, so 3.9 gives 3. Other values are parsed from their
	 * trimmed text, and unparsable text or a missing key gives defaultValue.
	 */
	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = getProperty(name);
		if (value instanceof Number)
			return ((Number) value).intValue();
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

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = getProperty(name);
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value != null)
		{
			try
			{
				return Long.parseLong(value.toString().trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		Object value = getProperty(name);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value != null)
		{
			try
			{
				return Double.parseDouble(value.toString().trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	/**
	 * Text counts only if it is "true" or "false" in any case. Values such as "yes" or "1" return
	 * defaultValue.
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = getProperty(name);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value != null)
		{
			String str = value.toString().trim();
			if (str.equalsIgnoreCase("true"))
				return true;
			if (str.equalsIgnoreCase("false"))
				return false;
		}
		return defaultValue;
	}
}
