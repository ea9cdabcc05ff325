package com.lanteza.wms.stream;


/**
 * A position in a media file that a reader can go back to.
 */
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
