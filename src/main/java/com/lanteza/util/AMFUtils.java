/*
 * Converts plain Java values to AMF data. convertParams maps an array element by element.
 * convertParam picks an AMF form by runtime type and recurses into maps, collections and object
 * arrays. Unrecognised objects are sent as their toString text.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		// A null array yields null, while a null element becomes an empty AMFDataItem.
		if (params == null)
			return null;
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	private static AMFData convertParam(Object param)
	{
		if (param == null)
			return new AMFDataItem();
		// Values already in AMF form pass through as the same object.
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		// Byte, Short and Integer widen to int and Long keeps its own form; any other Number, such
		// as Float or BigDecimal, becomes a double.
		if (param instanceof Integer || param instanceof Short || param instanceof Byte)
			return new AMFDataItem(((Number)param).intValue());
		if (param instanceof Long)
			return new AMFDataItem(((Long)param).longValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		// Map is tested before Collection; keys become text through String.valueOf, so a null key
		// turns into the text null.
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			Iterator<?> iter = ((Map<?, ?>)param).entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)iter.next();
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			}
			return obj;
		}
		if (param instanceof Collection)
		{
			AMFDataArray array = new AMFDataArray();
			Iterator<?> iter = ((Collection<?>)param).iterator();
			while (iter.hasNext())
				array.add(convertParam(iter.next()));
			return array;
		}
		// Only reference-type arrays match here; a primitive array such as int[] falls through to
		// toString.
		if (param instanceof Object[])
		{
			AMFDataArray array = new AMFDataArray();
			Object[] items = (Object[])param;
			for (int i = 0; i < items.length; i++)
				array.add(convertParam(items[i]));
			return array;
		}
		return new AMFDataItem(param.toString());
	}
}
