/*
 * Holder with public fields for afrt header values and its fragment entry array, null until set.
 */
package com.lanteza.wms.parsers.abst;

public class AfrtData
{
	public int version = 0;
	public int flags = 0;
	public int timescale = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = "";
	public AfrtFragmentEntry[] fragmentEntries = null;
}
