/*
 * A MediaStream whose publish and trim do nothing when called.
 */
package com.lanteza.wms.stream;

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
