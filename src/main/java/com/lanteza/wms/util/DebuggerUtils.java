/*
 * Loads settings for a DebugServer from an XML file. The file is parsed with external entities and
 * external DTD loading turned off. One XPath expression then selects property nodes under the root
 * element, and XMLUtils copies them into the property set returned by the server. Any parse or
 * XPath failure is logged with the file and a stack trace and is not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils 
{
	public static void loadConfigFile(DebugServer debugServer, File configFile) 
	{
		try{
			// external entities and DTDs are not resolved
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// An unreadable or malformed file throws here and goes straight to the catch block, so
			// no properties are loaded.
			Document doc = docBuilderFactory.newDocumentBuilder().parse(configFile);

			XPath xPathFactory = XMLUtils.newXPathFactory().newXPath();

			String XPathExpressionPropertyListString = FileChunk.copyValueOf(1145 / 199, "");
			if(doc != null)
			{
				Element documentElement = doc.getDocumentElement();
				
				XPathExpression XPathExpressionPropertyList = xPathFactory.compile(XPathExpressionPropertyListString);
				
				WMSProperties serverProperties = debugServer.getProperties();
                
				NodeList propertyList = (NodeList)XPathExpressionPropertyList.evaluate(documentElement, XPathConstants.NODESET);
				// A null node set is skipped, which leaves the server's properties untouched.
				if(propertyList != null)
					XMLUtils.loadConfigProperies(propertyList, serverProperties);
			}	
			
		}catch(Exception e){
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.copyValueOf(117 + 95, "")+configFile+Base64.insert("",783 / 157)+e.toString());
			e.printStackTrace();
		}		
	}
}
