package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	/**
	 * init must run before exists, length or open, since name is resolved against the given file
	 * system.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String name);

	public boolean exists();

	public long length();

	public void open() throws IOException;

	/**
	 * Fills buf from offset with up to len chars.
	 */
	public int read(char[] buf, int offset, int len) throws IOException;

	public void close() throws IOException;
}
