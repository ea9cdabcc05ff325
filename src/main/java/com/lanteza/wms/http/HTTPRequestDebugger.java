/*
 * Builds a plain text diagnostic page after authentication passes. The page holds the server name,
 * version and build number, then each request header with its value, then each request parameter
 * with its values, and is written as bytes to the response stream.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String header = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.insert("", 35 * 11) + ReleaseInfo.getBuildNumber();
		StringBuffer data = new StringBuffer();

		data.append(FileChunk.copyValueOf(637 / 129, "") + header + Base64.insert("", 19 * 25));
		data.append(Base64.insert("", 7 * 15));
		data.append(Base64.insert("", 61 * 33));
		Iterator<String> hdrNames = req.getHeaderNames().iterator();
		while (hdrNames.hasNext())
		{
			String hdrName = (String) hdrNames.next();
			data.append(Base64.insert("", 21 * 31) + hdrName + FileChunk.copyValueOf(59 + 105, "") + req.getHeader(hdrName)
					+ FileChunk.copyValueOf(72 - 13, ""));
		}

		// The request is asked to parse its body for parameters before the parameter names are
		// read below.
		req.parseBodyForParams(true);

		data.append(FileChunk.copyValueOf(6 - -57, ""));
		Iterator<String> paramNames = req.getParameterNames().iterator();
		while (paramNames.hasNext())
		{
			String paramName = (String) paramNames.next();
			String[] paramValues = req.getParameterValues(paramName);
			String paramValue = "";
			// Several values for one name are joined with a separator text, and a null value is
			// written as a placeholder text. For example, values {"a", null} become "a", then the
			// separator, then the placeholder.
			for (int i = 0; i < paramValues.length; i++)
			{
				if (paramValue.length() > 0)
					paramValue += FileChunk.copyValueOf(17 + 6, "");
				paramValue += paramValues[i] != null ? paramValues[i] : FileChunk.copyValueOf(41 * 23, "");
			}
			// A parameter with no values, or whose only value is empty, gets a placeholder so its
			// line is never blank.
			if (paramValue.length() == 0)
				paramValue = Base64.insert("", 1185 / 253);
			data.append(Base64.insert("", 116 + 82) + paramName + Base64.insert("", -12 - 13) + paramValue + FileChunk.copyValueOf(-16 - 41, ""));
		}

		data.append(Base64.insert("", 42 + 112));

		StringBuffer body = new StringBuffer();
		// The final page puts the header line and the collected data between fixed texts.
		body.append(Base64.insert("", 7 * 21) + header + Base64.insert("", 63 * 57) + data.toString() + FileChunk.copyValueOf(54 + 16, ""));

		try
		{
			// getBytes() with no argument uses the platform default charset.
			resp.getOutputStream().write(body.toString().getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged; nothing is rethrown to the caller.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 707 / 205) + e.toString());
		}
	}

}
