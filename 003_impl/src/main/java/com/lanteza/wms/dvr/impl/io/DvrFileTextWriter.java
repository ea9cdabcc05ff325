package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes (or appends to) a UTF-8 text file below the stream folder of the DVR file system.
 */
public class DvrFileTextWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem = null;
	protected String name = null;
	protected boolean append = false;
	protected Writer writer = null;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		File file = new File(this.fileSystem.getBasePath(), this.name);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, this.append), StandardCharsets.UTF_8));
	}

	public void write(String text) throws IOException
	{
		if (this.writer == null)
			throw new IOException("text writer is not open: " + this.name);
		this.writer.write(text);
	}

	public void close() throws IOException
	{
		if (this.writer != null)
		{
			try
			{
				this.writer.close();
			}
			finally
			{
				this.writer = null;
			}
		}
	}
}
