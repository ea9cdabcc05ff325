/*
 * Holds one fragment's id, accrued duration and duration.
 */
package com.lanteza.wms.parsers.abst;

public class AfrtFragmentEntry
{
	public int fragmentId = 0;
	public long accruedDuration = 0;
	public int duration = 0;
}
