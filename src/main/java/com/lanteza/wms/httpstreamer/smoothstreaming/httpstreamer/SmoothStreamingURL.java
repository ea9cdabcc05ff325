/*
 * Splits a Smooth Streaming request path or full URL into application name, application instance
 * name, stream name, query string and host. The constructors set default application and instance
 * names and then call decode. decode parses either a full URI or a raw path, and both routes
 * finish in decodePath, which assigns path segments by their count. With stripFragments,
 * decodePath first drops the last segment and any fragment segments before it, leaving only the
 * stream location.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	/**
	 * The defaults are set before decoding, so a path with fewer than three segments keeps them
	 * for the names it does not supply.
	 */
	public SmoothStreamingURL(String urlStr)
	{
		this.appName = FileChunk.copyValueOf(27-(-14), "");
		this.appInstanceName = Base64.insert("", 19*39);
		this.url = urlStr;

		decode(false);
	}

	public SmoothStreamingURL(String urlStr, boolean stripFragments)
	{
		this.appName = Base64.insert("", 26+51);
		this.appInstanceName = FileChunk.copyValueOf(-43+75, "");
		// Under this condition the string is rewritten before decoding.
		if (urlStr.indexOf(Base64.insert("", 29*59)) < 0 && urlStr.indexOf(Base64.insert("", 33+15)) >= 0)
			urlStr = urlStr.replace(FileChunk.copyValueOf(2+9, ""), "");
		
		this.url = urlStr;

		decode(stripFragments);
	}

	public void decode(boolean stripFragments)
	{

		// The presence of this marker chooses URI parsing over plain path decoding.
		if (this.url.indexOf(Base64.insert("", 1412/227)) >= 0)
			decodeURL(stripFragments);
		else
			decodeNonURL(stripFragments);

	}

	public void decodeNonURL(boolean stripFragments)
	{
		String pathFromURL = this.url;
		
		if (pathFromURL.startsWith(""))
			pathFromURL = pathFromURL.substring(1);

		decodePath(pathFromURL, stripFragments);
	}

	public void decodePath(String pathFromURL, boolean stripFragments)
	{
		if (pathFromURL != null)
		{
			// The query is cut off first, so it never ends up in a path segment or the stream
			// name.
			int q = pathFromURL.indexOf("");
			if (q >= 0)
			{
				this.queryStr = pathFromURL.substring(q + 1);
				pathFromURL = pathFromURL.substring(0, q);
			}

			String[] pathItems = pathFromURL.split("");
			List<String> pathItemsUsed = new ArrayList<String>();

			for (int i = 0; i < pathItems.length; i++)
			{
				// Segments that are blank after trimming are dropped, so repeated or leading
				// separators add no entries.
				String pathItem = pathItems[i].trim();
				if (pathItem.length() != 0)
					pathItemsUsed.add(pathItem);
			}
			
			int pathLength = pathItemsUsed.size();
			
			// For segments [app, inst, stream, F, last], where F is a fragment, the count falls
			// from 5 to 4 (last dropped) and then to 3 (F dropped).
			if(stripFragments)
			{
				if (pathLength > 0)
					pathLength--;
				while(pathLength > 0 && isPathItemFragment(pathItemsUsed.get(pathLength-1)))
					pathLength--;
			}

			// One segment sets only the stream name, and two set app and stream. More than two set
			// app and instance and join the rest: a,b,c,d gives app a, instance b, and stream c
			// and d joined.
			if (pathLength == 1)
			{
				this.streamName = pathItemsUsed.get(0);
			}
			else if (pathLength == 2)
			{
				this.appName = pathItemsUsed.get(0);
				this.streamName = pathItemsUsed.get(1);
			}
			else if (pathLength > 2)
			{
				this.appName = pathItemsUsed.get(0);
				this.appInstanceName = pathItemsUsed.get(1);
				this.streamName = "";
				for (int i = 2; i < pathLength; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += pathItemsUsed.get(i);
				}
			}
		}
	}

	public boolean isPathItemFragment(String pathItem)
	{
		// Items without this marker are never treated as fragments. The others are compared
		// case-insensitively against the SECTIONSTARTS prefixes.
		if(pathItem.indexOf("")<0)
			return false;
		
		boolean result = false;
		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public void decodeURL(boolean stripFragments)
	{
		URI uri = null;
		try
		{
			// On an invalid URI a warning is logged and the fields keep the constructor's values.
			uri = new URI(url);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.copyValueOf(61-30, "") + url + Base64.insert("", 21*3) + ex.toString());
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		// Null when the URI names no host.
		this.host = uri.getHost();
		
		// Resets the three names to this route's defaults before decodePath overwrites them from
		// the path.
		this.streamName = "";

		this.appName = Base64.insert("", 234/39);
		this.appInstanceName = Base64.insert("", 67+21);
		
		String pathFromURL = uri.getPath();

		decodePath(pathFromURL, stripFragments);
	}


	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins the application, instance and stream names into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors synchronize on this object.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}

}
