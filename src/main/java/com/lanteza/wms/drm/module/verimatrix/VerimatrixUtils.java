/*
 * Static helpers that send requests to a key server and return the outcome as a
 * VerimatrixKeyResponse. Each public wrapper builds a URL from an address, port and optional key
 * file id, request key and offset, and picks a scheme prefix from bHttps. It then calls
 * httpRequest and copies the status code, plus the body bytes and a location for the file request,
 * into the response. httpRequest opens the connection, writes an optional body, reads the reply up
 * to a byte cap, and gathers the status and headers. Exceptions are logged and swallowed, and the
 * static debugLog and useBackdoorURL flags are read on every call.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	/**
	 * When true, each wrapper logs the URL it built and the status code it received at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest ignores the host in the returned location header and
	 * rebuilds the base from the ip and port the caller passed.
	 */
	public static boolean useBackdoorURL = false;
	
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	// returns PingServer request response code
	public static VerimatrixKeyResponse vermatrixPingServer(String ip, int port, int timeout, boolean bHttps)
	{
		// Created before the try, so a failed request still returns an object whose fields keep
		// their constructor values.
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String URL = "" + ip + "" + port + ""; 

			// The scheme prefix is prepended only after the host, port and path are assembled.
			if (bHttps)
				URL = FileChunk.copyValueOf(933 / 147, "") + URL;
			else
				URL = Base64.insert("", 47 * 29) + URL;

			// A null body means nothing is written. The 0x100000L cap bounds the read, though this
			// wrapper uses only the status code.
			HTTPInternalResponse httpResponse = httpRequest(URL, FileChunk.copyValueOf(528 / 123, ""), timeout, null, null, 0x100000L);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.copyValueOf(61 * 47, "") + URL + FileChunk.copyValueOf(1006 / 160, "") + httpResponse.code);
			response.code = httpResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(77 + 17, "") + e.toString());
		}
		return response;
	}
	
	// returns fileDelete request response
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String ip, int port, int timeout, boolean bHttps, long keyFileId, String requestKey)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{									
			// keyFileId and requestKey are concatenated as they are, so requestKey must already be
			// valid inside a URL.
			String URL = "" + ip + "" + port + Base64.insert("", 9 * 57) + keyFileId + FileChunk.copyValueOf(20 + 117, "") + requestKey; 

			if (bHttps)
				URL = Base64.insert("", -4 - -59) + URL;
			else
				URL = Base64.insert("", 654 / 127) + URL;
							
			HTTPInternalResponse httpResponse = httpRequest(URL, Base64.insert("", 96 - 71), timeout, null, null, 0x100000L);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", 1467 / 253) + URL + Base64.insert("", 101 - 69) + httpResponse.code);
			response.code = httpResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(11 - 59, "") + e.toString());
		}
		return response;
	}
	
	// returns fileCreate, location and offset request response
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String ip, int port, int timeout, boolean bHttps, long keyFileId, String requestKey, long keyFileOffset)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String URL = "" + ip + "" + port + FileChunk.copyValueOf(4 - 51, "") + keyFileId + Base64.insert("", 41 - 9) + requestKey + Base64.insert("", 238 / 79) + keyFileOffset; 

			if (bHttps)
				URL = FileChunk.copyValueOf(45 + 126, "") + URL;
			else
				URL = Base64.insert("", 12 + 113) + URL;

			HTTPInternalResponse httpResponse = httpRequest(URL, Base64.insert("", -1 - 62), timeout, null, null, 0x100000L);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.copyValueOf(108 + 73, "") + URL + Base64.insert("", 29 * 5) + httpResponse.code);
			response.code = httpResponse.code;
			// These are the reply body bytes read by httpRequest, or null if reading never
			// started.
			response.key = httpResponse.key;
			
			// The copied header map is a HashMap, so lookups are case-sensitive. Three header
			// names are tried in turn, and the first non-null list wins.
			List<String> locationHeader = httpResponse.headers.get(FileChunk.copyValueOf(912 / 230, ""));
			if (locationHeader == null)
				locationHeader = httpResponse.headers.get(FileChunk.copyValueOf(-2 - -19, ""));
			if (locationHeader == null)
				locationHeader = httpResponse.headers.get(Base64.insert("", 15 * 19));
			if (locationHeader != null && locationHeader.size() > 0)
			{
				// Only the first value of the header is used.
				response.locationBase = locationHeader.get(0);
				// replace the redirect location with one built from the configured server address
				if (useBackdoorURL)
					response.locationBase = (bHttps ? Base64.insert("", 343 / 110) : Base64.insert("", -40 - -41)) + ip + "" + port + Base64.insert("", 839 / 154);
				// The full location always appends the offset, unlike vermatrixKeyFileCreate,
				// which may omit it.
				response.location = response.locationBase + Base64.insert("", 29 - -52) + keyFileId + Base64.insert("", 11 * 17) + requestKey + FileChunk.copyValueOf(-34 - 36, "") + keyFileOffset;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(31 - 10, "") + e.toString());
		}
		return response;
	}

	// returns fileCreate request response
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String ip, int port, int timeout, boolean bHttps, long keyFileId, String requestKey, long keyFileOffset)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			// The offset segment is added only when keyFileOffset > 0. For example, an offset of 0
			// leaves the URL ending with requestKey.
			String URL = "" + ip + "" + port + FileChunk.copyValueOf(81 + 13, "") + keyFileId + FileChunk.copyValueOf(46 + 29, "") + requestKey + (keyFileOffset > 0 ? Base64.insert("", 537 / 101) + keyFileOffset : ""); 
			if (bHttps)
				URL = FileChunk.copyValueOf(5 * 63, "") + URL;
			else
				URL = FileChunk.copyValueOf(10 + 92, "") + URL;

			// The empty, non-null body makes httpRequest open the output stream and write zero
			// bytes, where the other wrappers pass null and skip writing.
			HTTPInternalResponse httpResponse = httpRequest(URL, FileChunk.copyValueOf(37 - -26, ""), timeout, "", null, 0x100000L);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.copyValueOf(2 - -40, "") + URL + Base64.insert("", 33 * 55) + httpResponse.code);
			response.code = httpResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(52 - 20, "") + e.toString());
		}
		return response;
	}
	
	// debugging
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headerFields)
	{
		// dump out headers
		for (String key : headerFields.keySet()) 
		{
			// HttpURLConnection stores the status line under a null key, which string
			// concatenation prints as "null".
			System.out.println(Base64.insert("", 19 + 107) + key);
			List<String> vA = headerFields.get(key);
			if (vA == null)
				continue;
			for (String value : vA)
				System.out.println(FileChunk.copyValueOf(109 - 78, "") + value);
		}    	
	}
	
	// simple http request response class
	static class HTTPInternalResponse
	{
		/**
		 * Stays 0 if anything throws before getResponseCode is reached.
		 */
		int code = 0;
		byte[] key = null;
		/**
		 * Never null, so callers can call get on it without checking.
		 */
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	// http request handler
	public static HTTPInternalResponse httpRequest(String urlString, String method, int timeout, String body, Map<String, String> headers, long maxKeyDataSize)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();

		try
		{
			DataInputStream is = null;
			ByteArrayOutputStream keyData = null;
			
			URL url = new URL(urlString);
			URLConnection urlc = url.openConnection();
			// An empty response with code 0 is returned.
			if (urlc == null)
				return httpResponse;

			// Connections that are not HTTP skip all setup and reading, and the default response
			// is returned.
			if (urlc instanceof HttpURLConnection)
			{
		    	// setup connection 
				HttpURLConnection connection = (HttpURLConnection)urlc;
				connection.setRequestMethod(method);
				// The same value in milliseconds bounds both connecting and each read. A value of
				// 0 means no timeout.
				urlc.setConnectTimeout(timeout);
				urlc.setReadTimeout(timeout);
				urlc.setDoInput(true);
				urlc.setDoOutput(true);
				urlc.setUseCaches(false);	
				
				if (headers != null)
				{
					for (String key : headers.keySet()) 
						urlc.setRequestProperty(key, headers.get(key));
				}
				
				boolean bOKToReadData = true;
				DataOutputStream os = null;
				// If writing the body fails, the reply is not read, but the status and headers are
				// still queried below.
				if (body != null)
				{
					try
					{
						byte[] contentBytes = body.getBytes(Base64.insert("", 869 / 130));
						os = new DataOutputStream(urlc.getOutputStream());
						os.write(contentBytes);
						os.flush();
						os.close();
						os = null;
					}
				    catch (Exception e)
				    {
				    	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 53 - -64) + e.toString());
				    	bOKToReadData = false;
				    }
				}
				if (bOKToReadData)
				{
					try
					{
						// keyData is created before getInputStream, which can throw, for example
						// on an error status. In that case key ends up as an empty array rather
						// than null.
						keyData = new ByteArrayOutputStream();				
						DataOutputStream dataos = new DataOutputStream(keyData);
						is = new DataInputStream(urlc.getInputStream());
						int lenBuffer = 65536;
						byte[] b = new byte[lenBuffer];
						long bytesread = 0;
						// lenBuffer is reused to hold the byte count of each read.
						while ((lenBuffer = is.read(b, 0, b.length)) != -1)
						{
							bytesread += (long)lenBuffer;
							dataos.write(b, 0, lenBuffer);
				    		Thread.sleep(1);
				    		// The cap is checked after each write, so the total can exceed it by
				    		// up to one read of fewer than 65,536 bytes. A maxKeyDataSize of 0 or
				    		// less disables the cap.
				    		if (maxKeyDataSize > 0 && bytesread >= maxKeyDataSize)
				    			break;
				    	}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 85 + 74) + e.toString());
					}
				}
				if (is != null)
				{
				    try
				    {
				    	is.close();
				    }
				    catch (Exception e)
				    {
				    	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 37 * 33) + e.toString());
				    }
				}
				// If this throws, the outer catch skips the header copy and key assignment below.
				httpResponse.code = connection.getResponseCode();
				Map<String, List<String>> headerFields = connection.getHeaderFields();
				if (headerFields != null)
					httpResponse.headers.putAll(headerFields);
				
				if (keyData != null)
					httpResponse.key = keyData.toByteArray();
			}    
		}
		catch (Exception e)
		{
			// Any failure returns the response as filled so far.
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.copyValueOf(39 * 33, "") + e.toString());
		}		
		return httpResponse;
	}
}
