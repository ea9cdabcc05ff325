/*
 * Splits an RTSP-style URL into host, port, application, application instance, stream name, query
 * and a trailing track item. It also builds an id from the scheme, the authority and the path
 * items, leaving out the query and the track. Parsing runs once in the constructor, which catches
 * any exception and optionally logs it. Fields set before a failure keep their values and the rest
 * keep their defaults, such as port 554.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String urlId = null;
	private String host = null;
	private int port = 554;
	private String appName = null;
	private String appInstanceName = null;
	private String streamName = "";
	private String queryStr = null;
	private String trackStr = null;

	public RTPUrl(String url)
	{
		this(url, true);
	}

	public RTPUrl(String url, boolean logError)
	{
		this.url = url;
		try
		{
			decode();
		}
		catch (Exception e)
		{
			if (logError)
				WMSLoggerFactory.getLogger(RTPUrl.class).warn("RTPUrl: cannot parse: " + url + ": " + e.toString());
		}
	}

	private void decode()
	{
		String rest = this.url == null ? "" : this.url.trim();
		String prefix = "";
		int schemePos = rest.indexOf("://");
		if (schemePos >= 0)
		{
			// The prefix keeps the scheme and the full authority, user info included, and becomes
			// the start of urlId.
			prefix = rest.substring(0, schemePos + 3);
			rest = rest.substring(schemePos + 3);
			int slash = rest.indexOf('/');
			String authority = slash >= 0 ? rest.substring(0, slash) : rest;
			rest = slash >= 0 ? rest.substring(slash) : "";
			prefix += authority;
			int at = authority.lastIndexOf('@');
			if (at >= 0)
				authority = authority.substring(at + 1);
			String hostStr = authority;
			// A bracketed host such as [::1]:8554 is read between the brackets, with the port
			// taken after the closing bracket. Otherwise the last colon splits host from port.
			if (authority.startsWith("["))
			{
				int close = authority.indexOf(']');
				hostStr = authority.substring(1, close);
				if (close + 1 < authority.length() && authority.charAt(close + 1) == ':')
					this.port = Integer.parseInt(authority.substring(close + 2));
			}
			else
			{
				int colon = authority.lastIndexOf(':');
				if (colon >= 0)
				{
					hostStr = authority.substring(0, colon);
					if (colon + 1 < authority.length())
						this.port = Integer.parseInt(authority.substring(colon + 1));
				}
			}
			this.host = hostStr.length() > 0 ? hostStr : null;
		}

		int q = rest.indexOf('?');
		if (q >= 0)
		{
			this.queryStr = rest.substring(q + 1);
			rest = rest.substring(0, q);
		}

		List<String> items = new ArrayList<String>();
		for (String item : rest.split("/"))
		{
			if (item.trim().length() > 0)
				items.add(item.trim());
		}
		if (items.size() > 1 && items.get(items.size() - 1).indexOf('=') > 0)
			this.trackStr = items.remove(items.size() - 1);

		if (items.size() == 1)
			this.streamName = items.get(0);
		else if (items.size() == 2)
		{
			this.appName = items.get(0);
			this.streamName = items.get(1);
		}
		else if (items.size() > 2)
		{
			// Items after the second are joined with slashes, so /app/inst/a/b gives the stream
			// name a/b.
			this.appName = items.get(0);
			this.appInstanceName = items.get(1);
			StringBuffer sb = new StringBuffer();
			for (int i = 2; i < items.size(); i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(items.get(i));
			}
			this.streamName = sb.toString();
		}

		StringBuffer id = new StringBuffer(prefix);
		for (String item : items)
			id.append('/').append(item);
		this.urlId = id.toString();
	}

	public String getUrlId()
	{
		return this.urlId;
	}

	public String getHost()
	{
		return this.host;
	}

	public String getAppName()
	{
		return this.appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}

	@Override
	public String toString()
	{
		return "RTPUrl[host:" + this.host + " port:" + this.port + " app:" + this.appName + " appInstance:" + this.appInstanceName + " stream:" + this.streamName + " query:" + this.queryStr + "]";
	}
}
