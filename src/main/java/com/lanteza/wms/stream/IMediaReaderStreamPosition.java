/*
 * Opaque reader position, kept by PlaylistSeekResult and PlaylistCursor, that exposes only whether
 * it is valid.
 */
package com.lanteza.wms.stream;


public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
