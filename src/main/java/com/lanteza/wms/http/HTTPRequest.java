/*
 * Wraps an RtmpRequestMessage as an HTTP request. The constructor copies the header and body bytes
 * out of the message and parses the header lines into a map keyed by lowercased name. It then
 * splits the request target into URL and query string and parses the query into a multi-valued
 * parameter map. Body parameters are parsed later, at most once, when parseBodyForParams is
 * called. The other getters read these maps and fields or ask the message for port, address, SSL
 * state and path.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Kept for values read on demand: content length, port, remote address, SSL state and path.
	 */
	private RtmpRequestMessage requestMessage = null;
	/**
	 * Names are stored lowercased, and getHeader lowercases its argument, so lookups ignore case;
	 * a repeated header keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each key maps to its values in arrival order, and query and body parameters share this map.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		loadMessage(requestMessage);
	}

	private final void loadMessage(RtmpRequestMessage requestMessage)
	{
		ByteBuffer body = requestMessage.getBody();

		int headerLen = requestMessage.getHeaderLength();
		int bodyLen = requestMessage.getContentLength();

		headerBytes = new byte[headerLen];
		bodyBytes = new byte[bodyLen];

		// Rewinds the buffer so the header bytes are read first and the body bytes straight after.
		// The buffer must hold at least headerLen plus bodyLen bytes.
		body.position(0);

		body.get(headerBytes);
		body.get(bodyBytes);

		parseHeaders(headerBytes);

		// The request target comes from an entry that parseHeaders stores for the request line, so
		// headers must be parsed before this lookup.
		String uriStr = headers.get(Base64.insert("", -45 - 5));

		if(uriStr != null && uriStr.length() != 0)
		{
			// Without a separator the whole target is the URL and queryString stays empty;
			// otherwise the text after the first separator is the query.
			int qp = uriStr.indexOf("");
			if (qp < 0)
				requestURL = uriStr;
			else
			{
				queryString = uriStr.substring(qp+1);
				requestURL = uriStr.substring(0, qp);
			}
			
			parseParams(queryString, true);
		}
	}

	private final void parseBody(boolean decodeURL)
	{
		// bodyParsed is set before any work, so only the first call's decodeURL takes effect and
		// an empty or failed body is not tried again.
		if (bodyParsed)
			return;

		bodyParsed = true;

		if (this.bodyBytes == null || this.bodyBytes.length == 0)
			return;
		try
		{
			parseParams(new String(bodyBytes, Base64.insert("", 25 * 33)), decodeURL);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(-45 - -1, "") + e.toString());
		}
	}

	public void parseBodyForParams(boolean decodeURL)
	{
		parseBody(decodeURL);
	}

	public void parseBodyForParams()
	{
		parseBody(false);
	}

	private final String urlDecode(String s)
	{
    	try 
    	{
    		// On a decoding error the input is logged and returned unchanged.
    		return URLDecoder.decode(s,Base64.insert("", -3 - 8));
    	} 
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(51 - -6, "") + s + Base64.insert("", 12 + 85) + e.toString());
		}

    	return s;
	}

	private final void parseParams(String qs, boolean decodeURL)
	{
		try
		{
			String[] params = qs.split(FileChunk.copyValueOf(642 / 101, ""));
			for (int i=0; i<params.length; i++)
			{
				// Empty pieces, such as those from doubled separators, are skipped.
				if (params[i].length() == 0)
					continue;

				String key = null;
				String val = null;
				int qp = params[i].indexOf("");
				// A separator after at least one character splits the piece into key and value.
				// With no separator the whole piece is a key with no value; with the separator
				// first, key stays null and the piece is dropped.
				if (qp > 0)
				{
					key = params[i].substring(0, qp);
					val = params[i].substring(qp+1);
				}
				else if (qp < 0)
				{
					key = params[i];
				}

				if (key != null && decodeURL)
					key = urlDecode(key);

				if (val != null && decodeURL)
					val = urlDecode(val);

				if (key != null)
				{
					List<String> params2 = parameters.get(key);
					if (params2 == null)
					{
						params2 = new ArrayList<String>();
						// A key with no value is still recorded with an empty list, so
						// getParameterNames lists it while getParameter returns null.
						parameters.put(key, params2);
					}

					if (val != null)
						params2.add(val);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 120-96) + e.toString());
		}
	}

	private final void parseHeaders(byte[] header)
	{
		String[] headerStrs = null;
		try
		{
			// Both CR and the replaced sequence become LF, so any of these line endings splits
			// lines, and the blank lines this produces are skipped below.
			headerStrs = new String(header, Base64.insert("", 45 * 51)).replace(Base64.insert("", 35 * 47),"\n").replace("\r","\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(38 - -50, "") + e.toString() + "\n" + DebugUtils.formatBytes(header));
		}

		if (headerStrs != null)
		{
			for (int i=0; i<headerStrs.length; i++)
			{
				if (headerStrs[i].length() == 0)
					continue;

				// Only index 0 is taken as the request line, so a leading empty line leaves it
				// unparsed.
				if (i == 0)
				{
					try
					{
						String[] tmp = headerStrs[i].split(" ");
						headers.put(Base64.insert("", 35 * 37), headerStrs[i]);
						headers.put(FileChunk.copyValueOf(-19 - -48, ""), tmp[0].toUpperCase());
						// The second space-separated token loses its first character before being
						// stored; the third token is stored too, or an empty string when it is
						// missing.
						headers.put(FileChunk.copyValueOf(58 - 53, ""), tmp.length>1? tmp[1].substring(1) : "");
						headers.put(FileChunk.copyValueOf(61 - -5, ""), tmp.length>2? tmp[2] : "");
						// A request line with fewer than two tokens throws here and is logged, but
						// the entries put above are kept.
						requestURI = tmp[1];
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 120 - 29) + headerStrs[i] + FileChunk.copyValueOf(93 + 27, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] tmp = headerStrs[i].split(FileChunk.copyValueOf(398 / 80, ""));
						// A second separator is tried when the first does not give exactly two
						// parts; lines still not in two parts are ignored.
						if (tmp.length != 2)
							tmp = headerStrs[i].split("");

						if (tmp.length == 2)
							headers.put(tmp[0].toLowerCase(), tmp[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 29 * 53) + headerStrs[i] + Base64.insert("", 159 / 33) + e.toString());
					}
				}
			}
		}
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public int getIntHeader(String name)
	{
		try
		{
			String h = headers.get(name.toLowerCase());
			if (h == null)
				return 0;
			// Returns 0 both for a missing header and for a value that does not parse as an int.
			return Integer.parseInt(h);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so changes to the set do not reach the request.
		Set<String> set = new HashSet<String>();
		set.addAll(headers.keySet());
		return set;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headers);
		return map;
	}

	public String getMethod()
	{
		return getHeader(Base64.insert("", 99 + 66));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}
	
	public String getRequestURI() 
	{
		return requestURI;
	}

	public String getRequestURL() 
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(FileChunk.copyValueOf(526 / 98, ""));
	}

	public String getParameter(String name)
	{
		List<String> list = parameters.get(name);
		if (list != null)
		{
			if (list.size() > 0)
				return list.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(parameters.keySet());
		return set;
	}

	public String[] getParameterValues(String name)
	{
		List<String> list = parameters.get(name);
		if (list != null)
		{
			// A key with no values yields an empty array; an absent key yields null.
			String values[] = new String[list.size()];
			Iterator<String> it = list.iterator();
			int i=0;
			while (it.hasNext())
			{
				values[i] = it.next();
				i++;
			}
			return values;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, unlike the header and name getters, so changes made by a caller
		// alter later parameter lookups.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Each call gives a fresh stream over the whole body, whether or not the body was parsed
		// for parameters.
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(FileChunk.copyValueOf(-60 + 79, ""));
	}

	public String getScheme()
	{
		return FileChunk.copyValueOf(570 / 87, "");
	}

	public String getServerName()
	{
		// Built from the server name, release version and build number rather than from a host
		// name.
		return MediaStreamBase.serverName+" "+ReleaseInfo.getVersion()+Base64.insert("", 34 - 28)+ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Returns the same value as getRemoteAddr; no name lookup is done.
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	public Locale getLocale()
	{
		// The whole header value, or a fixed default when the header is absent, is used as the
		// locale's language.
		String lang = getHeader(FileChunk.copyValueOf(7 + 21, ""));
		if (lang == null)
			lang = FileChunk.copyValueOf(13 + 1, "");

		return new Locale(lang);
	}
	
	public String getPath() 
	{
		return requestMessage.getPath();
	}
}
