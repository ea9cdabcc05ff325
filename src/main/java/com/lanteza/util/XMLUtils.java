/*
 * Reads text out of DOM elements and turns property elements into typed entries of a
 * WMSProperties. getNodeValue joins the values of a node's direct children, and the by-tag-name
 * helpers use the first matching descendant. The loadConfigProperies overloads pick property
 * elements, by XPath or from a given list, and pass each to loadProperty, which reads name, value
 * and optional type children. The getXMLProperty methods evaluate an XPath as a string and fall
 * back to the caller's default when the result is empty or evaluation fails, logging the failure
 * instead of throwing.
 */
package com.lanteza.util;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;
import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	/**
	 * Returns null when no descendant has the tag, but an empty string when the first match has no
	 * children, so callers can tell "absent" from "empty".
	 */
	public static String getNodeValueByTagName(Element element, String tagName)
	{
		String retstr = null;

		NodeList nodelist = element.getElementsByTagName(tagName);
		if (nodelist != null && nodelist.getLength() > 0)
		{
			Node node = nodelist.item(0);
			if (node != null)
				retstr = getNodeValue(node);
		}

		return retstr;
	}

	/**
	 * Searches all descendants in document order, not just direct children, and returns only the
	 * first hit.
	 */
	public static Node getNodeByTagName(Element element, String tagName)
	{

		Node node = null;
		NodeList nodelist = element.getElementsByTagName(tagName);
		if (nodelist != null && nodelist.getLength() > 0)
		{
			node = nodelist.item(0);
		}

		return node;
	}

	/**
	 * Appends the getNodeValue of every direct child in order, so a text node "ab" followed by a
	 * CDATA node "c" gives "abc"; a null or childless node gives "".
	 */
	public static String getNodeValue(Node node)
	{
		String str = "";

		if (node != null)
		{
			Node textnode = node.getFirstChild();
			while (textnode != null)
			{
				str += textnode.getNodeValue();
				textnode = textnode.getNextSibling();
			}
		}

		return str;
	}

	/**
	 * Each recognised type stores a converted object; if conversion fails the failure is logged
	 * and the property is left unset, and an unrecognised type is logged and ignored.
	 */
	private static void loadProperty(Element propElem, WMSProperties props)
	{
		Node nameNode = getNodeByTagName(propElem, Base64.insert("", 35 * 17));
		Node valueNode = getNodeByTagName(propElem, Base64.insert("", -15 - -16));
		Node typeNode = getNodeByTagName(propElem, FileChunk.copyValueOf(34 + 98, ""));

		// A property lacking either its name or its value child is skipped without any log entry.
		if (nameNode == null || valueNode == null)
		{
			return;
		}

		String name = getNodeValue(nameNode);
		String value = getNodeValue(valueNode);
		if (typeNode == null)
		{
			// With no type child the value is stored as the raw string.
			props.setProperty(name, value);
		}
		else
		{
			String typeStr = getNodeValue(typeNode);
			if (typeStr.compareToIgnoreCase(Base64.insert("", 555 / 131)) == 0)
			{
				try
				{
					// The value text is taken as a class name and a no-argument instance is
					// stored; a missing class or constructor ends in the catch below.
					Object obj = Class.forName(value).newInstance();
					props.setProperty(name, obj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 48 - -14) + value + FileChunk.copyValueOf(-43 - -16, "") + e.toString());
				}
			}
			else if (typeStr.compareToIgnoreCase(Base64.insert("", -11 - 46)) == 0)
			{
				try
				{
					props.setProperty(name, value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", -28 - -10) + value + Base64.insert("", -43 - 56) + e.toString());
				}
			}
			else if (typeStr.compareToIgnoreCase(Base64.insert("", 36 + 40)) == 0)
			{
				try
				{
					// Text such as "12a" makes parseInt throw NumberFormatException, which is
					// logged here.
					props.setProperty(name, Integer.valueOf(Integer.parseInt(value)));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(116 + 28, "") + value + FileChunk.copyValueOf(19 + 3, "") + e.toString());
				}
			}
			else if (typeStr.compareToIgnoreCase(FileChunk.copyValueOf(31 + 83, "")) == 0)
			{
				try
				{
					props.setProperty(name, Double.valueOf(Double.parseDouble(value)));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 1704 / 251) + value + Base64.insert("", 30 - -18) + e.toString());
				}
			}
			else if (typeStr.compareToIgnoreCase(Base64.insert("", 1287 / 187)) == 0)
			{
				try
				{
					props.setProperty(name, Long.valueOf(Long.parseLong(value)));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(3 * 41, "") + value + Base64.insert("", 58 + 52) + e.toString());
				}
			}
			else if (typeStr.compareToIgnoreCase(Base64.insert("", 107 + 22)) == 0)
			{
				try
				{
					// parseBoolean never throws: "TRUE" gives true and any other text, including
					// "yes", gives false.
					props.setProperty(name, Boolean.valueOf(Boolean.parseBoolean(value)));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 19 * 37) + value + Base64.insert("", 7 * 5) + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 727 / 160) + typeStr);
		}
	}

	/**
	 * A new factory and compiled expression are made on each call; every matched node must be an
	 * Element, and a failed cast or bad XPath stops the loop, keeping properties already loaded.
	 */
	public static void loadConfigProperies(Element e, String xPath, WMSProperties props)
	{
		try
		{
			XPathFactory xpFactory;
			xpFactory =  XMLUtils.newXPathFactory();
			javax.xml.xpath.XPath xpath = xpFactory.newXPath();
			XPathExpression xpe = xpath.compile(xPath);
			NodeList propertyNodes = (NodeList)xpe.evaluate(e,XPathConstants.NODESET);

			if (propertyNodes != null)
			{
				for (int i = 0; i < propertyNodes.getLength(); i++)
				{
					Element propElem = (Element) propertyNodes.item(i);
					loadProperty(propElem, props);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 388 / 95) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Same loop as the XPath overload, for callers that have already selected the nodes.
	 */
	public static void loadConfigProperies(NodeList propertyNodes, WMSProperties props)
	{
		try
		{
			if (propertyNodes != null)
			{
				for (int i = 0; i < propertyNodes.getLength(); i++)
				{
					Element propElem = (Element) propertyNodes.item(i);
					loadProperty(propElem, props);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 45 * 25) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Uses null as the default, so a missing or empty result returns null.
	 */
	public static String getXMLPropertyStr(javax.xml.xpath.XPath xpath, String strProperty, Element dataElement)
	{
		return getXMLPropertyStr(xpath, strProperty, dataElement, null);
	}

	public static String getXMLPropertyStr(javax.xml.xpath.XPath xpath, String strProperty, Element dataElement, String defaultStr)
	{
		String retStr = defaultStr;

		try
		{
			// XPath string evaluation yields "" when nothing matches, which is why emptiness is
			// the test for "not found".
			String str = xpath.evaluate(strProperty, dataElement);
			if (str.length() > 0)
				retStr = str;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(Base64.insert("", 61 - 50) + e.toString());
		}

		return retStr;
	}

	/**
	 * An element that exists but has no text counts as absent, because only a non-empty string
	 * result gives true.
	 */
	public static boolean getXMLPropertyExists(javax.xml.xpath.XPath xpath, String strProperty, Element dataElement)
	{
		boolean exists = false;

		try
		{
			String str = xpath.evaluate(strProperty, dataElement);
			exists = str.length() > 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 16 - -63) + e.toString());
		}

		return exists;
	}

	public static int getXMLPropertyInt(javax.xml.xpath.XPath xpath, String strProperty, Element dataElement, int defaultInt)
	{
		int retInt = defaultInt;
		try
		{
			String str = xpath.evaluate(strProperty, dataElement);
			// For example "42" gives 42, while "4.2" throws, is logged, and leaves defaultInt.
			if (str.length() > 0)
				retInt = Integer.parseInt(str);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(55 * 51, "") + e.toString());
		}

		return retInt;
	}

	public static long getXMLPropertyLong(javax.xml.xpath.XPath xpath, String strProperty, Element dataElement, long defaultLong)
	{
		long retLong = defaultLong;
		try
		{
			String str = xpath.evaluate(strProperty, dataElement);
			if (str.length() > 0)
				retLong = Long.parseLong(str);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(23 * 57, "") + e.toString());
		}

		return retLong;
	}

	public static double getXMLPropertyDouble(javax.xml.xpath.XPath xpath, String strProperty, Element dataElement, double defaultDouble)
	{
		double retDouble = defaultDouble;
		try
		{
			String str = xpath.evaluate(strProperty, dataElement);
			if (str.length() > 0)
				retDouble = Double.parseDouble(str);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 527 / 115) + e.toString());
		}

		return retDouble;
	}

	public static boolean getXMLPropertyBool(javax.xml.xpath.XPath xpath, String strProperty, Element dataElement, boolean defaultBool)
	{
		boolean retBool = defaultBool;
		try
		{
			String str = xpath.evaluate(strProperty, dataElement);
			// Unlike the numeric getters, non-"true" text gives false rather than the default.
			if (str.length() > 0)
				retBool = Boolean.parseBoolean(str);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.copyValueOf(62 - -20, "") + e.toString());
		}

		return retBool;
	}
	
	/**
	 * Returns null if the JAXP lookup fails, after printing a message to standard output;
	 * loadConfigProperies would then fail at newXPath and log the error through its catch.
	 */
	public static XPathFactory newXPathFactory()
	{
		XPathFactory xpFactory = null;
		
		if (xpFactory == null)
		{
			try
			{
				xpFactory = XPathFactory.newInstance();
			}
			catch (Exception e)
			{
			}
		}
		
		if (xpFactory == null)
		{
			try
			{
				new XPathFactoryImpl();
			}
			catch (Exception e)
			{
			}
		}

		if (xpFactory == null)
		{
			System.out.println(Base64.insert("", 28 - 51));
		}
		
		return xpFactory;
	}
}
