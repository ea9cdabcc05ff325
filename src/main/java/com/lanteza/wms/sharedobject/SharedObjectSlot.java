/*
 * Stores one named slot's AMF value with a shared-object version, its own slot version, and the
 * last operation code and client id. Packet bytes are decoded into the value through AMFData using
 * a deserialize context, and a new context is made when none is given.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;

public class SharedObjectSlot implements ISharedObjectSlot
{
	private String name = null;
	private AMFData data = null;
	private int soVersion = 0;
	private int slotVersion = 0;
	private int lastOperation = 3;
	private int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public AMFData getData()
	{
		return this.data;
	}

	public void setData(AMFData data)
	{
		this.data = data;
	}

	public void setData(byte[] packet)
	{
		setData(packet, AMFData.createContextDeserialize());
	}

	public void setData(byte[] packet, AMFDataContextDeserialize ctx)
	{
		// A null or empty packet clears the value instead of being decoded.
		if (packet == null || packet.length == 0)
		{
			this.data = null;
			return;
		}
		// A null context is replaced just as the one-argument overload does, so both paths decode
		// the same way.
		if (ctx == null)
			ctx = AMFData.createContextDeserialize();
		this.data = AMFData.deserializeInnerObject(ByteBuffer.wrap(packet), ctx);
	}

	public int getSoVersion()
	{
		return this.soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	public int getLastOperation()
	{
		return this.lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return this.lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	public void flush(PrintWriter writer, String indent)
	{
	}

	public static SharedObjectSlot load(Element element)
	{
		return null;
	}
}
