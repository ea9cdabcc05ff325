/*
 * Holds an ordered list of AMF values and converts it to and from a byte stream of values written
 * back to back, with no count or terminator. Deserializing appends one value per inner read until
 * the buffer is empty. Serializing writes an optional preamble and then each value, adding an AMF3
 * switch marker when the shared serialize context is below the target encoding and
 * triggerAMF3Switch accepts the value. Both directions reset the context's object encoding to 0
 * after every value, so each value is judged on its own. Typed getters and setters wrap or unwrap
 * AMFDataItem elements by index.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData 
{
	/**
	 * Backing list whose elements are AMFData values, kept in the order they appear on the wire.
	 * getValue hands out this same list, so changes made through it show up here.
	 */
	private List items = new ArrayList();
	
	public AMFDataList()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataList(byte[] buff)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(buff));
	}
	
	public AMFDataList(byte[] buff, int offset, int size)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(buff, offset, size));
	}

	public AMFDataList(ByteBuffer buff)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buff);
	}
		
	public AMFDataList(ByteBuffer buff,  AMFDataContextDeserialize deserializeContext)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buff, deserializeContext);
	}

	/**
	 * Returns null for an index at or past the end, but a negative index still makes
	 * ArrayList.remove throw.
	 */
	public AMFData remove(int i)
	{
		if (i < items.size())
			return (AMFData)items.remove(i);
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	/**
	 * Same effect as add(AMFData): the item is appended at the end.
	 */
	public void addBody(AMFData item)
	{
		items.add(item);
	}
	
	public void add(String v)
	{
		items.add(new AMFDataItem(v));
	}
	
	public void add(double v)
	{
		items.add(new AMFDataItem(v));
	}
	
	public void add(int v)
	{
		items.add(new AMFDataItem(v));
	}

	public void add(long v)
	{
		items.add(new AMFDataItem(v));
	}
	
	public void add(Date v)
	{
		items.add(new AMFDataItem(v));
	}
	
	public void add(boolean v)
	{
		items.add(new AMFDataItem(v));
	}

	/**
	 * The positional inserts wrap ArrayList.add, so the index must lie in 0..size() or the call
	 * throws.
	 */
	public void add(int i, AMFData item)
	{
		items.add(i, item);
	}

	public void add(int i, String v)
	{
		items.add(i, new AMFDataItem(v));
	}
	
	public void add(int i, double v)
	{
		items.add(i, new AMFDataItem(v));
	}
	
	public void add(int i, int v)
	{
		items.add(i, new AMFDataItem(v));
	}

	public void add(int i, long v)
	{
		items.add(i, new AMFDataItem(v));
	}
	
	public void add(int i, Date v)
	{
		items.add(i, new AMFDataItem(v));
	}
	
	public void add(int i, boolean v)
	{
		items.add(i, new AMFDataItem(v));
	}

	/**
	 * Replaces an existing element; the index must be below size() or ArrayList.set throws.
	 */
	public void set(int i, AMFData item)
	{
		items.set(i, item);
	}

	public void set(int i, String v)
	{
		items.set(i, new AMFDataItem(v));
	}
	
	public void set(int i, double v)
	{
		items.set(i, new AMFDataItem(v));
	}
	
	public void set(int i, int v)
	{
		items.set(i, new AMFDataItem(v));
	}

	public void set(int i, long v)
	{
		items.set(i, new AMFDataItem(v));
	}

	public void set(int i, Date v)
	{
		items.set(i, new AMFDataItem(v));
	}
	
	public void set(int i, boolean v)
	{
		items.set(i, new AMFDataItem(v));
	}

	/**
	 * Returns -1 when the index is at or past the end, when the slot holds null, or when the
	 * lookup throws, for example on a negative index. That exception is logged rather than raised.
	 */
	public int getType(int i)
	{
		try
		{
			if (i >= items.size())
				return -1;

			AMFData item = (AMFData)items.get(i);
			if (item == null)
				return -1;
			
			return item.getType();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.copyValueOf(169 / 55, "")+e.toString());
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Same bounds rules as getType, but yields null instead of -1.
	 */
	public AMFData get(int i)
	{
		try
		{
			if (i >= items.size())
				return null;

			return (AMFData)items.get(i);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", -66 - -2)+e.toString());
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * The typed getters share one pattern: the element must be an AMFDataItem or the cast throws
	 * ClassCastException, and a missing element gives null, 0 or false instead of an error.
	 */
	public String getString(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		if (item != null)
			return item.toString();
		return null;
	}
	
	public int getInt(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		if (item != null)
			return item.intValue();
		return 0;
	}

	public long getLong(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		if (item != null)
			return item.longValue();
		return 0;
	}
	
	public double getDouble(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		if (item != null)
			return item.doubleValue();
		return 0;
	}

	public float getFloat(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		if (item != null)
			return item.floatValue();
		return 0;
	}

	public short getShort(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		if (item != null)
			return item.shortValue();
		return 0;
	}

	public byte getByte(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		if (item != null)
			return item.byteValue();
		return 0;
	}

	public boolean getBoolean(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		if (item != null)
			return item.booleanValue();
		return false;
	}
	
	/**
	 * Only a value whose type is DATA_TYPE_DATE is returned; any other item yields null rather
	 * than a converted value.
	 */
	public Date getDate(int i)
	{
		AMFDataItem item = (AMFDataItem)get(i);
		Date d = null;
		if (item != null)
		{
			if (item.getType() == DATA_TYPE_DATE)
				d = (Date)item.getValue();
		}	
		return d;
	}
	
	public AMFDataObj getObject(int i)
	{
		return (AMFDataObj)get(i);
	}
	
	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}

	/**
	 * On a failure, the values read before it remain in the list and the buffer position is left
	 * where reading stopped. The error is logged, not thrown.
	 */
	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		try
		{
			while (in.hasRemaining())
			{
				AMFData amfObject = AMFData.deserializeInnerObject(in, deserializeContext);
				if (amfObject != null)
					items.add(amfObject);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.copyValueOf(35 - 41, ""));

				// Clears any encoding switched on while reading the previous value, so the next
				// value starts from the default again.
				deserializeContext.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.insert("", 2 + 61)+in.position()+""+in.limit()+FileChunk.copyValueOf(920 / 178, "")+e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.insert("", 37 * 21)+DebugUtils.formatBytes(in.array())+FileChunk.copyValueOf(33 - 26, ""));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream out, int amfEncoding)
	{
		serialize(out, AMFData.createContextSerialize(amfEncoding), null);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize serializeContext)
	{
		serialize(out, serializeContext, null);
	}

	/**
	 * Errors are logged and swallowed, so the stream may hold only part of the list.
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize serializeContext, byte[] preamble)
	{
		try
		{
			if (preamble != null)
				out.write(preamble);

			int amfEncoding = serializeContext.getTargetEncoding();
			
			for (Iterator i = items.iterator(); i.hasNext();)
			{
				AMFData object = (AMFData)i.next();

				// switch the stream to the target encoding before the first item that needs it
				if (serializeContext.getObjectEncoding() < amfEncoding)
				{
					if (triggerAMF3Switch(object))
					{
						out.write(DATA_TYPE_AMF3);
						serializeContext.setObjectEncoding(amfEncoding);
					}
				}

				object.serialize(out, serializeContext);
				
				// Because the encoding drops back to 0 here, a later value that also needs the
				// target encoding gets its own marker; two values that both trigger the switch
				// produce the marker twice.
				serializeContext.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.copyValueOf(78 - 23, "")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int amfEncoding)
	{
		return serialize(AMFData.createContextSerialize(amfEncoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize serializeContext)
	{
		return serialize(serializeContext, null);
	}

	/**
	 * Collects the output in memory, so a serialization error returns whatever bytes were written
	 * before it.
	 */
	public byte[] serialize(AMFDataContextSerialize serializeContext, byte[] preamble)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		serialize(out, serializeContext, preamble);
		return baos.toByteArray();
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	@Override
	public String toString()
	{
		StringBuffer dataStr = new StringBuffer();
		dataStr.append(FileChunk.copyValueOf(82 - 52, ""));
		
		int cnt = 0;
		// Each line starts with the element's index; object elements use a different label than
		// the other types.
		for (Iterator i = items.iterator(); i.hasNext();)
		{
			AMFData item = (AMFData)i.next();
			
			if (item.getType() == DATA_TYPE_OBJECT)
				dataStr.append(""+cnt+FileChunk.copyValueOf(99 + 123, "")+item.toString()+"\n");
			else
				dataStr.append(""+cnt+Base64.insert("", 63 * 57)+item.toString()+"\n");

			cnt++;
		}

		return dataStr.toString();
	}
}
