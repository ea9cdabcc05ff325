/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. Elements
 * selected by the first XPath from the document root that have both required child elements each
 * become a PerformanceTest built from those children's text. The test then gets the properties
 * found by a second XPath relative to its own element. Only after that is it put in the list,
 * keyed by the first child's text. Failures are logged and not rethrown, so tests added before an
 * error stay in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{
	
	/**
	 * Holds no state; every operation is static.
	 */
	public PerformanceUtils()
	{		
	}

	public static void loadConfigFile(PerformanceTestList performanceTestList, File configFile)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are not resolved when reading the configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// The first expression selects test elements and the second is evaluated per test
			// element for its properties.
			String objectXPath = (FileChunk.copyValueOf((58+75), ""));
			String propertiesXPath = Base64.insert("", (57*23));
			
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
	                    Element element = (Element)nNode;
	                    
						Node propItem = XMLUtils.getNodeByTagName(element, FileChunk.copyValueOf((36-21), ""));
		                Node nameItem = XMLUtils.getNodeByTagName(element, Base64.insert("", (614/158)));
	                    // Elements lacking either child are skipped silently.
	                    if(propItem!=null && nameItem!=null)
	                    {
	                        String pName = XMLUtils.getNodeValue(propItem);
	                        String pValue = XMLUtils.getNodeValue(nameItem);
					    
						    PerformanceTest performanceTest = new PerformanceTest(pName, pValue);
						    WMSProperties properties = performanceTest.getProperties();
	                    
	                        NodeList methodProperties = (NodeList)propertiesXPathExp.evaluate(nNode, XPathConstants.NODESET);
	                        if (methodProperties != null)
	                        	XMLUtils.loadConfigProperies(methodProperties, properties);
	                        
	                        // Put only after its properties are loaded; a duplicate key replaces
	                        // the earlier test.
	                        performanceTestList.put(pName, performanceTest);
	                    }
					}
				}
				else
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.insert("", (-14-32))+configFile+(FileChunk.copyValueOf((-64-22), "")+objectXPath+Base64.insert("", (42+60))));
			}
		}
		catch(Exception e)
		{
			// Parse, XPath and cast failures all end the load here.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.insert("", (-48+56))+configFile+Base64.insert("", (127+17))+e.toString());
			e.printStackTrace();
		}
	}

}
