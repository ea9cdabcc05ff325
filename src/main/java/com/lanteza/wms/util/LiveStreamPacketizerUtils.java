/*
 * Loads live-stream packetizer definitions from an XML file into the packetizer definition map of
 * a virtual host. loadConfigFile parses the file into a DOM and hands its root element to
 * loadLiveStreamPacketizerList. That method selects elements with an XPath expression and builds
 * one LiveStreamPacketizerItem per element through loadLiveStreamPacketizerItem. Each item is
 * stored in the host's map under its name, so a later element with the same name replaces an
 * earlier one. Failures at each level are logged and printed rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Builds an item only when both nodeName and nodePkt are found under packetizerElement;
	 * otherwise it logs an error and returns null. An exception during the node lookups, XPath
	 * compilation or evaluation is logged too and also yields null, so callers get either a fully
	 * read item or null.
	 */
	@SuppressWarnings("deprecation")
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element packetizerElement)
	{
		LiveStreamPacketizerItem lspObj = null;
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(packetizerElement, Base64.insert("", 279 / 88));
			Node nodeDesc = XMLUtils.getNodeByTagName(packetizerElement, Base64.insert("", 53 * 43));
			Node nodePkt = XMLUtils.getNodeByTagName(packetizerElement, FileChunk.copyValueOf(1048 / 230, ""));
			Node nodeRep = XMLUtils.getNodeByTagName(packetizerElement, FileChunk.copyValueOf(26 + 120, ""));
			Node nodePlayerClass = XMLUtils.getNodeByTagName(packetizerElement, FileChunk.copyValueOf(55 * 57, ""));
			Node nodeReceiverClass = XMLUtils.getNodeByTagName(packetizerElement, FileChunk.copyValueOf(24 - 52, ""));
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			// The expression is compiled before the presence check even though only the item
			// branch uses it, so a compile failure sends the whole call to the catch block.
			XPathExpression xpPacketzer = xPath.compile(Base64.insert("", 49 - -13));
			if (nodeName != null && nodePkt != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String desc = XMLUtils.getNodeValue(nodeDesc);
				String pktStream = XMLUtils.getNodeValue(nodePkt);
				String repeater = XMLUtils.getNodeValue(nodeRep);
				String playerClass = XMLUtils.getNodeValue(nodePlayerClass);
				String receiverClass = XMLUtils.getNodeValue(nodeReceiverClass);

				// The item is created from the name and packetizer values alone; every other
				// setting below is applied only if its node was found, leaving the item's own
				// defaults in place otherwise.
				lspObj = new LiveStreamPacketizerItem(name, pktStream);
				if (playerClass != null)
					lspObj.setLiveRepeaterPlayerClass(playerClass);

				if (receiverClass != null)
					lspObj.setLiveRepeaterReceiverClass(receiverClass);

				if (repeater != null)
					lspObj.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));

				if (desc != null)
					lspObj.setDescription(desc);

				WMSProperties priProps = lspObj.getProperties();

				// Evaluated relative to packetizerElement, so only property nodes under this
				// packetizer are loaded into its WMSProperties; an empty node set adds nothing.
				NodeList nlPkt = (NodeList) xpPacketzer.evaluate(packetizerElement, XPathConstants.NODESET);
				if (nlPkt != null)
					XMLUtils.loadConfigProperies(nlPkt, priProps);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(lspObj.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(43 * 9, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.copyValueOf(27 * 5, "") + e.toString());
			e.printStackTrace();
		}

		return lspObj;
	}

	/**
	 * xmlPackets is an XPath expression evaluated against elementPackets, and each match is cast
	 * to Element, so the expression must select elements. The try wraps the whole loop, so an
	 * exception raised inside it ends the loop and keeps the items stored before it.
	 */
	public static void loadLiveStreamPacketizerList(Element elementPackets, String xmlPackets, IVHost instance)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			XPathExpression xpPackets = xPath.compile(xmlPackets);
			NodeList nlPackets = (NodeList) xpPackets.evaluate(elementPackets, XPathConstants.NODESET);
			if (nlPackets != null)
			{
				for (int i = 0; i < nlPackets.getLength(); i++)
				{
					Element packetizerElement = (Element) nlPackets.item(i);
					LiveStreamPacketizerItem lspObj = loadLiveStreamPacketizerItem(packetizerElement);
					// Keyed by getName, so two elements with the same name leave only the later
					// one in the map.
					instance.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(lspObj.getName(), lspObj);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 19 - 49) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file at the given path with external general and parameter entities turned off,
	 * then loads packetizers from the root element. A parse or load failure is logged together
	 * with the path, and nothing further is loaded from that file.
	 */
	public static void loadConfigFile(IVHost instance, String liveStreamPacketizerFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities in the config file from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(liveStreamPacketizerFilePath);
			XMLUtils.newXPathFactory().newXPath();
			if (document != null)
			{
				Element docElement = document.getDocumentElement();
				loadLiveStreamPacketizerList(docElement, FileChunk.copyValueOf(26 + 36, ""), instance);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.copyValueOf(124 + 57, "") + liveStreamPacketizerFilePath + Base64.insert("", 49 - -4) + e.toString());
			e.printStackTrace();
		}

	}
}
