/*
 * Carries the fragment sequence number that AtomDetailParser.parseMfrdAtom reads from an mfhd
 * payload.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class MfhdData {
	
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.copyValueOf(857 / 197, ""), sequence);
	}
	
	
}
