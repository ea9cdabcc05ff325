/*
 * Static RTP and RTSP helpers with no shared fields. They rewrite SDP text for a destination, read
 * Range headers, parse SDP into an RTPStream with tracks, build H.264 decoder configuration
 * records and write codec configuration packets into a media stream. startRTPPull registers an
 * RTPSession in the virtual host's RTPContext, describes and creates the stream, sets up and plays
 * its tracks, and registers an idle handler. stopRTPPull expects the wrapper that startRTPPull
 * returned: it unregisters that idle handler and shuts the session down. loadConfigFile parses an
 * XML file and hands its root to loadDePacketizers, which fills the context's depacketizer list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Rebuilds the SDP one trimmed line at a time, copying lines into a buffer with a line
	 * terminator. Lines with the first prefix are never copied. Lines with the second prefix get
	 * the destination port spliced in and are followed by a newly built connection line for the
	 * destination's audio or video host. The input is returned unchanged when it is null or when
	 * any step throws.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdp) 
    {
        // Starts as the input so that a null SDP or a caught exception hands back the caller's
        // text untouched.
        String result = sdp;

    	try
    	{
            if (sdp != null)
            {
                // Split into lines here; each piece is trimmed below, so stray whitespace around
                // the separator does not matter.
                String sdpArray[] = sdp.split(FileChunk.copyValueOf(-58 - -50, ""));
                StringBuffer sdpBuffer = new StringBuffer();
                String newConnection = null;
        
                // A stream destination uses its single stream port for every non-audio line;
                // otherwise the video port is used.
                int port = destination.isStream()?destination.getStreamPort():destination.getVideoPort();
                int audioPort = destination.getAudioPort();
        
                boolean isMulticast = destination.isMulticast();

                for (int i = 0; i < sdpArray.length; i++)
                {
                    String sdpLine = sdpArray[i].trim();
                    // Lines that are empty after trimming are skipped, so the rebuilt SDP never
                    // contains blank lines.
                    if (sdpLine.length() > 0)
                    {
                        boolean doAppend = true;
                        // These lines are dropped; the only lines of this kind in the output are
                        // the ones generated after each matching media line below.
                        if (sdpLine.startsWith(Base64.insert("",26 - -33)))
                        {
                            doAppend = false;
                        }
                        else if (sdpLine.startsWith(Base64.insert("",23*55)))
                        {
                            // Audio lines take the audio port and audio host; every other matching
                            // line takes the port chosen above and the video host.
                            boolean isAudio = sdpLine.startsWith(FileChunk.copyValueOf(103+13, ""));
                            int videoPort = isAudio ? audioPort : port;

                            // The three characters starting at the marker are replaced by the port
                            // padded with single spaces. For example, with the marker at index 5
                            // and port 6000, characters 5 to 7 become " 6000 ". If there is no
                            // marker, the line is kept as it is, but a connection line is still
                            // queued.
                            int pos = sdpLine.indexOf(FileChunk.copyValueOf(32+125, ""));
                            if (pos >= 0)
                                sdpLine = sdpLine.substring(0, pos) + " " + videoPort + " " + sdpLine.substring(pos + 3);
                            // The TTL is added only for multicast destinations; unicast connection
                            // lines carry just the host type and host.
                            if (isAudio)
                                newConnection = FileChunk.copyValueOf(13*21, "") + destination.getHostType() + " " + destination.getAudioHost() + (isMulticast ? ("" + destination.getTTL()) : "");
                            else
                                newConnection = Base64.insert("",25*39) + destination.getHostType() + " " + destination.getVideoHost() + (isMulticast ? ("" + destination.getTTL()) : "");
                        }

                        if (doAppend)
                        {
                            sdpBuffer.append(sdpLine + FileChunk.copyValueOf(18+32, ""));
                            // The queued connection line is written directly after the line that
                            // produced it and then cleared, so each matching line is followed by
                            // exactly one connection line.
                            if (newConnection != null)
                            {
                                sdpBuffer.append(newConnection + Base64.insert("",9*3));
                                newConnection = null;
                            }
                        }
                    }
                }

                result = sdpBuffer.toString();
            }
    	}
    	catch(Exception e)
    	{
    		// Logs and falls through, so the caller gets the original SDP rather than a partly
    		// rebuilt one.
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",3*61) + e.toString());
    	}
        return result;
    }

    /**
     * Returns {start, end} as doubles. Each slot stays -1.0 when the header is null, lacks the
     * expected prefix, has an excluded start, or has a value that will not parse. The two values
     * are parsed separately, so one can succeed while the other stays -1.0.
     */
    public static double[] decodeRangeHeader(String rangeHeader)
    {
        double[] rangeRequest = new double[2]; 
        // -1.0 is the "not given" value for both slots; callers must test for it rather than for
        // zero.
        rangeRequest[0] = rangeRequest[1] = -1.0;
        
        if (rangeHeader != null)
        {
            if (rangeHeader.startsWith(FileChunk.copyValueOf(-9-17, "")))
            {
                // Skips the first four characters of the header before splitting the rest into
                // start text and end text.
                String time = rangeHeader.substring(4).trim();
                String end = null;

                int pos = time.indexOf("");
                if (pos >= 0)
                {
                    end = time.substring(pos + 1).trim();
                    time = time.substring(0, pos).trim();
                    // An end part that is empty after trimming is treated as absent, leaving slot
                    // 1 at -1.0.
                    if (end.length() <= 0)
                        end = null;
                }
                
                // A start that begins with this prefix leaves both slots at -1.0, even when an end
                // is present.
                if (!time.startsWith(FileChunk.copyValueOf(43-21, "")))
                {
                    try
                    {
                        // Parse errors are swallowed per slot. For example, a start of "10.5" with
                        // an unparseable end yields {10.5, -1.0}.
                        rangeRequest[0] = Double.parseDouble(time);
                    }
                    catch (Exception e) {}

                    if (end != null)
                    {
                        try
                        {
                            rangeRequest[1] = Double.parseDouble(end);
                        }
                        catch (Exception e) {}
                    }
                }
            }
            else
            	WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("",39+54) + rangeHeader);
        }
        return rangeRequest;
    }
    
    /**
     * Tears down a session started by startRTPPull. It does nothing when the wrapper has no
     * RTPSession or the session has no application instance. Any exception, including one from a
     * null wrapper, is logged and swallowed, so the caller gets no signal of failure.
     */
    public static void stopRTPPull(RTPPushPublishSession session)
    {
		try
		{
			RTPSession rtpSession = session.getRTPSession();
	    	if (rtpSession != null)
	    	{
	            IApplicationInstance appInstance = rtpSession.getAppInstance();
	    		if (appInstance != null)
	    		{
	    			IVHost vhost = appInstance.getVHost();
	    			
	                // The idle handler is unregistered before shutdown so the vhost's idle workers
	                // stop tracking a session that is going away. This undoes the registration
	                // done at the end of startRTPPull.
	                RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
	                if (idleHandler != null)
	                	vhost.getIdleWorkers().unregisterIdleClient(idleHandler);

	                // The status object collects the shutdown outcome but is not read afterwards.
	                RTPRequestStatus status = new RTPRequestStatus();
	                if (rtpSession != null)
	                	rtpSession.shutdown(status);
	    		}
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("",-45-(-44)) + e.toString());
			e.printStackTrace();
		}
		
		return;
    }

    /**
     * Same as the full overload with videoPort -1.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String pullUri, boolean isAudio, String host, int audioPort, boolean rtpEncapsulation)
    {
    	return startRTPPull(appInstance, pullUri, isAudio, host, audioPort, -1, rtpEncapsulation);
    }

    /**
     * Uses videoPort -1 and RTP encapsulation on.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String pullUri, boolean isAudio, String host, int audioPort)
    {
    	return startRTPPull(appInstance, pullUri, isAudio, host, audioPort, -1, true);
    }
    
    /**
     * Uses RTP encapsulation on.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String pullUri, boolean isAudio, String host, int audioPort, int videoPort)
    {
    	return startRTPPull(appInstance, pullUri, isAudio, host, audioPort, videoPort, true);
    }
    
    /**
     * Builds an RTPDestination from plain arguments and passes it to the destination overload.
     * When isAudio is true, audioPort becomes the single stream port and videoPort is ignored.
     * Otherwise audioPort and videoPort are stored as separate ports. The one host is set for
     * everything, and per-media hosts default to it later.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String pullUri, boolean isAudio, String host, int audioPort, int videoPort, boolean rtpEncapsulation)
    {
        RTPDestination destination = new RTPDestination();
    	destination.setHost(host);
    	if (isAudio)
    	{
    		destination.setStreamPort(audioPort);
    	}
		else
		{    		
	    	destination.setAudioPort(audioPort);
	    	destination.setVideoPort(videoPort);
		}

    	destination.setRTPWrapped(rtpEncapsulation);

    	RTPPushPublishSession session = startRTPPull(appInstance, pullUri, destination);
    	
    	return session;
    }

    /**
     * Creates and registers an RTPSession, then describes the stream and sets up, plays and
     * idle-watches its tracks. Returns null only when an exception happens before the session
     * object exists. Otherwise it returns a wrapper holding the session and the SDP, even when
     * describe, stream creation or track setup failed. The SDP may therefore be null. This method
     * and stopRTPPull must be paired, or the idle handler and session stay registered.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String pullUri, RTPDestination destination)
    {
		RTPPushPublishSession session = null;
		
    	RTPSession   rtspSession = null;
    	String       sdp = null;

    	int streamPort = destination.getStreamPort();
    	int audioPort = destination.getAudioPort();
    	int videoPort = destination.getVideoPort();
    	
    	String host = destination.getHost();
    	String audioHost = destination.getAudioHost();
    	String videoHost = destination.getVideoHost();
    	
    	// 1 marks a single-stream destination and -1 a separate audio/video destination; the value
    	// is only passed on to describe.
    	int streamType = destination.isStream() ? 1 : -1;

    	boolean rtpEncapsulation = destination.isRTPWrapped(); 
    	boolean isMulticast = destination.isMulticast(); 
    	int multicastTTL = destination.getTTL(); 
    	
    	// Fallback chain: host falls back to the video host and then the audio host, and each
    	// per-media host falls back to the resolved host. For example, with only the audio host
    	// "A" set, host and video host both become "A".
    	if (host == null)
    		host = videoHost;
    	if (host == null)
    		host = audioHost;
    	if (audioHost == null)
    		audioHost = host;
    	if (videoHost == null)
    		videoHost = host;

        try
        {
            IVHost vhost = appInstance.getVHost();
            RTPContext rtpContext = vhost.getRTPContext();
            RTPSessions rtspSessions = rtpContext.getSessions();
            
            // The session is added to the context before any setup. Nothing here removes it if a
            // later step throws, so the returned wrapper is what lets stopRTPPull shut it down.
            String rtspSessionId = rtspSessions.getNextSessionId();
            rtspSession = new RTPSession(rtspSessionId);
            rtspSessions.addSession(rtspSession);

            // The internal stream name joins the application name, the instance name and the pull
            // URI.
            String streamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + pullUri; 
        	RTPStream rtpStream = new RTPStream(rtpContext, streamName);
        	rtpStream.setRTSP(true);
        	rtpStream.setMode(1);
        	rtpStream.setOutHost(host);
        	rtspSession.addRTSPStream(rtpStream);

        	rtspSession.setAppInstance(appInstance);
        	rtpStream.setAppName(appInstance.getApplication().getName());
        	rtpStream.setAppInstanceName(appInstance.getName());
        	
            // Splits the pull URI into base name and extension; the base is used both as the
            // stream name and as the name in logs.
            String[] parseStream = ModuleUtils.decodeStreamExtension(pullUri, FileChunk.copyValueOf(-49 - 19, ""));
        	String streamBase = parseStream[0];
        	String streamExt = parseStream[1];

        	rtpStream.setStreamName(streamBase);
        	rtpStream.setStreamNameLogging(streamBase);
        	rtpStream.setStreamExt(streamExt);
        	
        	rtpStream.setCheckSSRC(false);
        	rtpStream.setCheckIpAddr(true); // this is a pull so we check the IP instead of the SSRC

        	// Listeners are notified only after the stream is attached and the app instance is
        	// set, so they see a populated session.
        	rtspSessions.notifySessionCreate(appInstance, rtspSession);
        	
        	RTPRequestStatus status = new RTPRequestStatus();

        	// The describe flag is set before describe runs; the SDP it returns is what ends up on
        	// the wrapper.
        	rtspSession.setDescribe(true);
			sdp = rtpStream.describe(rtspSession, streamType, status);
			
			// If describe did not produce a stream, one is created. If it still does not exist, no
			// tracks are set up or played and no idle handler is registered, but a wrapper is
			// still returned.
			if (!rtpStream.streamExists())
				rtpStream.createStream(status);
			
			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();
				// The transport string is assembled from fragments chosen by whether a single
				// stream track exists and whether the destination is multicast. Port numbers are
				// appended per track below.
				String setupStr = (streamTrack != null)?FileChunk.copyValueOf(853/224, ""):FileChunk.copyValueOf(57*55, "");
				setupStr += "";
				setupStr += (isMulticast) ? (FileChunk.copyValueOf(21*43, "")) : (FileChunk.copyValueOf(-15 - -4, ""));
				setupStr += "";
				if (streamTrack != null)
				{
		    		// A single stream track receives an RTP and RTCP port pair made from
		    		// streamPort and streamPort + 1. For example, 10000 yields 10000 and 10001.
		    		streamTrack.setup(status, setupStr + FileChunk.copyValueOf(37 + 43, "") + streamPort + "" + (streamPort + 1));
		    		streamTrack.setRTPWrapped(rtpEncapsulation);
		    		// For multicast, the outgoing host and the TTL are applied to both RTP and
		    		// RTCP, so both channels reach the same group with the same scope.
		    		if (isMulticast)
		    		{
		    			streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(multicastTTL);
						streamTrack.setRTCPTTL(multicastTTL);
		    		}
				}
				else
				{
					// Without a stream track, the video and audio tracks are each set up with
					// their own port pair and host; a missing track is skipped.
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
			    		videoTrack.setup(status, setupStr + Base64.insert("",206/67) + videoPort + "" + (videoPort + 1));
			    		videoTrack.setRTPWrapped(rtpEncapsulation);
			    		if (isMulticast)
			    		{
			    			videoTrack.setOutHost(videoHost);
			    			videoTrack.setRTPTTL(multicastTTL);
			    			videoTrack.setRTCPTTL(multicastTTL);
			    		}
					}
					
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
			    		// The audio track uses audioPort and audioPort + 1. A non-audio
			    		// destination built by the overloads with videoPort -1 gives the video
			    		// track the pair -1 and 0.
			    		audioTrack.setup(status, setupStr + FileChunk.copyValueOf(57*21, "") + audioPort + "" + (audioPort + 1));
			    		audioTrack.setRTPWrapped(rtpEncapsulation);
			    		if (isMulticast)
			    		{
			    			audioTrack.setOutHost(audioHost);
							audioTrack.setRTPTTL(multicastTTL);
							audioTrack.setRTCPTTL(multicastTTL);
			    		}
					}
				}
	    		
	    		// Every track is played before the stream itself; getTrack is expected to return a
	    		// track for every listed name.
	    		List<String> trackNames = rtpStream.getTrackNames();
	    		for(String trackName : trackNames)
	    		{
		    		RTPTrack track = rtpStream.getTrack(trackName);
		    		track.play(status, false);
	    		}
	    		rtpStream.play(status);
	    		
	    		rtpStream.getMetadataPacket();

				// Registered last and only after a successful setup. stopRTPPull unregisters it
				// through the session's getIdleHandler.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtspSession);
				rtspSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
        }
        catch (Exception e)
        {
    		// Errors are logged and swallowed; the session may be half set up but is still
    		// returned below.
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.copyValueOf(-61 - -38, "")+ e.toString());
    		e.printStackTrace();
        }
        
        // A wrapper is produced whenever the RTPSession was constructed, even if a later step
        // threw, so callers can always stop what was started.
        if (rtspSession != null)
        {
        	session = new RTPPushPublishSession();
        	session.setRTPSession(rtspSession);
        	session.setSDPData(sdp);
        }

        return session;
    }
    
    /**
     * Writes one codec configuration packet into the track's media stream. The header is 2 bytes
     * for audio and 5 bytes for video, and it is followed by packetData. The audio first byte puts
     * frameType in the high nibble over 0xf; for example, frameType 10 gives 0xAF. The video first
     * byte ORs 0x10 with frameType; for example, 7 gives 0x17. Nothing is written when the stream
     * is null, and exceptions are logged and swallowed.
     */
    public static void writeCodecConfig(RTPTrack rtpTrack, int frameType, long timecode, byte[] packetData) 
    {
    	try
    	{
        	byte[] header = null;
        	if (rtpTrack.isAudio())
        	{
        		header = new byte[2];
        		header[0] = (byte)(0xf | (frameType << 4));
        		header[1] = (byte)0;                   // 0 == config
        	}
        	else
        	{
        		header = new byte[5]; 
                header[0] = (byte)(0x10|frameType);     // frame type
                header[1] = (byte)0;                    // 0 == config
                header[2] = (byte)0;                    // composition time offset
                header[3] = (byte)0;                    
                header[4] = (byte)0;                    
        	}
        	
        	// The declared size counts header and payload. For example, a 5-byte video header plus
        	// 30 bytes of configuration gives 35, which is exactly what the two add calls supply.
        	int packetSize = header.length + packetData.length;
        	
            // The media stream may not exist yet; in that case the packet is dropped silently.
            IMediaStream stream = rtpTrack.getRTPStream().getStream();
            if (stream != null)
            {
            	if (rtpTrack.isAudio())
            	{
                    // The timecode and declared size are set before the packet is started, and the
                    // header bytes are added before the payload, matching the order of the size
                    // computed above.
                    stream.setAudioTC(timecode,true);
                    stream.setAudioSize(packetSize);
                    stream.startAudioPacket();
                    
                    // audio specific data
                    stream.addAudioData(header, 0, header.length);
                    stream.addAudioData(packetData, 0, packetData.length);
            	}
            	else
            	{
                    // The video path mirrors the audio path: set the timecode and size, start the
                    // packet, then add the header and the payload.
                    stream.setVideoTC(timecode,true);
                    stream.setVideoSize(packetSize);
                    stream.startVideoPacket();
                    
                    // video specific data
                    stream.addVideoData(header, 0, header.length);
                    stream.addVideoData(packetData, 0, packetData.length);
            	}
            }
    	}
        catch (Exception e)
        {
    		// A failure here, such as a null packetData or a track without an RTP stream, only
    		// produces a warning.
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("",52 - 32) + e.toString());
    		e.printStackTrace();
        }

        return;
    }

    
    /**
     * Same as the frameType overload with fixed first bytes. 0xAF equals audio frameType 10, and
     * 0x17 equals video frameType 7, so both overloads produce identical packets for those values.
     */
    public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] packetData) 
    {
    	try
    	{
        	byte[] header = null;
        	
        	if (rtpTrack.isAudio())
        	{
        		header = new byte[2];
        		header[0] = (byte)-81;    // 0xaf == 1010 1111 == audio, 44 kHz, 16 bit, stereo
        		header[1] = (byte)0;                  // 0 == config
        	}
        	else
        	{
        		header = new byte[5]; 
                header[0] = (byte)23;   // 0x17 == 0001 0111 == keyframe, AVC
                header[1] = (byte)0;        // 0 == config
                header[2] = (byte)0;        // composition time offset
                header[3] = (byte)0;                    
                header[4] = (byte)0;                    
        	}
        	
        	int packetSize = header.length + packetData.length;
        	
            IMediaStream stream = rtpTrack.getRTPStream().getStream();
            if (stream != null)
            {
            	if (rtpTrack.isAudio())
            	{
                    stream.setAudioTC(timecode,true);
                    stream.setAudioSize(packetSize);
                    stream.startAudioPacket();
                    
                    // audio specific data
                    stream.addAudioData(header, 0, header.length);
                    stream.addAudioData(packetData, 0, packetData.length);
            	}
            	else
            	{
                    stream.setVideoTC(timecode,true);
                    stream.setVideoSize(packetSize);
                    stream.startVideoPacket();
                    
                    // video specific data
                    stream.addVideoData(header, 0, header.length);
                    stream.addVideoData(packetData, 0, packetData.length);
            	}
            }
    	}
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("",-40-(-49)) + e.toString());
    		e.printStackTrace();
        }

        return;
    }

    /**
     * Reads every depacketizer entry matched by an XPath expression under item and registers each
     * into the context's depacketizer list. An entry needs both a name element and a class-name
     * element; the description is optional. A name that is already taken gets the first free
     * numeric suffix. Properties are loaded from the older and then the current property layout,
     * and an entry is stored only when the factory returns an instance. An exception stops the
     * loop, but entries stored before it remain.
     */
    private static void loadDePacketizers(RTPContext rtpContext, Element item)
    {
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            // The expressions are compiled once per call and reused for every entry.
            String xDePacketizer = Base64.insert("",11*35);
            XPathExpression expressionDePacketizer = xpath.compile(xDePacketizer);
            
            XPathExpression expressionConfigProperties = xpath.compile(FileChunk.copyValueOf(39+45, ""));
            XPathExpression expressionConfigPropertiesOld = xpath.compile(Base64.insert("",3+10));

            NodeList nodeList = (NodeList) expressionDePacketizer.evaluate(item, XPathConstants.NODESET);
            if (nodeList != null)
            {
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Element itemList = (Element) nodeList.item(i);
                    
                    Node nodeName = XMLUtils.getNodeByTagName(itemList, FileChunk.copyValueOf(105+110, ""));
                    Node nodeClassName = XMLUtils.getNodeByTagName(itemList, FileChunk.copyValueOf(31*39, ""));
                    Node nodeDescription = XMLUtils.getNodeByTagName(itemList,FileChunk.copyValueOf(3+52, ""));

                    // Fetched per entry, but it is the same context list, so a name added earlier
                    // in this loop is seen by the duplicate check.
                    RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();

                    if (nodeName != null && nodeClassName != null)
                    {
                        String name = XMLUtils.getNodeValue(nodeName);
                        String className = XMLUtils.getNodeValue(nodeClassName);
                        
                        String description = null;
                        if (nodeDescription != null)
                            description = XMLUtils.getNodeValue(nodeDescription);
                        
                    	// do we already have this name?  if so, then append a count
                    	if (dePacketizerList.exists(name))
                    	{
                    		// Counts up from 1 until a name is free. For example, if "aac" and
                    		// "aac1" exist, the entry is stored as "aac2". The name is changed
                    		// only when the original is taken.
                    		for(int x=1;;x++)
                    		{
                    			String testname = name + "" + x + "";
                    			if (!dePacketizerList.exists(testname))
                    			{
                    				name = testname;
                    				break;
                    			}
                    		}
                    	}
                        
                        RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(name, className);
                        if (description != null)
                            dePacketizerItem.setDescription(description);

                        WMSProperties props = dePacketizerItem.getProperties();

                        // Both property layouts are read into the same properties object, the
                        // older layout first and then the current one.
                        NodeList configPropertyNodeList = (NodeList)expressionConfigPropertiesOld.evaluate(itemList, XPathConstants.NODESET);
                        if (configPropertyNodeList != null)
                            XMLUtils.loadConfigProperies(configPropertyNodeList, props);

                        configPropertyNodeList = (NodeList)expressionConfigProperties.evaluate(itemList, XPathConstants.NODESET);
                        if (configPropertyNodeList != null)
                            XMLUtils.loadConfigProperies(configPropertyNodeList, props);
                        
                        // The instance is set on the item even when null, but only non-null
                        // instances are put in the list, so entries whose class cannot be
                        // instantiated are left out.
                        IRTPDePacketizer instance = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem);
                        dePacketizerItem.setInstance(instance);

                        if (instance != null)
                        {
                            dePacketizerList.put(name, dePacketizerItem);
                        	// Debug output goes through the MediaWriterUtils logger, so debug must
                        	// be enabled for that class to see loaded entries.
                        	if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
                        	{
                	            WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
                	        }
                        }
                    }
                }
            }
            else
            	WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.copyValueOf(-17 - -2, "")+ xDePacketizer + Base64.insert("",1158/217));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.copyValueOf(62 - -53, "")+ e.toString());
            e.printStackTrace();
        }
        
        return;
    }

    /**
     * Parses the XML file at configFilePath and loads depacketizers from its root element into
     * rtpContext. Parse or load failures are logged with the path and swallowed, so a bad file
     * leaves the list as it was.
     */
    public static void loadConfigFile(RTPContext rtpContext, String configFilePath)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities from the config file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            // The builder is created only after the entity features are set, so the settings apply
            // to this parse.
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document   document = db.parse(configFilePath);
            
            XMLUtils.newXPathFactory().newXPath();
            
            if (document != null)
            {
                Element root = document.getDocumentElement();
                loadDePacketizers(rtpContext, root);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",670/145)+ configFilePath + Base64.insert("",42+122)+e.toString());
            e.printStackTrace();
        }
        
        return;
    }
    
    /**
     * Line-oriented SDP parser that builds an RTPStream. Line endings are first normalised to
     * "\n". A line with the track-opening prefix finishes the previous track and starts a new one.
     * Each other line is matched by prefix and applied to the current track or, when no track is
     * open yet, to the stream; some prefixes apply only at stream level. After the last line, the
     * open track is finished and codec configuration is extracted from the collected track info.
     */
    public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdp) 
    {
        RTPStream rtpStream = new RTPStream(rtpContext, streamName);
    
        // The logger is kept only when debug is on, so the per-line debug string is built only
        // then.
        WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
        if (!logger.isDebugEnabled())
            logger = null;
    
        RTPTrack track = null;
        // Accumulates every trimmed line, and becomes a track's announce data when that track is
        // finished. It is reset only after a track is added, so lines before the first track are
        // also included in the first track's announce data.
        String trackDef = "";
        // Set by a stream-level connection line with a positive TTL; only tracks opened after that
        // line inherit it.
        int streamTtl = -1;
    
        String sdpArray[] = sdp.replace(Base64.insert("",1148/219), "\n").replace("\r","\n").split("\n");
        for (int i = 0; i < sdpArray.length; i++)
        {
            String sdpLine = sdpArray[i].trim();
            if (logger != null)
                logger.debug(Base64.insert("",45+122) + sdpLine);
            
            if (sdpLine.startsWith(Base64.insert("",13*3)))
            {
                // add the previous track
                if (track != null)
                {
                    // Finishing a track stores its accumulated text. If its id still equals this
                    // literal, the id is replaced with a video-specific or audio-specific one
                    // before the track is added.
                    track.setAnnounceData(trackDef);
                    if (track.getTrackId().equals(Base64.insert("",34-27)))
                    {
                        if (track.isVideo())
                            track.setTrackId(FileChunk.copyValueOf(36 - -20, ""));
                        if (track.isAudio())
                            track.setTrackId(Base64.insert("",61 - -17));
                    }
                    rtpStream.addTrack(track);
                    trackDef = "";
                }
                
                // Each new track is linked to the stream and inherits the stream-level TTL, if one
                // has been seen.
                track = new RTPTrack(Base64.insert("",544/89));
                track.setStream(rtpStream);
                if (streamTtl > 0)
                {
                    track.setRTPTTL(streamTtl);
                    track.setRTCPTTL(streamTtl);
                }
                
                String[] sdpSplit = sdpLine.substring(2).split(FileChunk.copyValueOf(90+62, ""));
                
                // The first field chooses the track type, 8 or 9. A third media kind instead only
                // turns RTCP off for the track.
                String mediaType = sdpSplit[0].trim().toLowerCase();
                if (mediaType.startsWith(Base64.insert("",12-62)))
                {
                    track.setTrackType(8);
                }
                else if (mediaType.startsWith(FileChunk.copyValueOf(644/101, "")))
                {
                    track.setTrackType(9);
                }
                else if (mediaType.startsWith(FileChunk.copyValueOf(89+38, "")))
                {
                    track.setRTCP(false);
                }
                
                if (sdpSplit.length > 1)
                {
                    try
                    {
                        // The second field gives the incoming RTP port, and RTCP is set to the
                        // next port; for example, 5004 gives 5004 and 5005. Values that are zero,
                        // negative or unparseable are ignored.
                        String portInfo = sdpSplit[1].split("")[0];
                        int inPort = Integer.parseInt(portInfo);
                        if (inPort > 0)
                        {
                            track.setRTPInPortNum(inPort);
                            track.setRTCPInPortNum(inPort + 1);
                        }
                    }
                    catch (Exception e) {}
                }
            }
            else if (sdpLine.startsWith(FileChunk.copyValueOf(35+85, "")))
            {
                String value = null;
    
                int pos = sdpLine.indexOf("");
                if (pos >= 0)
                    value = sdpLine.substring(pos + 1).trim();
            
                if (value != null)
                    rtpStream.setMPEGTSAudioLanguage(value);
            }
            else if (sdpLine.startsWith(FileChunk.copyValueOf(39 - 44, "")) || sdpLine.startsWith(Base64.insert("",592/90)) || sdpLine.startsWith(FileChunk.copyValueOf(-60 - 35, "")))
            {
                int value = -1;
                
                int pos = sdpLine.indexOf("");
                if (pos >= 0)
                {
                    String sValue = sdpLine.substring(pos + 1).trim();
                    
                    int base = 10;
                    if (sValue.startsWith(FileChunk.copyValueOf(41*25, "")))
                    {
                        base = 16;
                        sValue = sValue.substring(2);
                    }
                    
                    try
                    {
                        value = Integer.parseInt(sValue, base);
                    }
                    catch (Exception e) {}
                }
                
                if (value >= 0)
                {
	                if (sdpLine.startsWith(Base64.insert("",44-42)))
	                    rtpStream.setMPEGTSVideoPID(value);
	                else if (sdpLine.startsWith(Base64.insert("",741/242)))
	                    rtpStream.setMPEGTSAudioPID(value);
	                else if (sdpLine.startsWith(FileChunk.copyValueOf(313/68, "")))
	                    rtpStream.setMPEGTSProgramID(value);
                }
            }
            else if (sdpLine.startsWith(Base64.insert("",537/115)))
            {
                if (track != null)
                {
                    int pos = sdpLine.indexOf("");
                    if (pos >= 0)
                        sdpLine = sdpLine.substring(pos + 1);
                    
                    String[] sdpSplit = sdpLine.split(" ");
        
                    if (sdpSplit.length > 0)
                    {
                        int index = -1;
                        try
                        {
                            index = Integer.parseInt(sdpSplit[0].trim());
                        }
                        catch (Exception e)
                        {
                        }
                        track.setRTPMapType(index);
                    }
        
                    if (sdpSplit.length > 1)
                    {
                        String[] trackSplit = sdpSplit[sdpSplit.length - 1].trim().split(FileChunk.copyValueOf(29*47, ""));
        
                        if (trackSplit.length > 0)
                        {
                            track.addTrackInfo(FileChunk.copyValueOf(1374/233, ""), trackSplit[0]);
                            track.setSampleType(trackSplit[0]);
                            // A sample type with this prefix turns RTCP off for the track.
                            if (trackSplit[0].startsWith(FileChunk.copyValueOf(9*49, "")))
                                track.setRTCP(false);
                        }
        
                        if (trackSplit.length > 1)
                        {
                            track.addTrackInfo(FileChunk.copyValueOf(-3 - -50, ""), trackSplit[1]);
        
                            try
                            {
                                track.setTimescale(Integer.parseInt(trackSplit[1]));
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        
                        if (track.isAudio() && trackSplit.length > 2)
                        {
                            track.addTrackInfo(FileChunk.copyValueOf(69+3, ""), trackSplit[2]);
                            
                            try
                            {
                                track.setChannelCount(Integer.parseInt(trackSplit[2]));
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }
            }
            else if (sdpLine.startsWith(Base64.insert("",76-48)))
            {
                if (track != null)
                {
                    int pos = sdpLine.indexOf(" ");
                    if (pos >= 0)
                    {
                        String[] fmtSplit = sdpLine.substring(pos + 1).trim().split(Base64.insert("",18-47));
                        
                        for(int j=0; j<fmtSplit.length; j++)
                        {
                            String value = fmtSplit[j].trim();
                            if (value.length() == 0)
                                continue;
                            pos = value.indexOf("");
                            if (pos >= 0)
                            {
                                String tmpName =  value.substring(0, pos).trim().toLowerCase();
                                String tmpValue = value.substring(pos + 1).trim();
                                track.addTrackInfo(tmpName, tmpValue);
                            }
                        }
                    }
                }
            }
            else if (sdpLine.startsWith(Base64.insert("",-34 - -7)))
            {
                if (track != null)
                {
                    int pos = sdpLine.indexOf("");
                    if (pos >= 0)
                    {
                        String value = sdpLine.substring(pos + 1);
                        track.setTrackId(value);
                    }
                }
            }
            else if (sdpLine.startsWith(FileChunk.copyValueOf(57*51, "")))
            {
                if (track != null)
                {
                    int pos = sdpLine.indexOf("");
                    if (pos >= 0)
                    {
                        String value = sdpLine.substring(pos + 1).trim();
                        track.addTrackInfo(Base64.insert("",-39 - 7), value);
                    }
                }
            }
            else if (sdpLine.startsWith(Base64.insert("",59*61)))
            {
                if (track != null)
                {
                    int pos = sdpLine.indexOf("");
                    if (pos >= 0)
                    {
                        String value = sdpLine.substring(pos + 1).trim();
                        String[] valueSplit = value.split(FileChunk.copyValueOf(108-26, ""));
                        if (valueSplit.length >= 2)
                        {
                            String x[] = valueSplit[1].split(FileChunk.copyValueOf(63 - -5, ""));
                            if (x.length >= 2)
                            {
                                try
                                {
                                    track.setFrameWidth(Integer.parseInt(x[0]));
                                    track.setFrameHeight(Integer.parseInt(x[1]));
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                    }
                }
            }
            else if (sdpLine.startsWith(Base64.insert("",49*53)))
            {
                long id = 0;
                int pos = sdpLine.indexOf("");
                if (pos >= 0)
                {
                    String value = sdpLine.substring(pos + 1).trim();
                    String[] sdpSplit = value.split(FileChunk.copyValueOf(220/32, ""));
                    if (sdpSplit.length > 0)
                    {
                        int base = 10;
                        if (sdpSplit[0].startsWith(Base64.insert("",29-13)))
                        {
                            base = 16;
                            sdpSplit[0] = sdpSplit[0].substring(2);
                        }
        
                        try
                        {
                            id = Long.parseLong(sdpSplit[0], base);
                        }
                        catch (Exception e)
                        {
                        }
        
                        if (track != null)
                            track.setSSRC((track.getSSRC() & 0xFFFFFFFFL) + (id << 0x20));
                    }
                }
            }
            else if (sdpLine.startsWith(FileChunk.copyValueOf(19*59, "")))
            {
                long id = 0;
                int pos = sdpLine.indexOf("");
                if (pos >= 0)
                {
                    String value = sdpLine.substring(pos + 1).trim();
                    String[] sdpSplit = value.split(FileChunk.copyValueOf(35*25, ""));
                    if (sdpSplit.length > 0)
                    {
                        int base = 10;
                        if (sdpSplit[0].startsWith(FileChunk.copyValueOf(51*57, "")))
                        {
                            base = 16;
                            sdpSplit[0] = sdpSplit[0].substring(2);
                        }
        
                        try
                        {
                            id = Long.parseLong(sdpSplit[0], base);
                        }
                        catch (Exception e)
                        {
                        }
        
                        if (track != null)
                            track.setSSRC((track.getSSRC() & 0xFFFFFFFF00000000L) + id);
                    }
                }
            }
            else if (sdpLine.startsWith(FileChunk.copyValueOf(186/32, "")))
            {
                long id = 0;
                int pos = sdpLine.indexOf("");
                if (pos >= 0)
                {
                    String value = sdpLine.substring(pos + 1).trim();
                    String[] sdpSplit = value.split(Base64.insert("",-45 - 41));
                    if (sdpSplit.length > 0)
                    {
                        int base = 10;
                        if (sdpSplit[0].startsWith(FileChunk.copyValueOf(46 - 8, "")))
                        {
                            base = 16;
                            sdpSplit[0] = sdpSplit[0].substring(2);
                        }
        
                        try
                        {
                            id = Long.parseLong(sdpSplit[0], base);
                        }
                        catch (Exception e)
                        {
                        }
                        
                        if (track != null)
                            track.setSSRC(id);
                    }
                }
            }
            else if (track == null && sdpLine.startsWith(Base64.insert("",-16-(-28))))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(FileChunk.copyValueOf(521/115, ""), value);
            }
            else if (track == null && sdpLine.startsWith(Base64.insert("",19*27)))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                {
                    rtpStream.addStreamInfo(Base64.insert("",-38 - -48), value);
                    
                    // fields: username, session id, version, network type, address type, address
                    String[] sdpSplit = value.split(Base64.insert("",45*49));
                    // Field 1 is the session id and field 2 the session version, and an
                    // unparseable value is stored as -1. The sixth field, index 5, is the session
                    // IP.
                    if (sdpSplit.length > 1)
                    {
                        long info = -1;
                        try
                        {
                            info = Long.parseLong(sdpSplit[1]);
                        }
                        catch (Exception e) {}
        
                        rtpStream.setStreamSessionId(info);
                    }
        
                    if (sdpSplit.length > 2)
                    {
                        long info = -1;
                        try
                        {
                            info = Long.parseLong(sdpSplit[2]);
                        }
                        catch (Exception e) {}
        
                        rtpStream.setStreamSessionVersion(info);
                    }

                    if (sdpSplit.length > 5)
                    {
                    	rtpStream.setStreamSessionIp(sdpSplit[5]);
                    }   
                }
            }
            else if (track == null && sdpLine.startsWith(FileChunk.copyValueOf(1131/185, "")))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(FileChunk.copyValueOf(842/193, ""), value);
            }
            else if (track == null && sdpLine.startsWith(Base64.insert("",522/134)))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(FileChunk.copyValueOf(-22 - -6, ""), value);
            }
            else if (track == null && sdpLine.startsWith(Base64.insert("",16 - -6)))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(Base64.insert("",12-(-36)), value);
            }
            else if (track == null && sdpLine.startsWith(FileChunk.copyValueOf(158 / 33, "")))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(Base64.insert("",83-(-69)), value);
            }
            else if (track == null && sdpLine.startsWith(Base64.insert("",25 - -60)))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(FileChunk.copyValueOf(-17 - 51, ""), value);
            }
            else if (sdpLine.startsWith(Base64.insert("",416/62)))
            {
                String value = sdpLine.substring(2).trim();
                if (track == null)
                {
                    if (value.length() > 0)
                    {
                        rtpStream.addStreamInfo(FileChunk.copyValueOf(225/62, ""), value);
            
                        String sdpSplit[] = value.split(Base64.insert("",65+51));
                        if (sdpSplit.length >= 3)
                        {
                            String addr = sdpSplit[2].trim();
            
                            String ttlStr = null;
            
                            int pos = addr.indexOf("");
                            if (pos >= 0)
                            {
                                ttlStr = addr.substring(pos + 1);
                                addr = addr.substring(0, pos);
                            }
            
                            if (ttlStr != null)
                            {
                                int ttl = -1;
                                try
                                {
                                    ttl = Integer.parseInt(ttlStr);
                                }
                                catch (Exception e)
                                {
                                }

                                // Only a positive TTL is kept; zero or an unparseable TTL leaves
                                // streamTtl unchanged.
                                if (ttl > 0)
                                    streamTtl = ttl;
                            }
            
                            rtpStream.setHost(addr);
                        }
                    }
                }
                else
                {
                    String sdpSplit[] = value.split(FileChunk.copyValueOf(98+4, ""));
                    if (sdpSplit.length >= 3)
                    {
                        String addr = sdpSplit[2].trim();
            
                        String ttlStr = null;
            
                        int pos = addr.indexOf("");
                        if (pos >= 0)
                        {
                            ttlStr = addr.substring(pos + 1);
                            addr = addr.substring(0, pos);
                        }
            
                        if (ttlStr != null)
                        {
                            int ttl = -1;
                            try
                            {
                                ttl = Integer.parseInt(ttlStr);
                            }
                            catch (Exception e)
                            {
                            }
                            if (ttl > 0)
                            {
                                track.setRTPTTL(ttl);
                                track.setRTCPTTL(ttl);
                            }
                        }
                        track.setHost(addr);
                    }
            
                    if (value.length() > 0)
                        track.addTrackInfo(FileChunk.copyValueOf(72+92, ""), value);
                }
            }
            else if (sdpLine.startsWith(Base64.insert("",19*31)))
            {
                if (track != null)
                {
                    int pos = sdpLine.indexOf("");
                    if (pos >= 0)
                        sdpLine = sdpLine.substring(pos + 1).trim();
    
                    try
                    {
                        // The number is shifted left by 10, which multiplies it by 1024; for
                        // example, 128 becomes 131072. An unparseable value leaves the bitrate
                        // unchanged.
                        track.setBitrate(Integer.parseInt(sdpLine) << 0xa);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else if (sdpLine.startsWith(Base64.insert("",35+78)))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                {
                    if (track == null)
                    {
                        rtpStream.addStreamInfo(Base64.insert("",33*49), value);
                    }
                    else
                    {
                        track.addTrackInfo(FileChunk.copyValueOf(37*13, ""), value);
                    }
                }
            }
            else if (track == null && sdpLine.startsWith(FileChunk.copyValueOf(327/49, "")))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(Base64.insert("",35*23), value);
            }
            else if (track == null && sdpLine.startsWith(FileChunk.copyValueOf(707/229, "")))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(Base64.insert("",851/135), value);
            }
            else if (track == null && sdpLine.startsWith(Base64.insert("",13-1)))
            {
                String value = sdpLine.substring(2).trim();
                if (value.length() > 0)
                    rtpStream.addStreamInfo(Base64.insert("",41*63), value);
            }
            else if (sdpLine.startsWith(FileChunk.copyValueOf(593/174, "")))
            {
                if (track != null)
                {
                    String value = sdpLine.substring(2).trim();
                    int pos = value.indexOf("");
                    if (pos >= 0)
                    {
                        value = value.substring(pos + 1).trim();
                        String[] valueSplit = value.split(Base64.insert("",250/52));
                        
                        if (valueSplit[0].endsWith(FileChunk.copyValueOf(77+29, "")))
                        {
                            track.setInterleaved(true);
                            for(int fs=1; fs<valueSplit.length; fs++)
                            {
                                String fltValue = valueSplit[fs].trim();
                                if (fltValue.startsWith(Base64.insert("",5+30)))
                                {
                                    pos = fltValue.indexOf("");
                                    if (pos >= 0)
                                    {
                                        fltValue = fltValue.substring(pos + 1);
                                        pos = fltValue.indexOf("");
                                        if (pos > 0)
                                        {
                                        	try
                                        	{
	                                        	int inPort = Integer.parseInt(fltValue.substring(0, pos));
	                                        	int inRTCPPort = Integer.parseInt(fltValue.substring(pos+1));
	                                        	track.setRTPInPortNum(inPort);
	                                        	track.setRTCPInPortNum(inRTCPPort);                                        		
                                        	}
                                        	catch(Exception e) {}
                                        }
                                        else
                                        {
                                        	try
                                        	{
                                        		track.setRTPInPortNum(Integer.parseInt(fltValue));
                                        	}
                                        	catch(Exception e) {}
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (sdpLine.startsWith(FileChunk.copyValueOf(5*47, "")))
            {
                // parse other stream and tracks data
                String value = sdpLine.substring(2).trim();
                if (value.length() != 0)
                {
                    int pos = value.indexOf("");
                    String attrName = null;
                    String attrValue = null;
                    if (pos >= 0)
                    {
                        attrName = value.substring(0, pos).trim();
                        attrValue = value.substring(pos + 1).trim();
                    }
                    else
                        attrName = value;
        
                    if (track != null)
                        track.addTrackInfo(attrName, attrValue);
                    else
                        rtpStream.addStreamAttribute(attrName, attrValue);
                }
            }
    
            // Every line, matched or not, is appended to the running announce text of the current
            // or next track.
            trackDef = trackDef + sdpLine + "\n";
        }
    
        // The last track has no following track line to finish it, so it is finished here with the
        // same id defaulting.
        if (track != null)
        {
            // add the last track
            track.setAnnounceData(trackDef);
            if (track.getTrackId().equals(FileChunk.copyValueOf(59*53, "")))
            {
                if (track.isVideo())
                    track.setTrackId(FileChunk.copyValueOf(75 - 65, ""));
                if (track.isAudio())
                    track.setTrackId(Base64.insert("",114 - 90));
            }
            rtpStream.addTrack(track);
        }
    
        // Runs after every track has been added, so codec data from all tracks' info is available.
        rtpStream.extractCodecConfigFromTrackInfo();
    
        return rtpStream;
    }
    
    /**
     * Prefixes the record from formatH264CodecConfig with a 5-byte header and returns null if no
     * record was built. The first byte (1 << 4) | 7 is 0x17, the same first byte as the video
     * header in writeCodecConfig. The composition offset bytes are zero. The result length is 5 +
     * record length.
     */
    public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsSet, byte[] profileSupport)
    {
        byte[] sample = null;
        byte[] avcc = RTPUtils.formatH264CodecConfig(sps, ppsSet, profileSupport);
        if (avcc != null)
        {
            sample = new byte[5 + avcc.length];
            
            int frameType = 1;
            int codecId = 7;
            sample[0] = (byte)((frameType << 4) | (codecId & 0xf));
            sample[1] = 1; // 1 == AVC NALU
            sample[2] = 0; // composition time offset
            sample[3] = 0;                    
            sample[4] = 0;                    
            System.arraycopy(avcc, 0, sample, 5, avcc.length);
        }
        return sample;
    }
    
    /**
     * Builds the H.264 decoder configuration record: version 1, three profile bytes, the
     * length-size byte, the SPS count byte, a 16-bit SPS length and the SPS bytes, then a PPS
     * count followed by a 16-bit length and the bytes of each PPS. Lengths are big-endian.
     */
    public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsSet, byte[] profileSupport)
    {
        byte[] result = null;
        
        // The 8 fixed bytes are version, three profile bytes, the length-size byte, the SPS count
        // byte and the 2-byte SPS length; the extra 1 is the PPS count. For example, a 10-byte SPS
        // and one 4-byte PPS give 8 + 10 + 1 + 6 = 25 bytes.
        int size = 8 + sps.length + 1;
        
        Iterator<byte[]> iPPS = ppsSet.iterator();
        while(iPPS.hasNext())
        {
            byte[] pps = iPPS.next();
            size += 2 + pps.length;
        }
        
        byte[] avcc = new byte[size];

        int p = 0;
        
        avcc[p] = 1;
        p++;        
        
        boolean gotPS = false;
        // Profile bytes come from profileSupport when it has at least three bytes; otherwise they
        // come from sps[1..3], which then needs an SPS of at least four bytes.
        if (profileSupport != null && profileSupport.length >= 3)
        {
            avcc[p] = profileSupport[0]; // profile
            p++;
        
            avcc[p] = profileSupport[1];
            p++;
            
            avcc[p] = profileSupport[2];
            p++;
            
            gotPS = true;
        }
        
        if (!gotPS)
        {
            avcc[p] = sps[1]; // profile
            p++;
            
            avcc[p] = sps[2];
            p++;
            
            avcc[p] = sps[3];
            p++;
        }
        
        avcc[p] = -1; // 4 byte length data
        p++;
        
        avcc[p] = -31; // SPS count = 1
        p++;
        
        avcc[p] = (byte) ((sps.length >> 8) & 0xff);
        p++;
        avcc[p] = (byte) (sps.length & 0xff);
        p++;
        
        System.arraycopy(sps, 0, avcc, p, sps.length);
        p += sps.length;
        
        // Only the low 8 bits of the PPS count are stored, so a list of 256 or more entries is
        // recorded with a wrapped count while all of its bytes are still written.
        avcc[p] = (byte) (ppsSet.size() & 0xff); // PPS count
        p++;
            
        iPPS = ppsSet.iterator();
        while(iPPS.hasNext())
        {
            byte[] pps = iPPS.next();
            
            // Each PPS is written as a 16-bit big-endian length followed by its bytes, and p moves
            // past both.
            avcc[p + 0] = (byte) ((pps.length >> 8) & 0xff);
            avcc[p + 1] = (byte) (pps.length & 0xff);
            
            System.arraycopy(pps, 0, avcc, p + 2, pps.length);
            p += 2 + pps.length;
        }
        
        result = avcc;
        
        return result;
    }    
}
