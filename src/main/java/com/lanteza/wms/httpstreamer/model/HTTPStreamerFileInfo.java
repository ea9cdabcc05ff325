/*
 * Stores a file's name, size and length and derives an extension from the name once, at
 * construction.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		// The extension is the text after the last dot when that dot follows the last slash or
		// colon, so "clip.mp4" gives "mp4"; otherwise, with a separator past position 0, it is the
		// text before it, so "mp4:clip" gives "mp4".
		if (fileName != null)
		{
			int idx = fileName.lastIndexOf('.');
			int slashIdx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(':'));
			if (idx > slashIdx && idx >= 0)
				this.fileExt = fileName.substring(idx + 1);
			else if (slashIdx > 0)
				this.fileExt = fileName.substring(0, slashIdx);
		}
	}

	public String getFileName()
	{
		return this.fileName;
	}

	public String getFileExt()
	{
		return this.fileExt;
	}

	public long getFileSize()
	{
		return this.fileSize;
	}

	public double getFileLength()
	{
		return this.fileLength;
	}
}
