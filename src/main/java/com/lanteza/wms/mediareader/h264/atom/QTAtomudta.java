/*
 * Holds a name, a payload type number with its string, and per-type byte arrays collected for a
 * user-data atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private String name = null;
	private int paytType = 0;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	/**
	 * Keyed by type, so adding a type a second time replaces the earlier array.
	 */
	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}

}
