package com.lanteza.wms.parsers.abst;

/**
 * segment run entry of an asrt box: first segment (fp1) and fragments per segment (fp2)
 */
public class AsrtFragmentPair
{
	public int fp1 = 0;
	public int fp2 = 0;
}
