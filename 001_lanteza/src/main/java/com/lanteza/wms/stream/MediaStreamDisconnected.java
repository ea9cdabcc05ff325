package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client connection: carries a name, properties and the stream map for
 * readers and HTTP streamers that work on a file outside of a play.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
	}

	public void publish()
	{
	}

	public void trim()
	{
	}
}
