package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a text file below the stream folder of the DVR file system. The
 * length is that of the file's characters, so a caller may read it whole.
 */
public class DvrFileTextReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem = null;
	protected String name = null;
	protected char[] content = null;
	protected int position = 0;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	protected File getFile()
	{
		return new File(this.fileSystem.getBasePath(), this.name);
	}

	public boolean exists()
	{
		return getFile().isFile();
	}

	public void open() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		Reader reader = new InputStreamReader(new FileInputStream(getFile()), StandardCharsets.UTF_8);
		try
		{
			char[] buf = new char[4096];
			int len;
			while ((len = reader.read(buf)) > 0)
				sb.append(buf, 0, len);
		}
		finally
		{
			reader.close();
		}
		this.content = new char[sb.length()];
		sb.getChars(0, sb.length(), this.content, 0);
		this.position = 0;
	}

	public long length()
	{
		if (this.content == null)
		{
			try
			{
				open();
			}
			catch (IOException e)
			{
				return 0;
			}
		}
		return this.content.length;
	}

	public int read(char[] buf, int offset, int len) throws IOException
	{
		if (this.content == null)
			throw new IOException("text reader is not open: " + this.name);
		if (len == 0)
			return 0;
		int count = Math.min(len, this.content.length - this.position);
		if (count <= 0)
			return -1;
		System.arraycopy(this.content, this.position, buf, offset, count);
		this.position += count;
		return count;
	}

	public void close() throws IOException
	{
		this.content = null;
		this.position = 0;
	}
}
