/*
 * A dense AMF array held as an ordered list of AMFData. It is read by registering itself and then
 * reading a counted run of inner values, and it is written as an AMF0 strict array or as an AMF3
 * array with an empty associative part. Read and write errors are logged and leave whatever was
 * built so far.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buff, AMFDataContextDeserialize deserializeContext)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buff, deserializeContext);
	}

	public int size()
	{
		return this.items.size();
	}

	/**
	 * Null is stored as a null AMFDataItem instead.
	 */
	public void add(AMFData item)
	{
		this.items.add(item == null ? new AMFDataItem() : item);
	}

	public AMFData remove(int i)
	{
		if (i >= 0 && i < this.items.size())
			return this.items.remove(i);
		return null;
	}

	public AMFData get(int i)
	{
		if (i >= 0 && i < this.items.size())
			return this.items.get(i);
		return null;
	}

	@Override
	public Object getValue()
	{
		return this.items;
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
			// The array is registered before its elements so a nested reference back to it
			// resolves; the caller has already consumed the marker.
			deserializeContext.addObject(this);
			int count = in.getInt();
			// The loop stops early if the buffer runs out before the 4-byte count is reached.
			for(int i=0;i<count && in.hasRemaining();i++)
				add(AMFData.deserializeInnerObject(in, deserializeContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: "+e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize serializeContext)
	{
		try
		{
			if (serializeContext.isAMF0())
			{
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(this.items.size());
			}
			else
			{
				out.write(DATA_TYPE_AMF3_ARRAY);
				// A repeat of the same instance is written as header refIdx<<1; the first call
				// registers it.
				int refIdx = serializeContext.getObjectReference(this);
				if (refIdx >= 0)
				{
					AMF3Utils.serializeInt(out, refIdx<<1);
					return;
				}
				// Three items give header (3<<1)|1 = 7, followed by 0x01 for no named keys.
				AMF3Utils.serializeInt(out, (this.items.size()<<1) | 0x01);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (Iterator<AMFData> i = this.items.iterator(); i.hasNext();)
				i.next().serialize(out, serializeContext);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: "+e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append("[");
		for(int i=0;i<this.items.size();i++)
		{
			if (i > 0)
				str.append(", ");
			str.append(i+": "+this.items.get(i));
		}
		str.append("]");
		return str.toString();
	}
}
