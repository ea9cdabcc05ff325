/*
 * Keeps the per-sample records parsed from a trun atom; the constructor copies them into its own
 * list, so later changes to the caller's list leave this one unchanged.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.List;

public class TrunData {
	
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public TrunData(List<TrunDataRecord> records)
	{
		this.records.addAll(records);
	}

	@Override
	public String toString() {
		String str = FileChunk.copyValueOf(19 * 7, "");
		for (int i=0; i<records.size(); i++)
		{
			str += records.get(i).toString() + FileChunk.copyValueOf(-36 - 58, ".#");
		}
		return str;
	}
	
}
