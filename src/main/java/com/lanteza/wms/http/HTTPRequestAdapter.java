/*
 * Sends an incoming request to the first HTTP provider bound to its host port that accepts the
 * request path. The request and response are wrapped once and shared by every provider tried. A
 * provider that throws is logged and the next one in the list is tried.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	static public void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		List<IHTTPProvider> httpProviders = null;
		// With no host port or no provider list, the method returns without touching the response.
		if (hostPort != null)
			httpProviders = hostPort.getHttpProviders();
		if (httpProviders == null)
			return;
		
		IHTTPRequest httpRequest = new HTTPRequest(requestMessage);
		IHTTPResponse httpResponse = new HTTPResponse(responseMessage);

		String resPath = requestMessage.getPath();

		for (IHTTPProvider httpProvider : httpProviders)
		{
			try
			{
				// Null entries in the provider list are skipped, not treated as errors.
				if (httpProvider == null)
					continue;
				
				// Only providers implementing IHTTPProvider2 are asked about the path; plain
				// providers accept every request.
				if (httpProvider instanceof IHTTPProvider2)
				{
					if (!((IHTTPProvider2) httpProvider).canHandle(resPath))
						continue;
				}

				httpProvider.onHTTPRequest(requestMessage.getVHost(), httpRequest, httpResponse);
				// The first provider that handles the request without throwing ends the dispatch.
				return;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class)
						.error(FileChunk.copyValueOf(52 - 29, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
