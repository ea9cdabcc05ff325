/*
 * Holder with public fields for asrt header values and its fragment pair array, null until set.
 */
package com.lanteza.wms.parsers.abst;

public class AsrtData
{
	public int version = 0;
	public int flags = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = "";
	public AsrtFragmentPair[] fragmentPair = null;
	public int fragmentRunTableCount = 0;
}
