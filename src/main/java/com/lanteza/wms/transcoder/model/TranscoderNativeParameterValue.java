/*
 * Typed parameter value addressed by settingIndex. Ints and booleans share longValues, doubles use
 * doubleValues and strings use stringValue; valueToString renders the value as comma-joined text.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_INT = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_BOOLEAN = 4;

	public int settingIndex = 0;
	public int dataType = DATATYPE_NONE;
	public int dataArrLength = 0;
	public long[] longValues = null;
	public double[] doubleValues = null;
	public String stringValue = null;

	public TranscoderNativeParameterValue()
	{
	}

	/**
	 * Any nonzero boolean entry prints as true, so [1, 0, 5] gives "true,false,true". A null
	 * array, DATATYPE_NONE or an unknown type gives an empty string.
	 */
	public String valueToString()
	{
		StringBuffer sb = new StringBuffer();
		switch (this.dataType)
		{
			case DATATYPE_INT:
			case DATATYPE_BOOLEAN:
				if (this.longValues != null)
				{
					for (int i = 0; i < this.longValues.length; i++)
					{
						if (i > 0)
							sb.append(",");
						sb.append(this.dataType == DATATYPE_BOOLEAN ? (this.longValues[i] != 0 ? "true" : "false") : this.longValues[i] + "");
					}
				}
				break;
			case DATATYPE_DOUBLE:
				if (this.doubleValues != null)
				{
					for (int i = 0; i < this.doubleValues.length; i++)
					{
						if (i > 0)
							sb.append(",");
						sb.append(this.doubleValues[i]);
					}
				}
				break;
			case DATATYPE_STRING:
				if (this.stringValue != null)
					sb.append(this.stringValue);
				break;
		}
		return sb.toString();
	}
}
