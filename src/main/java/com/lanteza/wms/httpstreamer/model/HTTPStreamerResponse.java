/*
 * Forwards IHTTPResponse calls straight to a wrapped RTMP response message; the constructor also
 * sets the message up with its minimal header set.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;
	
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
		// Runs once at construction, so headers set later through this wrapper are added on top of
		// that minimal set.
		rtmpResponse.initHeadersMinimal();
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	public boolean containsHeader(String name)
	{
		// Header names are matched exactly here, with no lowercasing, unlike the request class.
		return rtmpResponse.getHeaders().containsKey(name);
	}

	public void setHeader(String name, String value)
	{
		rtmpResponse.setHeader(name, value);
	}

	public void setIntHeader(String name, int value)
	{
		rtmpResponse.setHeader(name, ""+value);
	}

	public Map<String, String> getHeaders()
	{
		return rtmpResponse.getHeaders();
	}

	public String getHeader(String name)
	{
		return rtmpResponse.getHeaders().get(name);
	}
	
	public void setResponseCode(int code)
	{
		rtmpResponse.setResponseCode(code);
	}
	
	public int getIntHeader(String name)
	{
		// Returns 0 for a missing or non-numeric header.
		try
		{
			String value = rtmpResponse.getHeaders().get(name);
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	
	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
	
	/**
	 * Forces the content length in the response header.
	 * @param maxSize
	 */
	public void setContentLength(long maxSize)
	{
		rtmpResponse.setForcedContentLength(maxSize);
	}
	
	/**
	 * Forces the response protocol string.
	 * @param protocol
	 */
	public void setProtocolStr(String protocol)
	{
		rtmpResponse.setProtocolStr(protocol);
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		rtmpResponse.setSendHeader(sendHeader);
	}
}
