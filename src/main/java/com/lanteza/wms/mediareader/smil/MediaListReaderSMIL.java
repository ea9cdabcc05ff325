/*
 * Loads a media list from an XML file through a random-access reader and turns it into a MediaList
 * of one segment holding renditions. init must run first: it creates the reader, builds the log
 * prefix and names the list. open, under the shared lock, closes any open reader, reopens it and,
 * on success, calls readMediaList. That method resets mediaList, reads the whole file into memory,
 * parses it and adds one rendition per accepted element. setProperties can change the reader class
 * and the size cap, and errorReported carries across calls so a run of failed opens logs one
 * warning.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default cap on the size of file readMediaList will load: 1048576 bytes, that is 1 MiB.
	 * setProperties may replace the per-instance copy in maxFileLength.
	 */
	public static final long MAXFILELENGTH = 1048576L;
	
	/**
	 * Reused across opens; readMediaList resets it before filling it, so it holds only what the
	 * latest read added.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Null until init creates it; getPath and open dereference it without a check, so init must
	 * come first.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Passed to the reader factory only inside init, so a value from setProperties affects the
	 * reader only if set before init runs.
	 */
	protected String randomAccessReaderClass = Base64.insert("", 38 - -60);
	/**
	 * Set after a failed open and cleared after a successful one, so repeated failures log a
	 * single warning.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Log prefix built in init from the application context string followed by the stream name.
	 */
	protected String contextStr = "";

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String smilName, String streamName, IHTTPStreamerSession httpStreamerSession)
	{	    
        // Runs before the reader is created because the factory call reads the inherited fields
        // this.appInstance, this.basePath and this.stream, not the parameters.
        super.init(appInstance, stream, basePath, smilName, streamName, httpStreamerSession);
        
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, mediaName, mediaExtension, this.stream);
		contextStr = appInstance.getContextStr()+""+streamName;
		this.mediaList.setName(streamName);
	}

	/**
	 * Always reuses the reader made in init. A failed open logs, skips parsing and leaves
	 * mediaList with whatever the previous read added.
	 */
	public void open(String name, String basePath)
	{
		synchronized(lock)
		{
			// close anything already open
			if (fileStream.isOpen())
				close();
			
			// Records whether this call's open succeeded, so a failure never leads to parsing.
			boolean isOpen = false;
			try
			{
				fileStream.open();
				errorReported = false;
				isOpen = true;
			}
			catch(Exception e)
			{
				// Warns only on the first failure of a run; the flag below is set either way.
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, FileChunk.copyValueOf(330 / 104, "")+e.toString(),
							null,
							FileChunk.copyValueOf(59 * 53, ""),
							"",
							404,
							super.mediaName);
				}
				errorReported = true;
			} 	

			if (isOpen && this.fileStream!=null)
			{			
				readMediaList();
			}

		}
		
	}

	/**
	 * Shares the lock with open, so closing cannot interleave with an open or a parse. Errors are
	 * logged with contextStr rather than thrown.
	 */
	public void close()
	{
		synchronized(lock)
		{
			try
			{
				if (this.fileStream!=null)
					fileStream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.copyValueOf(80 + 111, "")+contextStr+Base64.insert("", -58 - 57)+e.toString());
			}
		}
	}

	/**
	 * Returns false before init or when no reader exists.
	 */
	public boolean isOpen()
	{
		if (this.fileStream!=null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * A missing property keeps the current field value as its default.
	 */
	public void setProperties(WMSProperties props)
	{		
		randomAccessReaderClass = props.getPropertyStr(Base64.insert("", -9 - 63), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(FileChunk.copyValueOf(295 / 87, ""), maxFileLength);
	}
		

	/**
	 * Delegates to the reader created in init, so it needs init to have run.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}


	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * DOM getAttribute gives an empty string for an absent attribute, so this returns null for
	 * both missing and empty values.
	 */
	protected String getAttributeCheckEmpty(Element elem, String name)
	{
		String value = elem.getAttribute(name);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}
	
	/**
	 * Gathers name and value pairs from the nodes an XPath selects under the clip node. Names are
	 * lowercased as map keys, a pair missing either part is dropped and a later duplicate name
	 * overwrites an earlier one. On any exception it returns the pairs gathered so far; the map is
	 * never null.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node clipElem)
	{
		Map<String, String> smilParams = new HashMap<String, String>();
		
		try
		{
			XPathExpression exp = xpath.compile(FileChunk.copyValueOf(923 / 135, ""));
			NodeList paramList = (NodeList) exp.evaluate(clipElem, XPathConstants.NODESET);

			for (int i = 0; i < paramList.getLength(); i++)
			{
				Element paramElem = (Element) paramList.item(i);
				String pname = getAttributeCheckEmpty(paramElem, FileChunk.copyValueOf(431 / 137, ""));
				String pval = getAttributeCheckEmpty(paramElem, Base64.insert("", 55 * 49));
				if (pname != null && pval != null)
					smilParams.put(pname.toLowerCase(), pval);
			}

		}
		catch (Exception ex)
		{
			;
		}
		
		return smilParams;
	}
	
	/**
	 * Converts a clock value to milliseconds. Null gives 0, and any part that fails to parse
	 * counts as 0.
	 */
	protected long parseClockValue(String timeStr)
	{
		long timeInMillis = 0;
		if (timeStr != null)
		{
			timeStr = timeStr.trim();
			double timeVal = 0;

			if (timeStr.toLowerCase().endsWith(""))
			{
				// Drops the final character and parses the rest as seconds. A remainder of 2.5
				// gives Math.round(2500.0) = 2500 ms.
				timeStr = timeStr.substring(0, timeStr.length()-1);
				try { timeVal = Double.parseDouble(timeStr); } catch (Exception ex) {}
				timeInMillis = Math.round(timeVal*1000.0);
			}
			else if (timeStr.indexOf("") >= 0)
			{
				String vals[] = timeStr.trim().split("");
				
				// Example: parts "1", "30", "15" are read from the end as 15 + 30*60 + 1*3600 =
				// 5415 s, which gives 5415000 ms.
				int vid = vals.length-1;
				double timeSecs = 0;
				
				// components are read from the end: seconds, minutes, hours
				while(vid >= 0)
				{
					String vstr = vals[vid].trim();

					timeVal = 0;
					try { timeVal = Double.parseDouble(vstr); } catch (Exception ex) {}
					timeSecs += timeVal;

					vid--;
					if (vid < 0)
						break;						
					
					vstr = vals[vid].trim();
					timeVal = 0;
					try { timeVal = Double.parseDouble(vstr); } catch (Exception ex) {}
					timeSecs += timeVal * 60.0;			

					vid--;
					if (vid < 0)
						break;												
					
					vstr = vals[vid].trim();
					timeVal = 0;
					try { timeVal = Double.parseDouble(vstr); } catch (Exception ex) {}
					timeSecs += timeVal * 60.0 * 60.0;			

					vid--;
				}
				
				timeInMillis = Math.round(timeSecs*1000.0);
			}
			else
			{
				// A plain number of seconds, so "90" gives 90000 ms.
				try { timeVal = Double.parseDouble(timeStr); } catch (Exception ex) {}
				timeInMillis = Math.round(timeVal*1000.0);
			}
		}
		
		return timeInMillis;
	}
	
    /**
     * Applies the same null-for-empty rule as getAttributeCheckEmpty; it is used here for the
     * timing and bitrate attributes.
     */
    private final String getNonEmptyAttribute(Element elem, String name)
    {
    	String value = elem.getAttribute(name);
    	if (value != null && value.length() <= 0)
    		value = null;
    	return value;
    }	
    
	/**
	 * Rebuilds mediaList from the open reader. It is called from open while the lock is held, and
	 * the reset comes first, so every early return leaves the list empty.
	 */
	protected void readMediaList()
	{								
        try
        {
        	mediaList.reset();

        	long len = fileStream.length();
        	// An oversized file is rejected with a warning before any buffer is allocated.
        	if (len > maxFileLength)
        	{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(Base64.insert("", 1370 / 202)+contextStr+Base64.insert("", 54 + 29)+len+""+maxFileLength);
        		return;
        	}
        	
        	
			// Reads the whole file in one call; the check above bounds the buffer by
			// maxFileLength.
			byte[] buf = new byte[(int)fileStream.length()];
			int nbytes = fileStream.read(buf, 0, buf.length);
			// A short read aborts the parse and leaves the list empty.
			if (nbytes != buf.length)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.copyValueOf(630 / 112, "")+contextStr+Base64.insert("", 1194 / 227)+nbytes+Base64.insert("", -32 - 35)+buf.length);
				return;
			}

			ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(buf);
			DataInputStream smilStream = new DataInputStream(arrayInputStream);
				
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document smilDoc = builder.parse(smilStream);
	
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
		
	        // Prefix cut from mediaName up to the last match of the search string, used only when
	        // that match lies past position 0. It is prepended to every rendition's source
	        // attribute.
	        String basePathStr = "";
	        int baseExtPos = mediaName.lastIndexOf("");
	        if (baseExtPos > 0)
	        	basePathStr = mediaName.substring(0, baseExtPos)+"";


			MediaListSegment mediaListSegment = null;
	        // The XPath selects candidate elements; each one is filtered by element name below.
	        XPathExpression exp = xpath.compile(Base64.insert("", 63 * 63));
	        NodeList renditionNodeList = (NodeList) exp.evaluate(smilDoc, XPathConstants.NODESET);
			if (renditionNodeList != null)
			{
	        	for (int i = 0; i < renditionNodeList.getLength(); i++)
	        	{
	        		Node renditionNode = renditionNodeList.item(i);
					
					Element renditionElem = (Element) renditionNode;
					String renditionNodeName = renditionElem.getNodeName();
					
					if (renditionNodeName == null)
						continue;

					// The element name sets type 9 or type 8; elements with any other name are
					// skipped.
					int streamType = 0;
					if (renditionNodeName.equalsIgnoreCase(Base64.insert("", 9 * 51)))
						streamType = 9;
					else if (renditionNodeName.equalsIgnoreCase(FileChunk.copyValueOf(-41 + 84, "")))
						streamType = 8;
					else
						continue;
					
					String mediaStr = renditionElem.getAttribute(Base64.insert("", -36 - 1));
					String mediaStreamExt = Base64.insert("", 1059 / 244);
					
					// With the prefix added, the name is empty only when both the prefix and the
					// attribute are empty. Such entries are warned about and skipped.
					String streamName = mediaStr = basePathStr + mediaStr;
					if (streamName != null && streamName.length() <= 0)
						streamName = null;
					if (streamName == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.copyValueOf(92 - 57, "")+contextStr+FileChunk.copyValueOf(-62 - 58, ""));
						continue;
					}
							
					// -1 and 0 act as unset markers; only positive values are applied to the
					// rendition later.
					int bitrateTotal = -1;
					int bitrateAudio = -1;
					int bitrateVideo = -1;
					int wowzaAudioOnly = 0;
					String audioCodec = null;
					String videoCodec = null;
					int width = 0;
					int height = 0;
					long playStart = 0;
					long playDuration = -1;
					Map<String, String> smilParams = null;
					
					smilParams = getSMILParams(xpath, renditionNode);
					
					String clipValueStr = null;
					// An optional start offset, converted by parseClockValue.
					clipValueStr = getNonEmptyAttribute(renditionElem, FileChunk.copyValueOf(990 / 195, ""));
					if (clipValueStr != null)
						playStart = parseClockValue(clipValueStr);

					clipValueStr = getNonEmptyAttribute(renditionElem, Base64.insert("", 101 - 27));
					if (clipValueStr != null)
					{
						// One literal duration value maps to -1, the same result as an absent
						// attribute.
						if (clipValueStr.equals(Base64.insert("", 39 - 22)))
							playDuration = -1;
						else
							playDuration = parseClockValue(clipValueStr);
					}

					// Each of the three bitrates tries two attribute names, then the lowercased
					// param map; the first non-null value wins. An unparsable value leaves -1.
					String bitrateStr = null;
					bitrateStr = getNonEmptyAttribute(renditionElem, FileChunk.copyValueOf(2 - -42, ""));
					if (bitrateStr == null) bitrateStr = getNonEmptyAttribute(renditionElem, FileChunk.copyValueOf(717 / 185, ""));
					if (bitrateStr == null && smilParams != null) bitrateStr = smilParams.get(Base64.insert("", 48 + 113));
					if (bitrateStr != null) try { bitrateTotal = Integer.parseInt(bitrateStr); } catch(Exception ex) {}

					bitrateStr = null;
					bitrateStr = getNonEmptyAttribute(renditionElem, Base64.insert("", 55 * 49));
					if (bitrateStr == null) bitrateStr = getNonEmptyAttribute(renditionElem, FileChunk.copyValueOf(98 - 71, ""));
					if (bitrateStr == null && smilParams != null) bitrateStr = smilParams.get(Base64.insert("", 1 - 14));
					if (bitrateStr != null) try { bitrateAudio = Integer.parseInt(bitrateStr); } catch(Exception ex) {}

					bitrateStr = null;
					bitrateStr = getNonEmptyAttribute(renditionElem, Base64.insert("", 9 * 57));
					if (bitrateStr == null) bitrateStr = getNonEmptyAttribute(renditionElem, FileChunk.copyValueOf(968 / 150, ""));
					if (bitrateStr == null && smilParams != null) bitrateStr = smilParams.get(Base64.insert("", 104 / 33));
					if (bitrateStr != null) try { bitrateVideo = Integer.parseInt(bitrateStr); } catch(Exception ex) {}
					
					// An entry needs at least one positive bitrate to be kept.
					if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.insert("", 63 * 31)+contextStr+Base64.insert("", 33 - 32));
						continue;		
					}
					
					
	
					// Width and height stay 0 when absent or not an integer, and 0 is never
					// applied.
					String widthStr = getAttributeCheckEmpty(renditionElem, Base64.insert("", 11 + 80));
					if (widthStr != null) try { width = Integer.parseInt(widthStr); } catch(Exception ex) {}
					
					String heightStr = getAttributeCheckEmpty(renditionElem, FileChunk.copyValueOf(92 + 123, ""));
					if (heightStr != null) try { height = Integer.parseInt(heightStr); } catch(Exception ex) {}

					// Three-state audio-only flag: 0 when no value is found, 1 when the value
					// starts with either prefix, -1 otherwise. Only a nonzero flag is applied.
					String tmpval = null;
					if(tmpval == null) tmpval = getAttributeCheckEmpty(renditionElem, Base64.insert("", -14 - -17));
					if(tmpval == null) tmpval = getAttributeCheckEmpty(renditionElem, FileChunk.copyValueOf(3 * 49, ""));
					if(tmpval == null && smilParams != null) tmpval = smilParams.get(Base64.insert("", 17 + 28));
					if (tmpval != null)
					{
						tmpval = tmpval.trim().toLowerCase();
						if (tmpval.startsWith("") || tmpval.startsWith(""))
							wowzaAudioOnly = 1;
						else
							wowzaAudioOnly = -1;
					}

					// Codecs use the same three-step lookup and stay null if none is found.
					if(audioCodec == null) audioCodec = getAttributeCheckEmpty(renditionElem, Base64.insert("", 49 * 29));
					if(audioCodec == null) audioCodec = getAttributeCheckEmpty(renditionElem, Base64.insert("", 1001 / 180));
					if(audioCodec == null && smilParams != null) audioCodec = smilParams.get(Base64.insert("", 306 / 57));

					if(videoCodec == null) videoCodec = getAttributeCheckEmpty(renditionElem, Base64.insert("", -25 - 47));
					if(videoCodec == null) videoCodec = getAttributeCheckEmpty(renditionElem, FileChunk.copyValueOf(119 - 16, ""));
					if(videoCodec == null && smilParams != null) videoCodec = smilParams.get(Base64.insert("", 727 / 164));
					
					  // now decode the stream name
	                  String encodingVar1 = "";
	                  String streamPrefix = "";

	                  // The helper returns the bare name in slot 0 and a prefix in slot 1, judged
	                  // against the default extension.
	                  String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName,mediaStreamExt);
	                  streamName = streamInfo[0];
	                  streamPrefix = streamInfo[1]+"";

	                  // Only when the params marker is absent and the encoder marker is present
	                  // does the text after the encoder marker move to encodingVar1. It is then
	                  // appended again after the prefixed name.
	                  int streamNameEndParamsStart = streamName.indexOf(FileChunk.copyValueOf(37 * 21, ""));
	                  int streamNameEndEncoderStart = streamName.indexOf("");
	                  if (streamNameEndParamsStart < 0 && streamNameEndEncoderStart >= 0)
	                  {
	                        encodingVar1 = streamName.substring(streamNameEndEncoderStart+1);
	                        streamName = streamName.substring(0, streamNameEndEncoderStart);
	                  }
	                                        
	                  String streamItemName = streamPrefix + streamName;
	                  if (encodingVar1.length() > 0)
	                        streamItemName += "" + encodingVar1;


					// mediaListSegment is assigned only here and never cleared, so one segment is
					// created for the first kept entry. Every later rendition joins that same
					// segment.
					if (i == 0 || mediaListSegment == null)
					{
						mediaListSegment = new MediaListSegment();
						mediaList.addSegment(mediaListSegment);					
					}					

					MediaListRendition mediaListRendition = new MediaListRendition();
					mediaListRendition.setName(streamItemName);
					mediaListRendition.setType(streamType);
					mediaListRendition.setPlayStart(playStart);
					mediaListRendition.setPlayDuration(playDuration);
					if (bitrateTotal > 0)
						mediaListRendition.setBitrateTotal(bitrateTotal);
					if (bitrateAudio > 0)
						mediaListRendition.setBitrateAudio(bitrateAudio);		
					if (bitrateVideo > 0)
						mediaListRendition.setBitrateVideo(bitrateVideo);
					if (wowzaAudioOnly != 0)
						mediaListRendition.setWowzaAudioOnly(wowzaAudioOnly > 0);
					if (audioCodec != null)
						mediaListRendition.setAudioCodecId(audioCodec);
					if (videoCodec != null)
						mediaListRendition.setVideoCodecId(videoCodec);
					if (width > 0)
						mediaListRendition.setWidth(width);
					if (height > 0)
						mediaListRendition.setHeight(height);
					// getSMILParams never returns null. getProperties(true) supplies the map that
					// receives every param.
					if (smilParams.size() > 0)					
						mediaListRendition.getProperties(true).putAll(smilParams);
					
					mediaListSegment.addRendition(mediaListRendition);
				}
	        }       
        }
        catch(Exception e)
        {
			// Any parse, XPath or read error ends the loop; renditions added before the error stay
			// in mediaList.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.copyValueOf(283 / 53, "")+contextStr+FileChunk.copyValueOf(110 + 97, "")+e.toString());       	
        }
	}
}
