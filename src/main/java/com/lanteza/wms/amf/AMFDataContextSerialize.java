/*
 * Writing state for one encode: an identity-keyed object table, an equality-keyed string table, a
 * traits table, and the current object encoding, which starts at 0 whatever target encoding was
 * passed in.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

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
	 * Looks up and registers in one call: a seen object returns its index, while a new one takes
	 * the next index and -1 tells the caller to write it inline.
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer idx = (Integer)this.objects.get(obj);
		if (idx != null)
			return idx.intValue();
		this.objects.put(obj, Integer.valueOf(this.objects.size()));
		return -1;
	}

	public int getTraitsReference(String traitsKey)
	{
		Integer idx = (Integer)this.traits.get(traitsKey);
		if (idx != null)
			return idx.intValue();
		this.traits.put(traitsKey, Integer.valueOf(this.traits.size()));
		return -1;
	}

	/**
	 * Empty and null strings write 0x01 and are never put in the table. As the first string, "ab"
	 * writes header 5 and its bytes, and later repeats write 0.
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
