/*
 * Turns a session's incoming bytes into RtmpRequestMessage objects. While the session's protocol
 * code is 0, the first bytes are sniffed: a first byte of 3 or 6 gives code 1, a first line ending
 * in "RTSP/x.y" gives 34, and anything else is treated as HTTP (32). Codes 1, 34 and 38 pass all
 * buffered bytes through as one raw request. HTTP waits for a full header block and body and then
 * builds a parsed request. As a CumulativeProtocolDecoder, returning false keeps the unconsumed
 * bytes buffered until more arrive.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class RtmpRequestDecoder extends CumulativeProtocolDecoder
{
	/**
	 * Limits of 64 KiB for a request line or header block and 16 MiB for a body; past them the
	 * decoder throws instead of buffering more.
	 */
	public static final int HEADERLENGTH_MAX = 64 * 1024;
	public static final int CONTENTLENGTH_MAX = 16 * 1024 * 1024;

	protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		RtmpSessionInfo sessionInfo = ServerHandler.getSessionInfo(session);
		// With no session info, or nothing buffered, nothing is decoded and the bytes stay in the
		// buffer.
		if (sessionInfo == null || !in.hasRemaining())
			return false;

		int protocol = sessionInfo.getProtocol();
		if (protocol == 0)
		{
			// get(index) peeks without moving the position, so this byte is still present for the
			// pass-through or HTTP parsing below.
			int first = in.get(in.position()) & 0xff;
			if (first == 3 || first == 6)
				protocol = 1;
			else
			{
				String line = peekLine(in);
				if (line == null)
				{
					// With no newline yet, the decoder waits for more data, unless more than 64
					// KiB is already buffered.
					if (in.remaining() > HEADERLENGTH_MAX)
						throw new IllegalStateException("Request line too long");
					return false;
				}
				if (line.trim().toUpperCase().matches(".*\\sRTSP/\\d\\.\\d$"))
					protocol = 34;
				else
					protocol = 32;
			}
			// Code 32 is not stored at this point; decodeHTTP stores the protocol that the parsed
			// request settles on instead.
			if (protocol != 32)
				sessionInfo.setProtocol(protocol);
		}

		if (protocol == 1 || protocol == 34 || protocol == 38)
		{
			// No framing happens here: one request holds whatever bytes have arrived, which may be
			// part of a message or several messages. Consuming all of them and returning true ends
			// the cumulative decoder's loop.
			int len = in.remaining();
			byte[] data = new byte[len];
			in.get(data);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, sessionInfo.getVHostName(), protocol, sessionInfo.isSSL());
			request.setType(RtmpRequestMessage.REQTYPE_SEND);
			request.setClientId(sessionInfo.getClientId());
			request.setHostPort(sessionInfo.getHostPort());
			request.setBody(ByteBuffer.wrap(data));
			request.setHeaderLength(0);
			request.setContentLength(len);
			out.write(request);
			return true;
		}

		return decodeHTTP(session, sessionInfo, in, out);
	}

	/**
	 * Returns the bytes before the first '\n' found within 64 KiB of the position, decoded with
	 * the platform charset and without consuming anything; null means no newline has been found
	 * yet.
	 */
	private static final String peekLine(ByteBuffer in)
	{
		int start = in.position();
		int limit = in.limit();
		for (int i = start; i < limit && i - start < HEADERLENGTH_MAX; i++)
		{
			if (in.get(i) == '\n')
			{
				byte[] bytes = new byte[i - start];
				for (int j = 0; j < bytes.length; j++)
					bytes[j] = in.get(start + j);
				return new String(bytes);
			}
		}
		return null;
	}

	private final boolean decodeHTTP(IoSession session, RtmpSessionInfo sessionInfo, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		int start = in.position();
		int limit = in.limit();

		// end of the header block: an empty line
		int headerLen = -1;
		// Looks for a blank line, either "\n\n" or "\n\r\n"; headerLen runs from the start through
		// the final '\n'. For "GET / HTTP/1.0\r\n\r\n" the first '\n' is at offset 15 and "\r\n"
		// follows it, giving 15 + 3 = 18 bytes.
		for (int i = start; i < limit; i++)
		{
			if (in.get(i) != '\n')
				continue;
			if (i + 1 < limit && in.get(i + 1) == '\n')
			{
				headerLen = i + 2 - start;
				break;
			}
			if (i + 2 < limit && in.get(i + 1) == '\r' && in.get(i + 2) == '\n')
			{
				headerLen = i + 3 - start;
				break;
			}
		}
		if (headerLen < 0)
		{
			// With the header incomplete, the decoder keeps buffering up to 64 KiB and then fails
			// the session.
			if (limit - start > HEADERLENGTH_MAX)
				throw new IllegalStateException("HTTP header too long");
			return false;
		}

		byte[] headerBytes = new byte[headerLen];
		for (int i = 0; i < headerLen; i++)
			headerBytes[i] = in.get(start + i);
		// Splitting on an optional '\r' handles both line endings; leading blank lines are skipped
		// before the request line is read.
		String[] lines = new String(headerBytes, "ISO-8859-1").split("\r?\n");

		String method = "";
		String path = "";
		String protocolStr = "HTTP/1.0";
		String userAgent = null;
		String contentType = "";
		String accept = "";
		int contentLength = 0;
		int lineIdx = 0;
		while (lineIdx < lines.length && lines[lineIdx].trim().length() == 0)
			lineIdx++;
		if (lineIdx < lines.length)
		{
			// The request line is split on single spaces into method, path and protocol; any
			// missing part keeps its default, and the protocol defaults to HTTP/1.0.
			String[] parts = lines[lineIdx].trim().split(" ");
			if (parts.length > 0)
				method = parts[0];
			if (parts.length > 1)
				path = parts[1];
			if (parts.length > 2)
				protocolStr = parts[2];
		}
		for (int i = lineIdx + 1; i < lines.length; i++)
		{
			int cpos = lines[i].indexOf(':');
			// Lines with no colon, or starting with one, are skipped; header names match
			// case-insensitively, and a repeated header overwrites the earlier one.
			if (cpos <= 0)
				continue;
			String name = lines[i].substring(0, cpos).trim();
			String value = lines[i].substring(cpos + 1).trim();
			if (name.equalsIgnoreCase("Content-Length"))
			{
				try
				{
					contentLength = Integer.parseInt(value);
				}
				catch (Exception e)
				{
					// A Content-Length that does not parse counts as no body.
					contentLength = 0;
				}
			}
			else if (name.equalsIgnoreCase("User-Agent"))
				userAgent = value;
			else if (name.equalsIgnoreCase("Content-Type"))
				contentType = value;
			else if (name.equalsIgnoreCase("Accept"))
				accept = value;
		}
		// A negative length, or one above 16 MiB, throws at once instead of waiting for data.
		if (contentLength < 0 || contentLength > CONTENTLENGTH_MAX)
			throw new IllegalStateException("HTTP Content-Length out of range: " + contentLength);

		// If the whole message is not buffered yet, nothing has been consumed, because only
		// absolute get(index) was used so far, so returning false leaves the input intact.
		if (limit - start < headerLen + contentLength)
			return false;

		// data holds header and body together, so an 18-byte header with a 5-byte body gives 23
		// bytes; headerLength marks where the body starts.
		byte[] data = new byte[headerLen + contentLength];
		in.get(data);

		IVHost vhost = VHostSingleton.getInstance(sessionInfo.getVHostName());
		HostPort hostPort = sessionInfo.getHostPort();

		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, sessionInfo.getVHostName(), 32, sessionInfo.isSSL());
		request.setBody(ByteBuffer.wrap(data));
		request.setHeaderLength(headerLen);
		request.setContentLength(contentLength);
		request.setMethod(method);
		request.setPath(path);
		request.setProtocolStr(protocolStr);
		if (userAgent != null)
			request.setUserAgent(userAgent);
		request.setContentType(contentType);
		request.setAccept(accept);
		request.setHostPort(hostPort);
		request.setVHost(vhost);
		// decodeHeader can settle the request's client id and protocol code, both of which are
		// read back just below.
		request.decodeHeader(vhost, userAgent, null, hostPort, path);
		// A request without its own id (negative) takes the session's id when the session has one,
		// except when the protocol is 3.
		if (request.getClientId() < 0 && sessionInfo.getClientId() >= 0 && request.getProtocol() != 3)
			request.setClientId(sessionInfo.getClientId());
		// After this, doDecode skips sniffing unless the stored code is 0, and routes later data
		// to pass-through or decodeHTTP according to the stored code.
		sessionInfo.setProtocol(request.getProtocol());

		out.write(request);
		return true;
	}
}
