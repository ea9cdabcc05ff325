/*
 * After authentication passes, writes a short page with the server name, version and build number,
 * putting the same version string in two places.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String version = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.copyValueOf(21 * 25, "") + ReleaseInfo.getBuildNumber();
		String data = Base64.insert("", -60 - -41) + version + FileChunk.copyValueOf(43 + 111, "") + version + Base64.insert("", -26 - -36);

		try
		{
			resp.getOutputStream().write(data.getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged; the caller never sees it.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 89 + 92) + e.toString());
		}
	}

}
