package com.lanteza.wms.parsers.abst;

public class AsrtFragmentPair
{
	public int fp1 = 0;
	public int fp2 = 0;
}
