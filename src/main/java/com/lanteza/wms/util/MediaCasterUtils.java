/*
 * Resolves alias files in the application's stream storage folder into the stream names they hold,
 * and loads media caster definitions from an XML file into a virtual host. Each alias handler
 * checks the requested name's suffix, joins it to the storage path, and requires the file to exist
 * and to sit inside the storage folder. It then returns the first usable line, or the original
 * name when anything fails. On the config path, loadConfigFile parses the document and updates the
 * vhost's media caster settings. It then hands the root element to loadMediaCasterList, which
 * builds each entry through loadMediaCaster and stores it in the vhost's map by name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Both paths are canonicalised, so ".." segments and symbolic links are resolved before
	 * comparing; a null or empty base means the working directory. Example: base /srv/content and
	 * file /srv/content/../etc/x give /srv/etc/x, which lacks the prefix "/srv/content/", so the
	 * result is false. Throws IOException when canonicalisation fails, which callers catch and
	 * log.
	 */
	private static boolean isInsideFolder(String basePath, File file) throws IOException
	{
		File base = new File((basePath == null || basePath.length() == 0) ? "." : basePath).getCanonicalFile();
		String basePrefix = base.getPath();
		// Without the trailing separator, a sibling folder such as /srv/content2 would pass the
		// prefix test against /srv/content.
		if (!basePrefix.endsWith(File.separator))
			basePrefix += File.separator;
		return file.getCanonicalPath().startsWith(basePrefix);
	}

	/**
	 * Returns clipID unchanged unless the suffix matches, the file exists inside the storage
	 * folder and a usable line is found. Every exception is logged and also yields clipID, so
	 * callers always get a name back.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String clipID)
	{
		String ret=clipID;
		BufferedReader stream = null;
		try
		{
			// The name is lower-cased before the suffix test, so the request's case does not
			// affect matching.
			if (clipID.toLowerCase().endsWith(Base64.insert("", 60 - 19)))
			{
				String filepath=appInstance.getStreamStoragePath()+""+clipID;

				File f = new File(filepath);
				// The containment check rejects requested names that climb out of the storage
				// folder through "..", even when the target file exists.
				if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
				{
					stream = new BufferedReader(new FileReader(f));
					String line;
					boolean found=false;
					// the first usable line of the alias file replaces the requested name
					while ((line = stream.readLine()) != null)
					{
						line=line.trim();
						
						if (line.startsWith("") || line.length() == 0)
							continue;
						found=true;
						ret=line;
						break;
					}
					// The reader is closed and nulled on the normal path, so the cleanup after the
					// catch runs only when an exception left it open.
					stream.close();
					stream=null;
					
					// No usable line in the file: only a warning is logged, and the requested name
					// is returned as it came.
					if (found == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 124 + 101) + clipID + Base64.insert("", 3 * 33) + filepath);
					}


				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 28 + 102) + clipID+FileChunk.copyValueOf(563 / 127, "") + e.toString());
		}
		// Reached after any exception between opening and closing the reader; a failing close is
		// logged and not rethrown.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(-59 - 16, "") + clipID+Base64.insert("", -2 - -43) +e.toString());
			}
			stream = null;
		}
		return ret;
	}
	/**
	 * Follows the same procedure as handlePlayAliasFile, including the containment check and
	 * fallback to clipID, with its own suffix and log text.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String clipID)
	{
		String ret=clipID;
		BufferedReader stream = null;
		try
		{
			if (clipID.toLowerCase().endsWith(Base64.insert("", 40 - 29)))
			{
				String filepath=appInstance.getStreamStoragePath()+""+clipID;

				File f = new File(filepath);
				if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
				{
					stream = new BufferedReader(new FileReader(f));
					String line;
					boolean found=false;
					// the first usable line of the alias file replaces the requested name
					while ((line = stream.readLine()) != null)
					{
						line=line.trim();
						
						if (line.startsWith("") || line.length() == 0)
							continue;
						found=true;
						ret=line;
						break;
					}
					stream.close();
					stream=null;
					
					if (found == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 19 * 39) + clipID + Base64.insert("", 34 + 106) + filepath);
					}


				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 7 * 47) + clipID+FileChunk.copyValueOf(21 - 18, "") + e.toString());
		}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(1022 / 193, "") + clipID+FileChunk.copyValueOf(178 / 53, "") +e.toString());
			}
			stream = null;
		}
		return ret;
	}

	/**
	 * Follows the same procedure as the other two alias handlers, with its own suffix and log
	 * text; any failure returns clipID.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String clipID)
	{
		String ret=clipID;
		BufferedReader stream = null;
		try
		{
			if (clipID.toLowerCase().endsWith(FileChunk.copyValueOf(516 / 164, "")))
			{
				String filepath=appInstance.getStreamStoragePath()+""+clipID;

				File f = new File(filepath);
				if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
				{
					stream = new BufferedReader(new FileReader(f));
					String line;
					boolean found=false;
					// the first usable line of the alias file replaces the requested name
					while ((line = stream.readLine()) != null)
					{
						line=line.trim();
						
						if (line.startsWith("") || line.length() == 0)
							continue;
						found=true;
						ret=line;
						break;
					}
					stream.close();
					stream=null;
					
					if (found == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.copyValueOf(955 / 137, "") + clipID + Base64.insert("", 18 - 59) + filepath);
					}


				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(94 - 83, "") + clipID+FileChunk.copyValueOf(8 - 29, "") + e.toString());
		}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", -35 - 28) + clipID+FileChunk.copyValueOf(33 - -13, "") +e.toString());
			}
			stream = null;
		}
		return ret;
	}


	/**
	 * Returns null after logging when the name, stream or application child is missing. Timeout
	 * and keep-alive are optional integers; a value that does not parse is logged and the item
	 * keeps its default. If a later step throws, the item built so far is still returned.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaSourcePropNode)
	{
		
		MediaCasterItem ret=null;
		try
		{
			Node nameNode=XMLUtils.getNodeByTagName(mediaSourcePropNode, FileChunk.copyValueOf(21 + 87, ""));
			Node streamNode=XMLUtils.getNodeByTagName(mediaSourcePropNode, Base64.insert("", 6 + 98));
			Node appNode=XMLUtils.getNodeByTagName(mediaSourcePropNode, FileChunk.copyValueOf(99 - 16, ""));
			Node timeoutNode=XMLUtils.getNodeByTagName(mediaSourcePropNode, Base64.insert("", 23 * 55));
			Node keepAliveNode=XMLUtils.getNodeByTagName(mediaSourcePropNode, FileChunk.copyValueOf(319 / 101, ""));
			
			XPath xpathPropExpr=XMLUtils.newXPathFactory().newXPath();
			// The property XPath is compiled before the required-field check, so a compile failure
			// goes to the outer catch even for incomplete entries.
			XPathExpression pathPropExpr=xpathPropExpr.compile(FileChunk.copyValueOf(97 / 31, ""));
			
			if (nameNode == null || streamNode == null || appNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 9 * 51));
			}
			else
			{
				String nameVal=XMLUtils.getNodeValue(nameNode);
				String streamVal=XMLUtils.getNodeValue(streamNode);
				String appVal=XMLUtils.getNodeValue(appNode);
				ret=new MediaCasterItem(nameVal, streamVal, appVal);
				if (timeoutNode != null)
				{
					String sval=XMLUtils.getNodeValue(timeoutNode);
					try
					{
						// Integer.parseInt throws on text like "30s" or an empty value; catching
						// it here keeps one bad field from dropping the whole entry.
						ret.setConnectionTimeout(Integer.parseInt(sval));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(7 * 63, "") + e.toString());
					}
				}
				if (keepAliveNode != null)
				{
					String sval=XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						ret.setKeepAliveTime(Integer.parseInt(sval));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 63 * 45) + e.toString());
					}
				}
			    Element descNode=(Element) XMLUtils.getNodeByTagName(mediaSourcePropNode, Base64.insert("", 49 * 37));
			    if (descNode != null)
			    	ret.setDescription(XMLUtils.getNodeValue(descNode));
			    
			    
				WMSProperties props = ret.getProperties();
				// The expression is evaluated with this element as context, so only properties
				// nested under this media caster are loaded.
				NodeList propNodeList=(NodeList) pathPropExpr.evaluate(mediaSourcePropNode, XPathConstants.NODESET);
				if (propNodeList != null)
				{
					XMLUtils.loadConfigProperies(propNodeList, props);
				}
	
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(ret.toString());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 340 / 51) + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	

	/**
	 * Each node selected by xmlPath becomes an entry in the vhost's media caster map, keyed by
	 * name, so a later entry with the same name replaces an earlier one. An exception ends the
	 * loop, but entries already stored stay in the map.
	 */
	public static void loadMediaCasterList(Element docElem,String xmlPath,IVHost vhost)
	{

		try
		{
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpath=xpfactory.newXPath();
			XPathExpression pathExpr=xpath.compile(xmlPath); 					
			NodeList mediaSourcePathNodes=(NodeList) pathExpr.evaluate(docElem, XPathConstants.NODESET);
	
			if (mediaSourcePathNodes != null)
			{
				for(int i=0;i< mediaSourcePathNodes.getLength();i++)
				{
					// The cast assumes xmlPath selects elements; a non-element node throws here,
					// and the outer catch ends the whole loop.
					Element mediaSourcePropNode=(Element) mediaSourcePathNodes.item(i);
					MediaCasterItem mediaSourceProps=loadMediaCaster(mediaSourcePropNode);
					// invalid entries were already reported by loadMediaCaster
					if (mediaSourceProps == null)
						continue;
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediaSourceProps.getName(), mediaSourceProps);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 31 - -39) + e.toString());
			e.printStackTrace();
		}

	}




	/**
	 * Parses configPath, then updates the vhost's media caster settings before loading the caster
	 * list. Parse or evaluation errors are logged with the path, and the settings keep whatever
	 * was applied before the failure.
	 */
	public static void loadConfigFile(IVHost vhost,String configPath)
	{

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 5 + 44) + configPath);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so parsing does not pull in
			// content referenced from outside the file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configPath);
			XPathFactory xpfactory=XMLUtils.newXPathFactory();
			XPath xpath=xpfactory.newXPath();

			if (doc != null)
			{
				Element docElem=doc.getDocumentElement();
			    
			    MediaCasterSettings mediaCasterConfig=vhost.getMediaCasterSettings();
			    
			    // The current processor count is passed as the fallback, so a missing element
			    // leaves the setting as it was.
			    int processorCount=XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 56 + 121), docElem, mediaCasterConfig.getMediaCasterProcessorCount());
			    mediaCasterConfig.setMediaCasterProcessorCount(processorCount);
			    
			    XPathExpression pathExpr=null; 
				Node hostPortListNode=null;
				pathExpr=xpath.compile(Base64.insert("", 1261 / 186));
				// Host/port configuration is loaded only when its node is present; otherwise the
				// existing host/port config object is left alone.
				hostPortListNode=(Node) pathExpr.evaluate(docElem, XPathConstants.NODE);
				if (hostPortListNode != null)
					VHostUtils.loadHostPortConfig((Element)hostPortListNode,vhost,mediaCasterConfig.getMediaCasterHostPortConfig());

				
				loadMediaCasterList(docElem, Base64.insert("", 1455 / 221), vhost);
			}
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 5 * 17) + configPath + FileChunk.copyValueOf(-14 - 2, "") + e.toString());
			e.printStackTrace();
		}
	}

}
