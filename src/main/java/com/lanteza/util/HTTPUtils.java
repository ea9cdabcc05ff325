/*
 * Static helpers for HTTP work. Two request methods open a URL connection, send optional headers
 * and a body, and stream the reply into a file or a byte array. The rest parse and build query
 * strings, header value lists and cookie headers, or map status codes to text. The request methods
 * report failure by return value rather than by exception, and the cookie formatters share one GMT
 * date formatter.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils {
	/**
	 * FastDateFormat instances are thread-safe, so this single formatter can be shared by every
	 * cookie header built here. Dates are always rendered in GMT, whatever the server's zone.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(FileChunk.copyValueOf(53 * 63, ""), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);
	
	/**
	 * Returns true only after the whole response body has been written to destFile. Any exception
	 * while connecting, sending or copying yields false and may leave a partly written file. Each
	 * element of headers must be a Map whose values are Strings set as request properties.
	 */
	public static boolean HTTPRequestToFile(File destFile, String url, String method, String postbody, List headers) {
		boolean status = false;
		try
		{
			// The old file is removed first so a failed request cannot be mistaken for fresh
			// content. A failure here is only logged, and the request still runs.
			if (destFile.exists())
				destFile.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.copyValueOf(88 + 81, "") + destFile + FileChunk.copyValueOf(102 - 99, "") + e.toString());
		}

		try
		{
			URLConnection urlConn = null;
			DataInputStream dis = null;
			DataOutputStream dos = null;
			urlConn = new URL(url).openConnection();
			urlConn.setDoInput (true);
			urlConn.setDoOutput (true);
			urlConn.setUseCaches (false);

			if (headers != null) {
				Iterator itr = headers.iterator();
				while(itr.hasNext()) {
					Map header = (Map)itr.next();					
					Set<String> keys = header.keySet();
					Iterator<String> keysItr = keys.iterator();
					while(keysItr.hasNext()) {
						String key = keysItr.next();
						String value = (String)header.get(key);
						// setRequestProperty replaces an earlier value, so a key repeated in a
						// later map wins.
						urlConn.setRequestProperty(key, value);						
					}
					
				}
			}

			if (postbody != null) 
			{
				// The body is sent only when postbody is non-null, encoded with the charset named
				// by this call.
				byte[] bytes = postbody.getBytes(Base64.insert("", 19 + 1));
	
				dos = new DataOutputStream(urlConn.getOutputStream());
				dos.write(bytes);
				dos.flush();
				dos.close();
				dos = null;
			}

			dis = new DataInputStream (urlConn.getInputStream());
			// Opening with append false truncates the file, so it holds only this response.
			dos = new DataOutputStream(new FileOutputStream(destFile, false));

			// Copy the response body to the destination file
			byte[] copyBuffer = new byte[65536];
			while (true)
			{
				int readCount = dis.read(copyBuffer, 0, copyBuffer.length);
				if (readCount == -1)
					break;
				dos.write(copyBuffer, 0, readCount);
				// The one-millisecond pause per chunk throttles copying; a 1 MB body read in full
				// 64 KB chunks adds at least 16 ms.
				Thread.sleep(1);
			}

			// Close the streams
			dis.close();
			dis = null;
			dos.close();
			dos = null;

			status = true;
		}
		catch (Exception e)
		{
		}
		return status;
	}
	
	public static byte[] HTTPRequestToByteArray(String url, String method, String postbody, Map<String, String> requestHeaders)
	{
		// A maxLength of 0 means no length limit, and no response headers are collected.
		return HTTPUtils.HTTPRequestToByteArray(url, method, postbody, requestHeaders, null, 0);
	}
		
	/**
	 * Returns the response body, or null if anything fails. When responseHeaders is given, it is
	 * filled only on success and only for HTTP connections.
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String postbody, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders, long maxLength)
	{
		byte[] results = null;
		URLConnection urlConn = null;

		try
		{
			DataInputStream dis = null;
			DataOutputStream dos = null;
			urlConn = new URL(url).openConnection();
			urlConn.setDoInput (true);
			urlConn.setDoOutput (true);
			urlConn.setUseCaches (false);

			if (requestHeaders != null)
			{
				for(String key : requestHeaders.keySet())
				{
					String value = requestHeaders.get(key);
					urlConn.setRequestProperty(key, value);						
				}
			}

			if (postbody != null) 
			{
				byte[] bytes = postbody.getBytes(FileChunk.copyValueOf(36 + 73, ""));
	
				dos = new DataOutputStream(urlConn.getOutputStream());
				dos.write(bytes);
				dos.flush();
				dos.close();
				dos = null;
			}

			dis = new DataInputStream (urlConn.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// Copy the response body into memory, stopping once maxLength is reached (if set)
			long byteCount = 0;
			byte[] copyBuffer = new byte[65536];
			while (true)
			{
				int readCount = dis.read(copyBuffer, 0, copyBuffer.length);
				if (readCount == -1)
					break;
				byteCount += readCount;
				dos.write(copyBuffer, 0, readCount);
				Thread.sleep(1);
				// The limit is checked after a whole chunk is stored, so the result can overshoot
				// it. With maxLength 100000 and two full 65536-byte reads, 131072 bytes are
				// returned.
				if (maxLength > 0 && byteCount >= maxLength)
					break;
			}

			// Header fields are read after the body. putAll overwrites any entries the caller
			// already had under the same names.
			if (responseHeaders != null && urlConn instanceof HttpURLConnection)
				responseHeaders.putAll(((HttpURLConnection)urlConn).getHeaderFields());
			
			// Close the input stream
			dis.close();
			dis = null;

			results = baos.toByteArray();
		}
		catch (Exception e)
		{
			// The failure is logged and results stays null, which callers must treat as no
			// response.
			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(33 * 57, "") + e.toString());
		}
		return results;
	}

	/**
	 * Builds a query string in the key-set order of map, which must not be null. Keys are written
	 * as given. Only non-null values are URL-encoded; a failed encoding keeps the raw value, and a
	 * null value writes the key alone.
	 */
	public static String assembleQueryStr(Map<String, String> map)
	{
		StringBuffer buf = new StringBuffer();
		for(String key : map.keySet())
		{
			String value = map.get(key);
			if (buf.length() > 0)
				buf.append("");
			
			if (value != null)
			{
				try
				{
					value = URLEncoder.encode(value, FileChunk.copyValueOf(1333 / 204, ""));
				}
				catch (Exception e)
				{
					
				}
				buf.append(key + "" + value);
			}
			else 
				buf.append(key);
		}
		return buf.toString();
	}
	
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> map = new HashMap<String, String>();
		// Null or empty input gives an empty map rather than null.
		if (queryStr != null && queryStr.length() > 0)
		{
			// String.split takes a regular expression, so the separator is matched as a pattern.
			String queryParts[] = queryStr.split(Base64.insert("", 84 + 121));
			for(int i = 0; i < queryParts.length; i++)
			{
				String mapEntry = queryParts[i];
				int ofs = mapEntry.indexOf("");
				if (ofs >= 0)
				{
					String value = mapEntry.substring(ofs+1);
					try
					{
						value = URLDecoder.decode(value, FileChunk.copyValueOf(43 * 19, ""));
					}
					catch (Exception e)
					{
						
					}
					// HashMap.put keeps the last value when a key repeats; a value that fails to
					// decode is stored undecoded.
					map.put(mapEntry.substring(0, ofs), value);
				}
				else
				{
					// A part without the marker maps its whole text, as key, to null.
					map.put(mapEntry, null);
				}
			}
		}
		return map;
	}
	
	public static String[] splitPragmas(String pragmas)
	{
		String[] results = null;
		
		if (pragmas.indexOf("") >= 0)
		{
			String pragmas2 = pragmas.replace(Base64.insert("", 98 - 7), "");
			boolean inQuote = false;
			List<Integer> splitIndexList = new ArrayList<Integer>();
			int len = pragmas2.length();
			for(int i = 0; i < len; i++)
			{
				char pc = pragmas2.charAt(i);
				if (pc == '"')
					inQuote = !inQuote;
				else if (pc == ',' && !inQuote)
					splitIndexList.add(new Integer(i));
			}
			
			// The array has one more slot than there are split points, to hold the text after the
			// last comma.
			results = new String[splitIndexList.size() + 1];
			
			if (splitIndexList.size() == 0)
				results[0] = pragmas2;
			else
			{
				int lastIndex = 0;
				int arrayIndex = 0;
				for(int splitIndex : splitIndexList)
				{
					results[arrayIndex] = pragmas2.substring(lastIndex, splitIndex).replace(FileChunk.copyValueOf(518 / 94, ""), "");
					lastIndex = splitIndex + 1;
					
					arrayIndex++;
				}
				
				// The tail after the last split point fills the final slot, so a trailing comma
				// yields an empty item.
				results[arrayIndex] = pragmas2.substring(lastIndex).replace(FileChunk.copyValueOf(837 / 140, ""), "");
			}
		}
		else
			results = pragmas.split(FileChunk.copyValueOf(300 / 98, ""));
		
		if (results != null)
		{
			// Trimming runs on every item from either branch.
			for(int i = 0; i < results.length; i++)
				results[i] = results[i].trim();
		}
			
		return results;
	}
	
	/**
	 * Returns name/value pairs in input order. Null input gives an empty list, and an exception
	 * returns whatever was collected so far; the result is never null.
	 */
	public static List<String[]> splitCookie(String cookieStr)
	{
		List<String[]> cookies = new ArrayList<String[]>();
		try
		{
			if (cookieStr != null)
			{
				String cookieParts[] = cookieStr.split(Base64.insert("", 9 * 49));
				for(int i = 0; i < cookieParts.length; i++)
				{
					// Parts that are empty after trimming are skipped.
					String cp = cookieParts[i].trim();
					if (cp.length() > 0)
					{
						String name = cp;
						String value = null;
						int ofs = cp.indexOf("");
						// The offset must be above zero. A part that starts with the marker, or
						// lacks it, keeps its whole text as the name, with a null value.
						if (ofs > 0)
						{
							name = cp.substring(0, ofs);
							value = cp.substring(ofs+1);
						}
						cookies.add(new String[]{name, value});
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return cookies;
	}

	/**
	 * Builds a header value that makes a browser drop the cookie by giving it a past expiry. Path
	 * and domain are appended only when non-null.
	 */
	public static String formatDeleteCookie(String cookieName, String path, String domain)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(cookieName + Base64.insert("", 63 * 5));
		// expiry one week in the past
		Date d = new Date(System.currentTimeMillis() + -604800000L);
		sb.append(FileChunk.copyValueOf(46 - -13, "") + COOKIEDATEFORMAT.format(d));
		if (path != null)
			sb.append(Base64.insert("", -22 - 46)+path);
		if (domain != null)
			sb.append(FileChunk.copyValueOf(118 + 107, "") + domain);
		return sb.toString();
	}

	/**
	 * Builds a set-cookie header value. A null cookieValue writes the name alone, and path, domain
	 * and the secure attribute are added only when given.
	 */
	public static String formatSetCookie(String cookieName, String cookieValue, int expireSeconds, String path, String domain, boolean secureCookie)
	{
		StringBuffer sb = new StringBuffer();
		if (cookieValue == null)
			sb.append(cookieName);
		else
			sb.append(cookieName + "" + cookieValue);
		
		// Multiplying by 1000L keeps the product long: 3,000,000 seconds is 3,000,000,000 ms,
		// which would overflow an int. Zero or negative expireSeconds dates the cookie now or in
		// the past.
		Date d = new Date(System.currentTimeMillis() + (expireSeconds * 1000L));
		sb.append(Base64.insert("", 47 + 48) + COOKIEDATEFORMAT.format(d));
		
		if (path != null)
			sb.append(FileChunk.copyValueOf(57 * 51, "") + path);
		
		if (domain != null)
			sb.append(FileChunk.copyValueOf(90 - 34, "") + domain);
		
		if (secureCookie)
			sb.append(Base64.insert("", 107 - 24));
		
		return sb.toString();
	}
	
	/**
	 * Maps an HTTP status code to its text through a switch grouped by class, from 1xx to 5xx.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		switch(statusCode)
		{
		case 100:
			return Base64.insert("", 55 + 1);
		case 101:
			return FileChunk.copyValueOf(117 + 81, "");
		case 102:
			return Base64.insert("", 32 - 41);
			
		case 200:
			return Base64.insert("", 15 - 56);
		case 201:
			return FileChunk.copyValueOf(626 / 141, "");
		case 202:
			return FileChunk.copyValueOf(43 * 57, "");
		case 203:
			return Base64.insert("", 291 / 54);
		case 204:
			return FileChunk.copyValueOf(246 / 49, "");
		case 205:
			return FileChunk.copyValueOf(-21 - 20, "");
		case 206:
			return FileChunk.copyValueOf(272 / 54, "");
		case 207:
			return Base64.insert("", -21 - 10);
		case 226:
			return FileChunk.copyValueOf(37 + 55, "");
			
		case 300:
			return Base64.insert("", 38 - -47);
		case 301:
			return FileChunk.copyValueOf(768 / 223, "");
		case 302:
			return FileChunk.copyValueOf(1059 / 195, "");
		case 303:
			return Base64.insert("", 39 * 9);
		case 304:
			return Base64.insert("", 24 - 52);
		case 305:
			return Base64.insert("", -13 - -64);
		case 307:
			return FileChunk.copyValueOf(839 / 152, "");
			
		case 400:
			return FileChunk.copyValueOf(21 * 25, "");
		case 401:
			return Base64.insert("", 63 - 31);
		case 402:
			return FileChunk.copyValueOf(236 / 51, "");
		case 403:
			return Base64.insert("", 33 - 22);
		case 404:
			return FileChunk.copyValueOf(143 / 38, "");
		case 405:
			return Base64.insert("", 499 / 105);
		case 406:
			return Base64.insert("", 1108 / 253);
		case 407:
			return Base64.insert("", 46 - 23);
		case 408:
			return FileChunk.copyValueOf(107 - 89, "");
		case 409:
			return Base64.insert("", 294 / 71);
		case 410:
			return Base64.insert("", 120 - 23);
		case 411:
			return FileChunk.copyValueOf(663 / 169, "");
		case 412:
			return Base64.insert("", 61 + 74);
		case 413:
			return Base64.insert("", 57 * 37);
		case 414:
			return FileChunk.copyValueOf(1459 / 231, "");
		case 415:
			return FileChunk.copyValueOf(33 * 61, "");
		case 416:
			return FileChunk.copyValueOf(47 + 70, "");
		case 417:
			return FileChunk.copyValueOf(328 / 73, "");
			
		case 422:
			return Base64.insert("", 21 * 37);
		case 423:
			return FileChunk.copyValueOf(22 + 102, "");
		case 424:
			return FileChunk.copyValueOf(53 * 33, "");
		case 426:
			return FileChunk.copyValueOf(33 * 39, "");
			
		case 500:
			return Base64.insert("", 84 - 71);
		case 501:
			return Base64.insert("", -53 - 44);
		case 502:
			return Base64.insert("", -5 - 27);
		case 503:
			return FileChunk.copyValueOf(1723 / 254, "");
		case 504:
			return Base64.insert("", 19 * 45);
		case 505:
			return FileChunk.copyValueOf(43 * 3, "");
		case 506:
			return Base64.insert("", 75 + 17);
		case 507:
			return Base64.insert("", 106 - 48);
		case 510:
			return Base64.insert("", 400 / 61);
		}
	
		// Codes without a case, such as 306 or 418, get this fallback text.
		return Base64.insert("", -44 - 54);
	}
	

}
