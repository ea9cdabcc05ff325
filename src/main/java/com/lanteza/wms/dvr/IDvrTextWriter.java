package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String name);

	/**
	 * Chooses between adding to the existing text and replacing it; set it before open.
	 */
	public void setAppend(boolean append);

	public void open() throws IOException;

	public void write(String text) throws IOException;

	public void close() throws IOException;
}
