/*
 * Holds one trun entry's duration, size and ctts, each read as a 4-byte field; toString prints
 * size first, then ctts, then duration.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord {
	
	public int duration;
	public int size;
	public int ctts;
	
	public TrunDataRecord(int duration, int size, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.ctts = ctts;
	}

	@Override
	public String toString() {
		return String.format(Base64.insert("", 20 + 59), size, ctts, duration);
	}
	
	
}
