/*
 * Holds an AMF object as string-keyed members and reads and writes it in both AMF0 and AMF3.
 * Members live in a map for lookup and in a parallel key list that records first-insertion order.
 * put, remove, serialize and toString keep the two in step, and the list sets the order in which
 * members are written. deserialize fills the object through a context shared across nested values,
 * and serialize uses object and traits references in AMF3. Failures in either direction are
 * logged, not thrown.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Maps each key to its value. Every key here also appears once in order, and values are never
	 * null because put substitutes an empty item.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Keys in the order they were first put. Replacing a value keeps its position, and remove
	 * drops it.
	 */
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return this.order.size();
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(this.order);
	}

	public boolean containsKey(String key)
	{
		return this.members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return this.members.get(key);
	}

	public AMFData get(int idx)
	{
		if (idx < 0 || idx >= this.order.size())
			return null;
		return this.members.get(this.order.get(idx));
	}

	public String getKey(int idx)
	{
		if (idx < 0 || idx >= this.order.size())
			return null;
		return this.order.get(idx);
	}

	public AMFData remove(String key)
	{
		this.order.remove(key);
		return this.members.remove(key);
	}

	/**
	 * A null value becomes a default AMFDataItem, so serialize can call each member without null
	 * checks. The key is appended only the first time: putting "a", "b", then "a" again leaves the
	 * order a, b.
	 */
	public void put(String key, AMFData data)
	{
		if (data == null)
			data = new AMFDataItem();
		if (!this.members.containsKey(key))
			this.order.add(key);
		this.members.put(key, data);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	private AMFDataItem getItem(String key)
	{
		AMFData data = get(key);
		if (data instanceof AMFDataItem)
			return (AMFDataItem)data;
		return null;
	}

	public String getString(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? null : item.toString();
	}

	/**
	 * Gives 0 both when the key is missing and when the member isn't a plain item. Callers must
	 * use containsKey to tell those cases from a stored 0.
	 */
	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	/**
	 * Returns the live member map, not a copy, so changes made through it bypass the order list.
	 */
	@Override
	public Object getValue()
	{
		return this.members;
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		try
		{
			if (deserializeContext.isAMF0())
			{
				deserializeContext.addObject(this);
				// Three bytes is the size of the terminator (an empty key length plus the end
				// marker). With fewer bytes left, nothing more can be read.
				while(in.remaining() >= 3)
				{
					int keyLen = in.getShort() & 0xFFFF;
					if (keyLen == 0)
					{
						// If a zero length isn't followed by the end marker, the loop goes on and
						// stores the next value under an empty key.
						if (isObjEnd(in, deserializeContext))
							break;
					}
					byte[] keyBytes = new byte[keyLen];
					in.get(keyBytes);
					String key = new String(keyBytes, StandardCharsets.UTF_8);

					AMFData amfObject = AMFData.deserializeInnerObject(in, deserializeContext);
					if (amfObject == null)
						break;
					put(key, amfObject);
				}
			}
			else
			{
				// The caller may already have read the header and parked it in the context as int
				// data. Otherwise it is read here as an AMF3 variable-length integer.
				int header = deserializeContext.isIntData()?deserializeContext.clearIntData():AMF3Utils.deserializeInt(in);
				deserializeContext.addObject(this);

				AMF3Utils.Traits traits = null;
				// A clear 0x02 bit means header>>2 indexes traits sent earlier. If the context
				// gives null for that index, the traits are read inline as if the bit were set.
				if ((header & 0x02) == 0)
					traits = deserializeContext.getTraits(header >> 2);
				if (traits == null)
				{
					traits = new AMF3Utils.Traits();
					// In inline traits, 0x04 marks externalizable, 0x08 marks dynamic, and
					// header>>4 is the sealed name count. The header 0x0B written by serialize
					// gives: not externalizable, dynamic, zero sealed names.
					traits.externalizable = (header & 0x04) != 0;
					traits.dynamic = (header & 0x08) != 0;
					int count = header >> 4;
					traits.className = AMF3Utils.deserializeString(in, deserializeContext);
					for(int i=0;i<count;i++)
						traits.memberNames.add(AMF3Utils.deserializeString(in, deserializeContext));
					deserializeContext.addTraits(traits);
				}
				if (traits.className != null && traits.className.length() > 0)
					this.className = traits.className;

				if (traits.externalizable)
				{
					// only the value of a proxy-like class that wraps one value is known
					AMFData amfObject = AMFData.deserializeInnerObject(in, deserializeContext);
					if (amfObject != null)
						put("source", amfObject);
					return;
				}

				for(Iterator i = traits.memberNames.iterator(); i.hasNext();)
				{
					String key = (String)i.next();
					AMFData amfObject = AMFData.deserializeInnerObject(in, deserializeContext);
					put(key, amfObject);
				}

				if (traits.dynamic)
				{
					while(in.hasRemaining())
					{
						String key = AMF3Utils.deserializeString(in, deserializeContext);
						if (key.length() == 0)
							break;
						AMFData amfObject = AMFData.deserializeInnerObject(in, deserializeContext);
						put(key, amfObject);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, such as a buffer underflow, is logged and swallowed. The object keeps
			// whatever members were put before the failure.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: "+e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize serializeContext)
	{
		try
		{
			if (serializeContext.isAMF0())
			{
				if (this.className != null && this.className.length() > 0)
				{
					out.write(DATA_TYPE_TYPED_OBJECT);
					out.writeUTF(this.className);
				}
				else
					out.write(DATA_TYPE_OBJECT);
				for (Iterator<String> i = this.order.iterator(); i.hasNext();)
				{
					String key = i.next();
					out.writeUTF(key);
					this.members.get(key).serialize(out, serializeContext);
				}
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
			}
			else
			{
				out.write(DATA_TYPE_AMF3_OBJECT);
				// An object already written in this context goes out as a reference: the index
				// shifted left with a low bit of 0, so index 3 is written as 6.
				int refIdx = serializeContext.getObjectReference(this);
				if (refIdx >= 0)
				{
					AMF3Utils.serializeInt(out, refIdx<<1);
					return;
				}

				String name = this.className == null ? "" : this.className;
				// Traits are keyed by class name plus a dynamic suffix. A hit is written as
				// (index<<2)|1, so index 2 becomes 9.
				int traitsIdx = serializeContext.getTraitsReference(name+"\0dynamic");
				if (traitsIdx >= 0)
					AMF3Utils.serializeInt(out, (traitsIdx<<2) | 0x01);
				else
				{
					// 0x0B declares inline, non-externalizable, dynamic traits with no sealed
					// names, so every member is written as a dynamic name/value pair.
					AMF3Utils.serializeInt(out, 0x0B);
					serializeContext.writeString(out, name);
				}
				for (Iterator<String> i = this.order.iterator(); i.hasNext();)
				{
					String key = i.next();
					// An empty name would end the dynamic list early, so members with an empty key
					// are skipped.
					if (key.length() == 0)
						continue;
					serializeContext.writeString(out, key);
					this.members.get(key).serialize(out, serializeContext);
				}
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: "+e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer objStr = new StringBuffer();
		objStr.append("{Obj["+(this.className == null?"":this.className)+"]: ");
		int cnt = 0;
		for (Iterator<String> i = this.order.iterator(); i.hasNext();)
		{
			String key = i.next();
			if (cnt > 0)
				objStr.append(", ");
			objStr.append(key+": "+this.members.get(key));
			cnt++;
		}
		objStr.append("}");
		return objStr.toString();
	}
}
