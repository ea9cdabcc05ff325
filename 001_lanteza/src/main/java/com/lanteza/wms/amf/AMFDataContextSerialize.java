package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the target encoding (0: AMF0 only, 3: complex values may switch to AMF3), the
 * current object encoding and the AMF3 reference tables (objects, strings, traits).
 */
public class AMFDataContextSerialize
{
	private int targetEncoding = 0;
	private int objectEncoding = 0;
	private Map objects = new IdentityHashMap();
	private Map strings = new HashMap();
	private Map traits = new HashMap();

	public AMFDataContextSerialize(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getTargetEncoding()
	{
		return this.targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return this.objectEncoding == 0;
	}

	/**
	 * AMF3 object reference: the index of an object already written, else -1 (and the object is entered).
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer idx = (Integer)this.objects.get(obj);
		if (idx != null)
			return idx.intValue();
		this.objects.put(obj, Integer.valueOf(this.objects.size()));
		return -1;
	}

	/**
	 * AMF3 traits reference of a class layout (key: class name and member names), else -1 (and it is entered).
	 */
	public int getTraitsReference(String traitsKey)
	{
		Integer idx = (Integer)this.traits.get(traitsKey);
		if (idx != null)
			return idx.intValue();
		this.traits.put(traitsKey, Integer.valueOf(this.traits.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (U29 length<<1|1 and UTF-8 bytes, or a string reference); no marker.
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer idx = (Integer)this.strings.get(str);
		if (idx != null)
		{
			AMF3Utils.serializeInt(out, idx.intValue()<<1);
			return;
		}
		this.strings.put(str, Integer.valueOf(this.strings.size()));
		byte[] bytes = str.getBytes("UTF-8");
		AMF3Utils.serializeInt(out, (bytes.length<<1) | 0x01);
		out.write(bytes);
	}
}
