/*
 * Holds the sample dependency bytes taken from an sdtp payload after its version/flags field;
 * toString prints them as a short dump on one line.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData {
	
	public byte[] data = null;
	
	public SdtpData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.copyValueOf(41 * 61, ""), DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
	
}
