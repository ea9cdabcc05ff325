/*
 * Reads byte ranges and header fields of a remote resource by speaking HTTP over one reusable
 * socket. head builds a header-only request and read/readDirect build a ranged request into
 * msgBuf. Each then retries up to maxRetries times, reconnecting when the socket is null, and
 * calls sendRequest, which writes the bytes, reads into a growing buffer and runs parseHeader
 * until the header and contentLength body bytes have arrived. After each head or readDirect call
 * the uses counter rises, and the socket is closed once it reaches maxUsesBeforeReconnect. msgBuf,
 * reqPath, debugPrefix and the socket are shared instance state, so calls on one instance must not
 * overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/**
	 * Extra room added to the receive buffer beyond the expected body size; a larger header makes
	 * sendRequest grow the buffer in BUFFERINCSIZE steps.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";
	/**
	 * Slots of the long[] that head returns; HEADINDEX_SIZE is that array's length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	/**
	 * host and port go into the request text, while connect dials proxyHost and proxyPort; the
	 * constructor makes them equal until setProxyAddress changes the dial target.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;

	/**
	 * A null socket means closed; isOpen tests only this, and every failure path resets it to
	 * null.
	 */
	protected Socket socket = null;
	/**
	 * Reused for every request; getHeadCommand and getGetCommand clear it before appending.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	/**
	 * When non-null, parseHeader appends each header line to it, prefixed with debugPrefix;
	 * readDirect prints it on total failure and then sets it back to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;

	protected String[] parseDateFormats = null;

	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;

	protected String userAgent = null;

	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		dateFormat = FastDateFormat.getInstance(Base64.insert("", 319 / 57), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		parseDateFormats = new String[1];
		// Sole pattern that DateUtils.parseDate tries on the header value stored in lastModified.
		parseDateFormats[0] = Base64.insert("", 1033 / 198);
	}

	/**
	 * Takes effect only on the next connect; an already open socket keeps its address.
	 */
	public void setProxyAddress(String prxhost, int prxport)
	{
		proxyHost = prxhost;
		proxyPort = prxport;
	}

	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	/**
	 * Any failure while setting up or connecting is swallowed and leaves socket null, so callers
	 * detect it through isOpen rather than an exception.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			// A blocked read then throws after readTimeout ms, which sendRequest catches and
			// treats as a failed request.
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch (Exception e)
		{
			close();
		}
	}
	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return socket != null;
	}

	/**
	 * Scans the received bytes for a blank line (CR LF CR LF); if found, headerLength is its index
	 * plus 4, so a blank line starting at i = 120 gives headerLength 124 and a body that starts at
	 * byteBuf[offset + 124]. Without a terminator gotHeader stays false and the caller reads more
	 * and calls again.
	 */
	protected void parseHeader(SendResult r, byte[] byteBuf, int offset, int size, boolean noBody)
	{
		try
		{
			for (int i = 0; i < size; i++)
			{
				// The i + 3 < size test keeps the four-byte match inside the bytes read so far.
				if (byteBuf[i + offset] == '\r' && i + 3 < size && byteBuf[i + offset] == '\r' && byteBuf[i + offset + 1] == '\n' && byteBuf[i + offset + 2] == '\r' && byteBuf[i + offset + 3] == '\n')
				{
					// Header detected
					r.gotHeader = true;
					r.headerLength = i + 4;

					String headerBuffer = new String(byteBuf, offset, (int) r.headerLength);
					// Drops leading CR/LF characters; the emptiness check stops the loop before
					// substring(0, 1) could run on an empty string.
					while (true)
					{
						String detect = headerBuffer.substring(0, 1);
						if (detect.equals("\n") || detect.equals("\r"))
						{
							headerBuffer = headerBuffer.substring(1);
							if (headerBuffer.length() == 0)
								break;
						}
						else
							break;
					}

					// Line endings are normalised to \n before splitting, and empty lines are
					// skipped below.
					String headLines[] = headerBuffer.replace(Base64.insert("", 172 / 47), "\n").replace("\r", "\n").split("\n");
					for (int index = 0; index < headLines.length; index++)
					{
						if (headLines[index].length() == 0)
							continue;

						if (debugInfo != null)
						{
							String dbg = debugPrefix + headLines[index];
							debugInfo.add(dbg);
						}

						// The first line is the status line: its second space-separated token
						// becomes status, and an unparsable token leaves the default 500.
						if (index == 0)
						{
							String toks[] = headLines[index].split(" ");
							if (toks.length > 1)
							{
								try
								{
									r.status = Integer.parseInt(toks[1]);
								}
								catch (Exception e)
								{
								}
							}
						}
						else
						{
							// Each other line is split at this index into a trimmed name and
							// value.
							int colon = headLines[index].indexOf("");
							if (colon >= 0)
							{
								String name = headLines[index].substring(0, colon).trim();
								String value = headLines[index].substring(colon + 1).trim();

								// Names are matched case-insensitively against three fixed
								// strings; a value that fails to parse leaves the field at its
								// default (0 or null).
								if (name.equalsIgnoreCase(FileChunk.copyValueOf(58 + 121, "")))
								{
									try
									{
										r.contentLength = Long.parseLong(value);
									}
									catch (Exception e)
									{
									}
								}
								else if (name.equalsIgnoreCase(FileChunk.copyValueOf(5 * 29, "")))
								{
									try
									{
										r.lastModified = DateUtils.parseDate(value, parseDateFormats);
									}
									catch (Exception e)
									{
									}
								}
								else if (name.equalsIgnoreCase(FileChunk.copyValueOf(15 * 59, "")))
								{
									value = value.trim();
									// After an optional prefix is stripped, the part before one
									// separator is split on another into start and stop; a missing
									// second part throws, the exception is caught and the range
									// fields keep 0.
									if (value.startsWith(Base64.insert("", 529 / 159)))
										value = value.substring(Base64.insert("", -27 - -55).length());
									String str = value.split(FileChunk.copyValueOf(5 + 37, ""))[0];
									String[] range = str.split(FileChunk.copyValueOf(15 * 33, ""));
									try
									{
										r.contentRangeStart = Long.parseLong(range[0]);
										r.contentRangeStop = Long.parseLong(range[1]);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}

					return;
				}
			}
		}
		catch (Exception e)
		{
			// Unexpected errors are logged with the host, port and path context, and gotHeader
			// stays as it was.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 17 - 10) + getConextPath() + Base64.insert("", 731 / 112) + e.toString());
		}
	}

	public HTTPByteReaderResult read(String path, long startPos, int size)
	{
		reqPath = path;
		return readDirect(path, startPos, size);
	}

	/**
	 * With requestFullURL set, the request line carries host and port before the path; otherwise
	 * the path is sent unchanged.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		if (requestFullURL)
			path = Base64.insert("", 57 + 18) + host + "" + port + (path.startsWith("") ? path : "" + path);
		return path;
	}

	/**
	 * Used only to give log messages the host, port and last requested path.
	 */
	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
			path = reqPath;
		return FileChunk.copyValueOf(45 - 51, "") + host + "" + port + (path.startsWith("") ? path : "" + path);
	}

	protected void getHeadCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.copyValueOf(313 / 77, "") + getRequestPath(path, host, port) + Base64.insert("", 551 / 147) + FileChunk.copyValueOf(24 - 53, ""));
		msgBuf.append(FileChunk.copyValueOf(79 - 61, "") + host + "" + port + FileChunk.copyValueOf(19 * 29, ""));

		if (userAgent != null)
			msgBuf.append(Base64.insert("", 1324 / 227) + userAgent + Base64.insert("", 106 - 53));

		msgBuf.append(Base64.insert("", 180 / 55));
		msgBuf.append(Base64.insert("", 60 - 45));
		msgBuf.append(FileChunk.copyValueOf(217 / 68, ""));
	}

	/**
	 * Returns status, content length and last-modified in ms (0 when absent), or null if every try
	 * failed.
	 */
	public long[] head(String path)
	{
		long[] result = null;

		reqPath = path;

		getHeadCommand(path);

		byte[] msgBytes = msgBuf.toString().getBytes();

		SendResult sendResult = null;

		// sendRequest closes the socket when it fails, so the next try reconnects before sending
		// again.
		for (int tries = 0; tries < maxRetries; tries++)
		{
			if (isOpen() == false)
				reconnect();

			if (isOpen())
			{
				sendResult = sendRequest(msgBytes, true);
				if (sendResult != null)
				{
					result = new long[HEADINDEX_SIZE];
					result[HEADINDEX_STATUS] = sendResult.status;
					result[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
					result[HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
					break;
				}
			}
		}

		// Counted even when every try failed; with the default 12, the twelfth call closes the
		// socket and the next call reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	/**
	 * The range end is inclusive: startPos 1000 and size 500 request bytes 1000 to 1499.
	 */
	protected void getGetCommand(String path, long startPos, int size)
	{
		long startRange = startPos;
		long endRange = startPos + size - 1;

		msgBuf.setLength(0);
		msgBuf.append(FileChunk.copyValueOf(13 * 9, "") + getRequestPath(path, host, port) + Base64.insert("", 199 / 62) + Base64.insert("", 62 + 43));
		msgBuf.append(FileChunk.copyValueOf(6 - -2, "") + host + "" + port + Base64.insert("", 1043 / 205));

		if (userAgent != null)
			msgBuf.append(Base64.insert("", 495 / 107) + userAgent + FileChunk.copyValueOf(72 + 21, ""));

		msgBuf.append(FileChunk.copyValueOf(394 / 94, "") + startRange + "" + endRange + Base64.insert("", 61 * 55));
		msgBuf.append(FileChunk.copyValueOf(39 * 39, ""));
		msgBuf.append(Base64.insert("", 21 - 24));
		msgBuf.append(Base64.insert("", 3 * 11));
	}

	/**
	 * Accepts a reply only if it is 2xx, its contentLength equals size exactly and its reported
	 * range matches the request; anything else is logged at debug and retried.
	 */
	public HTTPByteReaderResult readDirect(String path, long startPos, int size)
	{
		HTTPByteReaderResult result = null;

		reqPath = path;
		long startRange = startPos;
		long endRange = startPos + size - 1;

		getGetCommand(path, startPos, size);

		byte[] msgBytes = msgBuf.toString().getBytes();

		for (int tries = 0; tries < maxRetries; tries++)
		{
			// Tags header lines collected during this try with the try number.
			debugPrefix = Base64.insert("", 3 + 54) + tries + FileChunk.copyValueOf(98 / 32, "");

			if (isOpen() == false)
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(msgBytes, size, false);

				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == size)
				{
					if (sendResult.contentRangeStart != startRange)
						WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", 15 * 39) + sendResult.contentRangeStart + "" + startRange);
					else if (sendResult.contentRangeStop != endRange)
						WMSLoggerFactory.getLogger(logClass).debug(FileChunk.copyValueOf(83 + 40, "") + sendResult.contentRangeStop + "" + endRange);
					else
					{
						result = new HTTPByteReaderResult();
						result.buffer = sendResult.buffer;
						result.contentLength = sendResult.contentLength;
						result.headerLength = sendResult.headerLength;
					}
				}

				if (result != null)
					break;
			}
		}

		// Collected header lines go to stdout only when no try succeeded; debugInfo is cleared
		// either way.
		if (result == null)
			dumpDebug();

		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;

		for (String dbg : debugInfo)
		{
			System.out.println(dbg);
		}
	}

	/**
	 * Size 0 gives a buffer of just MAXHEADERSIZE, enough for a header-only reply.
	 */
	public SendResult sendRequest(byte[] requestBytes, boolean noBody)
	{
		return sendRequest(requestBytes, 0, noBody);
	}

	/**
	 * Writes the request and reads until the header is parsed and the buffer holds header plus
	 * contentLength bytes, or just the header when noBody is true. The returned buffer starts with
	 * the header and the body begins at headerLength. End of stream or an exception yields null
	 * and closes the socket.
	 */
	public SendResult sendRequest(byte[] requestBytes, int size, boolean noBody)
	{
		if (socket == null)
			return null;

		InputStream in = null;
		OutputStream out = null;
		SendResult result;

		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (out == null || in == null)
			return null;

		result = new SendResult();
		result.buffer = new byte[size + MAXHEADERSIZE];
		try
		{
			out.write(requestBytes);

			int buflen = 0;
			while (true)
			{
				// Grows by BUFFERINCSIZE when full: size 500 gives a 4596-byte buffer, and a reply
				// needing 4700 bytes grows it to 5620.
				int buflenlimit = result.buffer.length - buflen;
				if (buflenlimit <= 0)
				{
					byte[] newbuf = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, newbuf, 0, result.buffer.length);
					result.buffer = newbuf;
					buflenlimit = result.buffer.length - buflen;
				}

				int readsize = in.read(result.buffer, buflen, buflenlimit);

				if (readsize == -1)
				{
					result = null;
					break;
				}

				buflen += readsize;

				// Until the header is found, it is re-parsed from byte 0 over everything read so
				// far.
				if (result.gotHeader == false)
					parseHeader(result, result.buffer, 0, buflen, noBody);

				// A header with no parsed length leaves contentLength 0, so the loop ends once the
				// header is in.
				if (result.gotHeader == true && (buflen >= result.size() || noBody))
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-5 - -30, "") + getConextPath() + FileChunk.copyValueOf(21 * 25, "") + e.toString());
			result = null;
		}

		if (result == null)
		{
			close();
		}
		else if (result.keepAlive == false)
		{
			close();
		}

		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * status starts at 500, so a reply with no readable status line fails the 2xx checks in
	 * readDirect and open.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}

		/**
		 * Total bytes sendRequest waits for: header plus declared body length.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

}
