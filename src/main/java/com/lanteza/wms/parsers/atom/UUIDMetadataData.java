/*
 * Holds the raw metadata bytes copied out of a uuid metadata atom; toString reports their length,
 * counting null as 0, and a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData {
	
	public byte[] data = null; 
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public String toString() {
		return String.format(Base64.insert("", 39 - -7), data==null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
}
