package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a chunk artifact as a file below the stream folder of the DVR file system.
 */
public class DvrFileChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem = null;
	protected String name = null;
	protected OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	protected File getFile()
	{
		return new File(this.fileSystem.getBasePath(), this.name);
	}

	public void open() throws IOException
	{
		File file = getFile();
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		this.out = new BufferedOutputStream(new FileOutputStream(file, false));
	}

	public void write(byte[] buf, int offset, int len) throws IOException
	{
		if (this.out == null)
			throw new IOException("chunk writer is not open: " + this.name);
		this.out.write(buf, offset, len);
	}

	public void close() throws IOException
	{
		if (this.out != null)
		{
			try
			{
				this.out.close();
			}
			finally
			{
				this.out = null;
			}
		}
	}
}
