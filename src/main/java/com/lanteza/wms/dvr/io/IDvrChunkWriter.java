/*
 * Contract for a pluggable chunk writer. DvrChunkWriterFactory calls init right after
 * construction. open, write and close each declare IOException.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String name);

	public void open() throws IOException;

	public void write(byte[] buf, int offset, int len) throws IOException;

	public void close() throws IOException;
}
