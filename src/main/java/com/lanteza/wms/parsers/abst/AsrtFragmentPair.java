/*
 * Pairs a first segment number with its fragments per segment.
 */
package com.lanteza.wms.parsers.abst;

public class AsrtFragmentPair
{
	public int firstSegment = 0;
	public int fragmentsPerSegment = 0;
}
