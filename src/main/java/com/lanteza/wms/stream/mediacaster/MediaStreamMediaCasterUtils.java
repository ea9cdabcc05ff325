/*
 * Maps a requested stream name onto repeater origin URLs so a live edge can pull it from an
 * origin. The client-aware mapMediaCasterName resolves the alias, decides whether the name counts
 * as live, takes the origin URL from the client or application, expands client host and referrer
 * values into it, and fills each decoded source with application, instance and stream name before
 * joining them into the returned name. getRepeaterOriginURLs does the same expansion and filling
 * without a client and returns the URL array. The stream-based overload wraps the mapped name with
 * the play parameters in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// playLive is cleared only when the resolved alias contains one marker string while
			// the requested name lacks another; then the name is returned unchanged.
			boolean playLive = true;
			
			String fileName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (fileName.indexOf(Base64.insert("",90 - 24)) >= 0 && streamName.indexOf(Base64.insert("",53 * 39)) < 0)
				playLive = false;
			// From here fileName holds the lower-cased requested name, not the alias, and the
			// marker checks below run against it.
			fileName = streamName.toLowerCase();
			// Origin mapping is skipped when the lower-cased name contains any of the five marker
			// substrings; the input name is then returned as is.
			if (playLive && !(fileName.indexOf(FileChunk.copyValueOf(1336/191, "")) >= 0 || fileName.indexOf(FileChunk.copyValueOf(867/209, "")) >= 0 || fileName.indexOf(Base64.insert("",954/145)) >= 0 || fileName.indexOf(FileChunk.copyValueOf(20 - -23, "")) >= 0 || fileName.indexOf(Base64.insert("",126 + 112)) >= 0))
			{
				String originUrl = appInstance.getRepeaterOriginUrl();
				// Whenever a client is given its origin URL replaces the application's, even if
				// the client's value is null, in which case nothing is mapped.
				if (client != null)
					originUrl = client.getRepeaterOriginUrl();
				if (originUrl != null)
				{
					// Starts from a fixed default and is replaced by host plus port from the
					// client's URL property; host "edge" with port 1935 gives "edge1935", as the
					// port is appended directly.
					String clientIP = FileChunk.copyValueOf(36 + 62, "");
					if (client != null)
					{
						String clientURL = client.getProperties().getPropertyStr(FileChunk.copyValueOf(43 * 13, ""));
						if (clientURL != null)
						{
							URI uri = null;
							try
							{
								uri = new URI(clientURL);
								clientIP = uri.getHost();
								if (uri.getPort() >= 0)
									clientIP += "" + uri.getPort();
							}
							catch(Exception e)
							{
							}
						}
					}
					// Built the same way as the client address, but from the HTTP referrer.
					String clientReferrer = FileChunk.copyValueOf(5 * 41, "");
					if (client != null)
					{
						String httpReferrer = client.getReferrer();
						if (httpReferrer != null)
						{
							URI uri = null;
							try
							{
								uri = new URI(httpReferrer);
								clientReferrer = uri.getHost();
								if (uri.getPort() >= 0)
									clientReferrer += "" + uri.getPort();
							}
							catch(Exception e)
							{
							}
						}
					}

					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put(FileChunk.copyValueOf(-53 - 50, ""), clientIP); 
					paramMap.put(FileChunk.copyValueOf(-33 - 3, ""), clientReferrer);
					// The two map entries feed the client address and referrer into the origin URL
					// expansion before it is decoded into one or more sources.
					String sourceURL = SystemUtils.expandEnvironmentVariables(originUrl, paramMap);
					LiveMediaStreamURL[] liveEdgeSources = LiveMediaStreamURL.decodeURL(sourceURL, false);
					String orgStreamName = streamName;
					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					if (liveEdgeSources != null)
					{
						if (liveEdgeSources.length>0)
						{
							// streamName is rebuilt as the concatenation of every source's string
							// form; orgStreamName keeps the requested name for setStreamName and
							// the debug log.
							streamName = "";
							for (int i=0; i<liveEdgeSources.length; i++)
							{
								LiveMediaStreamURL url = liveEdgeSources[i];
								// A blank application or instance in a decoded source is filled
								// from the current application instance, so the origin URL may
								// omit them.
								if (url.getApplication().length() <= 0)
								{
									if (appName != null)
										url.setApplication(appName);
								}
								if (url.getAppInstance().length() <= 0)
								{
									if (appInstanceName != null)
										url.setAppInstance(appInstanceName);
								}
								url.setStreamName(orgStreamName);

								if (streamName.length() > 0)
									streamName += "";
								streamName += url.toString();
							}
							WMSLoggerFactory.getLogger(logClass).debug(FileChunk.copyValueOf(55 * 3, "") + orgStreamName + FileChunk.copyValueOf(889/182, "") + sourceURL + FileChunk.copyValueOf(41 * 55, "") + streamName);
						}
						else
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(154/34, "") + sourceURL);
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",72 + 63) + sourceURL);
				}
			}
		} 
		catch (Exception e) 
		{
			// Any exception, including a failed cast to ApplicationInstance, is logged and
			// whatever streamName holds at that point is returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",51 - 14) + e.toString());
			e.printStackTrace();
		}		
		
		return streamName;
	}
	
	/**
	 * Returns null when originUrl is null or decodeURL gives null; an empty array is logged but
	 * returned, and after an exception the value assigned so far is returned.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originUrl, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] liveEdgeSources = null;
		
		try
		{
			if (originUrl != null)
			{
				// With no client available, the address and referrer parameters take fixed default
				// strings.
				String clientIP = Base64.insert("",1532/237);
				String clientReferrer = FileChunk.copyValueOf(-58 - -31, "");
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put(Base64.insert("",40 - 5), clientIP); 
				paramMap.put(Base64.insert("",1469/229), clientReferrer);
				String sourceURL = SystemUtils.expandEnvironmentVariables(originUrl, paramMap);
				liveEdgeSources = LiveMediaStreamURL.decodeURL(sourceURL, false);
				
				String appName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
				if (liveEdgeSources != null)
				{
					if (liveEdgeSources.length>0)
					{
						for (int i=0; i<liveEdgeSources.length; i++)
						{
							LiveMediaStreamURL url = liveEdgeSources[i];
							if (url.getApplication().length() <= 0)
							{
								if (appName != null)
									url.setApplication(appName);
							}
							if (url.getAppInstance().length() <= 0)
							{
								if (appInstanceName != null)
									url.setAppInstance(appInstanceName);
							}
							// The given streamName is set unchanged on every source, and the URLs
							// are returned instead of a joined name.
							url.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(29 * 29, "") + sourceURL);
				}
				else
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(31 * 55, "") + sourceURL);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(117 + 97,"") + e.toString());
			e.printStackTrace();
		}		
		
		return liveEdgeSources;
	}
	
	/**
	 * Only fileName is mapped; the other arguments are copied unchanged into the result, with
	 * protocol stored as ext and qualifiedName as oldName.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String fileName, String qualifiedName, String protocol, String query, double start, double length, int transition)
	{
		IClient client = stream.getClient();
		// If the stream has no client, the overload falls back to the application's origin URL and
		// the default address values.
		fileName = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, fileName);

		MediaCasterMappedName mappedName = new MediaCasterMappedName();

		mappedName.name = fileName;
		mappedName.oldName = qualifiedName;
		mappedName.ext = protocol;
		mappedName.queryStr = query;
		mappedName.playStart = start;
		mappedName.playLen = length;
		mappedName.playTransition = transition;
		
		return mappedName;
	}
}
