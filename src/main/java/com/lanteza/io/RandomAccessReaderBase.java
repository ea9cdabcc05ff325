/*
 * Holds the shared state for IRandomAccessReader implementations. init stores the application
 * instance, stream and path parts and resets the position to 0. seek and getFilePointer only track
 * that position; subclasses supply open, close, isOpen, read, exists and length.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public abstract class RandomAccessReaderBase implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.pos = 0;
	}

	public long getFilePointer()
	{
		return this.pos;
	}

	public void seek(long pos)
	{
		// Negative positions clamp to 0; no upper bound is applied here.
		this.pos = pos < 0 ? 0 : pos;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getPath()
	{
		// Returns only the media name, without basePath or extension.
		return this.mediaName;
	}

}
