/*
 * Reading state shared across one decode: separate AMF0 and AMF3 object tables chosen by the
 * current encoding, AMF3 string and traits tables, and a one-slot int handoff that lets a caller
 * pass an already-read header to the next reader.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List amf0Objects = new ArrayList();
	private List amf3Objects = new ArrayList();
	private List strings = new ArrayList();
	private List traits = new ArrayList();
	private boolean intDataSet = false;
	private int intData = 0;

	public AMFDataContextDeserialize()
	{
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

	public boolean isIntData()
	{
		return this.intDataSet;
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	/**
	 * Returns the handed-over value and empties the slot, so each header is consumed once.
	 */
	public int clearIntData()
	{
		int ret = this.intData;
		this.intData = 0;
		this.intDataSet = false;
		return ret;
	}

	public void addObject(AMFData obj)
	{
		if (isAMF0())
			this.amf0Objects.add(obj);
		else
			this.amf3Objects.add(obj);
	}

	public AMFData getObject(int idx)
	{
		// The table searched depends on the encoding at call time, so an index read under AMF0
		// never resolves into the AMF3 table.
		List objects = isAMF0()?this.amf0Objects:this.amf3Objects;
		if (idx >= 0 && idx < objects.size())
			return (AMFData)objects.get(idx);
		return null;
	}

	public AMFData getObjectOrNull(int idx)
	{
		AMFData ret = getObject(idx);
		return ret != null ? ret : new AMFDataItem();
	}

	public void addString(String str)
	{
		this.strings.add(str);
	}

	public String getString(int idx)
	{
		if (idx >= 0 && idx < this.strings.size())
			return (String)this.strings.get(idx);
		// An unknown string index yields an empty string instead of failing.
		return "";
	}

	public void addTraits(AMF3Utils.Traits trait)
	{
		this.traits.add(trait);
	}

	public AMF3Utils.Traits getTraits(int idx)
	{
		if (idx >= 0 && idx < this.traits.size())
			return (AMF3Utils.Traits)this.traits.get(idx);
		return null;
	}
}
