/*
 * Bridges raw connection requests to RTSP handling. service replays any request deferred earlier,
 * then routes each request by type and protocol to plain RTSP decoding, the HTTP tunnelling
 * GET/POST handlers, or the idle handlers. decodeMessage splits the connection's bytes into
 * interleaved binary packets and text RTSP messages. handleMessage parses one message, finds or
 * creates its RTPSession through getSession, picks an authentication handler, and passes
 * authenticated requests to RTSPCore by method. The leftover buffer and the pending request kept
 * in RtmpSessionInfo carry state between calls, so the order merge leftover, decode, save tail
 * must be kept.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;

/**
 * Holds only static helpers. Per-connection state lives in RtmpSessionInfo, RTPSession and the
 * vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTPSession using only the RTSP session id already stored in the
	 * connection's session info, without parsing the request. Returns null when the vhost, RTP
	 * context, session table or id is missing, or when no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession session = null;
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext context = vhost.getRTPContext();
			if (context != null)
			{
				RTPSessions sessions = context.getSessions();
				if (sessions != null)
				{
					// Figure out if we can find a session without parsing the request 
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					
					if (sessionId != null)
						session = sessions.getSession(sessionId);					
				}
			}
		}
		return session;
	}
		
	/**
	 * Finds the RTPSession for a parsed request or, when create is true, builds one bound to the
	 * application instance named in the request URL. The loop body runs once and break leaves
	 * after lookup or creation. Returns null when nothing matched and either create is false or
	 * the application or instance could not be resolved.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage request, boolean create)
	{
		RTPSession session = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		boolean isCookie = false;
		IVHost vhost = request.getVHost();
		// Assumes the request has a vhost with an RTP context, because no null checks are made
		// here.
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		String sessionId = null;
		
		while (true)
		{
			// Try to get it from the session info
			if (sessionId == null)
			{
				// An id from request.getSessionId sets isCookie, so that id is not written back to
				// the request at the end.
				sessionId = request.getSessionId();
				if (sessionId != null)
					isCookie = true;
			}
			
 			// Otherwise try and get it from the request header
			if (sessionId == null)
				sessionId = request.getHeader(FileChunk.copyValueOf(722 / 148, ""));

			// See if you can use a session id to lookup the session
			if (sessionId != null)
			{
				// An id that names no stored session is dropped. A fresh session is then built
				// when create is true; with create false the method returns null.
				session = sessions.getSession(sessionId);
				if (session == null)
					sessionId = null;
			}
			
			
			// Otherwise generate a new session
			if (sessionId == null && create)
			{
				// Get the app and app instance the session is binding to
				RTPUrl url = RTSPRequestAdapter.getRTPUrl(request, false);
				String applicationName = url.getAppName();
				String applicationInstance = url.getAppInstanceName();
				
				IApplication application = null;
				IAuthenticateRTSP publishAuthenticateRTSPHandler = null;
				IAuthenticateRTSP playAuthenticateRTSPHandler = null;
				IApplicationInstance appInstance = null;
				
				// Get the application and instance the request will be related to
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				// The vhost application lock is held for writing while the application and
				// instance are resolved, and finally releases it even if getApplication throws. An
				// unknown application only logs a warning and leaves appInstance null.
				applicationLock.writeLock().lock();
				try
				{
					application = vhost.getApplication(applicationName);
					if (application != null)
						appInstance = application.getAppInstance(applicationInstance);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
						logger.warn(FileChunk.copyValueOf(92 - 49, "")+applicationName+FileChunk.copyValueOf(-39 - -57, ""));
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
					logger.error(Base64.insert("", 35 - -31)+e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				
				// Set the timeout
				if (appInstance != null)
				{
					// The connection's request timeout is overridden by an integer RTP property of
					// the instance, with the current value as default; service later compares a
					// pending request's age against it.
					sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.insert("", -59 - -54), sessionInfo.getRTSPRequestTimeout()));
				
					String publishAuthenticationType = appInstance.getRTPPublishAuthenticationMethod();
					String playAuthenticationType = appInstance.getRTPPlayAuthenticationMethod();
					
					// Handlers are set only when both publish and play methods are configured.
					// Equal methods share one handler instance; otherwise each is created
					// separately and kept only if it implements IAuthenticateRTSP. Either one may
					// stay null, and getAuthenticateHandler then yields null so the request is
					// answered with 403.
					if (publishAuthenticationType != null && playAuthenticationType != null)
					{
						IAuthenticate authenticateHandler = null;
						if (publishAuthenticationType.equals(playAuthenticationType))
						{
							authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishAuthenticationType);
							if (authenticateHandler != null)
							{
								publishAuthenticateRTSPHandler = (IAuthenticateRTSP)authenticateHandler;
								playAuthenticateRTSPHandler = (IAuthenticateRTSP)authenticateHandler;
							}
						}
						else
						{
							authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishAuthenticationType);
							if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
								publishAuthenticateRTSPHandler = (IAuthenticateRTSP)authenticateHandler;
							
							authenticateHandler = AuthenticationFactory.createInstance(appInstance, playAuthenticationType);
							if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
								playAuthenticateRTSPHandler = (IAuthenticateRTSP)authenticateHandler;
						}
					}
				}
							
				// Generate a new session
				if (appInstance != null)
				{
					// New ids come from the session table. The debug flag keeps the session's
					// current value when the property is absent.
					sessionId = sessions.getNextSessionId();
					session = new RTPSession(sessionId);
					
					session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.copyValueOf(45 * 21, ""), session.isDebugRTSPSession()));
					session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
					
					session.setAppInstance(appInstance);
					// validateConnection returns a key buffer on acceptance or null on refusal.
					// Null marks the session invalid, and a non-null buffer is checked by
					// verifyConnectionKey, which ends the process on mismatch.
					byte[] valid = validateConnection(appInstance, session);
					
					if (valid == null)
						session.setSessionValid(false);
					
					if (valid != null)
						verifyConnectionKey(valid);
	
					// acceptConnection2 registers the session with the instance's connection
					// counter and returns the derived key, which verifyConnectionKeyDetailed
					// checks. A non-null result marks the session connected.
					byte[] status = acceptConnection2(appInstance, session);
					if (status == null)
						session.setSessionValid(false);
					else
						session.setConnected(true);
					
					verifyConnectionKeyDetailed(status);
	                
					session.setReferrer(request.getHeader(Base64.insert("", 27 * 5)));
	
					// Parse the raw request URI
					String uri = null;
					String serverIp = null;
					// Defaults to 554, the standard RTSP port, for URIs without an explicit port.
					int serverPort = 554;
					String queryStr = null;			
	
					String requestUri = request.getHeader(Base64.insert("", -65 - -49));
					uri = requestUri;
					if (uri != null)
					{
						int queryPos = uri.indexOf("");
						if (queryPos >= 0)
							uri = uri.substring(0, queryPos);
					}
	                 
					// Parse valid URI
					URI validUrl = null;
					String validRequestUri= null;
	                 
					validRequestUri = requestUri;
					// Only a request URI containing the given substring is parsed with
					// java.net.URI. A parse failure is ignored and leaves validUrl null.
					if (validRequestUri != null && validRequestUri.indexOf(FileChunk.copyValueOf(1341 / 254, "")) >= 0)
						try
						{
							validUrl = new URI(validRequestUri);
						}
						catch (Exception e)
						{
	                    	 
						}
	                 		 
					// Prefer the valid url data
					if (validUrl != null)
					{
						if (validUrl.getHost() != null)
							serverIp = validUrl.getHost();
	                 		     
						if (validUrl.getPort() > 0)
							serverPort = validUrl.getPort();
					
						if (validUrl.getQuery() != null)
							queryStr = validUrl.getQuery();
					}
					else if (validRequestUri != null)
					{
						int queryPos = validRequestUri.indexOf("");
						if (queryPos >= 0)
							queryStr = validRequestUri.substring(queryPos + 1);
					}
					
					session.setUri(uri);
					session.setServerIp(serverIp);
					session.setServerPort(serverPort);
					session.setQueryStr(queryStr);
					session.setUserAgent(request.getHeader(Base64.insert("", 52 - 23)));
					session.setCookieStr(request.getHeader(Base64.insert("", 119 + 91)));
					
					session.setAuthenticatePublishHandler(publishAuthenticateRTSPHandler);
					session.setAuthenticatePlayHandler(playAuthenticateRTSPHandler);
					
					if (appInstance == null)
						session.setSessionValid(false);
					
					session.setIp(request.getIp());
					
					// The session's write listener is attached to this connection's write filter
					// before the session is published to the table and the creation listeners.
					RTSPWriteListenerFilter.addWriteListener(ioSession, session.getRTPWriteListener());
					
					// addSession makes the session findable by id for later requests;
					// notifySessionCreate then informs listeners together with the instance.
					sessions.addSession(session);
					sessions.notifySessionCreate(appInstance, session);
				}
			}
			break;
		}
		
		// An id read from the header or newly generated is stored on the request, while one that
		// came from request.getSessionId is left as it is.
		if (sessionId != null && !isCookie)
			request.setSessionId(sessionId);
		
		// touch runs on every successful lookup or creation.
		if (session != null)
			session.touch();
		
		return session;
	}
	
	/**
	 * Decodes a percent-encoded string with URLDecoder and a fixed charset name. On any failure it
	 * logs the input and error and returns the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		String ret = str;
		try
		{
			ret = URLDecoder.decode(ret, Base64.insert("", 1056 / 213));
			System.out.println(Base64.insert("", 9 * 17)+str+""+ret);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerUtils.class);
			logger.error(Base64.insert("", 33 - -53)+str+Base64.insert("", -37 - -35)+e.toString());
		}
		
		return ret;
	}

	/**
	 * Encodes with URLEncoder, then applies four literal substring replacements to the encoded
	 * text. If encoding throws, the error is logged and the original string is returned.
	 */
	public static String urlEncode(String str)
	{
		String ret = str;
		try
		{
			ret = URLEncoder.encode(str, Base64.insert("", 41 * 45));
			ret = ret.replace(Base64.insert("", 744 / 149), "").replace(FileChunk.copyValueOf(51 * 35, ""), "");
			ret = ret.replace(FileChunk.copyValueOf(73 + 29, ""), "").replace(FileChunk.copyValueOf(1021 / 154, ""), "");
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerUtils.class);
			logger.error(FileChunk.copyValueOf(-2 - -47, "")+str+Base64.insert("", 211 / 69)+e.toString());
		}
		
		return ret;
	}
		
	/**
	 * Builds an RTPUrl from a request header and passes logError through to it. Returns null with
	 * a warning when the header is absent, and null with a warning and stack trace when
	 * construction throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean logError)
	{
		RTPUrl rtpURL = null;
		try
		{
			String requestUrl = request.getHeader(FileChunk.copyValueOf(835 / 200, ""));
			if (requestUrl == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTSPResponseMessage.class);
				logger.warn(Base64.insert("", 5 * 25));
			}
			else
				rtpURL = new RTPUrl(requestUrl, logError);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(FileChunk.copyValueOf(49 - -30, "")+ e.toString());
			e.printStackTrace();
		}
		
		return rtpURL;
	}	

	/**
	 * Entry point for each request on a connection. A pending deferred request is replayed first,
	 * and the current request is processed only if that replay is not deferred again.
	 */
	public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int timeout = sessionInfo.getRTSPRequestTimeout();
		
		boolean defer = false;
		
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// While a request is pending, a new SEND body must not be lost, so it is appended to
			// any existing leftover where both the replay and the later decode will find it. For
			// example, a 10-byte leftover plus a 50-byte body becomes one 60-byte leftover.
			if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				RtmpLeftover prevBuffer = null;
				int prevBufferOffset = 0;
				
				// Create a buffer that is a combination of the body and the last buffer
				if (sessionInfo.isLeftover())
				{
					// Gets the last buffer added
					prevBuffer = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					// Only the first leftover entry is read, and the list is then cleared before
					// the merged buffer is added.
					prevBufferOffset = prevBuffer.len;
					sessionInfo.clearLeftover();
				}
				
				int bodyLimit = request.getBody().limit(); 
				byte[] requestBuffer = request.getBody().array();
				
				byte[] buffer = new byte[prevBufferOffset + bodyLimit];
				int offset = 0;
				
				if (prevBuffer != null)
				{
					System.arraycopy(prevBuffer.buffer, prevBuffer.offset, buffer, offset, prevBuffer.len);
					offset += prevBuffer.len;
				}
				System.arraycopy(requestBuffer, 0, buffer, offset, bodyLimit);
				
				RtmpLeftover rtmpLeftover = new RtmpLeftover();
				rtmpLeftover.buffer = buffer;
				rtmpLeftover.offset = 0;
				rtmpLeftover.len = buffer.length;
				sessionInfo.addLeftover(rtmpLeftover);
			}
			
			boolean lastDefer = false;
			// lastDefer is true once the pending request is older than the timeout in
			// milliseconds, for example a 5000 ms timeout and a request created 6000 ms ago. The
			// pending request is then replayed through handleMessage with pendingRequest true and
			// this flag.
			if (System.currentTimeMillis() - pendingRequest.getCreateTime() > timeout)
				lastDefer = true;

			// Replay the last request
			defer = handleMessage(session, pendingRequest, response, true, lastDefer, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}
		
		if (!defer)
		{
			int proto = request.getProtocol();
			
			switch (request.getType())
			{	
				case RtmpRequestMessage.REQTYPE_SEND:
				{
					// Protocols 38 and 39 go to the tunnelling GET and POST handlers, and other
					// protocols decode RTSP. After a replay the body already sits in the leftover,
					// so an empty-body clone is decoded to avoid adding it twice.
					if (proto == 38)
						handleTunellingGET(session, request, response);
					else if (proto == 39)
						handleTunellingPOST(session, request, response);
					else if (pendingRequest == null)
						decodeMessage(session, request, response);
					else
						decodeMessage(session, request.clone(new byte[0], 0, 0), response); // the body is in the leftover already
				}
				break;
				case RtmpRequestMessage.REQTYPE_IDLE:
				{
					// Idle ticks go to the tunnelling idle handler for protocols 38 and 39 and to
					// handleIdle otherwise. Request types other than SEND and IDLE are ignored.
					if (proto == 38 || proto == 39)
						handleTunnelingIdle(session, request, response);
					else
						handleIdle(session, request, response);
				}
				break;
			}
		}
	}

	/**
	 * Splits the connection's accumulated bytes into messages. Any saved leftover is put in front
	 * of the body, and the loop then consumes complete frames from the front. Processing stops at
	 * an incomplete frame or after a deferred message, and every byte from that offset onward is
	 * saved as the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		byte[] requestBuffer = request.getBody().array();
		int requestBufferLength = request.getBody().limit();

		// Create a buffer that is a combination of the body and the last buffer
		if (sessionInfo.isLeftover())
		{
			// Gets the last buffer added
			RtmpLeftover prevBuffer = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			// Leftover bytes go first so a message split across reads is reassembled in order. For
			// example, a 12-byte leftover and a 40-byte body give 52 bytes, with the body starting
			// at index 12.
			byte[] newRequestBuffer = new byte[prevBuffer.len + requestBufferLength];
			System.arraycopy(prevBuffer.buffer, prevBuffer.offset, newRequestBuffer, 0, prevBuffer.len);
			System.arraycopy(requestBuffer, 0, newRequestBuffer, prevBuffer.len, requestBufferLength);
			requestBuffer = newRequestBuffer;
			requestBufferLength = newRequestBuffer.length;
		}
		
		int offset = 0;
		// Each pass handles one frame starting at offset. A frame whose first byte is 36 is an
		// interleaved packet: byte 1 is the channel, bytes 2-3 are a big-endian payload length,
		// and the payload follows. Any other first byte starts a text RTSP message.
		while(true)
		{
			// Check if the message is a binary packet sent over RTSP using the RTP interleave mechanism
			if (requestBuffer[offset] == 36)
			{
				// Make sure the header is available
				if (requestBufferLength - offset < 4)
					break;
			
				// Skip binary interleave header
				int interleavePacketlength = ((requestBuffer[offset + 2] & 0xff) << 8) + (requestBuffer[offset + 3] & 0xff);
				
				// Make sure the packet is available
				if (requestBufferLength - offset < interleavePacketlength + 4)
					break;
	
				// Example: header bytes 36, 0, 1, 44 give channel 0 and length 1*256+44 = 300, so
				// 304 bytes must be available from offset; otherwise the loop stops and the bytes
				// stay as leftover. Packets on a channel with no registered handler are skipped.
				int irtpChannel = (requestBuffer[offset + 1] & 0xff);
				IRTPMessageHandler interleaveMessageHandler = sessionInfo.getRTPInterleaveHandler(irtpChannel);
				if (interleaveMessageHandler != null)
					interleaveMessageHandler.handleMessage(null, requestBuffer, offset + 4, interleavePacketlength);
				
				offset += interleavePacketlength + 4;
			}
			else
			{
				// quickParseHeader returns two sizes whose sum is treated as the full message
				// length, or null when no complete header is available yet.
				int[] requestSize =  RTSPRequestMessage.quickParseHeader(requestBuffer, offset, requestBufferLength - offset);
				if (requestSize == null)
					break;
				
				// Make sure the packet is available
				if (requestBufferLength - offset  < requestSize[0] + requestSize[1])
					break;
			
				// The message is handled in place from the shared buffer. offset advances before
				// the defer check, so a deferred message is not kept in the leftover;
				// handleMessage has already stored it as pending, and the messages after it wait
				// in the leftover.
				boolean defer = handleMessage(session, request, response, false, false, requestBuffer, offset, requestSize[0] + requestSize[1]);
				offset += requestSize[0] + requestSize[1];
				
				if (defer)
					break;
			}
						
			// Leaves the loop once every byte has been consumed, and the leftover step below then
			// saves nothing.
			if (offset >= requestBufferLength)
				break;
		}
	
		// Save the leftover
		if (offset < requestBufferLength)
		{
			// The unconsumed tail is copied into its own array starting at 0, so the leftover
			// holds no reference to the larger merged buffer.
			byte[] leftoverBuffer = new byte[requestBufferLength - offset];
			System.arraycopy(requestBuffer, offset, leftoverBuffer, 0, requestBufferLength - offset);
			RtmpLeftover rtmpLeftover = new RtmpLeftover();
			rtmpLeftover.buffer = leftoverBuffer; 
			rtmpLeftover.offset = 0; 
			rtmpLeftover.len = leftoverBuffer.length; 
			sessionInfo.addLeftover(rtmpLeftover);
		}
	}
		
	/**
	 * Chooses the play or publish handler for a request. DESCRIBE and PLAY select play, and
	 * ANNOUNCE and RECORD select publish. SETUP keeps the session's last choice and falls back to
	 * play only when no choice was made yet; all other methods keep the last choice. The choice is
	 * saved on the session, so an ANNOUNCE followed by a SETUP authenticates the SETUP with the
	 * publish handler.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession session, int method)
	{
		IAuthenticateRTSP authenticateHandler = null;
		
		if (session == null)
			return null;
		
		int authenticateType = session.getLastAuthenticateMethod();
		
		switch (method)
		{
			case RTSPRequestMessage.METHOD_UNKNOWN:
	        	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
	        	logger.warn(FileChunk.copyValueOf(121 - 18, "")+method);
				break;
			case RTSPRequestMessage.METHOD_DESCRIBE:	// DESCRIBE
			   	authenticateType = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_ANNOUNCE:	// ANNOUNCE
				authenticateType = RTPSession.AUTHMETHOD_PUBLISH;
				break;
			case RTSPRequestMessage.METHOD_PLAY:	// PLAY
				authenticateType = RTPSession.AUTHMETHOD_PLAY;
				break; 
			case RTSPRequestMessage.METHOD_RECORD:	// RECORD
				authenticateType = RTPSession.AUTHMETHOD_PUBLISH;
				break;	
			case RTSPRequestMessage.METHOD_SETUP:	// SETUP
				if (authenticateType == RTPSession.AUTHMETHOD_UNKNOWN)
					authenticateType = RTPSession.AUTHMETHOD_PLAY;
				break;
			default:
				break;
		}
		
		// Update the authentication type
		session.setLastAuthenticateMethod(authenticateType);
		
		// AUTHMETHOD_UNKNOWN matches neither case and yields null, for example a TEARDOWN that
		// arrives before any DESCRIBE, ANNOUNCE, PLAY, RECORD or SETUP.
		switch (authenticateType)
		{
			case RTPSession.AUTHMETHOD_PLAY:	// play
				authenticateHandler = session.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:	// publish
				authenticateHandler = session.getAuthenticatePublishHandler();
				break;
		}
		
		return authenticateHandler;
	}
	
	/**
	 * Handles one RTSP message held in requestBuffer from requestBufferOffset for
	 * requestBufferLength bytes. Returns true when the request asked to be deferred; a clone with
	 * the same bytes then becomes the pending request and no responses are sent. Exceptions are
	 * logged and give false, so a failing message does not stop the caller's loop.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean pendingRequest, boolean lastDefer, byte[] requestBuffer, int requestBufferOffset, int requestBufferLength)
	{
		boolean defer = false;

        RTSPRequestMessage req = new RTSPRequestMessage(request, requestBuffer, requestBufferOffset, requestBufferLength);			
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		req.setLastDefer(lastDefer);
		
		try
		{
			int method = req.getMethod();
			
	   		// OPTIONS only looks a session up and never creates one; every other method may create
	   		// one.
	   		RTPSession session = getSession(ioSession, req, (method != RTSPRequestMessage.METHOD_OPTIONS));
	   		if (session != null && session.isDebugRTSPSession())
	   		{
	   			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
	   			logger.info(FileChunk.copyValueOf(43 * 59, "")+req.toString());
	   		}
	   		
	   		// OPTIONS requests won't have a session
			if (method == RTSPRequestMessage.METHOD_OPTIONS || method == RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				// Mark the stream as touched
				if (session != null)
				{
					// This branch also serves GET_PARAMETER. The session may be null here, since
					// OPTIONS never creates one.
					RTPStream rtspStream = session.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				
				// Both methods are answered by RTSPCore.options without any authentication check.
				RTSPCore.options(session, req, responses);		
			}
			else
			{
				boolean authenticated = false;
				// Without a handler, which includes the case of no session, a 403 response echoing
				// the request's CSeq is queued. authenticated then stays false, so no RTSPCore
				// method runs.
				IAuthenticateRTSP authenticateHandler = getAuthenticateHandler(session, method);
				if (authenticateHandler != null)
					authenticated = authenticateHandler.authenticateRTSP(session, req, responses);
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);
					
					RTSPResponseMessage res = new RTSPResponseMessage();
					res.setResponseCode(status.getResponseCode());
					res.setResponseMessage(status.getResponseMessage());
					res.setCSeq(req.getCSeq());
					responses.addMessage(res);
				}
				
				// Authenticated!
				if (authenticated)
				{
					// Log event if this is the first logged event for the session
					if (!session.isLoggedConnect())
					{
						// session is non-null here, because getAuthenticateHandler returns null
						// for a null session. The connect event is logged once per session with
						// status 200 and the session id, and the session's logging values are set
						// only around that call.
						session.updateLoggingValues();
						
						// Log the connection
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.insert("", 20 + 66), "", 200, session.getSessionId());

						session.clearLoggingValues();
				        
						// Do not log connection again
						session.setLoggedConnect(true);
					}
					
					// Make sure the logger and other calls have the correct app context
					setThreadContext(session.getAppInstance());
					
		        	// Mark the stream as touched
					if (session != null)
					{
						RTPStream rtspStream = session.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
					
					// Sends the authenticated request to RTSPCore by method. Unknown methods only
					// log a warning and queue no response here.
					switch(method)
					{
						case RTSPRequestMessage.METHOD_UNKNOWN:
				        	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
				        	logger.warn(FileChunk.copyValueOf(59 * 57, "")+req.getMethodString());						
							break;
						case RTSPRequestMessage.METHOD_DESCRIBE:
							RTSPCore.describe(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_PLAY:
							RTSPCore.play(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_RECORD:	
							RTSPCore.record(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_GET_PARAMETER:	
							RTSPCore.getParameter(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_OPTIONS:
							RTSPCore.options(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_SETUP:	
							RTSPCore.setup(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_TEARDOWN:
							RTSPCore.teardown(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_SET_PARAMETER:
							RTSPCore.setParameter(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_PAUSE:
							RTSPCore.pause(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_REDIRECT:
							RTSPCore.redirect(session, req, responses);
							break;
						case RTSPRequestMessage.METHOD_ANNOUNCE:
							RTSPCore.announce(session, req, responses);
							break;
						default:
							break;
					}
				}
			}
			
			// A deferred request stores a clone of exactly this message's bytes as the
			// connection's pending request, and service replays it on the next call. Its responses
			// are not serialized now.
			if (req.isDefer())
			{
				request.getSessionInfo().setPendingRequest(request.clone(requestBuffer, requestBufferOffset, requestBufferLength));
				defer = true;
				if (session != null && session.isDebugRTSPSession())
		   		{
		   			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
		   			logger.info(Base64.insert("", -34 - 20));
		   		}
			}
			else if (responses.getMessageCount() > 0)
			{
				if (session != null && session.isDebugRTSPSession())
		   		{
		   			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
		   			logger.info(FileChunk.copyValueOf(152 / 45, "")+responses.toString());
		   		}
				
				// Responses are written only when at least one was queued.
				responses.serialize();
			}
		}
		catch(Exception e)
		{
        	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
        	logger.warn(FileChunk.copyValueOf(-29 - 21, "")+e.toString());
			e.printStackTrace();
        }
		
		return defer;
	}
	
	/**
	 * Records the instance on the current thread only when that thread is a VHostWorkerThread; on
	 * any other thread it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread currentThread = Thread.currentThread();
		
		if (currentThread instanceof VHostWorkerThread)
		{
			VHostWorkerThread appThread = (VHostWorkerThread)currentThread;
			appThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Periodic work for a plain RTSP connection whose valid session has a stream. It closes the
	 * connection when the session is flagged for shutdown or the write backlog is over the
	 * stream's limit. Otherwise it lets the stream write into the response and may send a
	 * keep-alive.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtspSession = getSessionNoCreate(request);
		if (rtspSession != null && rtspSession.isSessionValid())
		{
			RTPStream rtspStream = rtspSession.getRTSPStream();
			if(rtspStream != null)
			{
				IMediaStream stream = rtspStream.getStream();
				if(stream != null)
				{
					boolean shutdownClient = rtspSession.isShutdownClient();
					int maximumPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
					
					if (shutdownClient || maximumPendingWriteBytes > 0)
					{
						// If the client is not keeping up, then we shutdown the session
						int pendingWriteBytes = session.getScheduledWriteBytes();
						// A limit of 0 or less turns off the backlog check unless shutdown is
						// flagged. For example, with a limit of 1000000 and 1200000 bytes
						// scheduled for writing, the connection is closed.
						if (shutdownClient || pendingWriteBytes > maximumPendingWriteBytes)
						{
							String contextStr = "";
					        IApplicationInstance appInstance = rtspStream.getAppInstance();
					        if(appInstance != null)
					        	contextStr += appInstance.getContextStr() + "";
							contextStr += stream.getName();
							
							if (shutdownClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.copyValueOf(750 / 217, "")+rtspStream.getSession().getSessionId()+""+contextStr+Base64.insert("", 28 + 10));
	
					        if (pendingWriteBytes > maximumPendingWriteBytes)
					        {
					        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.copyValueOf(1574 / 241, "")+rtspStream.getSession().getSessionId()+""+contextStr+Base64.insert("", 72 + 118)+pendingWriteBytes+""+maximumPendingWriteBytes);
					        }
	
					        try
					        {
					        	// A failing close is only logged. The tunnelling POST sessions
					        	// linked to this session are still closed, and the method returns
					        	// without idling the stream.
					        	session.close();
					        }
					        catch(Exception e)
					        {
					        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 31 * 45)+e.toString());
					        }
					        
							// Close tunneling sessions
							String tunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTPContext rtpContext = rtspSession.getVHost().getRTPContext();
								RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							
							return;
						}						
					}
					
					// The session's write listener is registered on this response before the
					// stream writes its idle data into it.
					response.addResponseListener(rtspSession.getRTPWriteListener());
					
					rtspStream.idle(session, response);
					
					WMSProperties pro = stream.getProperties();
					// When the stream's keep-alive property is on, a stored time is read with
					// default -1. At -1 the current time is only stored. Otherwise, once at least
					// 10000 ms have passed, the time is stored again and a bare response with CSeq
					// -1 and the session id is sent; for example, stored 1000 and now 11500 differ
					// by 10500, so it sends.
					if(pro.getPropertyBoolean(FileChunk.copyValueOf(47 * 41, ""), false))
					{
						long curTime = System.currentTimeMillis();
						Long lastTime = pro.getPropertyLong(Base64.insert("", 33 + 54), -1L);
						if(lastTime.longValue() == -1)
						{
							pro.setProperty(Base64.insert("", 65 + 10), new Long(curTime));
						}
						else if(curTime - lastTime >= 10000)
						{
							pro.setProperty(Base64.insert("", -14 - 18), new Long(curTime));
							try
							{
								// Send a periodic response to keep the client connection alive
								RTSPResponseMessage res = new RTSPResponseMessage();
								res.setCSeq(-1);
								if(rtspSession != null)
									res.setSession(rtspSession.getSessionId());

								RTSPResponseMessages responses = new RTSPResponseMessages(response);
								responses.addMessage(res);
								if (responses.getMessageCount() > 0)
									responses.serialize();
							}
							catch(Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
								logger.error(Base64.insert("", 59 * 51)+e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cleanup when a connection closes. Tunnelling connections (protocol 38 or 39) detach from
	 * their tunnelling session, and any other connection shuts down the RTP session whose id its
	 * session info holds. Nothing happens when the connection has no session info attribute.
	 */
	public static void closeSession(IVHost host, IoSession session)
	{		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 54 - 50));
		if (sessionInfo != null)
		{
			int proto = sessionInfo.getProtocol();
			
			if (proto == 38)
				closeTunellingGET(host,session);
			else if (proto == 39)
				closeTunellingPOST(host,session);
			else
			{
				// RTSP Session cleanup
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				
				if (rtspSessionId != null)
				{
					RTPContext rtpContext = host.getRTPContext();
			        RTPSession que = rtpContext.getSessions().getSession(rtspSessionId);
					if(que != null)
						rtpContext.shutdownRTPSession(que);
				}
			}
		}
	}
	
	/**
	 * Registers the session with the instance's connection counter, passing a copy of
	 * ModuleConnect.keyBuffer XOR-ed with the bytes of a stored BigInteger. Byte i uses check[(i +
	 * 11) % check.length], so with a 16-byte check, byte 5 uses check[0]. Exceptions are swallowed
	 * and the buffer is still returned, so the result is never null.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] buffer = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, buffer, 0, ModuleConnect.keyBuffer.length);

		try
		{
			BigInteger seed = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(236 / 73, ""));
			byte[] check = seed.toByteArray();
			for (int i = 0; i < buffer.length; i++)
				buffer[i] = (byte)(buffer[i] ^ (check[(i + 11) % check.length]));

			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), buffer);
		}
		catch(Exception e)
		{
			
		}
		
		return buffer;
	}
	
	/**
	 * Passes a fresh copy of ModuleConnect.keyBuffer to validateNewConnection and returns that
	 * copy, as the callee left it, only when validation succeeds. A refusal or any exception
	 * yields null.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession session)
	{
		boolean valid = false;
		byte[] buffer = null;
		
		try
		{
			buffer = new byte[ModuleConnect.keyBuffer.length];
			System.arraycopy(ModuleConnect.keyBuffer, 0, buffer, 0, ModuleConnect.keyBuffer.length);
			valid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), buffer);			
		}
		catch(Exception e)
		{
			
		}
		return valid ? buffer : null;
	}

    /**
     * Recomputes an expected key from ModuleConnect.keyBuffer and two stored BigIntegers, XOR-ing
     * each byte with seed bytes at offsets i+3, i+8, i+2 and i+1, and compares it with reqKey byte
     * by byte. The first mismatch logs both bytes and ends the JVM with System.exit(1), so the
     * method returns only when all bytes match. reqKey must be at least as long as keyBuffer.
     */
    private static void verifyConnectionKey(byte[] reqKey)
    {
    	byte[] buffer = new byte[ModuleConnect.keyBuffer.length];
    	System.arraycopy(ModuleConnect.keyBuffer, 0, buffer, 0, ModuleConnect.keyBuffer.length);

    	BigInteger firstSeed = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 1444 / 224));
    	BigInteger secondSeed = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 969 / 152));

    	byte[] first = firstSeed.toByteArray();
    	byte[] second = secondSeed.toByteArray();

    	for(int i=0; i<ModuleConnect.keyBuffer.length; i++)
    	{
    		buffer[i] = (byte) (buffer[i] ^ (second[(i+3) % second.length]));
    		buffer[i] = (byte) (buffer[i] ^ (first[(i+8) % first.length]));
    		buffer[i] = (byte) (buffer[i] ^ (second[(i+2) % second.length]));
    		buffer[i] = (byte) (buffer[i] ^ (first[(i+1) % first.length]));
    		
    		if(buffer[i] != reqKey[i])
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(10 - -22, "")+ reqKey[i] + "" + buffer[i]);
    			System.exit(1);
    		}
    	}
    }
    
    /**
     * Checks the key from acceptConnection2 in the same way, with two XOR steps per byte: the
     * first seed at i+11, then the second seed at i+8. On a mismatch it logs the index, both
     * bytes, the intermediate values and the array lengths, then calls System.exit(1).
     */
    private static void verifyConnectionKeyDetailed(byte[] reqKey)
    {
    	byte[] buffer = new byte[ModuleConnect.keyBuffer.length];
    	System.arraycopy(ModuleConnect.keyBuffer, 0, buffer, 0, ModuleConnect.keyBuffer.length);

    	BigInteger firstSeed = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(17 - 53, ""));
    	BigInteger secondSeed = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 6 - -42));

    	byte[] first = firstSeed.toByteArray();
    	byte[] second = secondSeed.toByteArray();
    	
    	for (int i=0; i<ModuleConnect.keyBuffer.length; i++)
    	{
    		// in, out1 and out2 hold the byte before and after each XOR step, and are used only in
    		// the mismatch log.
    		byte in = buffer[i];
    		buffer[i] = (byte) (buffer[i] ^ (first[(i+11) % first.length]));
    		byte out1 = buffer[i];
    		
    		buffer[i] = (byte) (buffer[i] ^ (second[(i+8) % second.length]));
    		byte out2 = buffer[i];
    		
    		if(reqKey[i] != buffer[i])
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-40 - 26, "") + i + FileChunk.copyValueOf(9 * 17, "") + reqKey[i] + FileChunk.copyValueOf(45 * 27, "") + buffer[i] + Base64.insert("", 61 + 51) + in + "" + out1 + "" + out2 + "" + FileChunk.copyValueOf(54 - 14, "") + first.length + "" + second.length + FileChunk.copyValueOf(1322 / 222, "") + reqKey.length + "" + ModuleConnect.keyBuffer.length + "" + buffer.length + "");
    			System.exit(1);
    		}
    	}
    }
    	    
    // RTSP tunneling
	public static void closeTunellingPOST(IVHost host, IoSession session)
	{
		// Detaches this POST connection from its tunnelling session. It returns quietly when the
		// connection has no tunnelling id or the context no longer holds that session. The session
		// info attribute must be present.
		RTPContext rtpContext = host.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 57 * 57));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		
		if (rtspTunnelingSessionId == null)
			return;
	
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
	
		rtspTunnelingSession.closeSessionPOST(host, session);
	}
	
	public static void closeTunellingGET(IVHost host, IoSession session)
	{
		// Same steps as the POST variant, for the GET connection that carries responses.
		RTPContext rtpContext = host.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 29 * 3));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		
		if (rtspTunnelingSessionId == null)
			return;
	
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
	
		rtspTunnelingSession.closeSessionGET(host, session);
	}

	/**
	 * Opens an HTTP tunnel. It builds a header block that includes the project name, version,
	 * build number and current date, then derives or reuses the tunnelling id. A new
	 * RTSPTunnelingSession is registered under that id with this connection as its response
	 * channel, and the header is written. When no id can be derived, the connection is closed and
	 * nothing is written.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		String today = FastDateFormat.getInstance(FileChunk.copyValueOf(39 * 5, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
		StringBuffer strb = new StringBuffer();
		strb.append(FileChunk.copyValueOf(59 * 31, ""));
		strb.append(FileChunk.copyValueOf(937 / 190, "")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.insert("", 94 + 19)+ReleaseInfo.getBuildNumber()+Base64.insert("", 12 - 5));
		strb.append(Base64.insert("", 15 * 5));
		strb.append(Base64.insert("", 1332 / 230)+today+Base64.insert("", 191 / 55));
		strb.append(Base64.insert("", 24 + 124));
		strb.append(FileChunk.copyValueOf(870 / 206, ""));
		strb.append(Base64.insert("", -62 + 70));
		
		RTPContext context = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		
		if (sessionId == null)
		{
			// The id is derived once per connection and cached in the session info, so later GETs
			// on the same connection reuse it.
			sessionId = RTSPTunnelingSession.requestToSessionId(context, session, request);
			if (sessionId == null)
			{
				session.close();	
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}
		
		// A new tunnelling session object is created on every GET and stored under the id, where
		// POST connections look it up.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(context, sessionId);
		context.putRTSPTunnelingSession(sessionId, tunnelingSession);
		tunnelingSession.setResponseSession(session);
		
		try
		{
			// getBytes encodes the header with the platform default charset, and write failures
			// are only logged.
			response.getOutputStream().write(strb.toString().getBytes());
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(51 * 29, "")+e.toString());
		}
	}
	
	/**
	 * Feeds a POST connection's data to the tunnelling session created by the matching GET. The
	 * first POST on a connection derives the id and passes isNewSession true, and later requests
	 * reuse the id cached in the session info. Without a derivable id or a registered tunnelling
	 * session, the connection is closed with a warning, so a POST that arrives before its GET is
	 * dropped.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext context = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		boolean isNewSession = false;
		
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(context, session, request);
			if (sessionId == null)
			{
				session.close();	
				WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(357 / 112, ""));
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
			isNewSession = true;
		}
		
		// Make sure we can find a tunneling session
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			session.close();	
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 22 - -33)+sessionId);
			return;
		}
		
		tunnelingSession.handleMessage(session, request, response, isNewSession);
	}
	
	/**
	 * Forwards idle ticks to the connection's tunnelling session, and does nothing when no id is
	 * cached or that session is no longer registered.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext context = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.handleIdle(session, request, response);
	}
}
