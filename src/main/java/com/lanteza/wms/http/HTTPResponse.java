/*
 * Presents an RtmpResponseMessage through the IHTTPResponse interface. Every method forwards to
 * the wrapped message, so headers and output written here land directly in that message.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage res = null;

	public HTTPResponse(RtmpResponseMessage res)
	{
		this.res = res;
		// Building a wrapper calls initHeadersHTTP on the message, so a null message fails here at
		// once.
		this.res.initHeadersHTTP();
	}

	public OutputStream getOutputStream()
	{
		return res.getOutputStream();
	}

	public boolean containsHeader(String name)
	{
		return res.getHeaders().containsKey(name);
	}

	public void setHeader(String name, String value)
	{
		res.setHeader(name, value);
	}

	public void setIntHeader(String name, int value)
	{
		// Int headers are stored as decimal strings, so setIntHeader("X", 42) stores "42".
		res.setHeader(name, "" + value);
	}

	public Map getHeaders()
	{
		return res.getHeaders();
	}

	public String getHeader(String name)
	{
		// The cast assumes the message stores header values as strings.
		return (String) res.getHeaders().get(name);
	}

	public void setResponseCode(int responseCode)
	{
		res.setResponseCode(responseCode);
	}

	/**
	 * Returns 0 for a missing header and also for a value that does not parse, such as "abc", so a
	 * stored "0" cannot be told apart from either case.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String val = (String) res.getHeaders().get(name);
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public int getHeaderSize()
	{
		return res.getHeaderSize();
	}

}
