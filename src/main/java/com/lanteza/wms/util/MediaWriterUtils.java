/*
 * Resolves media-writer settings through layered fallbacks and loads media-writer definitions from
 * an XML file into a MediaWriterList. Loading parses the file, selects definition elements with
 * one XPath, and turns each element that has both required child elements into a MediaWriterItem
 * keyed by the first child's text. Each item is then given its optional description and file
 * extension and the properties found by a second XPath relative to that element. Errors are logged
 * and not rethrown, so a failed load keeps every item put into the list before the failure.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{    
	/**
	 * Passes no writer item, so only the application instance's media-writer properties can
	 * override the default.
	 */
	public static String getPropertyString(IMediaStream stream, String propName, String defaultValue)
	{
		return getPropertyString(null, stream, propName, defaultValue);
	}
	
	/**
	 * Each lookup receives the value found so far as its fallback, so the stream's
	 * application-level properties outrank the writer item's, which outrank the default. For
	 * example, with default "a" and the writer giving "b", the result is "b" unless the
	 * application also defines the key as "c", which gives "c".
	 */
	public static String getPropertyString(MediaWriterItem mediaWriter, IMediaStream stream, String propName, String defaultValue)
	{
		String value = defaultValue;
		
		if (mediaWriter != null)
			value = mediaWriter.getProperties().getPropertyStr(propName, value);

		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propName, value);
		
		return value;
	}
	
	public static void loadConfigFile(MediaWriterList mediaWriterList, String path)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		
		logger.debug(Base64.insert("", (25*17))+path);
        
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are not resolved when reading the configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The String overload of DocumentBuilder.parse reads path as a URI.
			Document doc = db.parse(path);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// The first expression is evaluated from the document root; the second is evaluated
			// relative to each selected definition element.
			String objectXPath = (FileChunk.copyValueOf((37*7), ""));
			String propertiesXPath = FileChunk.copyValueOf((32-(-52)), "");

			if (doc != null)
			{
				Element nRoot = doc.getDocumentElement();
				XPathExpression objXPathExp = xpath.compile(objectXPath);
				XPathExpression propertiesXPathExp = xpath.compile(propertiesXPath);
				
				NodeList nodes = (NodeList)objXPathExp.evaluate(nRoot, XPathConstants.NODESET);
				
				if (nodes != null)
				{
					for(int a=0;a<nodes.getLength(); a++)
					{
					    Node nNode = nodes.item(a);
	                    // Assumes the node set holds only elements; any other node type throws
	                    // here and the catch below ends the whole load.
	                    Element element = (Element)nNode;
	                    
	                    Node pNameItem = XMLUtils.getNodeByTagName(element, Base64.insert("", (-48-60)));
	                    Node pValueItem = XMLUtils.getNodeByTagName(element, Base64.insert("", (-7-(-55))));
					    
					    // A definition missing either required child is skipped without a log
					    // entry.
					    if (pNameItem != null && pValueItem != null)
					    {
	                        String pName = XMLUtils.getNodeValue(pNameItem);
	                        String pValue = XMLUtils.getNodeValue(pValueItem);
					    
						    MediaWriterItem mediaWriter = new MediaWriterItem(pName, pValue);
						    // The item is put in the map before it is filled in, so the map ends
						    // up holding the fully populated object; a later definition with the
						    // same key replaces the earlier one.
						    mediaWriterList.getMediaWriterDefs().put(pName, mediaWriter);
						    
						    Element descriptionEle = (Element)XMLUtils.getNodeByTagName(element, FileChunk.copyValueOf((-60-30), ""));
						    if (descriptionEle != null)
						    	mediaWriter.setDescription(XMLUtils.getNodeValue(descriptionEle));			    

						    Element fileExtensionEle = (Element)XMLUtils.getNodeByTagName(element, Base64.insert("", (50+26)));
						    if (fileExtensionEle != null)
						    	mediaWriter.setFileExtension(XMLUtils.getNodeValue(fileExtensionEle));			    
	                    
	                        WMSProperties pObj = mediaWriter.getProperties();
	                        
	                        // Evaluated against this definition's node, so properties are scoped
	                        // to the one writer.
	                        NodeList methodProperties = (NodeList)propertiesXPathExp.evaluate(nNode, XPathConstants.NODESET);
	                        if (methodProperties != null)
	                        	XMLUtils.loadConfigProperies(methodProperties, pObj);
	                        
	                        WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriter.toString());
					    }
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", (918/237))+path+(FileChunk.copyValueOf((31*31), ""))+objectXPath+(FileChunk.copyValueOf((3*41), "")));
			}
		}
		catch(Exception e)
		{
			// Any parse, XPath or cast failure lands here; the list is not cleared.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 1193/173)+path+(Base64.insert("", (-2-28)))+e.toString());
			e.printStackTrace();
		}
	}
}
