/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP/1.1 reply. The reply has a status line
 * built from the response code, a Date header, a fixed text/plain content type and a
 * Content-Length equal to the body size, then the body bytes. getMessageTypes tells the demuxing
 * codec that this encoder handles only that response class.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class CommandInterfaceResponseEncoder implements MessageEncoder
{
	private static final Set messageTypes;

	static
	{
		Set types = new HashSet();
		types.add(CommandInterfaceResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		CommandInterfaceResponseMessage resp = (CommandInterfaceResponseMessage)message;
		byte[] body = resp.getBody();
		int len = body == null ? 0 : body.length;

		StringBuffer header = new StringBuffer();
		header.append("HTTP/1.1 " + resp.getResponseCode() + " " + HTTPUtils.statusCodeToStr(resp.getResponseCode()) + "\r\n");
		header.append("Date: " + CommandInterface.httpDate() + "\r\n");
		header.append("Content-Type: text/plain\r\n");
		header.append("Content-Length: " + len + "\r\n");
		header.append("\r\n");
		// Header text is encoded as ISO-8859-1, one byte per char, so the buffer size computed
		// below is exact.
		byte[] headerBytes = header.toString().getBytes("ISO-8859-1");

		// The buffer holds header plus body: a 120-byte header and a 5-byte body give 125. A null
		// body counts as 0 and is not put.
		ByteBuffer buf = ByteBuffer.allocate(headerBytes.length + len);
		buf.put(headerBytes);
		if (body != null)
			buf.put(body);
		// flip sets the limit to the bytes written and rewinds, so exactly those bytes are sent.
		buf.flip();
		out.write(buf);
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
