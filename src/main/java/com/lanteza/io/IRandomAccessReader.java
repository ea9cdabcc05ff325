/*
 * Contract for a positioned reader over a named media resource: init supplies the application
 * instance, stream and path parts, then open, seek and read move through the data until close.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buffer, int offset, int length);

	public void setDirecton(int direction);

	public boolean exists();

	public long length();

	public String getPath();
}
