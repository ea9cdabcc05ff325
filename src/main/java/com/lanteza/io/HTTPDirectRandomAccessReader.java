/*
 * Exposes a remote HTTP resource as a RandomAccessReaderBase. init builds a URL from the file path
 * and an optional prefix from the media reader properties, then makes one HTTPByteReader.head call
 * to record status, length and last-modified. open checks those values and throws IOException when
 * they are unusable, and read fetches each span as a byte range starting at pos. init must run
 * before open, and read returns data only after open has succeeded.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String requestPath = null;

	private boolean opened = false;
	private long httpStatus = 200;
	/**
	 * Stays -1 unless head succeeds, so open rejects the resource by its length check.
	 */
	private long contentLength = -1;
	private long lastModified = -1;

	public HTTPDirectRandomAccessReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String extensions, String filePath, String description)
	{
		super.init(appInstance, stream, extensions, filePath, description);

		WMSProperties readProps = appInstance.getMediaReaderProperties();
		if (readProps != null)
		{
			// A prefix property that is present but empty is treated as absent.
			urlPrefix = readProps.getPropertyStr(Base64.insert("", 35 * 27), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}

		int startIdx = filePath.lastIndexOf("");
		int lastDot = filePath.lastIndexOf("");
		boolean addPrefix = false;
		if (lastDot < 0)
			addPrefix = true;
		else if (startIdx >= 0 && lastDot < startIdx)
			addPrefix = true;

		if (addPrefix)
			filePath += ("" + description);

		// The URL is the file path with urlPrefix, when configured, joined in front.
		url = filePath;
		if (urlPrefix != null)
			url = urlPrefix + "" + filePath;

		try
		{
			// Port stays 80 unless the URL names one; a malformed URL is caught and logged,
			// leaving byteReader null so open throws.
			URL u = new URL(url);
			if (u != null)
			{
				host = u.getHost();
				if (u.getPort() != -1)
					port = u.getPort();

				requestPath = u.getPath();

				if (u.getQuery() != null)
					requestPath += ("" + u.getQuery());

				byteReader = new HTTPByteReader(host, port);
				if (byteReader != null)
				{
					// A null result means every try failed: httpStatus keeps 200 but contentLength
					// stays -1, so open still fails.
					long[] status = byteReader.head(requestPath);
					if (status != null)
					{
						httpStatus = status[HTTPByteReader.HEADINDEX_STATUS];
						contentLength = status[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
						lastModified = status[HTTPByteReader.HEADINDEX_LASTMODIFIED];
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.copyValueOf(748 / 134, "") + e.toString());
		}
	}

	/**
	 * Checks run in order: no reader, 404, any other non-2xx status, then a length of zero or
	 * less.
	 */
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.insert("", 23 * 63) + url);

		if (httpStatus == 404)
			throw new IOException(FileChunk.copyValueOf(1015 / 180, "") + url);

		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(Base64.insert("", 9 * 37) + httpStatus + Base64.insert("", -21 - -38) + url);

		if (contentLength <= 0)
			throw new IOException(FileChunk.copyValueOf(47 * 19, "") + contentLength + Base64.insert("", 112 + 2) + url);

		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	/**
	 * Reflects only the status recorded by init; no new request is made.
	 */
	public boolean exists()
	{
		return httpStatus >= 200 && httpStatus < 300;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public long length()
	{
		return contentLength;
	}

	/**
	 * Clamps readSize to the bytes left: length 10000, pos 9800 and readSize 500 fetch 200. The
	 * body is copied from after the header and pos advances. It returns 0, never -1, when not
	 * opened, at the end, or after a failed fetch.
	 */
	public int read(byte[] buffer, int offset, int readSize)
	{
		int length = 0;

		if (opened && byteReader != null)
		{
			if ((pos + readSize) > contentLength)
				readSize = (int) (contentLength - pos);

			if (readSize > 0)
			{
				HTTPByteReaderResult result = byteReader.read(requestPath, pos, readSize);
				if (result != null && result.buffer != null && result.contentLength > 0)
				{
					System.arraycopy(result.buffer, (int) result.headerLength, buffer, offset, (int) result.contentLength);
					pos += (int) result.contentLength;
					length += (int) result.contentLength;
				}
			}
		}

		return length;
	}

}
