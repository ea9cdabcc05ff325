/*
 * Carries the settings for a parse: a client id, an index reader with its buffer size, a reference
 * count raised by incIndexRefCount, and two flags that choose whether audio and video tracks are
 * parsed, both on by default.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext
{
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * 0x4000, that is 16384, unless setIndexBufferSize changes it.
	 */
	private int indexBufferSize = 0x4000;
	private int indexRefCount = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		this.indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
