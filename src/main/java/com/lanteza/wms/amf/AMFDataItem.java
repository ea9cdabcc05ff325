/*
 * A scalar AMF value: a type code plus a boxed value that is a Double, Boolean, String, Date or
 * null. Constructors turn null arguments into the null type and store every number as a Double,
 * and the typed accessors all coerce through doubleValue or booleanValue. Static readers rebuild
 * items after the caller has consumed the marker, and serialize writes AMF0 or AMF3 according to
 * the context's encoding, folding long strings, XML documents and several AMF0 markers into fewer
 * types.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	/**
	 * Null for the null and undefined types.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			this.type = DATA_TYPE_NULL;
		else
		{
			this.type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	/**
	 * Converting to double keeps a long exact only up to 2^53 in magnitude.
	 */
	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			this.type = DATA_TYPE_NULL;
		else
		{
			this.type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	@Override
	public Object getValue()
	{
		return this.value;
	}

	/**
	 * The narrowing casts below truncate toward zero and map NaN to 0, so 2.9 gives 2 and the
	 * string "-2.9" gives -2.
	 */
	public int intValue()
	{
		return (int)doubleValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	/**
	 * Booleans count as 1 or 0 and dates as epoch milliseconds, and strings are parsed after
	 * trimming; anything else, including null or unparseable text, gives 0.
	 */
	public double doubleValue()
	{
		if (this.value instanceof Number)
			return ((Number)this.value).doubleValue();
		if (this.value instanceof Boolean)
			return ((Boolean)this.value).booleanValue()?1:0;
		if (this.value instanceof Date)
			return ((Date)this.value).getTime();
		if (this.value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)this.value).trim());
			}
			catch(Exception e)
			{
			}
		}
		return 0;
	}

	/**
	 * Numbers are true when nonzero, and strings only when they read "true" ignoring case and
	 * surrounding spaces; dates and null are false.
	 */
	public boolean booleanValue()
	{
		if (this.value instanceof Boolean)
			return ((Boolean)this.value).booleanValue();
		if (this.value instanceof Number)
			return ((Number)this.value).doubleValue() != 0;
		if (this.value instanceof String)
			return ((String)this.value).trim().equalsIgnoreCase("true");
		return false;
	}

	static AMFDataItem deserializeAMF0(int marker, ByteBuffer in)
	{
		AMFDataItem item = new AMFDataItem();
		item.readAMF0(marker, in);
		return item;
	}

	private void readAMF0(int marker, ByteBuffer in)
	{
		switch(marker)
		{
			case DATA_TYPE_NUMBER:
				this.type = DATA_TYPE_NUMBER;
				this.value = Double.valueOf(in.getDouble());
				break;
			case DATA_TYPE_BOOLEAN:
				this.type = DATA_TYPE_BOOLEAN;
				this.value = Boolean.valueOf(in.get() != 0);
				break;
			case DATA_TYPE_STRING:
			{
				// AMF0 short strings carry a 16-bit unsigned byte length and long strings a 32-bit
				// one; both become the STRING type, and writing chooses the form again from the
				// byte length.
				int len = in.getShort() & 0xFFFF;
				this.type = DATA_TYPE_STRING;
				this.value = readUTF8(in, len);
				break;
			}
			case DATA_TYPE_LONG_STRING:
			{
				int len = in.getInt();
				this.type = DATA_TYPE_STRING;
				this.value = readUTF8(in, len);
				break;
			}
			case DATA_TYPE_XML:
			{
				int len = in.getInt();
				this.type = DATA_TYPE_XML;
				this.value = readUTF8(in, len);
				break;
			}
			case DATA_TYPE_DATE:
			{
				// The 8-byte millisecond double is followed by a 2-byte time zone field that is
				// read and dropped; writing puts 0 there.
				double ms = in.getDouble();
				in.getShort();
				this.type = DATA_TYPE_DATE;
				this.value = new Date((long)ms);
				break;
			}
			// These markers have no payload read, and all of them become undefined.
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_UNSUPPORTED:
			case DATA_TYPE_MOVIECLIP:
			case DATA_TYPE_RECORDSET:
				this.type = DATA_TYPE_UNDEFINED;
				this.value = null;
				break;
			case DATA_TYPE_NULL:
			default:
				this.type = DATA_TYPE_NULL;
				this.value = null;
				break;
		}
	}

	static AMFDataItem deserializeAMF3(int marker, ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		AMFDataItem item = new AMFDataItem();
		switch(marker)
		{
			case DATA_TYPE_AMF3_UNDEFINED:
				item.type = DATA_TYPE_UNDEFINED;
				break;
			case DATA_TYPE_AMF3_NULL:
				item.type = DATA_TYPE_NULL;
				break;
			case DATA_TYPE_AMF3_FALSE:
			case DATA_TYPE_AMF3_TRUE:
				item.type = DATA_TYPE_BOOLEAN;
				item.value = Boolean.valueOf(marker == DATA_TYPE_AMF3_TRUE);
				break;
			case DATA_TYPE_AMF3_INTEGER:
				item.type = DATA_TYPE_NUMBER;
				// The 29-bit value is sign-extended, so an encoded 0x1FFFFFFF reads as -1.0.
				item.value = Double.valueOf(AMF3Utils.deserializeSignedInt(in));
				break;
			case DATA_TYPE_AMF3_DOUBLE:
				item.type = DATA_TYPE_NUMBER;
				item.value = Double.valueOf(in.getDouble());
				break;
			case DATA_TYPE_AMF3_STRING:
				item.type = DATA_TYPE_STRING;
				item.value = AMF3Utils.deserializeString(in, deserializeContext);
				break;
			// Both XML markers become DATA_TYPE_XML, so an XML document is written back under the
			// 0x0B marker.
			case DATA_TYPE_AMF3_XML_DOC:
			case DATA_TYPE_AMF3_XML:
			{
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 0x01) == 0)
				{
					AMFData ref = deserializeContext.getObject(header >> 1);
					// A reference resolves only when the indexed entry is an AMFDataItem;
					// otherwise, or when the index is out of range, the fresh null item is
					// returned.
					return ref instanceof AMFDataItem ? (AMFDataItem)ref : item;
				}
				item.type = DATA_TYPE_XML;
				item.value = readUTF8(in, header >> 1);
				// Only inline values join the object table, which keeps the indexes in step with
				// the writer, since it tables each new XML or date item once.
				deserializeContext.addObject(item);
				break;
			}
			case DATA_TYPE_AMF3_DATE:
			{
				// An inline date has header 0x01 with no length; the low bit alone decides between
				// a reference and a value.
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 0x01) == 0)
				{
					AMFData ref = deserializeContext.getObject(header >> 1);
					return ref instanceof AMFDataItem ? (AMFDataItem)ref : item;
				}
				item.type = DATA_TYPE_DATE;
				item.value = new Date((long)in.getDouble());
				deserializeContext.addObject(item);
				break;
			}
		}
		return item;
	}

	private static String readUTF8(ByteBuffer in, int len)
	{
		byte[] bytes = new byte[len];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		// Reads a complete value including its marker. If that value decodes to anything other
		// than an item, or the buffer is empty, this item keeps its type and value.
		if (!in.hasRemaining())
			return;
		AMFData data = AMFData.deserializeInnerObject(in, deserializeContext);
		if (data instanceof AMFDataItem)
		{
			this.type = data.getType();
			this.value = data.getValue();
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize serializeContext)
	{
		try
		{
			if (serializeContext.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, serializeContext);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: "+e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out) throws java.io.IOException
	{
		switch(this.type)
		{
			case DATA_TYPE_NUMBER:
				out.write(DATA_TYPE_NUMBER);
				out.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(DATA_TYPE_BOOLEAN);
				out.write(booleanValue()?1:0);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
			{
				// The form follows the UTF-8 byte count, not the character count: 70000 bytes give
				// marker 12 and a 4-byte length, while 100 bytes give marker 2 and a 2-byte
				// length.
				byte[] bytes = String.valueOf(this.value).getBytes(StandardCharsets.UTF_8);
				if (bytes.length > 0xFFFF)
				{
					out.write(DATA_TYPE_LONG_STRING);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(DATA_TYPE_STRING);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case DATA_TYPE_XML:
			{
				byte[] bytes = toString().getBytes(StandardCharsets.UTF_8);
				out.write(DATA_TYPE_XML);
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(DATA_TYPE_DATE);
				// A value that is not a Date falls back to numeric coercion as milliseconds.
				out.writeDouble(this.value instanceof Date?((Date)this.value).getTime():doubleValue());
				out.writeShort(0);
				break;
			case DATA_TYPE_UNDEFINED:
				out.write(DATA_TYPE_UNDEFINED);
				break;
			case DATA_TYPE_NULL:
			default:
				out.write(DATA_TYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize serializeContext) throws java.io.IOException
	{
		switch(this.type)
		{
			case DATA_TYPE_NUMBER:
			{
				double v = doubleValue();
				// Integral values from -2^28 to 2^28-1, except -0.0, use the varint integer: 5.0
				// writes 0x04 0x05, while 5.5 or 3e8 write 0x05 and eight bytes.
				if (AMF3Utils.isAMF3Int(v))
				{
					out.write(DATA_TYPE_AMF3_INTEGER);
					AMF3Utils.serializeInt(out, (int)v);
				}
				else
				{
					out.write(DATA_TYPE_AMF3_DOUBLE);
					out.writeDouble(v);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue()?DATA_TYPE_AMF3_TRUE:DATA_TYPE_AMF3_FALSE);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
				out.write(DATA_TYPE_AMF3_STRING);
				// Strings go through the context's string table, so a repeated string is written
				// as a reference.
				serializeContext.writeString(out, toString());
				break;
			case DATA_TYPE_XML:
			{
				out.write(DATA_TYPE_AMF3_XML);
				// XML and dates use the object table by instance identity, so only the same item
				// object repeats as a reference.
				int refIdx = serializeContext.getObjectReference(this);
				if (refIdx >= 0)
					AMF3Utils.serializeInt(out, refIdx<<1);
				else
				{
					byte[] bytes = toString().getBytes(StandardCharsets.UTF_8);
					AMF3Utils.serializeInt(out, (bytes.length<<1) | 0x01);
					out.write(bytes);
				}
				break;
			}
			case DATA_TYPE_DATE:
			{
				out.write(DATA_TYPE_AMF3_DATE);
				int refIdx = serializeContext.getObjectReference(this);
				if (refIdx >= 0)
					AMF3Utils.serializeInt(out, refIdx<<1);
				else
				{
					AMF3Utils.serializeInt(out, 0x01);
					out.writeDouble(this.value instanceof Date?((Date)this.value).getTime():doubleValue());
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(DATA_TYPE_AMF3_UNDEFINED);
				break;
			case DATA_TYPE_NULL:
			default:
				out.write(DATA_TYPE_AMF3_NULL);
				break;
		}
	}

	@Override
	public String toString()
	{
		// null and undefined have no string value (callers test getString() against null)
		if (this.value == null)
			return null;
		// Integral doubles below 1e15 in magnitude print without a fraction: 3.0 gives "3", 2.5
		// stays "2.5", and 1e20 gives "1.0E20".
		if (this.value instanceof Double)
		{
			double v = ((Double)this.value).doubleValue();
			if (v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15)
				return Long.toString((long)v);
		}
		return this.value.toString();
	}
}
