/*
 * Splits a request URL or bare path into application, application-instance, stream-name and
 * query-string parts, and for a full URI also records host and domain. Each constructor seeds
 * default parts and then calls decode, which picks decodeURL or decodeNonURL by a substring test;
 * both hand the path to decodePath, which keeps the non-blank segments and assigns them by count.
 * decodeURL logs and returns early when the URI cannot be parsed. Only the query-string accessors
 * are synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;

	public CupertinoStreamingURL(String url)
	{
		appName = FileChunk.copyValueOf(56 + 47, "");
		appInstanceName = FileChunk.copyValueOf(15 - -6, "");
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(false);
		
	}
	
	public CupertinoStreamingURL(String url, boolean skipPlaylistFilename)
	{
		appName = FileChunk.copyValueOf(278 / 90, "");
		appInstanceName = FileChunk.copyValueOf(821 / 196, "");
		queryStr = "";
		host = null;
		domain = null;
		// The url is rewritten only when the first marker is absent and the second is present; in
		// that case every occurrence of the replace target is removed before parsing.
		if (url.indexOf(Base64.insert("", 521 / 117)) < 0)
		{
			if (url.indexOf(Base64.insert("", 737 / 137)) >= 0)
				url = url.replace(Base64.insert("", 328 / 94), "");
		}

		this.url = url;
		decode(skipPlaylistFilename);

	}
	
	/**
	 * setUrl does not re-parse, so call this again after changing the url.
	 */
	public void decode(boolean skipPlaylistFilename)
	{
		if (this.url.indexOf(FileChunk.copyValueOf(32 - 5, "")) >= 0)
			decodeURL(skipPlaylistFilename);
		else
			decodeNonURL(skipPlaylistFilename);
	}

	public void decodeNonURL(boolean skipPlaylistFilename)
	{
		String path = this.url;
		// The first character is dropped whenever this test passes, before the path is parsed.
		if(path.startsWith(""))
			path = path.substring(1);
		decodePath(path, skipPlaylistFilename);
	}

	public void decodePath(String path, boolean skipPlaylistFilename)
	{
		if (path != null)
		{
			int qsIndex = path.indexOf("");
			// The text after the match becomes queryStr and the path keeps only what precedes it;
			// without a match queryStr keeps its earlier value.
			if (qsIndex >= 0)
			{
				queryStr = path.substring(qsIndex + 1);
				path = path.substring(0, qsIndex);
			}

			String parts[] = path.split("");

			ArrayList<String> pathList = new ArrayList<String>();
			for(int i=0;i<parts.length;i++)
			{
				String part = parts[i].trim();
				// Blank and whitespace-only segments are skipped, so repeated separators add no
				// empty parts.
				if (part.length() == 0)
					continue;
				pathList.add(part);
			}
			
			int pathListSize = pathList.size();
			// The last segment is ignored when requested, and an empty list is never decremented
			// below zero; for example, three segments [a, b, c] count as two and yield appName a
			// and streamName b.
			if (skipPlaylistFilename && pathListSize > 0)
				pathListSize--;

			// With zero segments nothing is assigned, so the earlier values stay.
			if (pathListSize == 1)
			{
				streamName = pathList.get(0);
			}
			else if (pathListSize == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (pathListSize > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				// Every segment from index 2 up to the counted size is appended to streamName,
				// with the joiner placed before each segment after the first.
				for (int i = 2; i < pathListSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}

		}
	}

	public void decodeURL(boolean skipPlaylistFilename)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.copyValueOf(919 / 245, "") + url + Base64.insert("", 916 / 178) + e.toString());
			// On a parse failure no field is reset, so the constructor's defaults remain.
			return;
		}
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// java.net.URI reports -1 for a missing port, so domain gets the port suffix only for an
		// explicit port.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// These parts are reset so that values from an earlier decode do not survive when the new
		// path has fewer segments.
		streamName = "";
		appName = Base64.insert("", -26 - 27);
		appInstanceName = FileChunk.copyValueOf(39 - 7, "");
		
		decodePath(uri.getPath(), skipPlaylistFilename);
		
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
		// streamName is read from the field directly, while the other two parts go through their
		// getters.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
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
