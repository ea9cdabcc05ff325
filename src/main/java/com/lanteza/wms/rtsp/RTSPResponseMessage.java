/*
 * Builds one RTSP response and turns it into bytes: status line, CSeq and Session when set, custom
 * headers in insertion order, a Content-Length computed from the body, a blank line, then the
 * body. The body is written through getOutputStream and is empty until then.
 */
package com.lanteza.wms.rtsp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTSPResponseMessage
{
	private int responseCode = 200;
	private String responseMessage = null;
	/**
	 * -1 means no CSeq header is written.
	 */
	private int cseq = -1;
	private String session = null;
	/**
	 * Name and value pairs; setHeader matches names ignoring case, so each name appears once.
	 */
	private List<String[]> headers = new ArrayList<String[]>();
	private ByteArrayOutputStream body = null;

	public RTSPResponseMessage()
	{
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return this.responseMessage == null ? RTSPStatics.statusCodeToStr(this.responseCode) : this.responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setCSeq(int cseq)
	{
		this.cseq = cseq;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	/**
	 * Replaces the value of an existing header with the same name, ignoring case, else appends;
	 * null names are ignored and a null value serializes as empty.
	 */
	public void setHeader(String name, String value)
	{
		if (name == null)
			return;
		for (String[] header : this.headers)
		{
			if (header[0].equalsIgnoreCase(name))
			{
				header[1] = value;
				return;
			}
		}
		this.headers.add(new String[]{name, value});
	}

	public OutputStream getOutputStream()
	{
		if (this.body == null)
			this.body = new ByteArrayOutputStream();
		return this.body;
	}

	public byte[] getBody()
	{
		return this.body == null ? new byte[0] : this.body.toByteArray();
	}

	public byte[] serialize()
	{
		byte[] bodyBytes = getBody();
		StringBuffer sb = new StringBuffer();
		sb.append(RTSPStatics.RTSP_VERSION).append(' ').append(this.responseCode).append(' ').append(getResponseMessage()).append("\r\n");
		if (this.cseq >= 0)
			sb.append("CSeq: ").append(this.cseq).append("\r\n");
		if (this.session != null && this.session.length() > 0)
			sb.append("Session: ").append(this.session).append("\r\n");
		for (String[] header : this.headers)
		{
			// Any caller-set Content-Length is skipped so the header always matches the real body;
			// empty names are dropped.
			if (header[0].length() == 0 || header[0].equalsIgnoreCase("Content-Length"))
				continue;
			sb.append(header[0]).append(": ").append(header[1] == null ? "" : header[1]).append("\r\n");
		}
		// An empty body gets no Content-Length, so a bare reply with cseq 3 is "RTSP/1.0 200
		// OK\r\nCSeq: 3\r\n\r\n".
		if (bodyBytes.length > 0)
			sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
		sb.append("\r\n");

		// getBytes without a charset encodes headers in the platform default charset.
		byte[] head = sb.toString().getBytes();
		byte[] ret = new byte[head.length + bodyBytes.length];
		System.arraycopy(head, 0, ret, 0, head.length);
		System.arraycopy(bodyBytes, 0, ret, head.length, bodyBytes.length);
		return ret;
	}

	@Override
	public String toString()
	{
		return new String(serialize());
	}
}
