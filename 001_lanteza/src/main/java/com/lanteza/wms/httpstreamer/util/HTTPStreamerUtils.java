package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils 
{
	public static final String KEYFILEEXTENSION = "";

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
				if(line.startsWith(""))
					continue;
				int sep = line.indexOf("");
				if(sep < 0)
					continue;

				String name = line.substring(0, sep).trim();
				String value = line.substring(sep + 1).trim();
				
				encproperties.put(name.toLowerCase(), value);
			}
			
			reader.close();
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
	
	
	/**
	 * Loads the HTTP streamer definitions (HTTPStreamer elements: Name, Description, BaseClass, AppContextBaseClass,
	 * RequestFilters, LiveStreamPacketizer, LiveStreamRepeater, IdleFrequency, Properties) into the vhost's list.
	 */
	public static void loadConfigFile(IVHost vhost, String configPath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities in the config file from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(configPath);
			if (document == null)
				return;

			NodeList streamerNodes = document.getDocumentElement().getElementsByTagName("HTTPStreamer");
			for (int i = 0; i < streamerNodes.getLength(); i++)
			{
				Element e = (Element)streamerNodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(e, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(e, "BaseClass");
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).warn("HTTPStreamerUtils.loadConfigFile: HTTPStreamer without Name or BaseClass: " + configPath);
					continue;
				}

				HTTPStreamerItem item = new HTTPStreamerItem(name.trim(), baseClass.trim());
				String value = XMLUtils.getNodeValueByTagName(e, "Description");
				if (value != null)
					item.setDescription(value);
				value = XMLUtils.getNodeValueByTagName(e, "AppContextBaseClass");
				if (value != null)
					item.setApplicationContextClass(value.trim());
				value = XMLUtils.getNodeValueByTagName(e, "RequestFilters");
				if (value != null)
					item.setRequestFilter(value.trim());
				value = XMLUtils.getNodeValueByTagName(e, "LiveStreamPacketizer");
				if (value != null)
					item.setLiveStreamPacketizer(value.trim());
				value = XMLUtils.getNodeValueByTagName(e, "LiveStreamRepeater");
				if (value != null)
					item.setLiveStreamRepeater(value.trim());
				value = XMLUtils.getNodeValueByTagName(e, "IdleFrequency");
				if (value != null)
				{
					try
					{
						item.setIdleFrequency(Integer.parseInt(value.trim()));
					}
					catch (NumberFormatException nfe)
					{
					}
				}

				NodeList propertiesNodes = e.getElementsByTagName("Properties");
				if (propertiesNodes.getLength() > 0)
					XMLUtils.loadConfigProperies(((Element)propertiesNodes.item(0)).getElementsByTagName("Property"), item.getProperties());

				vhost.getHTTPStreamerList().addHTTPStreamerDef(item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.loadConfigFile: " + configPath + ": " + e.toString());
		}
	}
}
