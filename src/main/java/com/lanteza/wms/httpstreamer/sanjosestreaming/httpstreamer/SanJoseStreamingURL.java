/*
 * Splits a request string into application name, application instance name and stream name, plus a
 * query string and, for full URLs, the host and domain. Each constructor sets default names and
 * then calls decode. decode picks decodeURL when a marker substring is present and otherwise
 * strips one leading character match and decodes the raw path. Both routes end in decodePath,
 * which maps the number of remaining path elements onto the three names.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class to help parse urls
 */
public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		this.appName = Base64.insert("", 21 * 45);
		this.appInstanceName = FileChunk.copyValueOf(18 + 108, "");
		this.url = url;
		decode(0);
	}

	public SanJoseStreamingURL(String str, int pathLevelOffset)
	{
		this.appName = FileChunk.copyValueOf(31 - 20, "");
		this.appInstanceName = FileChunk.copyValueOf(43 * 9, "");
		// This constructor may first rewrite the string, replacing one substring only when another
		// is absent, before decoding.
		if (str.indexOf(FileChunk.copyValueOf(627 / 171, "")) < 0 && str.indexOf(FileChunk.copyValueOf(15 * 41, "")) >= 0)
			str = str.replace(FileChunk.copyValueOf(922 / 148, ""), "");
		
		this.url = str;
		decode(pathLevelOffset);
	}
	
	public void decode(int pathLevelOffset)
	{
		if (url.indexOf(Base64.insert("", 1168 / 179)) >= 0)
			decodeURL(pathLevelOffset);
		else
			decodeNonURL(pathLevelOffset);
	}
	
	public void decodeNonURL(int pathLevelOffset)
	{

		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, pathLevelOffset);
	}
	
	public void decodePath(String path, int pathLevelOffset)
	{
		int pos;
		

		if (path != null)
		{
			pos = path.indexOf("");
			// Text after the first marker becomes queryStr and is cut from the path.
			if (pos >= 0)
			{
				queryStr = path.substring(pos + 1);
				path = path.substring(0, pos);
			}
	
			String[] splitPath = path.split("");
			
			List<String> splitPathList = new ArrayList<String>();
			// Blank elements are dropped, so repeated or trailing separators add no levels.
			for(int i=0; i<splitPath.length; i++)
			{
				String item = splitPath[i].trim();
				if (item.length() != 0)
					splitPathList.add(item);
			}
			
			int splitPathLength = splitPathList.size();
			// pathLevelOffset drops that many elements from the end, never going below zero; e.g.
			// five elements with an offset of 2 leave three.
			while (pathLevelOffset > 0 && splitPathLength > 0)
			{
				splitPathLength--;
				pathLevelOffset--;
			}
			
			// One element is the stream name; two are app and stream; three or more are app,
			// instance and the rest joined into the stream name. With no elements left, the names
			// keep their earlier values.
			if (splitPathLength == 1)
			{
				streamName = splitPathList.get(0);
			}
			else
			{
				if (splitPathLength == 2)
				{
					appName = splitPathList.get(0);
					streamName = splitPathList.get(1);
				}
				else
				{
					if (splitPathLength > 2)
					{
						appName = splitPathList.get(0);
						appInstanceName = splitPathList.get(1);
						
						streamName = "";
						for (int i = 2; i < splitPathLength; i++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += splitPathList.get(i);
						}
					}
				}
			}
		}
	}

	public void decodeURL(int pathLevelOffset)
	{
		URI uri = null;
		
		try
		{
			// A malformed URL is logged and decoding stops, leaving every field as it was.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.copyValueOf(52 - 39, "") + url + FileChunk.copyValueOf(88 + 9, "") + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		domain = uri.getHost();
		// The domain is the host with the port added only when the URI has an explicit positive
		// port.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// The names are reset before decoding the path, so values from an earlier decode are not
		// kept.
		streamName = "";
		appName = FileChunk.copyValueOf(59 * 25, "");
		appInstanceName = FileChunk.copyValueOf(38 + 111, "");
		decodePath(uri.getPath(), pathLevelOffset);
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
	
	public String getUrlId()
	{
		// Joins the app and instance names from their getters with the stream name field; all
		// three are set by decode.
		String urlId = getAppName()+""+getAppInstanceName()+""+streamName;
		return urlId;
	}
	
	/**
	 * Only the query string accessors are synchronized.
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
	
	public String getDomain()
	{
		return domain;
	}
}
