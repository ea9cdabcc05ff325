/*
 * An AMF3 byte array holding raw bytes. It is read from a header whose upper bits give the length
 * and written with AMF3 markers, prefixed by the AMF0 switch marker 17 when the context is in AMF0
 * mode.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class AMFDataByteArray extends AMFData
{
	private byte[] data = new byte[0];

	public AMFDataByteArray()
	{
		this.type = DATA_TYPE_BYTEARRAY;
	}

	@Override
	public Object getValue()
	{
		return this.data;
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		ctx.setObjectEncoding(AMF_LEVEL3);
		deserialize(in, ctx);
	}

	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize deserializeContext)
	{
		try
		{
			// Takes a header handed over through the context if one is waiting, otherwise reads
			// it; the length is header>>1.
			int header = deserializeContext.isIntData()?deserializeContext.clearIntData():AMF3Utils.deserializeInt(in);
			deserializeContext.addObject(this);
			this.data = new byte[header >> 1];
			in.get(this.data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.deserialize: "+e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(AMF_LEVEL3));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize serializeContext)
	{
		try
		{
			boolean switched = false;
			if (serializeContext.isAMF0())
			{
				out.write(DATA_TYPE_AMF3);
				// The context moves to encoding 3 for this value and is set back to 0 afterwards,
				// which matches its earlier state because the switch happens only from 0.
				serializeContext.setObjectEncoding(AMF_LEVEL3);
				switched = true;
			}
			out.write(DATA_TYPE_AMF3_BYTEARRAY);
			int refIdx = serializeContext.getObjectReference(this);
			if (refIdx >= 0)
				AMF3Utils.serializeInt(out, refIdx<<1);
			else
			{
				// Five bytes give header (5<<1)|1 = 11, written as the single varint byte 0x0B,
				// then the data follows.
				AMF3Utils.serializeInt(out, (this.data.length<<1) | 0x01);
				out.write(this.data);
			}
			if (switched)
				serializeContext.setObjectEncoding(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: "+e.toString());
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(AMF_LEVEL3));
	}

	@Override
	public String toString()
	{
		return "ByteArray["+this.data.length+"]";
	}
}
