/*
 * Adds name, group, description and native type metadata to a parameter value, and converts
 * between the value's type and text. dataTypeToString names the type. toParamValue parses text
 * into a new TranscoderNativeParameterValue with the same setting index, type and array length,
 * and returns null rather than throwing.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterHolder()
	{
	}

	public String getVariableName()
	{
		return this.variableName;
	}

	public String getGroupName()
	{
		return this.groupName;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String dataTypeToString()
	{
		String str;
		switch (this.dataType)
		{
			case DATATYPE_INT:
				str = "int";
				break;
			case DATATYPE_DOUBLE:
				str = "double";
				break;
			case DATATYPE_STRING:
				str = "string";
				break;
			case DATATYPE_BOOLEAN:
				str = "boolean";
				break;
			default:
				str = "none";
				break;
		}
		// A positive array length is appended in brackets, so an int parameter of length 3 reads
		// "int[3]".
		if (this.dataArrLength > 0)
			str += "[" + this.dataArrLength + "]";
		return str;
	}

	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		if (valueStr == null)
			return null;

		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = this.settingIndex;
		value.dataType = this.dataType;
		value.dataArrLength = this.dataArrLength;

		try
		{
			// Array text is split on commas and each part is trimmed. count slots are allocated,
			// extra parts are dropped and missing ones stay zero, so length 3 with "1, 2" gives
			// [1, 2, 0]. A scalar keeps the whole text, so "1,2" for an int fails to parse and
			// yields null.
			String[] parts = this.dataArrLength > 0 ? valueStr.split(",") : new String[] {valueStr};
			int count = this.dataArrLength > 0 ? this.dataArrLength : 1;
			switch (this.dataType)
			{
				case DATATYPE_INT:
				case DATATYPE_BOOLEAN:
					value.longValues = new long[count];
					for (int i = 0; i < count && i < parts.length; i++)
						value.longValues[i] = this.dataType == DATATYPE_BOOLEAN ? parseBooleanValue(parts[i].trim()) : Long.parseLong(parts[i].trim());
					break;
				case DATATYPE_DOUBLE:
					value.doubleValues = new double[count];
					for (int i = 0; i < count && i < parts.length; i++)
						value.doubleValues[i] = Double.parseDouble(parts[i].trim());
					break;
				// String parameters keep the raw input unsplit, commas included, even when an
				// array length is set.
				case DATATYPE_STRING:
					value.stringValue = valueStr;
					break;
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return value;
	}

	/**
	 * Accepts true or false in any case as 1 or 0, and otherwise any long, so "5" stays 5. Any
	 * other text throws, which makes toParamValue return null.
	 */
	private static long parseBooleanValue(String str)
	{
		if (str.equalsIgnoreCase("true"))
			return 1;
		if (str.equalsIgnoreCase("false"))
			return 0;
		return Long.parseLong(str);
	}
}
