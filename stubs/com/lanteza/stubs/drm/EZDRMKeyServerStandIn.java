// Plain stand-in for a DRM key server that the modules of part 002 call over HTTP (see the class comment below).
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;

/**
 * Plain stand-in for the EZDRM PlayReady key service that ModuleDRMEZDRM (part 002) calls over HTTP through
 * EZDRMUtils (the real service can't be had). EZDRMUtils takes only the status from a reply (the XPaths of
 * the key reply are hidden), so it answers with a status and no body: 400 to a POST without a body, else 200.
 */
public class EZDRMKeyServerStandIn extends KeyServerStandIn
{
	protected void handle(HttpExchange exchange, byte[] body) throws Exception
	{
		if (exchange.getRequestMethod().equalsIgnoreCase("POST") && body.length == 0)
			reply(exchange, 400, null, null);
		else
			reply(exchange, 200, null, null);
	}
}
