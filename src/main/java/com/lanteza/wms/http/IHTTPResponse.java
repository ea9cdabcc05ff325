/*
 * Write side of an HTTP exchange: the body stream, headers, the response code, and a header size
 * query.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public void setHeader(String name, String value);
	public void setResponseCode(int responseCode);
	public int getHeaderSize();
}
