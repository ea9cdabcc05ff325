package com.lanteza.wms.amf;

import java.util.Date;
import java.util.List;

/**
 * Keyed AMF values (objects and mixed arrays).
 */
public interface IAMFDataObj
{
	public int size();

	public List<String> getKeys();

	public boolean containsKey(String key);

	public AMFData get(String key);

	public AMFData remove(String key);

	public void put(String key, AMFData data);

	public void put(String key, String value);

	public void put(String key, double value);

	public void put(String key, int value);

	public void put(String key, long value);

	public void put(String key, boolean value);

	public void put(String key, Date value);

	public String getString(String key);

	public int getInt(String key);

	public long getLong(String key);

	public double getDouble(String key);

	public boolean getBoolean(String key);

	public AMFDataObj getObject(String key);
}
