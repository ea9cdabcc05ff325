/*
 * Holds the parts of a stream name as public mutable fields, all null until set. toString formats
 * them in the order original, resolved, extension, repeater.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(59 * 59, ""), originalName, resolvedName, streamExt, repeaterName);
	}
}
