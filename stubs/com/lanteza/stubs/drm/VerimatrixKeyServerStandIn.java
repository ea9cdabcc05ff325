// Plain stand-in for a DRM key server that the modules of part 002 call over HTTP (see the class comment below).
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;

/**
 * Plain stand-in for the Verimatrix key server that ModuleDRMVerimatrix (part 002) calls over HTTP through
 * VerimatrixUtils (the real server can't be had). Point the module's server address/port settings at
 * getHost()/getPort(). It answers:
 * <ul>
 * <li>GET without a query (ping): 200, empty body;</li>
 * <li>GET with a query (key file request for a resource, session and position): 200 with the 16 key bytes,
 * derived from the request path and query with SHA-256 (the same request always gets the same key),
 * and a Location header with the base URL of this server for the key URLs handed to players;</li>
 * <li>POST or PUT (key file create): 201, empty body;</li>
 * <li>DELETE (key file delete): 200, empty body.</li>
 * </ul>
 */
public class VerimatrixKeyServerStandIn extends KeyServerStandIn
{
	public static final int KEY_LENGTH = 16;

	protected void handle(HttpExchange exchange, byte[] body) throws Exception
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();

		if (method.equalsIgnoreCase("DELETE"))
			reply(exchange, 200, null, null);
		else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT"))
			reply(exchange, 201, null, null);
		else if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD"))
		{
			if (query == null || query.length() == 0)
				reply(exchange, 200, null, null);
			else
			{
				byte[] key = keyFor(path, query);
				exchange.getResponseHeaders().set("Location", getBaseUrl() + (path == null ? "/" : path));
				reply(exchange, 200, "application/octet-stream", key);
			}
		}
		else
			reply(exchange, 405, null, null);
	}

	/**
	 * The key this stand-in hands out for a request path and query
	 */
	public static byte[] keyFor(String path, String query) throws Exception
	{
		return derive("verimatrix-key", ((path == null ? "" : path) + "?" + query).getBytes("UTF-8"), KEY_LENGTH);
	}
}
