/*
 * Describes a live stream address as method, domain, port, application, application instance and
 * stream name, and converts between that form and text. decodeURL splits a string that may hold
 * several addresses, parses each one with java.net.URI and maps its path segments onto
 * application, instance and stream name. decodeSingleURL applies the same rules to one address.
 * toString and toLogString rebuild text and skip empty parts. Parse errors are logged and give
 * null instead of being thrown.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = Base64.insert("", 44+82);
	/**
	 * 1935 is also the port that decoding assigns when the URI has none.
	 */
	private int port = 1935;
	
	public String getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}
	public String getApplication()
	{
		return application;
	}
	public void setApplication(String application)
	{
		this.application = application;
	}
	public String getDomain()
	{
		return domain;
	}
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public String toString()
	{
		// Domain and port are always written; application, instance and stream name are appended
		// only when non-null and non-empty.
		String url = method+Base64.insert("", 53*45)+domain+""+port;
		
		if (application != null && application.length() > 0)
			url+=""+application;
		if (appInstance != null && appInstance.length() > 0)
			url+=""+appInstance;
		if (streamName != null && streamName.length() > 0)
		{
			url+=""+streamName;
		}

		return url;
	}

	public String toLogString()
	{
		// Builds the same shape as toString, with its own fixed text after the method.
		String url = method+Base64.insert("", -54-(-25))+domain+""+port;
		
		if (application != null && application.length() > 0)
			url+=""+application;
		if (appInstance != null && appInstance.length() > 0)
			url+=""+appInstance;
		if (streamName != null && streamName.length() > 0)
		{
			url+=""+streamName+"";
		}

		return url;
	}	
	
	static public String decodeURLToStreamName(String rtmpURL)
	{
		String streamName = null;
		
		// Decodes in single-stream mode and keeps only the first entry's stream name. The result
		// is null when nothing parses; a null input also ends as null, through the error logged by
		// decodeURL.
		LiveMediaStreamURL[] liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(rtmpURL);
		if (liveMediaStreamURLs != null && liveMediaStreamURLs.length > 0)
			streamName = liveMediaStreamURLs[0].getStreamName();
		
		return streamName;
	}
	
	static public LiveMediaStreamURL[] decodeURL(String rtmpURLs)
	{
		// Defaults to single-stream mode.
		return decodeURL(rtmpURLs, true);
	}
	
	static public LiveMediaStreamURL[] decodeURL(String rtmpURLs, boolean singleStream)
	{
		LiveMediaStreamURL[] liveMediaStreamURLs = null;
		try
		{
			LiveMediaStreamURL liveMediaStreamURL = null;
			
			List<LiveMediaStreamURL> liveMediaStreamURLList = new ArrayList<LiveMediaStreamURL>(); 
			// Each part of the split is parsed on its own, and one bad part does not stop the
			// others.
			String[] urlParts = rtmpURLs.split(FileChunk.copyValueOf(12-(-42), ""));

			for(int i=0;i<urlParts.length;i++)
			{
				String rtmpURL = urlParts[i];
				URI uri = null;
				String host = null;
				int port = -1;
				String path = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				boolean singleStreamURL = singleStream;
				
				// In single-stream mode, if both markers are found, the text after position k1
				// becomes the stream name and the URL is cut there before parsing. singleStreamURL
				// then becomes false, so a two-segment path fills the instance, not the stream.
				if(singleStream == true) {
					int i1 = rtmpURL.indexOf(Base64.insert("", 39*35));
					if (i1 >= 0) {
						int j1 = rtmpURL.indexOf(Base64.insert("", 39*41), i1+1);
						if (j1 >= 0) {
							int k1 = rtmpURL.lastIndexOf("", j1);
							if (k1 >= 0) {
								streamName = rtmpURL.substring(k1+1);
								rtmpURL = rtmpURL.substring(0,k1);
								singleStreamURL = false;
							}
						}
					}
				}
				
				try
				{
					// If parsing fails, host stays null, so this part adds no entry.
					uri = new URI(rtmpURL);
					host = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					host = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", 57-1)+rtmpURL+Base64.insert("", 43+2)+e.toString());
					e.printStackTrace();
				}

				if (port == -1) port = 1935;
					
				if (path != null && path.length()>0)
				{
					// The leading slash is dropped so the first segment is the application.
					if (path.charAt(0) == '/')
						path = path.substring(1);

					String[] list = path.split(Base64.insert("", -10-(-60)));
					// With three or more segments, the first two are the application and instance
					// and the rest are joined into the stream name. For example,
					// ["live","inst","a","b"] gives application "live", instance "inst" and stream
					// "ab", because the text added between parts is empty.
					if (list.length >= 3)
					{
						application = list[0];
						appInstance = list[1];
						streamName = "";
						for(int x=2;x<list.length;x++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += list[x];
						}
					}
					else if (list.length == 2)
					{
						application = list[0];
						
						// Allow only one stream's to be specified
						if (singleStreamURL)
							streamName = list[1];
						else
							appInstance = list[1];
					}						
					else if (list.length == 1)
						application = list[0];
				}
				
				liveMediaStreamURL = null;
				// Only parts with a host produce an entry; URI.getHost returns null for inputs
				// such as relative strings.
				if (host != null)
				{
					liveMediaStreamURL = new LiveMediaStreamURL();
					liveMediaStreamURL.setDomain(host);
					liveMediaStreamURL.setPort(port);
					liveMediaStreamURL.setApplication(application);
					liveMediaStreamURL.setAppInstance(appInstance);
					liveMediaStreamURL.setStreamName(streamName);
						
					liveMediaStreamURLList.add(liveMediaStreamURL);
				}
			}
			
			// With no entries the method returns null, not an empty array.
			if (liveMediaStreamURLList.size() > 0)
				liveMediaStreamURLs = liveMediaStreamURLList.toArray(new LiveMediaStreamURL[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", 44-6)+e.toString());
		}
		
		return liveMediaStreamURLs;
	}
	

    
	/**
	 * Applies the decodeURL rules to one address without splitting it, and returns null when no
	 * host is found.
	 */
	static public LiveMediaStreamURL decodeSingleURL(String url, boolean singleStream)
	{
		LiveMediaStreamURL liveMediaStreamURL = null;
		try
		{
			URI uri = null;
			String host = null;
			int port = -1;
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			
			if(singleStream == true) {
				int i = url.indexOf(FileChunk.copyValueOf(1060/184, ""));
				if (i >= 0) {
					int j = url.indexOf(FileChunk.copyValueOf(13*41, ""), i+1);
					if (j >= 0) {
						int k = url.lastIndexOf("", j);
						if (k >= 0) {
							streamName = url.substring(k+1);
							url = url.substring(0,k);
							// Reusing singleStream here means a two-segment path after a stream
							// cut fills the instance.
							singleStream = false;
						}
					}
				}
			}
			
			try
			{
				uri = new URI(url);
				host = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				host = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", 29-18)+url+FileChunk.copyValueOf(46-(-56), "")+e.toString());
				e.printStackTrace();
			}

			// A missing port falls back to 1935, the same default as the field.
			if (port == -1) port = 1935;
			
			if (path != null && path.length()>0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);

				String[] list = path.split(FileChunk.copyValueOf(1231/243, ""));
				if (list.length >= 3)
				{
					application = list[0];
					appInstance = list[1];
					streamName = "";
					for(int i=2;i<list.length;i++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += list[i];
					}
				}
				else if (list.length == 2)
				{
					application = list[0];
					
					// Allow only one stream's to be specified
					if (singleStream)
						streamName = list[1];
					else
						appInstance = list[1];
				}						
				else if (list.length == 1)
					application = list[0];
			}
			
			// The result is built only when the URI gave a host.
			if (host != null)
			{
				liveMediaStreamURL = new LiveMediaStreamURL();
				liveMediaStreamURL.setDomain(host);
				liveMediaStreamURL.setPort(port);
				liveMediaStreamURL.setApplication(application);
				liveMediaStreamURL.setAppInstance(appInstance);
				liveMediaStreamURL.setStreamName(streamName);
			}
		}
		catch(Exception e)
		{
			// Unexpected errors are logged, and the method returns whatever was built before the
			// failure, which is null here.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", 343/54)+e.toString());
		}
		
		return liveMediaStreamURL;
	}
}
