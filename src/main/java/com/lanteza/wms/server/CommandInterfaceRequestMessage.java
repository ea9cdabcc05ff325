/*
 * Holds one parsed command-interface request: method, path, protocol string, headers, body,
 * content length and the session it came from, all filled in through setters. Header names are
 * lower-cased both when stored and when looked up, so lookups ignore case. decodeMessage splits
 * the query part of the path into URL-decoded parameters, which getQueryParam then serves.
 */
package com.lanteza.wms.server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String method = null;
	private String path = null;
	private String protocolStr = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private byte[] body = null;
	private int contentLength = 0;
	private IoSession ioSession = null;

	public String getMethod()
	{
		return this.method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPath()
	{
		return this.path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getProtocolStr()
	{
		return this.protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public void setHeader(String name, String value)
	{
		// Because of the lower-casing, "Content-Length" and "content-length" are the same key, and
		// a later set of either replaces the earlier value.
		this.headers.put(name.toLowerCase(), value);
	}

	public String getHeader(String name)
	{
		return name == null ? null : this.headers.get(name.toLowerCase());
	}

	public byte[] getBody()
	{
		return this.body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public int getContentLength()
	{
		return this.contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public IoSession getIoSession()
	{
		return this.ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	public String getQueryParam(String name)
	{
		return this.queryParams.get(name);
	}

	public void decodeMessage()
	{
		// Clearing first means a repeat call reflects only the current path; a null path or one
		// without '?' leaves no parameters at all.
		this.queryParams.clear();
		if (this.path == null)
			return;
		int qpos = this.path.indexOf('?');
		if (qpos < 0)
			return;
		String query = this.path.substring(qpos + 1);
		// "?a=1&b&c=x%20y" gives a=1, b="" (a pair with no '=' gets an empty value) and c="x y";
		// the empty pairs from "&&" are skipped.
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			if (pairs[i].length() == 0)
				continue;
			int epos = pairs[i].indexOf('=');
			String name = epos < 0 ? pairs[i] : pairs[i].substring(0, epos);
			String value = epos < 0 ? "" : pairs[i].substring(epos + 1);
			// If decoding throws, for example on a malformed %-escape, the name and value keep
			// whatever form they had at that point and the pair is still stored.
			try
			{
				name = URLDecoder.decode(name, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			}
			catch (Exception e)
			{
			}
			// When a name repeats, the last value wins.
			this.queryParams.put(name, value);
		}
	}
}
