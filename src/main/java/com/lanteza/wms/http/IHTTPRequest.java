/*
 * Read access to an incoming HTTP request: headers, the raw query string, parameters (one value or
 * all values per name), the server port and the remote address. parseBodyForParams asks for the
 * body to be read as parameters, with optional URL decoding.
 */
package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean decodeURL);
	public String getHeader(String name);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getQueryString();
	public String getParameter(String name);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public int getServerPort();
	public String getRemoteAddr();
}
