/*
 * Helpers for UTF-8 form encoding of values, turning paths into file: URIs, and appending a query
 * string.
 */
package com.lanteza.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtils
{
	public static String encodeValue(String value)
	{
		if (value == null)
			return "";
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	public static String pathToFileURL(String path)
	{
		if (path == null)
			return null;
		return new File(path).toURI().toString();
	}

	/**
	 * Leading ? and & are stripped from params before joining: "a" plus "?x=1" gives "a?x=1", and
	 * "a?b=2" plus "x=1" gives "a?b=2&x=1".
	 */
	public static String appendParamsToUrl(String url, String params)
	{
		if (params == null || params.length() == 0)
			return url;
		if (url == null)
			url = "";
		while (params.startsWith("?") || params.startsWith("&"))
			params = params.substring(1);
		if (url.indexOf('?') < 0)
			return url + "?" + params;
		if (url.endsWith("?") || url.endsWith("&"))
			return url + params;
		return url + "&" + params;
	}
}
