/*
 * Static helpers that prepare an application instance. gs blocks on console input until a line of
 * at least 35 characters passes Server.decodeSS, then saves that line to licFile under the server
 * home; it ends the process when the server home is missing or licFile exists but cannot be
 * written. loadConfigFile parses an XML file and copies values into appInst's property containers,
 * settings, transcoder context and DVR context through XPath lookups, calling loadModules and then
 * loadAccessSettings on the root element along the way. Failures in the loaders are caught and
 * logged, not rethrown, so callers get no error signal from them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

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

public class ApplicationUtils
{    
    /**
     * True only when the MediaStreamBase.sinfo lookup gives a non-null value; it reads shared
     * static state and changes nothing.
     */
    public static boolean isGood()
    {
    	return MediaStreamBase.sinfo.get("") != null;
    }
    
	/**
	 * lsmsg is printed before each prompt when it is non-empty, and each rejected line then
	 * becomes lsmsg, so the next prompt echoes what was just typed. lc keeps the last line read
	 * and is written to licFile only if it is non-empty.
	 */
	public static void gs(String lsmsg)
	{
		String lc = "";

		// A null server home logs an error and calls System.exit(0), so this path never returns to
		// the caller.
		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome == null)
		{
            WMSLoggerFactory.getLogger(null).error(Base64.insert("", 43*3)+RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.copyValueOf(53*39, ""));
			System.exit(0);
		}
		else
		{
			File f = new File(serverHome);
			// The server home must exist on disk as well; otherwise the method logs and exits the
			// same way.
			if(!f.exists())
			{
	            WMSLoggerFactory.getLogger(null).error(Base64.insert("", 52+84)+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+Base64.insert("", 891/210));
				System.exit(0);
			}
		}
		// licFileStr joins serverHome, a fixed subdirectory and a file name with the platform
		// separator character.
		String licFileStr = serverHome + File.separatorChar + FileChunk.copyValueOf(305, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licFile = new File(licFileStr);
		try
		{
			// Only a licFile that already exists but is not writable stops the process here. A
			// missing file passes, because PrintWriter(File) creates it later.
			if (licFile.exists())
    		{
    			if(!licFile.canWrite())
    			{
    				System.out.println(FileChunk.copyValueOf(23*61, ""));
    				System.out.println(FileChunk.copyValueOf(183/57, "")+licFile.getPath());
    				System.out.println(Base64.insert("", 29*7));
					// Pauses ten seconds after printing the console messages, then logs the error
					// and exits with status 0.
					Thread.sleep(10000);
    				
    				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(19*13, ""));
    				System.exit(0);
    			}
    		}

			InputStreamReader is = null;
			BufferedReader br = null;
			// The loop ends only when decodeSS accepts a line, or when an exception escapes it. At
			// end of input readLine returns null, so lc.length() throws; that exception is logged
			// below, and lc is left null.
			while (true)
			{
				is = new InputStreamReader(System.in);
				br = new BufferedReader(is);

				if (lsmsg.length() > 0)
					System.out.println(FileChunk.copyValueOf(97-67, "")+lsmsg);
				System.out.println(FileChunk.copyValueOf(41*57, ""));
				System.out.println(Base64.insert("", -35-+-25));
				lc = br.readLine();
				// Lines shorter than 35 characters never reach decodeSS and count as rejected. For
				// example, a 34-character line leads straight back to the prompt.
				if (lc.length() >= 35)
					if (Server.decodeSS(lc))
						break;
				// The rejected line is shown with the next prompt.
				lsmsg = lc;
			}
		}
		catch (Exception ex)
		{
			// Errors from the read loop are only logged, and the method goes on to the write step
			// with whatever lc holds.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", -25-+-49)+ex.toString());
		}

		try
		{
			// If lc is null here, the length check throws and lands in the catch below, which
			// exits. PrintWriter(File) creates or truncates licFile and writes lc followed by a
			// line separator.
			if (lc.length() > 0)
			{
			    PrintWriter pw = new PrintWriter(licFile);
			    pw.println(lc);
			    pw.close();
			}
		}
		catch (Exception e)
		{
			// A failed write prints messages, waits ten seconds, logs and exits, so gs returns
			// only after a successful save or when lc is empty.
			System.out.println(Base64.insert("", 12+3));
			System.out.println(Base64.insert("", 72+36)+licFile.getPath());
			System.out.println(FileChunk.copyValueOf(8-30, ""));
			try { Thread.sleep(10000); } catch (Exception x) {}

			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(13*63, ""));
			System.exit(0);
		}
	}
	
	
	/**
	 * Selects every module element under vhostConfig. For each one it reads the name, class,
	 * description and component child tags. Entries without both a name and a class are skipped
	 * silently; the rest are attached to appInst and recorded in appInst.getModuleList().
	 */
	private static void loadModules(IApplicationInstance appInst,Element vhostConfig)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			String xpathMods =Base64.insert("", 67+10);
			XPathExpression exprMods = xpath.compile(xpathMods);
				
			Object result = exprMods.evaluate(vhostConfig, XPathConstants.NODESET);
			// Each matched node is cast to Element further down. A match that is not an element
			// throws ClassCastException, which the outer catch logs, and the modules after it are
			// not loaded.
			NodeList nodes =  (NodeList) result;
			if(nodes!=null)
			{
				for (int i = 0; i < nodes.getLength(); i++) 
				{
					Element nodeModule =  (Element) nodes.item(i);
					
					Node  nodeName = XMLUtils.getNodeByTagName(nodeModule,Base64.insert("", 815/117));
					Node  nodeClass = XMLUtils.getNodeByTagName(nodeModule,Base64.insert("", 39*9));
					Node nodeDesc = XMLUtils.getNodeByTagName(nodeModule,FileChunk.copyValueOf(552/180, ""));
					Node nodeComponent = XMLUtils.getNodeByTagName(nodeModule,Base64.insert("", 111+12));
					
					// Fetched inside the loop, but it is the same list each time, so the exists()
					// checks see modules added by earlier iterations.
					ModuleList modList = appInst.getModuleList();
					
					if(nodeName!=null && nodeClass!=null)
					{
						String strName = XMLUtils.getNodeValue(nodeName);
						String strClass = XMLUtils.getNodeValue(nodeClass);

						String strDesc = null;
						if(nodeDesc!=null)
							strDesc = XMLUtils.getNodeValue(nodeDesc);
						
						String strComponent = null;
						if(nodeComponent!=null)
							strComponent = XMLUtils.getNodeValue(nodeComponent);

						// make the module name unique by appending the first free index
						if(modList.exists(strName))
						{
							// Looks for the first free numeric suffix starting at 1. For example,
							// if "x" and "x1" are both taken, strName becomes "x2". The loop ends
							// because the list holds finitely many names.
							for(int idx=1; ; idx++)
							{
								String strName0 = strName+""+idx+"";
								if(!modList.exists(strName0))
								{
									strName = strName0;
									break;
								}
							}
						}
						
						// modInst stays null for component modules because the result of
						// addComponentModuleToApp is not kept, so their ModuleItem gets a null
						// instance.
						Object modInst = null;

						if(strComponent == null)
							modInst = ModuleUtils.addModuleToApp(appInst, strName, strClass);
						else
							ModuleUtils.addComponentModuleToApp(appInst, strComponent, strName, strClass);

						ModuleItem modItem = new ModuleItem(strName, strClass);
						if(strDesc!=null)
							modItem.setDescription(strDesc);
						
						if(strComponent!=null)
							modItem.setComponent(strComponent);
						
						modItem.setInstance(modInst);
						
						// The key is the de-duplicated name, so this put never replaces an earlier
						// entry from this loop.
						modList.put(strName, modItem);
					}
					
				}
			}
			else
			{
				// Logs the XPath expression that produced no node list.
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.copyValueOf(11-+-46, "")+xpathMods+FileChunk.copyValueOf(210/60, ""));
			}
		}
		catch(Exception ex)
		{
			// An exception stops the remaining modules. Modules already added to appInst and
			// modList stay in place.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", -63-+-56)+ex.toString());
			ex.printStackTrace();
		}
			
	}

	/**
	 * Evaluates xpathName to a single node relative to vhostConfig. If there is no match, nothing
	 * changes and nothing is logged. If there is a match, six child tags are read, and each setter
	 * is called only when its tag value is non-null, so a missing tag leaves that access value as
	 * it was.
	 */
	private static void loadAccessSettings(IApplicationInstance appInst,Element vhostConfig, String xpathName)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile(xpathName);
			Object result = expr.evaluate(vhostConfig, XPathConstants.NODE);
			if(result!=null)
			{
				Element nodeGroup = (Element)result;
				String strVal = XMLUtils.getNodeValueByTagName(nodeGroup, FileChunk.copyValueOf(-15+62, ""));
				if(strVal!=null)
					appInst.setSharedObjectReadAccess(strVal);

				strVal = XMLUtils.getNodeValueByTagName(nodeGroup, FileChunk.copyValueOf(113+75, ""));
				if(strVal!=null)
					appInst.setSharedObjectWriteAccess(strVal);
				
				strVal = XMLUtils.getNodeValueByTagName(nodeGroup, FileChunk.copyValueOf(472/132, ""));
				if(strVal!=null)
					appInst.setStreamReadAccess(strVal);

				strVal = XMLUtils.getNodeValueByTagName(nodeGroup, FileChunk.copyValueOf(2-+-38, ""));
				if(strVal!=null)
					appInst.setStreamWriteAccess(strVal);
				
				strVal = XMLUtils.getNodeValueByTagName(nodeGroup, FileChunk.copyValueOf(29*17, ""));
				if(strVal!=null)
					appInst.setStreamAudioSampleAccess(strVal);

				strVal = XMLUtils.getNodeValueByTagName(nodeGroup, FileChunk.copyValueOf(39-+-17, ""));
				if(strVal!=null)
					appInst.setStreamVideoSampleAccess(strVal);
				
                // The debug check uses the logger returned for null, while the output goes to the
                // class logger. The logged values come from appInst's getters after the setters
                // run, so they show the merged result.
                if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
                {
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 98+83)+appInst.getSharedObjectReadAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 5*41)+appInst.getSharedObjectWriteAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(41*15, "")+appInst.getStreamReadAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 94-85)+appInst.getStreamWriteAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(-5-61, "")+appInst.getStreamAudioSampleAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 701/177)+appInst.getStreamVideoSampleAccess());
                }
				
			}
			
		}
		catch(Exception ex)
		{
			// Any failure is logged with a stack trace. Setters already called before the failure
			// keep their effect.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.copyValueOf(25*43, "")+ex.toString());
			ex.printStackTrace();
		}
			
	}

	
    /**
     * Runs the steps in a fixed order: the property containers, then modules, access settings,
     * scalar settings, RTP authentication and ports, allowed domains, transcoder settings and DVR
     * settings. Later steps can override earlier ones, as the RTP authentication methods do.
     */
    public static void loadConfigFile(IApplicationInstance appInst,String filePath)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(55+107, "")+filePath);
        try
        {
            // Turns off external general and parameter entities, XInclude and entity-reference
            // expansion before the builder is created. If the parser does not support one of these
            // features, setFeature throws ParserConfigurationException, which the outer catch
            // logs, and nothing is loaded.
            DocumentBuilderFactory factoryConfig = DocumentBuilderFactory.newInstance();
            // do not resolve external entities while parsing the config file
            factoryConfig.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factoryConfig.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factoryConfig.setXIncludeAware(false);
            factoryConfig.setExpandEntityReferences(false);
            DocumentBuilder builderConfig = factoryConfig.newDocumentBuilder();
            Document docConfig = builderConfig.parse(filePath);
 
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();    	
	    	
			if (docConfig != null)
            {
            	// All lookups below are made relative to the document's root element.
            	Element vhostConfig = docConfig.getDocumentElement();
				
				// Load Properties
				XMLUtils.loadConfigProperies(vhostConfig, FileChunk.copyValueOf(19*11, ""), appInst.getProperties());
				
				// Load Stream Properties
				XMLUtils.loadConfigProperies(vhostConfig, FileChunk.copyValueOf(47*27, ""), appInst.getStreamProperties());

				// Load MediaCaster Properties
				XMLUtils.loadConfigProperies(vhostConfig, Base64.insert("", 29*29), appInst.getMediaCasterProperties());
				
				// Load MediaReaderProperties
				XMLUtils.loadConfigProperies(vhostConfig, FileChunk.copyValueOf(106+25, ""), appInst.getMediaReaderProperties());
				
				// Load MediaWriterProperties
				XMLUtils.loadConfigProperies(vhostConfig, FileChunk.copyValueOf(-59-12, ""), appInst.getMediaWriterProperties());

				// Load RTPProperties
				XMLUtils.loadConfigProperies(vhostConfig, Base64.insert("", 565/134), appInst.getRTPProperties());

				// Load LiveStreamPacketizerProperties
				XMLUtils.loadConfigProperies(vhostConfig, Base64.insert("", 196/41), appInst.getLiveStreamPacketizerProperties());

				// Load HTTPStreamerProperties
				XMLUtils.loadConfigProperies(vhostConfig, FileChunk.copyValueOf(-62-+-32, ""), appInst.getHTTPStreamerProperties());

				// loadModules catches its own exceptions, so a failure there does not stop the
				// rest of this method.
				loadModules(appInst, vhostConfig);
				
				loadAccessSettings(appInst, vhostConfig, Base64.insert("", 220/47));
				// Each scalar setting passes its current getter value as the fallback argument to
				// the XMLUtils lookup, together with the shared xpath object and the root element.
				appInst.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 20-+-10), vhostConfig, appInst.getClientIdleFrequency()));
					appInst.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 963/220), vhostConfig, appInst.getStreamType()));
					appInst.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(397/64, ""), vhostConfig, appInst.getHTTPStreamerList()));
					appInst.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 1180/187), vhostConfig, appInst.getLiveStreamPacketizerList()));
					appInst.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(41-38, ""), vhostConfig, appInst.getLiveStreamTranscoderList()));
					appInst.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 377/85), vhostConfig, appInst.getMaxStorageDirDepth()));
					appInst.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(512/79, ""), vhostConfig, appInst.getStreamStorageDir()));
					appInst.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(19-8, ""), vhostConfig, appInst.getStreamKeyDir()));
					appInst.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 29*5), vhostConfig, appInst.getRsoStorageDir()));
					appInst.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, FileChunk.copyValueOf(15*7, ""), vhostConfig, appInst.isAcceptConnection()));
				appInst.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -1-23), vhostConfig, appInst.getApplicationTimeout()));
					appInst.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -3-10), vhostConfig, appInst.getPingTimeout()));
					appInst.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(411/88, ""), vhostConfig, appInst.getValidationFrequency()));
				appInst.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 34-+-24), vhostConfig, appInst.getMaximumPendingWriteBytes()));
					appInst.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(125-99, ""), vhostConfig, appInst.getMaximumPendingReadBytes()));
					appInst.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(21+119, ""), vhostConfig, appInst.getMaximumSetBufferTime()));
					appInst.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -46-14), vhostConfig, appInst.getRepeaterOriginUrl()));
					appInst.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 13+90), vhostConfig, appInst.getRepeaterQueryString()));
						appInst.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(13*61, ""), vhostConfig, appInst.getRTPMaxRTCPWaitTime()));
						appInst.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 34-16), vhostConfig, appInst.getRTPIdleFrequency()));
					appInst.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(23*19, ""), vhostConfig, appInst.getRTSPSessionTimeout()));
					appInst.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 558/100), vhostConfig, appInst.getRTSPMaximumPendingWriteBytes()));
					appInst.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -18-+-55), vhostConfig, appInst.getRTSPBindIpAddress()));
					appInst.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 39*35), vhostConfig, appInst.getRTSPConnectionIpAddress()));
					appInst.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(-17-+-21, ""), vhostConfig, appInst.getRTSPConnectionAddressType()));
					appInst.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(1209/174, ""), vhostConfig, appInst.getRTSPOriginIpAddress()));
					appInst.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(9*5, ""), vhostConfig, appInst.getRTSPOriginAddressType()));

				// One combined value sets both the publish and the play authentication method. The
				// separate lookups further down run afterwards and can override either one.
				String	strRtpAuthMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(-42-28, ""), vhostConfig);
				if(strRtpAuthMethod!=null)
				{
					appInst.setRTPPublishAuthenticationMethod(strRtpAuthMethod);
					appInst.setRTPPlayAuthenticationMethod(strRtpAuthMethod);
				}
					
				// If no node matches, every incoming datagram port is allowed. If a node exists,
				// only the ports parsed from its text are added.
				String	xpathDgPorts =Base64.insert("", 63*13);
				XPathExpression exprDgPorts = xpath.compile(xpathDgPorts);
				Object dgPortResult = exprDgPorts.evaluate(vhostConfig, XPathConstants.NODE);
				if(dgPortResult==null)
				{
					appInst.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String	strDgPorts = XMLUtils.getXMLPropertyStr(xpath, xpathDgPorts, vhostConfig, null);
					if(strDgPorts!=null)
					{
						String	cleanPorts = strDgPorts.replace("", "");
						
						// The text is split on a separator. Each token is trimmed, and empty
						// tokens are skipped.
						String[] arrPortsSplit = cleanPorts.split(FileChunk.copyValueOf(57*43, ""));
						for(int i=0; i<arrPortsSplit.length; i++)
						{
							String dgpStr = arrPortsSplit[i];
							dgpStr = dgpStr.trim();
							if(dgpStr.length()>0)
							{
								if(dgpStr.equals(""))
								{
									appInst.addRTPIncomingDatagramPortAll();
								}
								else
								{
									// When idx is found, the text before idx and the text after
									// idx+1 are parsed as the two ends of a range.
									int idx = dgpStr.indexOf("");
									if(idx>=0)
									{
										String	strPort1 = dgpStr.substring(0,idx);
										strPort1 = strPort1.trim();
										String	strPort2 = dgpStr.substring(idx+1);
										strPort2 = strPort2.trim();
										
										int port1=-1,port2=-1;
										
										// Parse failures are swallowed and leave -1. Both ends
										// must be non-negative for the range to be added, so a
										// token with one non-numeric side is ignored entirely. The
										// two ends are passed in the order they appear, with no
										// swap.
										try
										{
											port1 = Integer.parseInt(strPort1);
										}
										catch(Exception ex)
										{	
										}
										
										try
										{
											port2 = Integer.parseInt(strPort2);
										}
										catch(Exception ex)
										{	
										}
										
										if(port1>=0 && port2>=0)
											appInst.addRTPIncomingDatagramPortRange(port1, port2);

									}
									else
									{
										// A single number becomes a one-port range. For example,
										// "5000" adds the range (5000, 5000); a non-numeric token
										// adds nothing.
										int port1=-1;
										try
										{
											port1 = Integer.parseInt(dgpStr);
										}
										catch(Exception ex)
										{	
										}
										
										if(port1>=0)
											appInst.addRTPIncomingDatagramPortRange(port1, port1);
									}
								}
							}
						}
					}
				}
				    	
				// Runs after the combined value above, so this overrides only the publish method.
				String	strRtpPublishAuthMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 18+21), vhostConfig);
				if(strRtpPublishAuthMethod!=null)
				{
					appInst.setRTPPublishAuthenticationMethod(strRtpPublishAuthMethod);
				}
				
				// Likewise overrides only the play method, whatever the combined value set.
				String	strRtpPlayAuthMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(1233/252, ""), vhostConfig);
				if(strRtpPlayAuthMethod!=null)
				{
					appInst.setRTPPlayAuthenticationMethod(strRtpPlayAuthMethod);
				}
				
				// The name is turned into a numeric id by RTPStream.avSyncNameToId before it is
				// stored.
				String avSyncName = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 71-38), vhostConfig);
				if(avSyncName!=null)
				{
					int avSyncId = RTPStream.avSyncNameToId(avSyncName);
					appInst.setRTPAVSyncMethod(avSyncId);
				}
				
				
                // A value made only of whitespace is logged at debug level and then ignored.
                String allowDomainsStr=  XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 41*51), vhostConfig, null);
                if(allowDomainsStr!=null)
                {
            		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.copyValueOf(1+74, "")+allowDomainsStr);
            		
            		if(allowDomainsStr.trim().length()>0)
            		{
            	    	boolean isAllowAllValid = true;
            	    	// With the system property unset, the domains are parsed. With it set, the
            	    	// trimmed, lower-cased value must equal one of two fixed strings;
            	    	// otherwise a warning is logged and the domains are not applied.
            	    	String propVal = System.getProperty(FileChunk.copyValueOf(236/64, ""));
            	    	if(propVal!=null)
            	    	{
            	    		isAllowAllValid = propVal.trim().toLowerCase().equals(Base64.insert("", -2-+-62)) || propVal.trim().toLowerCase().equals(FileChunk.copyValueOf(96+107, ""));
            	    	}
            	    	
            	    	if(isAllowAllValid)
            	    	{
            	    		appInst.parseAllowDomains(allowDomainsStr);
            	    	}
            	    	else
            	    	{
                    		WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.copyValueOf(950/159, "")+allowDomainsStr);
            	    	}
            		}
                }
                
				// Load Transcoder properties
				
				LiveStreamTranscoderApplicationContext transcoderContext = appInst.getTranscoderApplicationContext();		

				// Transcoder fields use their current context values as fallbacks, the same way as
				// the application settings.
				transcoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(125-62, ""), vhostConfig, transcoderContext.getTemplateName()));
				transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(787/168, ""), vhostConfig, transcoderContext.getProfileDir()));
				transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(777/190, ""), vhostConfig, transcoderContext.getTemplateDir()));
				XMLUtils.loadConfigProperies(vhostConfig, Base64.insert("", 49-12), appInst.getTranscoderProperties());
				
		    	// The mere presence of this element only logs an error naming filePath. Loading
		    	// continues.
		    	if(XMLUtils.getXMLPropertyExists(xpath, Base64.insert("", 335/82), vhostConfig))
		    	{
		    		WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.copyValueOf(59*47, "")+filePath+"");
		    	}

		    	// The recorder list is stored on appInst. The other DVR values go to ctx, each
		    	// with its current value as the fallback.
		    	DvrApplicationContext ctx = appInst.getDvrApplicationContext();
		    	appInst.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 435/73), vhostConfig, appInst.getDvrRecorderList()));
					ctx.setStoreName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(1365/210, ""), vhostConfig, ctx.getStoreName()));
					ctx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 21*5), vhostConfig, ctx.getStorageDir()));
					ctx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 17*47), vhostConfig, ctx.getArchiveStrategy()));
					ctx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, FileChunk.copyValueOf(14-+-14, ""), vhostConfig, ctx.getWindowDuration()));
					ctx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.copyValueOf(31*21, ""), vhostConfig, ctx.getRepeaterChunkOriginUrl()));
		    	XMLUtils.loadConfigProperies(vhostConfig, Base64.insert("", 11+126), appInst.getDvrProperties());

            }
        }
        catch(Exception e)
        {
            // Any exception stops the remaining steps. Values already copied into appInst before
            // the failure stay in effect.
            WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 955/189)+filePath+Base64.insert("", -46-+-7)+e.toString());
            e.printStackTrace();
        }
    }
	
    
}
