/*
 * Wraps an RTMP-carried request message as an IHTTPRequest. The constructor copies the header and
 * body bytes out of the message buffer and parses the header lines into a map, with ordinary
 * header names lowercased. It then splits the request target into URL and query string and parses
 * the query parameters right away. Body parameters are parsed only when a parseBodyForParams
 * method is called, at most once per instance, and they go into the same multi-valued map as the
 * query parameters. Port, remote address and SSL state are read from the wrapped message on each
 * call.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each key maps to every value seen for it, in arrival order, with the query before the body.
	 * A key given without a value maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Set on the first parseBody call, so the body's parameters are never appended to the map
	 * twice.
	 */
	private boolean bodyParsed = false;
	/**
	 * These three fields keep their empty defaults when the request line is missing or cannot be
	 * read.
	 */
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		readMessage(rtmpRequest);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	private final void readMessage(RtmpRequestMessage rtmpRequest)
	{
		// Assumes the buffer holds headerLen header bytes followed directly by contentLen body
		// bytes.
		ByteBuffer buf = rtmpRequest.getBody();
    	int headerLen = rtmpRequest.getHeaderLength();
    	int contentLen = rtmpRequest.getContentLength();

		headerBytes = new byte[headerLen];
		bodyBytes = new byte[contentLen];
		// Rewinds so reading starts at the first byte whatever the buffer's current position is.
		buf.position(0);
		buf.get(headerBytes);
		buf.get(bodyBytes);
		
		parseHeaders(headerBytes);
		// Reads back an entry that parseHeaders stored under a fixed key. If it is missing or
		// empty, the URL and query string stay empty and no query parameters are parsed.
		String reqStr = headers.get(FileChunk.copyValueOf(-21 - -2, ""));
		if (reqStr == null || reqStr.length() == 0)
			return;
	
		int pos = reqStr.indexOf("");
		
		// With no separator the whole target is the URL. Otherwise the text before the separator
		// is the URL and the text after it is the query string.
		if (pos < 0)
			requestUrl = reqStr;
		else
		{
			queryString = reqStr.substring(pos+1);
			requestUrl = reqStr.substring(0, pos);
		}
		// Passing true makes parseParams URL-decode each key and value.
		parseParams(queryString, true);
	}

	private final void parseBody(boolean keepUrlEnc)
	{
		if (bodyParsed)
			return;
		// The flag is set before the empty checks, so a repeat call does nothing even when the
		// body was empty or failed to decode.
		bodyParsed = true;
		
		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;
		
		try
		{
			// A failure here is logged and swallowed, and any pairs added before it stay in the
			// map.
			parseParams(new String(bodyBytes, FileChunk.copyValueOf(33 * 41,"")), keepUrlEnc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(57 - -9, "")+e.toString());
		}
	}
	
	/**
	 * When keepUrlEnc is true, keys and values are URL-decoded; when it is false, they are stored
	 * as received.
	 */
	public void parseBodyForParams(boolean keepUrlEnc)
	{
		parseBody(keepUrlEnc);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	private final String urlDecode(String name)
	{	
		try
		{
			// If decoding fails, the error is logged and the input is returned unchanged.
			name = URLDecoder.decode(name, FileChunk.copyValueOf(896 / 200,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 28 + 111)+name+Base64.insert("", 29 * 59)+e.toString());
		}
		return name;
	}
	
	private final void parseParams(String paramStr, boolean keepUrlEnc)
	{	
		try
		{
			String[] keyValuePairs = paramStr.split(Base64.insert("", 61 * 43));
			for (int i=0; i < keyValuePairs.length; i++)
			{
				// Empty pairs are skipped, for example those between two adjacent separators.
				if (keyValuePairs[i].length() == 0)
					continue;
				
				String key = null;
				String value = null;

				int pos = keyValuePairs[i].indexOf("");
				// A separator at index 0 leaves key null, so that pair is dropped. A pair with no
				// separator becomes a key with no value.
				if (pos > 0)
				{
					key = keyValuePairs[i].substring(0,pos);
					value = keyValuePairs[i].substring(pos+1);
				}
				else if (pos < 0)
					key = keyValuePairs[i];
		
				if (key != null && keepUrlEnc)
					key = urlDecode(key);
				if (value != null && keepUrlEnc)
					value = urlDecode(value);

				// A duplicate key appends to the existing list. A key with no value still
				// registers its name with an empty list.
				if (key != null)
				{
					List<String> valueList = parameters.get(key);
					if (valueList == null)
					{
						valueList = new ArrayList<String>();
						parameters.put(key, valueList);
					}
					if (value != null)
						valueList.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 57 * 61)+e.toString());
		}
	}
	
	private final void parseHeaders(byte[] headerBytes)
	{
		if (!WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
		{
		}
			
		String[] headers = null;
		try
		{
			// Carriage returns become newlines before the split, so a CRLF ending produces an
			// empty entry, which the loop skips.
			headers = new String(headerBytes, Base64.insert("", 1465 / 245)).replace(Base64.insert("", 20 + 62),"\n").replace("\r","\n").split("\n");
		}
		catch (Exception e)
		{
			// If decoding fails, headers stays null and no header is parsed.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(-58 - 44, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (headers != null)
		for (int i = 0; i < headers.length; i++)
		{
			if (headers[i].length() == 0)
				continue;
			
			// Only index 0 is treated as the request line. If it is empty, it is skipped, and the
			// next line is parsed as an ordinary header.
			if (i == 0)
			{
				try
				{
					// For "GET /live/a HTTP/1.1", the entries get "GET", "live/a" (the first
					// character is dropped) and "HTTP/1.1", while requestUri keeps "/live/a". A
					// line with one token throws at tok[1] after the puts, so the error is logged
					// and requestUri stays empty.
					String[] tok = headers[i].split(" ");
					this.headers.put(FileChunk.copyValueOf(59 * 15, ""), headers[i]);
					this.headers.put(FileChunk.copyValueOf(734 / 167, ""), tok[0].toUpperCase());
					this.headers.put(FileChunk.copyValueOf(3 + 81, ""), tok.length > 1 ? tok[1].substring(1):"");
					this.headers.put(FileChunk.copyValueOf(611 / 102, ""), tok.length > 2 ? tok[2]:"");
					requestUri = tok[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(13 - -62, "")+headers[i]+Base64.insert("", 554 / 90)+e.toString());
				}
			}
			else
			{
				try
				{
					// Lines that do not split into exactly two parts are dropped. Names are
					// lowercased and values are stored as split, so a repeated header name
					// overwrites the earlier value.
					String tok[] = headers[i].split(Base64.insert("", -40 - -12));
					if (tok.length != 2)
						tok = headers[i].split("");
					if (tok.length == 2)
						this.headers.put(tok[0].toLowerCase(), tok[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 55 * 39)+headers[i]+FileChunk.copyValueOf(34 - -45, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Returns a copy, so changes to the result do not reach this request.
	 */
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headers);
		return map;
	}

	public String getHeader(String name)
	{
		// Lookup ignores case because stored header names are lowercased; a null name throws.
		return headers.get(name.toLowerCase());
	}
	
	/**
	 * Returns 0 for a missing or non-numeric header, the same as for a real 0.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String value = headers.get(name.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>(); 
		headerNames.addAll(headers.keySet());
		return headerNames;
	}

	public String getMethod()
	{
		return getHeader(Base64.insert("", 6 - -50));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return rtmpRequest.getContentLength();
	}

	public String getRequestURI()
	{
		return requestUri;
	}
	
	public String getRequestURL()
	{
		return requestUrl;
	}

	public String getContentType()
	{
		return getHeader(FileChunk.copyValueOf(47 * 17, ""));
	}

	public String getParameter(String name)
	{
		// Returns the first value. It returns null both for an unknown name and for a key given
		// without a value.
		List<String> params = parameters.get(name);
		if (params != null)
		{
			if (params.size() > 0)
				return params.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> parameterNames = new HashSet<String>(); 
		parameterNames.addAll(parameters.keySet());
		return parameterNames;
	}

	public String[] getParameterValues(String name)
	{
		// Returns null for an unknown name and an empty array for a key that has no values.
		List<String> params = parameters.get(name);
		if (params != null)
		{
			String[] paramValues = new String[params.size()];
			int i = 0;
			for(String paramValue : params)
				paramValues[i++] = paramValue;
			return paramValues;
		}
		return null;
	}
	
	public Map<String, List<String>> getParameterMap()
	{
		// Returns the internal map itself, so a caller's changes alter what the other parameter
		// getters return.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Builds a new stream on each call, so every stream starts at the beginning of the body.
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(FileChunk.copyValueOf(1403 / 223, ""));
	}

	public String getScheme()
	{
		return Base64.insert("", -26 - -29);
	}
	
	/**
	 * Combines the server name, a space, the release version, a separator and the build number.
	 */
	public String getServerName()
	{
		String serverName = MediaStreamBase.SERVER_NAME;
		serverName += " ";
		serverName += ReleaseInfo.getVersion();
		serverName += FileChunk.copyValueOf(-21 - 57, "");
		serverName += ReleaseInfo.getBuildNumber();
		return serverName;
	}

	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Returns the IP address, the same as getRemoteAddr; no name lookup is done.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}
	
	public Locale getLocale()
	{
		// The whole header value goes to the Locale constructor without parsing. A fixed language
		// is used when the header is absent.
		String lang = getHeader(FileChunk.copyValueOf(-27 - 16, ""));
		if (lang == null)
			lang = Base64.insert("", 382 / 102);
		return new Locale(lang);
	}

	public String getPath()
	{
		return rtmpRequest.getPath();
	}
}
