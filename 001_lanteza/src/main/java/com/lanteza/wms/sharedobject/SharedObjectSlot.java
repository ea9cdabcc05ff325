package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObjectSlot implements ISharedObjectSlot
{
	public static final String ELEMENT_NAME = "Name";
	public static final String ELEMENT_SOVERSION = "SOVersion";
	public static final String ELEMENT_SLOTVERSION = "SlotVersion";
	public static final String ELEMENT_OPERATION = "Operation";
	public static final String ELEMENT_DATA = "Data";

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
		if (packet == null || packet.length == 0)
		{
			this.data = null;
			return;
		}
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

	private static String escape(String str)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '<': ret.append("&lt;"); break;
				case '>': ret.append("&gt;"); break;
				case '&': ret.append("&amp;"); break;
				case '"': ret.append("&quot;"); break;
				default: ret.append(c); break;
			}
		}
		return ret.toString();
	}

	public void flush(PrintWriter writer, String indent)
	{
		if (indent == null)
			indent = "";
		writer.println(indent + "<" + ELEMENT_NAME + ">" + escape(this.name) + "</" + ELEMENT_NAME + ">");
		writer.println(indent + "<" + ELEMENT_SOVERSION + ">" + this.soVersion + "</" + ELEMENT_SOVERSION + ">");
		writer.println(indent + "<" + ELEMENT_SLOTVERSION + ">" + this.slotVersion + "</" + ELEMENT_SLOTVERSION + ">");
		writer.println(indent + "<" + ELEMENT_OPERATION + ">" + this.lastOperation + "</" + ELEMENT_OPERATION + ">");
		if (this.data != null)
			writer.println(indent + "<" + ELEMENT_DATA + ">" + Base64.getEncoder().encodeToString(this.data.serialize(0)) + "</" + ELEMENT_DATA + ">");
	}

	private static String getChildText(Element element, String tagName)
	{
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName()))
				return node.getTextContent().trim();
		}
		return null;
	}

	private static int parseInt(String str, int defaultValue)
	{
		try
		{
			return str == null ? defaultValue : Integer.parseInt(str);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static SharedObjectSlot load(Element element)
	{
		try
		{
			String name = getChildText(element, ELEMENT_NAME);
			if (name == null)
				return null;
			SharedObjectSlot slot = new SharedObjectSlot(name);
			slot.soVersion = parseInt(getChildText(element, ELEMENT_SOVERSION), 0);
			slot.slotVersion = parseInt(getChildText(element, ELEMENT_SLOTVERSION), 0);
			slot.lastOperation = parseInt(getChildText(element, ELEMENT_OPERATION), 3);
			String dataStr = getChildText(element, ELEMENT_DATA);
			if (dataStr != null && dataStr.length() > 0)
				slot.setData(Base64.getDecoder().decode(dataStr));
			return slot;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error("SharedObjectSlot.load: " + e.toString());
		}
		return null;
	}
}
