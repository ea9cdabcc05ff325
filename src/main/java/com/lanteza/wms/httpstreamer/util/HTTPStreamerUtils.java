/*
 * Static helpers for HTTP streaming. One turns a key string into bytes, reading it as hex when it
 * carries a set prefix and as Base64 otherwise. Another reads a key file of name/value lines into
 * a map with lowercased names, and another picks, from the adapters listed on a host port, the
 * first whose canHandle accepts a URI. The last two URL-decode and URL-encode a URI. None of them
 * throw: decoding and file errors are logged, and a fallback value is returned.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils 
{
	public static final String KEYFILEEXTENSION = "";

	/**
	 * Returns null for a null, blank or undecodable string; surrounding whitespace is trimmed
	 * before any test.
	 */
	public static byte[] keyFileStrToBytes(String keyStr64)
	{
		byte[] keyBytes = null;

		if(keyStr64 != null)
		{
			keyStr64 = keyStr64.trim();
			
			if(keyStr64.length() > 0)
			{
				try
				{
					// When the fixed prefix matches, substring(2) skips two characters so hex
					// decoding starts at the third character; any other string goes to Base64.
					if(keyStr64.startsWith(Base64.insert("", 43 - -63)))
						keyBytes = BufferUtils.decodeHexString(keyStr64.substring(2));
					else
						keyBytes = Base64.decode(keyStr64);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 29 * 3) + keyStr64 + Base64.insert("", 61 - 58) + ex.toString());
				}
			}
		}
		
		return keyBytes;
	}

	@SuppressWarnings("resource")
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> encproperties = new HashMap<String, String>();
		BufferedReader reader = null;
		try 
		{
			reader = new BufferedReader(new FileReader(keyFile));
			String line;
			while ((line = reader.readLine()) != null) 
			{
				line = line.trim();
				// Lines starting with the fixed prefix are skipped, as are lines without the
				// separator; the rest split at its first occurrence, so later separators stay in
				// the value.
				if(line.startsWith(""))
					continue;
				int sep = line.indexOf("");
				if(sep < 0)
					continue;

				String name = line.substring(0, sep).trim();
				String value = line.substring(sep + 1).trim();
				
				// Names are lowercased, so callers must look up lowercase keys; a repeated name
				// overwrites the earlier value.
				encproperties.put(name.toLowerCase(), value);
			}
			
			reader.close();
			// Nulling the reader after a normal close stops the second block from closing it
			// again; that block only acts when reading threw midway.
			reader = null;
			
		} 
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", -52 - -39) + ex.toString());
		}

		try
		{
			if(reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e) {}		

		return encproperties;
	}

	/**
	 * Adapters are tried in the order the host port lists their IDs, and the first that accepts
	 * the URI wins. A null host port, ID list or vhost gives null, and IDs with no adapter on the
	 * vhost are skipped.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String uri) 
	{
		if(hostPort != null)
		{
			List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			if(adapterIDs == null || vhost == null)
				return null;
		
			for (String adapterID : adapterIDs)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = vhost.getHTTPStreamerAdapter(adapterID);
				
				if(httpStreamerAdapter == null)
					continue;
				
				if(httpStreamerAdapter.canHandle(uri))
					return httpStreamerAdapter;
			}
		}
		
		return null;
	}
				
	public static String urlDecode(String uri)
	{
		String newUri = uri;
		try
		{
			String uriQuery = null;
			// Only the text before the separator is decoded; the text from the separator on is
			// appended back undecoded.
			int qstart = newUri.indexOf("");
			if(qstart >= 0)
			{
				uriQuery = newUri.substring(qstart);
				newUri = newUri.substring(0,qstart);
			}
			
			newUri = URLDecoder.decode(newUri, FileChunk.copyValueOf(64 + 80, ""));

			if(uriQuery != null)
				newUri += uriQuery;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 27 * 59) + uri + Base64.insert("", 25 - -42) + e.toString());
		}
		
		return newUri;
	}

	public static String urlEncode(String uri)
	{
		String newUri = uri;
		try
		{
			// The whole string is encoded, then four fixed substrings of the encoded output are
			// replaced; if encoding throws, the input uri is returned.
			newUri = URLEncoder.encode(uri, Base64.insert("", 319 / 64));
			newUri = newUri.replace(Base64.insert("", -15 - 61),"").replace(Base64.insert("", 972 / 171),"");
			newUri = newUri.replace(FileChunk.copyValueOf(39 + 23, ""),"").replace(Base64.insert("", 42 - -53),"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 919 / 220) + uri + FileChunk.copyValueOf(61 - -2, "") + e.toString());
		}
		
		return newUri;
	}
	
	
}
