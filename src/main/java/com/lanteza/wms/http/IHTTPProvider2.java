/*
 * Extends the HTTP handler contract with an init step, a path test deciding whether it handles a
 * request, and settable request-filter and authentication-method strings.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String resPath);
	public void setRequestFilters(String requestFilters);
	public String getRequestFilters();
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
