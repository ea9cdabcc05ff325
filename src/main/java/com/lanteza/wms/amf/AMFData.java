/*
 * Base of the AMF value tree: each value carries one type code, writes itself through a serialize
 * context and reads itself through a deserialize context, and these contexts hold the reference
 * tables. Serialize overloads without a context build a fresh one, and all of them, including the
 * byte[] forms, end in the abstract context-taking method. Reading starts at
 * deserializeInnerObject, which consumes a marker byte, chooses AMF0 or AMF3 parsing from the
 * context's encoding, and builds items, objects, arrays or byte arrays that may recurse back into
 * it.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3 = 17;

	public static final int DATA_TYPE_AMF3_UNDEFINED = 0x00;
	public static final int DATA_TYPE_AMF3_NULL = 0x01;
	public static final int DATA_TYPE_AMF3_FALSE = 0x02;
	public static final int DATA_TYPE_AMF3_TRUE = 0x03;
	public static final int DATA_TYPE_AMF3_INTEGER = 0x04;
	public static final int DATA_TYPE_AMF3_DOUBLE = 0x05;
	public static final int DATA_TYPE_AMF3_STRING = 0x06;
	public static final int DATA_TYPE_AMF3_XML_DOC = 0x07;
	public static final int DATA_TYPE_AMF3_DATE = 0x08;
	public static final int DATA_TYPE_AMF3_ARRAY = 0x09;
	public static final int DATA_TYPE_AMF3_OBJECT = 0x0A;
	public static final int DATA_TYPE_AMF3_XML = 0x0B;
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 0x0C;

	/**
	 * 0x20 + 0x0C = 44 lies outside the AMF0 codes 0 to 17, so a byte array can share the type
	 * field without clashing.
	 */
	public static final int DATA_TYPE_BYTEARRAY = 0x20 + DATA_TYPE_AMF3_BYTEARRAY;

	/**
	 * Encoding value meaning AMF3; the contexts treat only 0 as AMF0.
	 */
	public static final int AMF_LEVEL3 = 3;

	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return this.type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer in);

	public abstract void deserialize(ByteBuffer in, AMFDataContextDeserialize deserializeContext);

	/**
	 * Overloads without a context argument create a new one on each call, so references never span
	 * two such calls.
	 */
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int amfEncoding)
	{
		serialize(out, AMFData.createContextSerialize(amfEncoding));
	}

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize serializeContext);

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int amfEncoding)
	{
		return serialize(AMFData.createContextSerialize(amfEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize serializeContext)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), serializeContext);
		return baos.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int targetEncoding)
	{
		return new AMFDataContextSerialize(targetEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * Returns true for the object, typed object, mixed array, array and byte array types unless
	 * the value is an AMFDataList; null gives false.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch(data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_TYPED_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
				return !(data instanceof AMFDataList);
		}
		return false;
	}

	/**
	 * Peeks at the current byte with an absolute get, which leaves the position alone, and
	 * consumes it only when it is the object-end marker 9.
	 */
	protected boolean isObjEnd(ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		if (in.hasRemaining() && in.get(in.position()) == DATA_TYPE_OBJECT_END)
		{
			in.get();
			return true;
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		if (!in.hasRemaining())
			return null;

		// A context already in AMF3 mode skips AMF0 markers entirely.
		if (!deserializeContext.isAMF0())
			return deserializeAMF3Object(in, deserializeContext);

		int marker = in.get() & 0xFF;
		switch(marker)
		{
			case DATA_TYPE_NUMBER:
			case DATA_TYPE_BOOLEAN:
			case DATA_TYPE_STRING:
			case DATA_TYPE_NULL:
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_DATE:
			case DATA_TYPE_LONG_STRING:
			case DATA_TYPE_XML:
			case DATA_TYPE_UNSUPPORTED:
			case DATA_TYPE_MOVIECLIP:
			case DATA_TYPE_RECORDSET:
				// Scalar markers, including those with no payload, are decoded by AMFDataItem from
				// the bytes after the marker.
				return AMFDataItem.deserializeAMF0(marker, in);
			case DATA_TYPE_OBJECT:
			{
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(in, deserializeContext);
				return obj;
			}
			case DATA_TYPE_TYPED_OBJECT:
			{
				// A typed object has a 16-bit unsigned length and a UTF-8 class name before the
				// same body as a plain object.
				int len = in.getShort() & 0xFFFF;
				byte[] nameBytes = new byte[len];
				in.get(nameBytes);
				AMFDataObj obj = new AMFDataObj();
				obj.setClassName(AMF3Utils.toUTF8String(nameBytes));
				obj.deserialize(in, deserializeContext);
				return obj;
			}
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(in, deserializeContext);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(in, deserializeContext);
			case DATA_TYPE_REFERENCE:
			{
				// The 16-bit index points into the AMF0 object table; an unknown index yields a
				// null item rather than null.
				int idx = in.getShort() & 0xFFFF;
				AMFData ref = deserializeContext.getObject(idx);
				return ref != null ? ref : new AMFDataItem();
			}
			case DATA_TYPE_AMF3:
			{
				// Marker 17 switches to AMF3 for one value: the encoding is set to 3 so nested
				// reads use the AMF3 tables, then it is put back.
				int oldEncoding = deserializeContext.getObjectEncoding();
				deserializeContext.setObjectEncoding(AMF_LEVEL3);
				AMFData ret = deserializeAMF3Object(in, deserializeContext);
				deserializeContext.setObjectEncoding(oldEncoding);
				return ret;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF0 type: "+marker);
				break;
		}
		return null;
	}

	private static AMFData deserializeAMF3Object(ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		int marker = in.get() & 0xFF;
		switch(marker)
		{
			case DATA_TYPE_AMF3_UNDEFINED:
			case DATA_TYPE_AMF3_NULL:
			case DATA_TYPE_AMF3_FALSE:
			case DATA_TYPE_AMF3_TRUE:
			case DATA_TYPE_AMF3_INTEGER:
			case DATA_TYPE_AMF3_DOUBLE:
			case DATA_TYPE_AMF3_STRING:
			case DATA_TYPE_AMF3_XML_DOC:
			case DATA_TYPE_AMF3_XML:
			case DATA_TYPE_AMF3_DATE:
				return AMFDataItem.deserializeAMF3(marker, in, deserializeContext);
			case DATA_TYPE_AMF3_ARRAY:
			{
				// A clear low bit makes header>>1 an index into the AMF3 object table; otherwise
				// it is the dense element count, so header 7 means three elements.
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 0x01) == 0)
					return deserializeContext.getObjectOrNull(header >> 1);
				// A following 0x01 is an empty key name, which means there is no associative part.
				// The array registers itself before its elements so references inside them
				// resolve, and any other byte hands the header to AMFDataMixedArray through
				// setIntData.
				if (in.hasRemaining() && in.get(in.position()) == 0x01)
				{
					in.get();
					AMFDataArray arr = new AMFDataArray();
					deserializeContext.addObject(arr);
					int count = header >> 1;
					for(int i=0;i<count;i++)
					{
						AMFData item = deserializeInnerObject(in, deserializeContext);
						arr.add(item == null ? new AMFDataItem() : item);
					}
					return arr;
				}
				deserializeContext.setIntData(header);
				return new AMFDataMixedArray(in, deserializeContext);
			}
			case DATA_TYPE_AMF3_OBJECT:
			{
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 0x01) == 0)
					return deserializeContext.getObjectOrNull(header >> 1);
				// The header is already consumed, so it is parked in the context's one-slot int
				// handoff instead of being read again from the buffer.
				deserializeContext.setIntData(header);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(in, deserializeContext);
				return obj;
			}
			case DATA_TYPE_AMF3_BYTEARRAY:
			{
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 0x01) == 0)
					return deserializeContext.getObjectOrNull(header >> 1);
				// AMFDataByteArray.deserialize takes this header back with clearIntData instead of
				// reading another one from the buffer.
				deserializeContext.setIntData(header);
				AMFDataByteArray obj = new AMFDataByteArray();
				obj.deserialize(in, deserializeContext);
				return obj;
			}
			default:
				// An unknown marker is logged and gives null; the marker byte stays consumed.
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF3 type: "+marker);
				break;
		}
		return null;
	}
}
