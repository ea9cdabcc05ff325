/*
 * HTTP provider that delegates to an HTTPClientAccessPolicyHandler. Binding gives the handler the
 * virtual host, and setProperties passes the same properties to both the base class and the
 * handler. Each request must pass the base authentication before the handler writes the policy.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class HTTPClientAccessPolicy extends HTTProvider2Base
{
	private HTTPClientAccessPolicyHandler handler = new HTTPClientAccessPolicyHandler();

	public HTTPClientAccessPolicy()
	{
		super();
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		handler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		handler.setProperties(properties);

	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the handler is never reached, and the response is left as
		// doHTTPAuthentication set it.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		handler.handleClientAccessPolicyRequest(vhost, req, resp);
	}
}
