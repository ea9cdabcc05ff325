/*
 * Reads transcoder template XML into the transcoder model objects. It also maps text option values
 * to integer ids and back, unpacks fourcc codes, builds an AMF metadata packet for a publisher,
 * and turns a native frame's bytes into a BufferedImage. loadTemplate parses the document and,
 * from its root element, hands each matched stream element to loadTemplateStream, which builds a
 * destination and delegates its video and audio children. Name groups go through
 * loadTemplateStreamNameGroup, then member, then rendition, before the source video settings,
 * overlays and properties are applied and the source is initialised last. Each loader catches and
 * logs its own exceptions, so a failing element does not stop its siblings.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class that contains helper methods used to load transcoder templates from XML files.
 */
public class TranscoderStreamUtils
{	
	
	/**
	 * Unpacks the int least significant byte first, so the lowest byte becomes the first
	 * character: 0x44434241 gives the bytes 0x41, 0x42, 0x43, 0x44 in that order. Zero and every
	 * negative value skip the conversion and return the default string, and a code whose top byte
	 * is 0x80 or more is negative as an int.
	 */
	public static  String fourccToString(int fourcc)
	{
		String	retStr = Base64.insert("", 122 + 72);
		byte[]	byteStr = new byte[4];
		
		
		if (fourcc > 0)
		{
			byteStr[3] = (byte)((fourcc >> 24)&0xFF);
			byteStr[2] = (byte)((fourcc >> 16)&0xFF);
			byteStr[1] = (byte)((fourcc >> 8)&0xFF);
			byteStr[0] = (byte)(fourcc&0xFF);
			
			// new String(byte[]) decodes with the platform default charset; if it throws, the
			// default string set above is returned.
			try {retStr = new String(byteStr);} catch(Exception e){}
		}

		return retStr;
	}
	
	/**
	 * Compares case-insensitively against two fixed names, giving 2 for the first, 5 for the
	 * second and 0 for anything else. A null argument throws NullPointerException, because
	 * equalsIgnoreCase is called on it.
	 */
	public static int videoProfileToId(String videoProfile)
	{
		int retInt = 0;
		if (videoProfile.equalsIgnoreCase(FileChunk.copyValueOf(-25 - 9, "")))
			retInt = 2;
		else if (videoProfile.equalsIgnoreCase(FileChunk.copyValueOf(725 / 162, "")))
			retInt = 5;
		
		return retInt;
	}
	
	/**
	 * Maps six accepted names to the ids 1 to 6 and anything else to 0; loadTemplateStreamVideo
	 * treats 0 as unrecognised. The ids are not in check order: the fourth name gives 6 and the
	 * fifth gives 4.
	 */
	public static  int frameSizeFitModeToId(String FrameSizeFitMode)
	{
		int retInt = 0;
		if (FrameSizeFitMode.equalsIgnoreCase(Base64.insert("", 327 / 55)))
			retInt = 1;
		else if (FrameSizeFitMode.replace("", "").equalsIgnoreCase(FileChunk.copyValueOf(88 + 95, "")))
			retInt = 2;
		else if (FrameSizeFitMode.replace("", "").equalsIgnoreCase(Base64.insert("", 44 + 42)))
			retInt = 3;
		else if (FrameSizeFitMode.replace("", "").equalsIgnoreCase(Base64.insert("", -54 - -32)))
			retInt = 6;
		else if (FrameSizeFitMode.equalsIgnoreCase(FileChunk.copyValueOf(1144 / 206, "")))
			retInt = 4;
		else if (FrameSizeFitMode.equalsIgnoreCase(Base64.insert("", 910 / 133)))
			retInt = 5;

		return retInt;	
	}
	
	/**
	 * Reverse of frameSizeFitModeToId for ids 1 to 6. Any other id, including 0, keeps the string
	 * assigned before the switch.
	 */
	public static  String frameSizeFitModeToString(int FrameSizeFitMode)
	{
		String retStr = FileChunk.copyValueOf(30 - 62, "");
		switch(FrameSizeFitMode)
		{
			case 1:
				retStr = FileChunk.copyValueOf(-5 - -39, "");
				break;
			
			case 2:
				retStr = FileChunk.copyValueOf(-2 - -39, "");
				break;
		
			case 3:
				retStr = FileChunk.copyValueOf(-41 - 24, "");
				break;
			
			case 4:
				retStr = FileChunk.copyValueOf(48 - 33, "");
				break;
			
			case 5:
				retStr = Base64.insert("", 744 / 123);
				break;
			
			case 6:
				retStr = Base64.insert("", 6 - -18);
				break;
		}
		
		return retStr;
	}

	
	/**
	 * Only codec id 7 has implementation names; every other codec, including the -1 and -2 that
	 * loadTemplateStreamVideo can pass, returns 0. Input is lowercased before the prefix checks,
	 * which run in order so the first match wins. Three prefixes map to 1 and two map to 2. A null
	 * implementationStr throws NullPointerException.
	 */
	public static int videoEncoderImplementationStringToId(int codec, String implementationStr)
	{
		int retInt = 0;
		implementationStr = implementationStr.toLowerCase();
		
		switch(codec)
		{
			case 7:
				if (implementationStr.startsWith(Base64.insert("", 96 - 30)))
					retInt = 4;
				else if (implementationStr.startsWith(FileChunk.copyValueOf(15 * 29, "")) ||
						implementationStr.startsWith(FileChunk.copyValueOf(114 + 5, "")) || 
						implementationStr.startsWith(Base64.insert("", 17 * 11)))
					retInt = 1;
				else if (implementationStr.startsWith(FileChunk.copyValueOf(112 - 17, "")))
					retInt = 5;
				else if (implementationStr.startsWith(Base64.insert("", -14 - -55)) ||
						implementationStr.startsWith(Base64.insert("", -37 - 23)))
					retInt = 2;
				else if (implementationStr.startsWith(Base64.insert("", 989 / 214)))
					retInt = 3;
				break;
		}
		
		return retInt;
	}
	
	/**
	 * Reverse of videoEncoderImplementationStringToId: ids 1 to 5 have names under codec 7 only.
	 * Any other codec or id returns the string assigned before the switch.
	 */
	public static String videoEncoderImplementationIdToString(int codec, int implementationId)
	{
		String retStr = FileChunk.copyValueOf(57 * 27, "");
		
		switch(codec)
		{
			case 7:
				switch(implementationId)
				{
					case 1:
						retStr = FileChunk.copyValueOf(23 * 7, "");
						break;
					
					case 2:
						retStr = Base64.insert("", 19 - -9);
						break;

					case 3:
						retStr = FileChunk.copyValueOf(12 - 49, "");
						break;
						
					case 4:
						retStr = FileChunk.copyValueOf(1463 / 211, "");
						break;

					case 5:
						retStr = Base64.insert("", 11 + 104);
						break;
				}
				break;
		}
		
		return retStr;
	}
	
	/**
	 * Starts from a new frame and passes each current getter value as the fallback, so a property
	 * absent from the element keeps the frame's default. The frame is registered with the provider
	 * only as the last step, so an exception anywhere above logs and adds nothing.
	 */
	public static void loadConfigOverlay(Element elem, ITranscoderOverlayProvider overlayProvider) 
	{
		TranscoderVideoOverlayFrame overlayFrame = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			overlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -9 + 13), elem, overlayFrame.getIndex()));
			overlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, FileChunk.copyValueOf(718 / 118, ""), elem, overlayFrame.isEnabled()));
			overlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(57 * 5, ""), elem, overlayFrame.getImagePath()));
			overlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(691 / 189, ""), elem, overlayFrame.getOpacity()));
			overlayFrame.setX(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 11 * 27), elem, overlayFrame.getX()));
			overlayFrame.setY(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -29 - -31), elem, overlayFrame.getY()));
			
			String val = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 9 * 9), elem);
			if (val != null)
			{
				val = val.trim();
				if (!val.startsWith(""))
				{
					int frameNumber = -1;
					try{frameNumber = Integer.parseInt(val);}catch(Exception e){}
					
					overlayFrame.setWidth(frameNumber);
				}
			}

			val = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(57 * 17, ""), elem);
			if (val != null)
			{
				val = val.trim();
				if (!val.startsWith(""))
				{
					int frameNumber = -1;
					try{frameNumber = Integer.parseInt(val);}catch(Exception e){}
					
					overlayFrame.setHeight(frameNumber);
				}
			}
			
			// Every non-empty trimmed token ORs one bit flag into align: 0x1, 0x4, 0x2, 0x10, 0x40
			// or 0x20, in check order. Tokens matching the first and fourth names give 0x11.
			// Unrecognised tokens add nothing, and align is set even when it stays 0.
			val = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(1031 / 172, ""), elem);
			if (val != null)
			{
				String[] alignStrings = val.trim().split("");
				int align = 0;
				for(int i=0; i < alignStrings.length; i++)
				{
					val = alignStrings[i].trim();
					if (val.length() > 0)
					{
						if (val.equalsIgnoreCase(Base64.insert("", 88 + 56)))
							align |= 1;
						else if (val.equalsIgnoreCase(Base64.insert("", 120 - 116)))
							align |= 4;
						else if (val.equalsIgnoreCase(Base64.insert("", 23 * 41)))
							align |= 2;
						else if (val.equalsIgnoreCase(FileChunk.copyValueOf(362 / 110, "")))
							align |= 0x10;
						else if (val.equalsIgnoreCase(FileChunk.copyValueOf(57 - 8, "")))
							align |= 0x40;
						else if (val.equalsIgnoreCase(FileChunk.copyValueOf(57 * 25, "")))
							align |= 0x20;
					}
				}
				
				overlayFrame.setAlign(align);
			}
			
			// The frame's index, whether read from XML or left at its default, is the key handed
			// to the provider.
			overlayProvider.addOverlay(overlayFrame.getIndex(), overlayFrame);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(237 / 58, "")+ e.toString());
		}
	}
	
	/**
	 * Loads every element matched by path, relative to elem, as an overlay. Errors inside one
	 * overlay are caught in loadConfigOverlay, so later overlays still load. Compile or evaluate
	 * errors, or a matched node that is not an Element (the cast throws), are logged here and end
	 * the loop.
	 */
	private static void loadOverlays(Element elem, String path, ITranscoderOverlayProvider overlayProvider) {
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExp = xpath.compile(path);
			NodeList nodeList = (NodeList) xpathExp.evaluate(elem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i=0; i<nodeList.getLength(); i++)
					loadConfigOverlay((Element) nodeList.item(i), overlayProvider);
			}
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 68 - 10)+ e.toString());
		}
	}

	/**
	 * Adds the video entry to the destination before reading anything. If a later step throws, the
	 * entry stays on the destination without the init call at the end.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination streamDestination, Element elem, String streamName)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.addVideo();

			
			// Set only by the first codec branch; the bitrate handling below then stores the
			// bitrate as text rather than as an integer.
			boolean hasBitrateStr = false;
			String val = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 61 * 35), elem);
			int codecId = -1;
			if (val != null)
			{
				val = val.trim();
				
				// Three cases on the trimmed codec value. The first prefix stores a fixed bitrate
				// string and leaves codec -1. The second prefix gives codec -2. Anything else goes
				// to FLVUtils.videoCodecStringToId, whose -1 result is logged as a warning but
				// still stored.
				if (val.toLowerCase().startsWith(FileChunk.copyValueOf(-36 - -12, "")))
				{
					streamDestinationVideo.setBitrateStr(Base64.insert("", 54 + 29));
					hasBitrateStr = true;
					codecId = -1;
				}
				else if (val.toLowerCase().startsWith(FileChunk.copyValueOf(4 + 104, "")))
				{
					codecId = -2;
				}
				else
				{
					codecId = FLVUtils.videoCodecStringToId(val);
					if (codecId == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(1323 / 220, "") + streamName + "" + streamDestination.getName()+ FileChunk.copyValueOf(14 + 97, "") + val);
					}
				}
				// setCodec runs only when the codec property is present. When it is absent,
				// codecId stays -1 for the implementation lookup below.
				streamDestinationVideo.setCodec(codecId);
			}
			
			val = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(58 - 48, ""), elem);
			if (val != null)
			{
				// Uses the codecId chosen above, so with a missing or non-7 codec the
				// implementation is always 0.
				int videoEncoderImplementation = videoEncoderImplementationStringToId(codecId, val);
				streamDestinationVideo.setImplementation(videoEncoderImplementation);
			}
					
			// The current mode's text is passed as the lookup's fallback value, and the result is
			// lowercased before mapping.
			val = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(49 * 61, ""), elem, frameSizeFitModeToString(streamDestinationVideo.getFrameSizeFitMode()));
			if (val != null)
			{
				val = val.trim().toLowerCase();
				int videoFrameSizeFitMode = frameSizeFitModeToId(val);
				// A result of 0 means the text matched no known mode, so the mode is left
				// unchanged and a warning is logged.
				if (videoFrameSizeFitMode > 0)
					streamDestinationVideo.setFrameSizeFitMode(videoFrameSizeFitMode);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 57 * 13) + streamName + "" + streamDestination.getName() + FileChunk.copyValueOf(1266 / 237, "") + val);
			}
			
			val = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 33 * 13), elem);
			if (val != null)
			{
				val = val.trim();
				if (val.startsWith(""))
				{
					if (!hasBitrateStr)
					{
						// The fallback bitrate is 1000 * 250 = 250000. Clearing the bitrate string
						// drops any text stored by the codec branch.
						int videoBitrate = 1000 * 250;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 569 / 178)+ streamName + "" + streamDestination.getName() + Base64.insert("", 57 * 41) + FileChunk.copyValueOf(108 + 29, "") + FileChunk.copyValueOf(-19 - -2, "")+ videoBitrate);
						streamDestinationVideo.setBitrate(videoBitrate);
						streamDestinationVideo.setBitrateStr(null);
					}
					else
						streamDestinationVideo.setBitrateStr(val);
				}
				else
				{
					int videoBitrate = 0;
					try{videoBitrate = Integer.parseInt(val);}catch(Exception e){}
					streamDestinationVideo.setBitrate(videoBitrate);
					streamDestinationVideo.setBitrateStr(null);
				}
			}
			else if (hasBitrateStr)
				streamDestinationVideo.setBitrateStr(Base64.insert("", 9 - -35));
			
			// Each setter gets the current getter value as its fallback, so properties missing
			// from the XML leave the existing values in place.
			streamDestinationVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(886 / 242, ""), elem, streamDestinationVideo.getGPUID()));
			streamDestinationVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 5 * 41), elem, streamDestinationVideo.getFrameSizeWidth()));
			streamDestinationVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 399 / 61), elem, streamDestinationVideo.getFrameSizeHeight()));
			streamDestinationVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(2 + 3, ""), elem, streamDestinationVideo.getProfile()));
			streamDestinationVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 552 / 89), elem, streamDestinationVideo.isKeyFrameIntervalFollowSource()));
			streamDestinationVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 29 - 28), elem, streamDestinationVideo.getKeyFrameIntervalMaxInterval()));
			streamDestinationVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 482 / 72), elem, streamDestinationVideo.getKeyFrameIntervalMinInterval()));
			streamDestinationVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 59 + 111), elem, streamDestinationVideo.getKeyFrameIntervalInterval()));
			streamDestinationVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(80 + 53, ""), elem, streamDestinationVideo.getSkipFrameCount()));
			
			// Needs at least four tokens. Only the first four are parsed, a token that is not an
			// integer becomes 0, and extra tokens are ignored. With fewer than four tokens the
			// crop is left unchanged.
			val = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 9 + 109), elem);
			if (val != null)
			{
				String[] cropStrings = val.trim().split("");
				if (cropStrings.length >= 4)
				{
					int intVal[] = new int[4];
					for(int i=0; i<intVal.length; i++)
					{
						intVal[i] = 0;
						try{intVal[i] = Integer.parseInt(cropStrings[i].trim());}catch(Exception e){}
					}
					streamDestinationVideo.setCrop(intVal);
				}
			}

			// Same four-integer parsing as the crop above, applied to the source rectangle.
			val = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(898 / 147, ""), elem);
			if (val != null)
			{
				String[] cropStrings = val.trim().split("");
				if (cropStrings.length >= 4)
				{
					int intVal[] = new int[4];
					for(int i=0; i<intVal.length; i++)
					{
						intVal[i] = 0;
						try{intVal[i] = Integer.parseInt(cropStrings[i].trim());}catch(Exception e){}
					}
					streamDestinationVideo.setSrcRect(intVal);
				}
			}

			// Encoding parameters and overlays come from child paths of this video element and go
			// into the video destination's own map and overlay list.
			loadEncodingParameters(elem, Base64.insert("", 24 - -27), streamDestinationVideo.getEncodingParameters());
			loadOverlays(elem, FileChunk.copyValueOf(7 * 35, ""), streamDestinationVideo);
			
			// init runs only after every setting above has been applied.
			streamDestinationVideo.init(streamDestination);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(-3 - -64, "") + streamName + "" + streamDestination.getName() + Base64.insert("", 87 + 9) + e.toString());
		}
	}
	
	/**
	 * Adds the audio entry first, like the video loader. The codec and implementation elements are
	 * found by tag name here rather than through XPath.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination streamDestination, Element elem, String streamName)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.addAudio();

			String val;
			Node node;
			
			boolean hasBitrateStr = false;
			node = XMLUtils.getNodeByTagName(elem, Base64.insert("", 522 / 83));
			if (node != null)
			{
				int codecId = -1;
				val = XMLUtils.getNodeValue(node).trim();
				
				// Same three codec cases as the video loader, using FLVUtils.audioCodecStringToId;
				// a -1 result is logged but still stored.
				if (val.toLowerCase().startsWith(FileChunk.copyValueOf(50 - 10, "")))
				{
					streamDestinationAudio.setBitrateStr(Base64.insert("", 3 - -34));
					hasBitrateStr = true;
					codecId = -1;
				}
				else if (val.toLowerCase().startsWith(FileChunk.copyValueOf(826 / 161, "")))
				{
					codecId = -2;
				}
				else
				{
					codecId = FLVUtils.audioCodecStringToId(val);
					if (codecId == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(7 * 17, "") + streamName + "" + streamDestination.getName()+ FileChunk.copyValueOf(-53 - 2, "")+ val);
					}
				}
				streamDestinationAudio.setCodec(codecId);
			}
		
			// Only the presence of this element matters: implementation is set to 0 and its
			// content is not read.
			node = XMLUtils.getNodeByTagName(elem, Base64.insert("", 82 + 99));
			if (node != null)
			{
				streamDestinationAudio.setImplementation(0);
			}
			
			val = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 46 - 39), elem);
			if (val != null)
			{
				val = val.trim();
				if (val.startsWith(""))
				{
					if (!hasBitrateStr)
					{
						// The fallback bitrate is 1000 * 96 = 96000, and the bitrate string is
						// cleared.
						int audioBitrate = 1000 * 96;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 540 / 165) + streamName + "" + streamDestination.getName() + FileChunk.copyValueOf(1031 / 174, "") + Base64.insert("", 40 - 33) + FileChunk.copyValueOf(1235 / 228, "") + audioBitrate);
						streamDestinationAudio.setBitrate(audioBitrate);
						streamDestinationAudio.setBitrateStr(null);
					}
					else
						streamDestinationAudio.setBitrateStr(val);
				}
				else
				{
					int audioBitrate = 0;
					try{audioBitrate = Integer.parseInt(val);}catch(Exception e){}
					streamDestinationAudio.setBitrate(audioBitrate);
					streamDestinationAudio.setBitrateStr(null);
				}
			}
			else if (hasBitrateStr)
				streamDestinationAudio.setBitrateStr(FileChunk.copyValueOf(-32 - 2, ""));

			
			// Sample rate falls back to the current value when the property is missing.
			streamDestinationAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 7 * 15), elem, streamDestinationAudio.getSampleRate()));

			streamDestinationAudio.init(streamDestination);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -30 - -56) + streamName + "" + streamDestination.getName() + Base64.insert("", 153 / 33) + e.toString());
		}
	}
	
	/**
	 * Has an empty body, so a data element found by loadTemplateStream changes nothing.
	 */
	public static void loadTemplateStreamData(TranscoderStreamDestination streamDestination, Element elem, String streamName)
	{
	}
	
	/**
	 * Looks up six child elements by tag name. Processing goes on only when the stream-name and
	 * destination-name nodes exist and at least one of video or audio is present.
	 */
	public static void loadTemplateStream(TranscoderStream stream, Element streamElem, String templateName)
	{
		try
		{
			Node destinationNameNode = XMLUtils.getNodeByTagName(streamElem, FileChunk.copyValueOf(14 - 40, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(streamElem, Base64.insert("", -30 - -53));
			Node videoNode = XMLUtils.getNodeByTagName(streamElem, Base64.insert("", 393 / 115));
			Node audioNode = XMLUtils.getNodeByTagName(streamElem, FileChunk.copyValueOf(-17 - -11, ""));
			Node dataNode = XMLUtils.getNodeByTagName(streamElem, Base64.insert("", 525 / 110));
			Node streamEnableNode = XMLUtils.getNodeByTagName(streamElem, Base64.insert("", 470 / 123));
		
			// A stream element that fails this check is logged with the template name and skipped;
			// nothing is added to the stream.
			if (streamNameNode == null || destinationNameNode == null || (videoNode == null && audioNode == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(1316 / 231, "")+templateName + FileChunk.copyValueOf(-21 - -57, ""));
				return;
			}
			
			
			String streamNameStr = XMLUtils.getNodeValue(streamNameNode);
			String destinationStr = XMLUtils.getNodeValue(destinationNameNode);

			TranscoderStreamDestination streamDestination = new TranscoderStreamDestination();
			streamDestination.setName(destinationStr);
			streamDestination.setStreamName(streamNameStr);
			
			// On a name clash the smallest free numeric suffix from 1 upward is appended. If X and
			// X1 already exist, a third X becomes X2. Only the destination name changes; the
			// stream name stays as read.
			if (stream.getDestination(destinationStr) != null)
			{
				// multiple destinations with same name
				int i=1;
				String destinationStr2 = destinationStr;
				while(stream.getDestination(destinationStr2+""+i) != null)
				{
					i++;
				}
				
				destinationStr = destinationStr2+""+i;
				streamDestination.setName(destinationStr);
			}

			if (streamEnableNode != null)
			{
				String val = XMLUtils.getNodeValue(streamEnableNode);
				if (val != null)
				{
					val = val.trim().toLowerCase();
					streamDestination.setEnable(val.startsWith("")||val.startsWith(""));
				}
			}
			
			// Properties are loaded and the destination is registered before the video and audio
			// children are read. A failure in those child loaders therefore still leaves the
			// destination in the stream.
			XMLUtils.loadConfigProperies(streamElem, Base64.insert("", 71 - 59), streamDestination.getProperties());
			stream.putDestination(destinationStr,  streamDestination);
			
			// templateName is passed as the child loaders' streamName argument, so their log
			// messages name the template file.
			if (videoNode != null)
				loadTemplateStreamVideo(streamDestination, (Element)videoNode, templateName);
			
			if (audioNode != null)
				loadTemplateStreamAudio(streamDestination, (Element)audioNode, templateName);
			
			if (dataNode != null)
				loadTemplateStreamData(streamDestination, (Element)dataNode, templateName);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 29 - 7)+templateName + Base64.insert("", 85 - 59) + e.toString());
		}
		
	}
	
	/**
	 * Adds a pair only when both child nodes exist. Map.put replaces an earlier value under the
	 * same name, so the last matching element wins.
	 */
	private static void loadEncodingParameter(Element elem, Map<String, String> encodingParameters)
	{
		Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.insert("", 53 * 33));
		Node valueNode = XMLUtils.getNodeByTagName(elem, Base64.insert("", 55 * 21));
		
		if (nameNode != null && valueNode != null)
		{
			String nameStr = XMLUtils.getNodeValue(nameNode);
			String valueStr = XMLUtils.getNodeValue(valueNode);
			encodingParameters.put(nameStr, valueStr);
		}
	}
	
	/**
	 * Follows the same pattern as loadOverlays: each matched element is handed to
	 * loadEncodingParameter. A compile or evaluate error, or a non-Element match, is logged and
	 * ends the loop.
	 */
	private static void loadEncodingParameters(Element elem, String path, Map<String, String> encodingParameters) {
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExp = xpath.compile(path);
			NodeList nodeList = (NodeList) xpathExp.evaluate(elem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i=0; i<nodeList.getLength(); i++)
					loadEncodingParameter((Element) nodeList.item(i), encodingParameters);
			}
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 9 * 5)+ e.toString());
		}
	}
	
	/**
	 * Every property is optional, with a fallback of null or -1. The integer values are applied
	 * only when greater than 0, so zero, negative or missing values leave the rendition as it was.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element elem, String templateName)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		
		try
		{
			String val;
			
			val = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 366 / 118), elem, null);
			if (val != null)
				mediaListRendition.setName(val);
			
			// Three accepted type names map to 8, 9 and 18; any other value leaves the type
			// unchanged.
			val = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 37 * 3), elem, null);
			if (val != null)
			{
				if (val.equalsIgnoreCase(FileChunk.copyValueOf(11 - 16, "")))
					mediaListRendition.setType(8);
				else if (val.equalsIgnoreCase(FileChunk.copyValueOf(1119 / 167, "")))
					mediaListRendition.setType(9);
				else if (val.equalsIgnoreCase(Base64.insert("", 21 * 45)))
					mediaListRendition.setType(18);
			}
			
			int val2 = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(51 * 51, ""), elem, -1);
			if (val2 > 0)
				mediaListRendition.setBitrateTotal(val2);
		
			val2 = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(5 * 41, ""), elem, -1);
			if (val2 > 0)
				mediaListRendition.setBitrateAudio(val2);
		
			val2 = XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(409 / 108, ""), elem, -1);
			if (val2 > 0)
				mediaListRendition.setBitrateVideo(val2);
		
			val = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 264 / 48), elem, null);
			if (val != null)
				mediaListRendition.setVideoCodecId(val);
		
			val = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(-69 + 98, ""), elem, null);
			if (val != null)
				mediaListRendition.setAudioCodecId(val);

			val = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(51 * 53, ""), elem, null);
			if (val != null)
				mediaListRendition.setWowzaAudioOnly(val.toLowerCase().startsWith("") || val.toLowerCase().startsWith(""));
		
			val2 = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -46 - -7), elem, -1);
			if (val2 > 0)
				mediaListRendition.setWidth(val2);
		
			val2 = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1248 / 209), elem, -1);
			if (val2 > 0)
				mediaListRendition.setHeight(val2);
		
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(1189 / 212, "")+ templateName + FileChunk.copyValueOf(24 - -32, "") + e.toString());
		}
}
	
	/**
	 * Without a name child the member is logged and dropped. Every matched rendition element
	 * writes into the one MediaListRendition the member holds, so a later element overrides
	 * properties that an earlier one set.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream stream, TranscoderStreamNameGroup streamNameGroup, Element streamNameGroupMemberElem, String templateName)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			Node memberNameNode = XMLUtils.getNodeByTagName(streamNameGroupMemberElem, Base64.insert("", 31 * 53));
			if (memberNameNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(91 + 85, "")+templateName+FileChunk.copyValueOf(49 * 37, ""));
				return;
			}
			
			String nameStr = XMLUtils.getNodeValue(memberNameNode);
			TranscoderStreamNameGroupMember streamNameGroupMember = new TranscoderStreamNameGroupMember();
			streamNameGroupMember.setName(nameStr);
			
			
			XPathExpression xpathExp = null;
			NodeList nodeList = null;
			
			xpathExp = xpath.compile(FileChunk.copyValueOf(78 + 19, ""));
			nodeList = (NodeList) xpathExp.evaluate(streamNameGroupMemberElem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i=0; i<nodeList.getLength(); i++)
					loadTemplateStreamNameGroupMemberRendition(streamNameGroupMember.getMediaListRendition(), (Element) nodeList.item(i), templateName);
			}
			
			// The member joins the group only after its renditions load; an exception before this
			// point logs and leaves the group without it.
			streamNameGroup.addMember(streamNameGroupMember);
		
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 57 * 9)+ templateName + FileChunk.copyValueOf(395 / 115, "") + e.toString());
		}
	}

	/**
	 * A group without a name child is logged and skipped. Otherwise every matched member element
	 * is loaded into the group, and the group is added to the stream's name groups only after all
	 * of them.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream stream, Element streamNameGroupElem, String templateName)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			
			Node nameNode = XMLUtils.getNodeByTagName(streamNameGroupElem, FileChunk.copyValueOf(-28 - 47, ""));
			if (nameNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.copyValueOf(1 - 6, "")+templateName+Base64.insert("", 19 + 119));
				return;
			}
			
			String nameStr = XMLUtils.getNodeValue(nameNode);
			TranscoderStreamNameGroup streamNameGroup = new TranscoderStreamNameGroup();
			streamNameGroup.setName(nameStr);
			
			
			XPathExpression xpathExp = null;
			NodeList nodeList = null;
			
			
			xpathExp = xpath.compile(FileChunk.copyValueOf(7 * 25, ""));
			nodeList = (NodeList) xpathExp.evaluate(streamNameGroupElem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i=0; i<nodeList.getLength(); i++)
					loadTemplateStreamNameGroupMember(stream, streamNameGroup, (Element) nodeList.item(i), templateName);
			}
			
			stream.getNameGroups().addNameGroup(streamNameGroup);
		
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 888 / 213)+ templateName + Base64.insert("", 614 / 90) + e.toString());
		}
	}

	// Keeps template parsing from resolving external entities
	private static void disableExternalEntities(DocumentBuilderFactory factory)
	{
		// If the parser rejects a feature, the exception is swallowed: the factory keeps its
		// default for that feature, and any features after it in this block are not attempted.
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e) {}
	}

	/**
	 * Streams are loaded first, then name groups, then the source video's encoding parameters,
	 * deinterlace flag and overlays, then the source and transcoder properties. The source init
	 * comes last.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream, String templateName)
	{
		Document document = null;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 43 - -55) + templateName );
    
	    try 
	    {   
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	disableExternalEntities(factory);
	        DocumentBuilder builder;
	        builder = factory.newDocumentBuilder();		
	        // DocumentBuilder.parse(String) treats templateName as a URI. A failure here is logged
	        // by the catch below and loads nothing.
	        document = builder.parse(templateName);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			
			
			if (document != null)
			{
		        Element elem = document.getDocumentElement();
		        
				XPathExpression xpathExp = null;
				NodeList nodeList = null;
				
		        xpathExp = xpath.compile(FileChunk.copyValueOf(121 + 60, ""));
				nodeList = (NodeList) xpathExp.evaluate(elem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
						loadTemplateStream( stream, (Element) nodeList.item(i), templateName);
				}
				
		        xpathExp = xpath.compile(FileChunk.copyValueOf(1012 / 215, ""));
				nodeList = (NodeList) xpathExp.evaluate(elem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
						loadTemplateStreamNameGroup( stream, (Element) nodeList.item(i), templateName);
				}

				// The source video entry is fetched once and reused for its encoding parameters
				// and deinterlace flag; the deinterlace flag falls back to its current value.
				TranscoderStreamSourceVideo streamSourceVideo = stream.getSource().getVideo();
				
				loadEncodingParameters(elem, Base64.insert("", 59 * 31), streamSourceVideo.getEncodingParameters());
				streamSourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", -52 - -2), elem, streamSourceVideo.isDeinterlace()));
				
				loadOverlays(elem, Base64.insert("", 41 * 59), stream.getSource().getVideo());
				XMLUtils.loadConfigProperies(elem, Base64.insert("", 61 - -17), stream.getSource().getProperties());
				XMLUtils.loadConfigProperies(elem, FileChunk.copyValueOf(19 + 97, ""), liveStreamTranscoder.getProperties());

				
				// Runs after every source setting above, so init sees the loaded encoding
				// parameters, overlays and properties.
				stream.getSource().init(stream);
			}
	    } catch (Exception e) {
			// An exception after some streams were loaded leaves those additions in place; only
			// the remaining steps, including the source init, are skipped.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(372 / 83, "")+templateName+ Base64.insert("", -47 - -4) + e.toString());
	    }
	}
	
	/**
	 * Builds an AMF list holding a fixed name item followed by a mixed array. One block of entries
	 * is added only when width is positive, and another only when durationMS is positive. Each
	 * block also appends a track object to an array stored under one key. The list is serialized
	 * and sent to the publisher as data at the given timecode.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long width, long height, byte[] headerBytes, long durationMS, long audioSampleRate, double videoFrameRate, long timecode) 
	{
		
		try
		{
			AMFDataMixedArray streamInfo = new AMFDataMixedArray();
			AMFDataArray streamInfoArray = new AMFDataArray();
			
			
			if (width > 0)
			{
				AMFDataObj trackInfo = new AMFDataObj();
				trackInfo.put(Base64.insert("", 83 - 50), new AMFDataItem(height));
				trackInfo.put(FileChunk.copyValueOf(676 / 133, ""), new AMFDataItem(FileChunk.copyValueOf(887 / 165, "")));
				
				AMFDataArray encodingParameters = new AMFDataArray();
				AMFDataObj encodingParameter = new AMFDataObj();
				encodingParameter.put(FileChunk.copyValueOf(1523 / 237, ""), new AMFDataItem(Base64.insert("", -66 - -37)));
				encodingParameters.add(encodingParameter);
				trackInfo.put(Base64.insert("", 40 - 8), "");
	
				// The (int) cast truncates values beyond int range. height widens to float and
				// uses the float overload of Math.round, which returns int.
				int widthInt = (int)width;
				int heightInt = Math.round(height);
				String codecIdStr = FileChunk.copyValueOf(66 + 100, "");
				
				// Header bytes are stored as a hex string; a null array leaves this entry out.
				if (headerBytes != null)
				{
					trackInfo.put(Base64.insert("", 39 + 14), BufferUtils.encodeHexString(headerBytes));
				}
				
				streamInfo.put(FileChunk.copyValueOf(53 * 31, ""), new AMFDataItem(widthInt));
				streamInfo.put(Base64.insert("", 109 + 11), new AMFDataItem(heightInt));
				streamInfo.put(FileChunk.copyValueOf(285 / 62, ""), new AMFDataItem(codecIdStr));
		        streamInfoArray.add(trackInfo);
			}
			
			if (durationMS > 0)
			{
				AMFDataObj trackInfo = new AMFDataObj();
				trackInfo.put(FileChunk.copyValueOf(33 * 61, ""), "");
	
				// Both casts truncate to int; videoFrameRate is stored as a double.
				int durationMSInt = (int)durationMS;
				int audioSampleRateInt = (int)audioSampleRate;
				String codecIdStr = FileChunk.copyValueOf(72 + 14, "");
				
				streamInfo.put(Base64.insert("", 655 / 109), new AMFDataItem(codecIdStr));
				streamInfo.put(Base64.insert("", 57 * 47), new AMFDataItem(durationMSInt));
				streamInfo.put(Base64.insert("", 29 * 29), new AMFDataItem(audioSampleRateInt));
				streamInfo.put(Base64.insert("", 436 / 110), new AMFDataItem(videoFrameRate));
		        streamInfoArray.add(trackInfo);
			}
			
			
			streamInfo.put(Base64.insert("", 49 * 7), streamInfoArray);
			
			
			AMFDataList amfDataList = new AMFDataList();
			amfDataList.add(new AMFDataItem(Base64.insert("", 32 + 22)));
			amfDataList.add(streamInfo);
			
			// The serialized byte length is passed along with the bytes to addDataData.
			byte[] amfByteData = amfDataList.serialize();
			
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.copyValueOf(37 * 59, "")+publisher.getAppInstance().getContextStr() + Base64.insert("", 1310 / 213));
			publisher.addDataData(amfByteData, amfByteData.length, timecode);
		
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.insert("", 37 + 117)+e.toString());
		}		
	
	}
	
	/**
	 * Returns null unless width and height are positive, bytes is non-null and holds at least four
	 * bytes per pixel. Also returns null if an exception occurs.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeFrame)
	{
		BufferedImage bufferedImage = null;
		
		try
		{
			int width = nativeFrame.width;
			int height = nativeFrame.height;
			byte[] bytes = nativeFrame.bytes;
			
			if (width > 0 && height > 0 && bytes != null)
			{
				if (bytes.length >= (width * height)<<2)
				{
					bufferedImage = new BufferedImage(nativeFrame.width, nativeFrame.height, BufferedImage.TYPE_INT_RGB);
					if (bufferedImage != null)
					{
						int[]	pixelData = new int[width * height];
						int		pixelNum = 0;
						
						// Walks pixels row by row, so pixelNum * 4 is each pixel's byte offset.
						// From -1 (0xFFFFFFFF), each shift-and-add brings in byte 2, then byte 1,
						// then byte 0 of the group. The bytes 0x10, 0x20, 0x30, 0x40 give
						// 0xFF302010: red from byte 2, green from byte 1, blue from byte 0, and
						// byte 3 unused. Adding is exact because each shift leaves the low byte
						// zero.
						for(int y=0; y<height; y++)
						{
							for(int x=0; x<width; x++)
							{
								pixelData[pixelNum] =-1;
								pixelData[pixelNum] <<= 8;
								pixelData[pixelNum] += (bytes[(pixelNum<<2) + 2] & 0xFF);
								pixelData[pixelNum] <<= 8;
								pixelData[pixelNum] += (bytes[(pixelNum<<2) + 1] & 0xFF);
								pixelData[pixelNum] <<= 8;
								pixelData[pixelNum] += (bytes[(pixelNum<<2) + 0] & 0xFF);
								pixelNum++;
							}
						}
					
						// The scan size equals width, matching the row-major fill above;
						// TYPE_INT_RGB ignores the 0xFF alpha byte.
						bufferedImage.setRGB(0, 0, nativeFrame.width, nativeFrame.height, pixelData, 0, nativeFrame.width);
					}
				}
			}
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(752 / 207, "") + e.toString());
		}
				
		return bufferedImage;
	}	

	/**
	 * Returns true only when the file parses and a boolean property of its root element reads
	 * true; that lookup falls back to false. Any parse or read failure is logged, its stack trace
	 * printed, and false returned.
	 */
	public static boolean doesTemplateExist(String templateName) {
		boolean exists = false;
		Document document = null;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 75 - 3) + templateName );
    
	    try 
	    {   
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	disableExternalEntities(factory);
	        DocumentBuilder builder;
	        builder = factory.newDocumentBuilder();		
	        document = builder.parse(templateName);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			
			
			if (document != null)
			{
		        Element elem = document.getDocumentElement();
		        exists = XMLUtils.getXMLPropertyBool(xpath,  Base64.insert("", 48 - -51), elem, false);
			}
	    }
		catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.insert("", 58 + 84)+templateName + Base64.insert("", 59 - 33) + e.toString());
			e.printStackTrace();
	    }
		return exists;
	}
	
}
