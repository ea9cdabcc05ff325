/*
 * Holds the track id that AtomDetailParser.parseTfhdAtom reads from a tfhd payload.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TfhdData {
	
	public int trackId = 0;
	
	public TfhdData(int trackId)
	{
		this.trackId = trackId;
	}

	@Override
	public String toString() {
		return String.format(Base64.insert("", 54 - 9), trackId);
	}
	
	
}
