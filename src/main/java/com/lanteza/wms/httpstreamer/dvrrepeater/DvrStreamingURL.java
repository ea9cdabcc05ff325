/*
 * Breaks a stream request string into host, domain, application, application instance, stream name
 * and query string. The constructors store the string and call decode. decode sends strings
 * passing its marker test to decodeURL, which parses them with java.net.URI, and all others to
 * decodeNonURL. Both routes end in decodePath, which assigns the path fields to app, instance and
 * stream, and any name it does not fill keeps the default set just before.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	
	
	public DvrStreamingURL(String url)
	{
		appName = Base64.insert("", 460 / 99);
		appInstanceName = FileChunk.copyValueOf(804 / 242, "");
		this.url = url;
		decode(0);
	}
	
	/**
	 * The stored url may first be rewritten by a replace, when it fails the first test and passes
	 * the second; fieldOffset then goes to decodePath.
	 */
	public DvrStreamingURL(String url,int fieldOffset)
	{
		appName = FileChunk.copyValueOf(-28 - 38, "");
		appInstanceName = Base64.insert("", 19 - -4);
		if (url.indexOf(Base64.insert("", 63 + 100) ) < 0)
		{
			if (url.indexOf(FileChunk.copyValueOf(-11 - 2, "")) >= 0)
			{
				url = url.replace(FileChunk.copyValueOf(115 + 123, ""), "" );
			}
		}
		
		this.url=url;
		decode(fieldOffset);
	}
	
	public void decode(int fieldOffset)
	{
		if (this.url.indexOf(Base64.insert("", 826 / 244) ) >= 0)
			decodeURL(fieldOffset);
		else
			decodeNonURL(fieldOffset);
	}
	
	public void decodeNonURL(int fieldOffset)
	{
		String streamPath = this.url;
		if (streamPath.startsWith(""))
			streamPath = streamPath.substring(1);
	
		decodePath(streamPath,fieldOffset);
	}
	
	/**
	 * Moves the part after the query marker into queryStr, splits the rest into fields and drops
	 * those that are blank after trimming. fieldOffset lowers the field count, so fields are
	 * ignored from the end, not the start: with fields A, B, C, D and offset 1, app is A, instance
	 * is B and stream is C. One field sets only the stream, two set app and stream, and more set
	 * app and instance and join the rest into the stream name. A null path or zero remaining
	 * fields changes no names.
	 */
	public void decodePath(String instancePath,int fieldOffset)
	{
		
		if (instancePath != null)
		{
			int idx = instancePath.indexOf("");
			if (idx >= 0)
			{
				queryStr = instancePath.substring(idx+1);
				instancePath = instancePath.substring(0,idx);
			}
	    	
			String fields[] = instancePath.split("");
			List<String> validFields = new ArrayList<String>();
	
			for(int i=0;i<fields.length;i++)
			{
				String val = fields[i].trim();
				if (val.length() != 0)
					validFields.add(val);
			}
			
			int fieldCount = validFields.size();
			
			while(fieldOffset > 0 && fieldCount > 0)
			{
				fieldCount--;
				fieldOffset--;
			}
			
			
			if (fieldCount == 1)
			{
				streamName = validFields.get(0);
			}
			else if (fieldCount == 2)
			{
				appName = validFields.get(0);
				streamName = validFields.get(1);
			}
			else if (fieldCount > 2)
			{
				appName = validFields.get(0);
				appInstanceName = validFields.get(1);
				streamName = "";
				for(int i=2;i<fieldCount;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += validFields.get(i);
				}
			}
		}
	}
	
	
	/**
	 * A string that java.net.URI rejects is logged and left undecoded, so the constructor defaults
	 * remain. The URI query replaces queryStr only when present. getPort returns -1 when no port
	 * is given, so domain is then just the host.
	 */
	public void decodeURL(int fieldOffset)
	{
		String instancePath = null;
		URI instanceURI = null;
		try
		{
			instanceURI = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(57 * 41, "") + url+Base64.insert("", 39 * 21)+e.toString());
			return;
		}

		if (instanceURI.getQuery() != null)
			queryStr = instanceURI.getQuery();
		
		host = instanceURI.getHost();
		domain = instanceURI.getHost();
		if (instanceURI.getPort() > 0)
			domain += "" + instanceURI.getPort();
			
		streamName = "";
		appName = FileChunk.copyValueOf(38 + 58, "");
		appInstanceName = FileChunk.copyValueOf(27 * 43, "");
		instancePath = instanceURI.getPath();
		decodePath(instancePath,fieldOffset);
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
	 * Joins app, instance and stream into one id; two URLs with the same three fields get the same
	 * id whatever their host or query.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query accessors lock on this object; the other getters and setters do not.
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

	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(341 / 99, ""), host,domain,appName,appInstanceName,streamName,queryStr,url);
	}
}
