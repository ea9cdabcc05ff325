/*
 * Reads and writes an associative array whose entries live in the members map and order list
 * inherited from AMFDataObj. Keys are strings, and numeric indexes are stored as "0", "1" and so
 * on. AMF3 input is a header count, then named entries ended by an empty key, then that many
 * indexed values. AMF0 input is a count followed by length-prefixed key and value pairs, ended by
 * an object end marker. Serialization emits the same layouts, choosing the branch from the
 * context's encoding, and AMF3 output writes only a reference index when the context has already
 * seen this object.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj 
{
	public AMFDataMixedArray()
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
	}

	public AMFDataMixedArray(byte[] buff)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(buff));
	}
	
	public AMFDataMixedArray(byte[] buff, int offset, int size)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(buff, offset, size));
	}

	public AMFDataMixedArray(ByteBuffer buff)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buff);
	}

	public AMFDataMixedArray(ByteBuffer buff, AMFDataContextDeserialize deserializeContext)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buff, deserializeContext);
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
			if (!deserializeContext.isAMF0())
			{
				int hashCount = 0;
				// A caller that already consumed the header leaves it in the context as int data;
				// otherwise it is read here.
				if (deserializeContext.isIntData())
					hashCount = deserializeContext.clearIntData();
				else
					hashCount = AMF3Utils.deserializeInt(in);
				
				if ((hashCount & 0x01) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.copyValueOf(620 / 158, ""));
					
				// The low bit is a flag and the remaining bits are the indexed count: a header of
				// 5 gives 2 indexed values.
				hashCount = hashCount>>1;
				
				// Registered before its children are read so that a nested reference back to this
				// array resolves to it.
				deserializeContext.addObject(this);

				// named members come first, terminated by an empty key
				while(true)
				{
					String key = AMF3Utils.deserializeString(in, deserializeContext);
					if (key.length() == 0)
						break;
					
					AMFData amfObject = AMFData.deserializeInnerObject(in, deserializeContext);
					if (amfObject != null)
					{
						members.put(key, amfObject);
						// Removing first keeps a repeated key only once in order, moved to the
						// end.
						order.remove(key);
						order.add(key);
					}
				}

				// then the dense part, keyed by index
				for(int i=0; i<hashCount; i++)
				{
					AMFData amfObject = AMFData.deserializeInnerObject(in, deserializeContext);
					if (amfObject != null)
					{
						String key = new String(""+i);
						members.put(key, amfObject);
						order.remove(key);
						// Inserting at position i puts indexed keys ahead of the named ones: named
						// a and b followed by indexes 0 and 1 give the order 0, 1, a, b.
						order.add(i, key);
					}
				}
				
			}
			else
			{
				deserializeContext.addObject(this);

				// skip the element count
				in.getInt();
				String key = null;
				
				while(in.remaining() >= 3)
				{
					int keyLen = BufferUtils.getUnsignedShort(in);
					if (keyLen == 0)
					{
						// An empty key followed by the end marker closes the array. An empty key
						// without that marker is kept as an ordinary member named by the empty
						// string.
						if (isObjEnd(in, deserializeContext))
							break;
					}

					if (keyLen > 0)
					{
						byte[] testKey = new byte[keyLen];
						in.get(testKey);
						key = new String(testKey, Base64.insert("", 531 / 146));
					}
					else
					{
						key = new String();
					}

					AMFData amfObject = AMFData.deserializeInnerObject(in, deserializeContext);
					if (amfObject != null)
					{
						members.put(key, amfObject);
						order.add(key);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.insert("", 369 / 79));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.copyValueOf(26 + 108, "")+in.capacity()+""+in.position()+Base64.insert("", 1315 / 229)+e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int amfEncoding)
	{
		serialize(out, AMFData.createContextSerialize(amfEncoding));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize serializeContext)
	{
		try
		{
			// AMF3
			if (!serializeContext.isAMF0())
			{
				out.write(DATA_TYPE_AMF3_ARRAY);
				
				// A non-negative index means this array was already written in this context, so
				// only the reference is emitted, with low bit 0.
				int refIdx = serializeContext.getObjectReference(this);
				if (refIdx < 0)
				{
					List keys = new ArrayList(order);
					int dataKeys = 0;
					
					// count the leading run of keys "0", "1", ... that form the dense part
					int n = keys.size();
					// Presence is tested anywhere in order, not just at its head: keys 0, 1, x, 3
					// give dataKeys 2, and 3 is then written as a named entry.
					for(int i=0; i<n; i++)
					{
						String key = ""+i;
						if (keys.contains(key))
						{
							keys.remove(key);
							dataKeys++;
						}
						else
						{
							break;
						}
					}
					// The header is the indexed count shifted left with the low bit set, matching
					// what deserialize reads back; 2 indexed values give 5.
					AMF3Utils.serializeInt(out, (dataKeys<<1) | 0x01);
					
					for (Iterator i = keys.iterator(); i.hasNext();)
					{
						String key = (String)i.next();
						serializeContext.writeString(out, key);
						AMFData amfObject = members.get(key);
						amfObject.serialize(out, serializeContext);
					}

					// The empty key ends the named part, as the reader expects.
					AMF3Utils.serializeZeroLengthString(out);
					
					for(int i=0; i<dataKeys; i++)
					{
						String key = ""+i;

						AMFData amfObject = members.get(key);
						amfObject.serialize(out, serializeContext);
					}
					
				}
				else
					AMF3Utils.serializeInt(out, refIdx<<1);
			}
			else
			{
				out.write(DATA_TYPE_MIXED_ARRAY);

				boolean useKeyAsIndex = false;
				// The AMF0 count is one more than the largest numeric key, or 0 when no key parses
				// as an integer: keys 0, 5 and name give 6.
				int maxKey = 0;

				for (Iterator i = order.iterator(); i.hasNext();)
				{
					String key = (String)i.next();
					try
					{
						int keyInt = Integer.parseInt(key);
						if (keyInt > maxKey)
							maxKey = keyInt;
						useKeyAsIndex = true;
					}
					catch(Exception e)
					{
					}
				}
				if (useKeyAsIndex)
					maxKey++;

				out.writeInt(maxKey);
				
				for (Iterator i = order.iterator(); i.hasNext();)
				{
					String key = (String)i.next();
					// writeUTF prefixes each key with a two-byte length, which the AMF0 reader
					// takes back with getUnsignedShort.
					out.writeUTF(key);
					AMFData amfObject = (AMFData)members.get(key);
					amfObject.serialize(out, serializeContext);
				}

				// A zero-length key followed by the end marker terminates the entries, which is
				// what isObjEnd looks for when reading.
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.insert("", 21 * 39)+e.toString());
			e.printStackTrace();
		}
	}


	@Override
	public String toString()
	{
		StringBuffer objStr = new StringBuffer();
		objStr.append(Base64.insert("", 2 - 44));

		int cnt=0;
		for (Iterator i = order.iterator(); i.hasNext();)
		{
			Object key = i.next();
			AMFData data = (AMFData)members.get(key);
			if (cnt>0)
				objStr.append(FileChunk.copyValueOf(142 / 39, ""));

			// String, date, XML and type 34 values use a different separator after the key than
			// other types.
			switch(data.getType())
			{
				case DATA_TYPE_STRING:
				case DATA_TYPE_DATE:
				case DATA_TYPE_XML:
				case 34:
					objStr.append(""+key+FileChunk.copyValueOf(120 + 82, "")+data.toString()+"");
					break;

				default:
					objStr.append(""+key+FileChunk.copyValueOf(38 - -17, "")+data.toString());
					break;
			}
			
			cnt++;
		}
		objStr.append("");

		return objStr.toString();
	}
	
}
