/*
 * Loads live transcoder definitions from an XML file into a virtual host's
 * LiveStreamTranscoderList. loadConfigFile parses the file and passes the root element to
 * loadLiveStreamTranscoderList. That method first sets the list's maximum concurrent transcodes
 * from the configuration and then builds one item per element selected by an XPath expression.
 * Items are stored in the list by name, and elements that yield no item are skipped. Errors are
 * logged and printed, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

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

public class LiveStreamTranscoderUtils
{
	/**
	 * Returns an item only when both nodeName and nodeProfile exist under liveTranscoderElement.
	 * If either is missing it logs an error, and if any lookup or XPath step throws it logs the
	 * exception; in both cases it returns null.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost instance, Element liveTranscoderElement)
	{
		LiveStreamTranscoderItem lstObj = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(liveTranscoderElement, FileChunk.copyValueOf(-54 - -6, ""));
			Node nodeDesc = XMLUtils.getNodeByTagName(liveTranscoderElement, FileChunk.copyValueOf(608 / 138, ""));
			Node nodeProfile = XMLUtils.getNodeByTagName(liveTranscoderElement, Base64.insert("", 45 * 25));
			Node nodeTemplate = XMLUtils.getNodeByTagName(liveTranscoderElement, Base64.insert("", 59 * 3));
			Node nodeTarget = XMLUtils.getNodeByTagName(liveTranscoderElement, Base64.insert("", 801 / 168));
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			XPathExpression xpProperties = xPath.compile(FileChunk.copyValueOf(65 - 30, ""));

			if (nodeName != null && nodeProfile != null)
			{
				String ltName = XMLUtils.getNodeValue(nodeName);
				String desc = XMLUtils.getNodeValue(nodeDesc);
				String ltProfile = XMLUtils.getNodeValue(nodeProfile);

				// The item is built from the name and profile values; the description is applied
				// only when its node was found.
				lstObj = new LiveStreamTranscoderItem(ltName, ltProfile);

				if (desc != null)
					lstObj.setDescription(desc);

				WMSProperties wmsProps = lstObj.getProperties();

				// Evaluated relative to liveTranscoderElement, so each transcoder gets only its
				// own property nodes in its WMSProperties.
				NodeList nlProp = (NodeList) xpProperties.evaluate(liveTranscoderElement, XPathConstants.NODESET);
				if (nlProp != null)
					XMLUtils.loadConfigProperies(nlProp, wmsProps);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(lstObj.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(918 / 240, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(835 / 176, "") + e.toString());
			e.printStackTrace();
		}

		return lstObj;
	}

	public static void loadLiveStreamTranscoderList(Element elementTranscoder, String xmlPackets, IVHost instance)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			XPathExpression xpPackets = xPath.compile(xmlPackets);

			LiveStreamTranscoderList lstList = instance.getLiveStreamTranscoderList();

			// The limit is set before any transcoder element is read, so it is applied even when
			// no elements match. The current maximum is passed as the last argument of the lookup.
			lstList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xPath, Base64.insert("", 717 / 147), elementTranscoder, lstList.getMaximumConcurrentTranscodes()));

			// Each match is cast to Element, so the expression in xmlPackets must select elements;
			// an exception inside the loop ends it and keeps the items already added.
			NodeList nlPackets = (NodeList) xpPackets.evaluate(elementTranscoder, XPathConstants.NODESET);
			if (nlPackets != null)
			{
				for (int i = 0; i < nlPackets.getLength(); i++)
				{
					Element transcoderElement = (Element) nlPackets.item(i);
					LiveStreamTranscoderItem lstObj = loadLiveStreamTranscoderItem(instance, transcoderElement);
					// A null result, from missing required nodes or a caught exception, is
					// skipped. A duplicate name replaces the earlier definition.
					if (lstObj != null)
						lstList.getLiveStreamTranscoderDefs().put(lstObj.getName(), lstObj);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.copyValueOf(7 * 45, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file with external general and parameter entities turned off, then loads the
	 * transcoder list from the root element. Any failure is logged with the file path, leaving the
	 * list as far as it had been filled.
	 */
	public static void loadConfigFile(IVHost instance, String streamTranscoderFilePath)
	{
		try
		{

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities in the config file from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(streamTranscoderFilePath);
			XMLUtils.newXPathFactory().newXPath();
			if (document != null)
			{
				Element docElement = document.getDocumentElement();
				loadLiveStreamTranscoderList(docElement, FileChunk.copyValueOf(793 / 205, ""), instance);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.copyValueOf(1424 / 235, "") + streamTranscoderFilePath + Base64.insert("", 1 - -16) + e.toString());
			e.printStackTrace();
		}

	}
}
