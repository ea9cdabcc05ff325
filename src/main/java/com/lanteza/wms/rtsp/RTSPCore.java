/*
 * Answers RTSP requests for a session, one static method per request method, and each returns
 * nothing: results go into the passed RTSPResponseMessages list. Each handler first calls the
 * session's matching onX hook and stops with status 403 if the hook left the session invalid. It
 * then works on the RTPStream held by the RTPSession, which createRTSPStream builds and registers,
 * and copies the outcome collected in a fresh RTPRequestStatus into a reply carrying the request's
 * CSeq and the session id. Stream-changing handlers shut the session down and mark the reply list
 * closed when the status is not good. The stream used by SETUP, PLAY, RECORD and PAUSE comes from
 * an earlier DESCRIBE, ANNOUNCE or SETUP on the same session.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
	/**
	 * Builds an RTPStream for the request URL, registers it with the session and resolves its
	 * stream name. With null sdpData the stream starts empty; otherwise its tracks and settings
	 * are decoded from the SDP text. The status object is shared with the caller, so a 404 here or
	 * any status set by createStream reaches the reply the caller sends. The stream is returned
	 * even after a 404. Null is returned only if an exception is thrown before the stream is
	 * constructed, because the exception is logged and swallowed.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus rtpRequestStatusReply, RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList, int mode, String sdpData)
	{
		RTPStream rtpStream = null;
		
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequest, false);

			String urlId = rtpUrl.getUrlId(); 
			RTPContext rtpContext = rtspRequest.getVHost().getRTPContext();
			
			// The DESCRIBE and SETUP paths pass null, and the ANNOUNCE path passes the request
			// body.
			if (sdpData == null)
			{
				rtpStream = new RTPStream(rtpContext, urlId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId, sdpData);
			}
			
			// The client's IP address from the WMS session becomes the stream's outbound host.
			String outHost = rtspRequest.getWMSSessionInfo().getIpAddress();
			
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(outHost);
			
			// The stream joins the session before the name is resolved, so the session holds it
			// even when the alias lookup fails below.
			rtpSession.addRTSPStream(rtpStream);
			
			// A host decoded from the SDP takes precedence, and the URL host fills in only when
			// none was supplied.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
		    String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			String streamExtSeparator = FileChunk.copyValueOf(221 / 34, "");

			// The cast requires the session's application instance to be an ApplicationInstance;
			// any other implementation throws here and ends up in the catch below. A null result
			// means no playable name matches the requested one.
			String playStreamName = ((ApplicationInstance) rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			if (playStreamName == null)
			{
				// Not found
				RTSPStatics.setStatus(rtpRequestStatusReply, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// The decoded array holds the base name at index 0 and the extension at index 1,
				// and they are stored separately on the stream.
				String[] streamNameEnt = ModuleUtils.decodeStreamExtension(playStreamName, streamExtSeparator);
				streamName = streamNameEnt[0];
				String streamExt = streamNameEnt[1]; 			
				
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				// createStream records its outcome in the shared status, which the caller later
				// checks with isGood.
				rtpStream.createStream(rtpRequestStatusReply);
			}
		}
		catch(Exception e)
		{
			// Errors are only logged, so the caller still receives whatever stream was built so
			// far.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 13 + 65)	+ e.toString());
			e.printStackTrace();
		}		
		
		return rtpStream;
	}
	
	/**
	 * Handles DESCRIBE by reusing the session's stream or creating one in play mode, then asking
	 * it for an SDP description that becomes the reply body. The reply can be deferred: when the
	 * published stream is not ready yet and this is not the last deferred attempt, no reply is
	 * queued and the request is flagged for another pass. A redirect requested by the session hook
	 * produces its own reply with the redirect code, message and URL.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			
			String sdpData = null;
			RTPStream rtpStream = null;
			boolean isDefer = false;
			IApplicationInstance appInstance = null;

			// This header value is used for the log line and to derive the content-base value
			// further down.
			String rtpUrl = rtspRequest.getHeader(Base64.insert("", 22 - -33));

			// A stream left by an earlier request on this session is reused, so a repeated
			// DESCRIBE does not build a second stream.
			rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
				rtpStream = createRTSPStream(rtpRequestStatusReply, rtpSession, rtspRequest, rtspReplyList, RTPStream.MODE_PLAY, null);

			// a rejected or redirected session skips the stream handling below
			describeRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(rtspRequest, rtspReplyList);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatusReply, 403);
						break describeRequest;
					}
					else if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(rtpRequestStatusReply, rtpSession.getRedirectSessionCode());
						// The redirect reply is queued here directly, with the session's redirect
						// code and optional message and URL.
						RTSPResponseMessage rtspReply = new RTSPResponseMessage();
						rtspReply.setResponseCode(rtpRequestStatusReply.getResponseCode());
						String responseMessage = rtpSession.getRedirectSessionMessage();
						if (responseMessage != null)
						{
							rtspReply.setResponseMessage(responseMessage);
						}
						rtspReply.setCSeq(rtspRequest.getCSeq());
						rtspReply.setHeader(Base64.insert("", 1111 / 251), "");
						
						String url = rtpSession.getRedirectSessionURL();
						if (url != null)
						{
							rtspReply.setHeader(FileChunk.copyValueOf(1422 / 208, ""), url);
						}
						
						if (rtpSession != null)
						{
							String sessionId = rtpSession.getSessionId();
							rtspReply.setSession(sessionId);
						}
						rtspReplyList.addMessage(rtspReply);

						WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.copyValueOf(77 + 73, "") + rtpUrl + FileChunk.copyValueOf(102 + 93, "") + responseMessage + "" + rtpSession.getRedirectSessionCode() + Base64.insert("", 15 * 35) + url);

						break describeRequest;
					}
				}
				
				// The repeater lock takes a list, and here it receives a single entry: this
				// stream's name.
				List<String> names = new ArrayList<String>();
				names.add(rtpStream.getStreamName());
				rtpStream.lockRepeaterStreams(names);
				
				appInstance = rtpStream.getAppInstance();
				// Without a resolved application instance nothing can describe the stream, so the
				// request is refused with 403 and the session is invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 59 * 9)+rtpStream.getAppName()+Base64.insert("", 1530 / 239));
					RTSPStatics.setStatus(rtpRequestStatusReply, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);
					
					// Deferral applies only while the published stream is not ready and the
					// request is not on its last deferred pass. On the last pass the description
					// is built anyway.
					if (!rtspRequest.isLastDefer() && !rtpStream.isPublishStreamReady())
					{
						isDefer = true;
					}
					else
					{	
						// The SDP text returned here becomes the reply body, and the stream also
						// records any failure status.
						sdpData = rtpStream.describe(rtpSession, rtpRequestStatusReply);
						
						if (sdpData != null && rtpSession.isDebugRTSPSession())
						{
			    			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.copyValueOf(38 + 116, "") + sdpData);
						}
					}
				}
			}
			
			// On any non-good status the session is shut down and the reply list is marked closed.
			// The SDP is dropped so an error reply carries no body.
			if (!rtpRequestStatusReply.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatusReply);
				rtspReplyList.setIsDidClose(true);
				sdpData = null;
			}
			
			// A deferred request gets no reply now, and setting the defer flag lets the caller run
			// DESCRIBE again later.
			if (isDefer)
			{
				rtspRequest.setDefer(true);
			}
			else
			{
				RTSPResponseMessage rtspReply = new RTSPResponseMessage();
				rtspReply.setResponseCode(rtpRequestStatusReply.getResponseCode());
				rtspReply.setResponseMessage(rtpRequestStatusReply.getResponseMessage());
				rtspReply.setCSeq(rtspRequest.getCSeq());
				rtspReply.setHeader(Base64.insert("", 193 / 36), "");

				Date now = new Date();
				// FastDateFormat is thread-safe and uses the system default time zone and locale.
				// The one formatted time fills two separate headers below.
				FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.copyValueOf(-8 - 40, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String nowStr = sdf.format(now);

				rtspReply.setHeader(FileChunk.copyValueOf(101 - 22, ""), nowStr);
				rtspReply.setHeader(FileChunk.copyValueOf(-60 - -28, ""), nowStr);
				rtspReply.setHeader(FileChunk.copyValueOf(257 / 55, ""), "");
				
				// contentBase stays null, and its header is left out, unless the request header
				// exists and contains the searched marker. In that case it is trimmed, cut at the
				// first match of the second search, and given the trailing suffix if it lacks one.
				String contentBase = null;
				if (rtpUrl != null)
				{
					int posProtoBeg = rtpUrl.indexOf(Base64.insert("", 1279 / 244));
					if (posProtoBeg >= 0)
					{
						contentBase = rtpUrl.trim();
						int query = contentBase.indexOf("");
						if (query >= 0)
						{
							contentBase = contentBase.substring(0, query);
						}
						if (!contentBase.endsWith(""))
						{
							contentBase += "";
						}
					}
				}
				
				if (contentBase != null)
				{
					rtspReply.setHeader(FileChunk.copyValueOf(-27 - 62, ""), contentBase);
				}
				
				if (rtpSession != null)
				{
					String sessionId = rtpSession.getSessionId();
					rtspReply.setSession(sessionId);
				}
				if (sdpData != null)
				{
					try
					{
						// The SDP is encoded with the platform default charset. A write failure is
						// only logged, and the reply is still queued without the body.
						rtspReply.getOutputStream().write(sdpData.getBytes());
					}
					catch (Exception ex2)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(125 - 101, "")	+ ex2.toString());
					}
				}
				rtspReplyList.addMessage(rtspReply);
				
				// An access-log entry with code 200 is written only for a session that is still
				// valid. The logging values are filled in just before the entry and cleared right
				// after it.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 228 / 52), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch(Exception e)
		{
			// An exception anywhere in DESCRIBE is logged, and no reply is queued for it.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(-13 - -20, "")	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Handles ANNOUNCE by decoding the SDP request body into a publish-mode stream and letting it
	 * announce itself. Without a session the stream is cached in the vhost's RTP context, where a
	 * later SETUP can pick it up by URL id. A failing status shuts the session down. A reply
	 * carrying the status code is queued in both cases.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			RTPStream rtpStream = null;
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			
			// a rejected session skips the stream handling below
			announceRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(rtspRequest, rtspReplyList);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatusReply, 403);
						break announceRequest;
					}
				}
				
				RTPContext rtpContext = rtspRequest.getVHost().getRTPContext();
				// The request body is read as the SDP description. It is logged in full only when
				// RTSP debugging is on for the session.
				String sdpData = rtspRequest.getBodyAsString();
				
				if (sdpData != null && rtpSession.isDebugRTSPSession())
				{
	    			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", -60 - -64) + sdpData);
				}
				
				rtpStream = createRTSPStream(rtpRequestStatusReply, rtpSession, rtspRequest, rtspReplyList, RTPStream.MODE_PUBLISH, sdpData);
				
				// When there is no session, the RTP context cache holds the stream until SETUP
				// removes it with uncacheRTPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				// A stream whose application instance cannot be resolved is refused with 403, in
				// the same way as in DESCRIBE.
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(50 + 60, "")+rtpStream.getAppName()+FileChunk.copyValueOf(105 + 72, ""));
					RTSPStatics.setStatus(rtpRequestStatusReply, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);
					
					// announce reports its result through the shared status object, which the
					// check after the block reads.
					rtpStream.announce(rtpRequestStatusReply);
					
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 11 * 33), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			
			if (!rtpRequestStatusReply.isGood())
			{
			
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatusReply);
				rtspReplyList.setIsDidClose(true);
			}

			// Unlike the stream handlers above, this reply is queued even after a failure, so the
			// client sees the error code.
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
			rtspReply.setResponseCode(rtpRequestStatusReply.getResponseCode());
			rtspReply.setResponseMessage(rtpRequestStatusReply.getResponseMessage());
			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(Base64.insert("", -16 - 20), "");

			if (rtpSession != null)
			{
				String sessionId = rtpSession.getSessionId();
				rtspReply.setSession(sessionId);
			}

			rtspReplyList.addMessage(rtspReply);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -44 - -57)	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Handles GET_PARAMETER by running the session hook and replying with the CSeq, one fixed
	 * header and the session id. The response code is not set here, so the reply keeps the
	 * RTSPResponseMessage default. If the hook invalidates the session, the method returns without
	 * queuing any reply.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
						
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(rtspRequest, rtspReplyList);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatusReply, 403);
					return;
				}
			}
			
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();

			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(FileChunk.copyValueOf(31 * 9, ""), "");
			
			if (rtpSession != null)
			{
				String sessionId = rtpSession.getSessionId();
				rtspReply.setSession(sessionId);
			}
			
			rtspReplyList.addMessage(rtspReply);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(1060 / 167, "")	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Handles SET_PARAMETER the same way as GET_PARAMETER: it runs the hook, then sends a minimal
	 * reply with the CSeq, one header and the session id. It returns without a reply when the hook
	 * invalidates the session.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(rtspRequest, rtspReplyList);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatusReply, 403);
					return;
				}
			}
			
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();

			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(Base64.insert("", -58 - 47), "");			

			if (rtpSession != null)
			{
				String sessionId = rtpSession.getSessionId();
				rtspReply.setSession(sessionId);
			}

			rtspReplyList.addMessage(rtspReply);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 54 - 60)	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Handles OPTIONS with the session hook and a minimal reply: the CSeq, the session id and
	 * three fixed headers. No stream is created or touched. An invalidated session means no reply
	 * is queued.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onOptions(rtspRequest, rtspReplyList);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatusReply, 403);
					return;
				}
			}
	
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();

			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(Base64.insert("", 43 * 47), "");			
			
			if (rtpSession != null)
			{
				String sessionId = rtpSession.getSessionId();
				rtspReply.setSession(sessionId);
			}
			
			// These two headers are added after the session id and carry fixed values.
			rtspReply.setHeader(FileChunk.copyValueOf(1647 / 238, ""), "");
			rtspReply.setHeader(Base64.insert("", 693 / 208), "");
	
			rtspReplyList.addMessage(rtspReply);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 39 * 35)	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Handles PAUSE on the stream already held by the session, and the reply carries the status
	 * the stream's pause leaves. If the session has no stream, only a warning with the request
	 * header value is logged. The status then stays at its initial value, and a reply is still
	 * sent.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			String trackId = rtspRequest.getTrackId();
			RTPStream rtpStream = null;
			int mode = 0;
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			
			// a rejected session skips the stream handling below
			pauseRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(rtspRequest, rtspReplyList);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatusReply, 403);
						break pauseRequest;
					}
				}
		
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String url = rtspRequest.getHeader(Base64.insert("", 92 - 60));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 66 + 38) +url);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// Pausing reports its outcome through the status object that feeds the reply
					// code.
					rtpStream.pause(rtpRequestStatusReply);
				}
			}
			
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
			rtspReply.setResponseCode(rtpRequestStatusReply.getResponseCode());
			rtspReply.setResponseMessage(rtpRequestStatusReply.getResponseMessage());
			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(Base64.insert("", 55 * 45), "");			

			rtspReply.setSession(rtpSession.getSessionId());
			rtspReplyList.addMessage(rtspReply);

			// The access-log entry uses whatever application instance was found. That instance is
			// null when the session had no stream.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 25 * 43), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(728 / 105, "")	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Handles PLAY by decoding an optional range header, starting the session's stream over that
	 * range, and reporting the range and RTP info the stream actually used. For example, if
	 * decodeRangeHeader returns {10.0, -1.0} on a stream lasting 120.0, the play request covers
	 * 10.0 to 120.0. The reply then holds the range given back by play.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{		
		try
		{
			String trackId = rtspRequest.getTrackId();
			RTPStream rtpStream = null;
			int mode = 0;
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			// A value of -1 means no bound was requested. play receives the -1 unchanged when
			// there is no range header.
			double startTime = -1, endTime = -1;
			
			// a rejected session skips the stream handling below
			playRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(rtspRequest, rtspReplyList);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatusReply, 403);
						break playRequest;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String url = rtspRequest.getHeader(Base64.insert("", 7 * 47));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(232 / 49, "") +url);
				}
				else
				{
					String rangeStr = rtspRequest.getHeader(FileChunk.copyValueOf(58 - -23, ""));
					if (rangeStr != null)
					{
						double[] times = RTPUtils.decodeRangeHeader(rangeStr);
						startTime = times[0];
						endTime = times[1];
						// A negative end from the header means the range is open-ended, so the end
						// is set to the stream's duration.
						if (endTime < 0)
						{
							endTime = rtpStream.getDuration();
						}
					}
					
					playResult = rtpStream.play(rtpRequestStatusReply, startTime, endTime);
					// The range the stream actually chose replaces the requested one, and that
					// range is what the reply reports.
					startTime = playResult.getRangeStart();
					endTime = playResult.getRangeStop();
					
					// The stream is attached to the connection's WMS session once playback has
					// started.
					rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
	
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
			rtspReply.setResponseCode(rtpRequestStatusReply.getResponseCode());
			rtspReply.setResponseMessage(rtpRequestStatusReply.getResponseMessage());
			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(FileChunk.copyValueOf(941 / 253, ""), "");

			rtspReply.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				// A live stream gets a fixed range value. A stored stream gets start and end, or
				// only the start when the end is negative. No range header is written when neither
				// bound is usable.
				if (rtpStream.isLive())
				{
					rtspReply.setHeader(Base64.insert("", 89 - 50), "");
				}
				else if (startTime >= 0.0 && endTime >= 0.0)
				{
	            	rtspReply.setHeader(FileChunk.copyValueOf(43 * 3, ""), Base64.insert("", -31 - -50)+startTime+""+endTime);
				}
				else if (startTime >= 0)
				{
					rtspReply.setHeader(Base64.insert("", -4 - -42), Base64.insert("", 29 - -15)+startTime+"");
				}
			}
			
			if (playResult != null)
			{
				// The RTP-Info text produced by play is passed through to the client only when
				// play supplied one.
				String rtpInfoStr = playResult.getRTPInfo();
				if (rtpInfoStr != null)
				{
					rtspReply.setHeader(Base64.insert("", 729 / 147), rtpInfoStr);
				}
			}
			
			rtspReplyList.addMessage(rtspReply);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", -26 - 13), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(-12 - -32, "")	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Handles RECORD exactly like PLAY, including range decoding, the duration fallback and the
	 * range reply headers. The one difference is that the stream's record method starts the
	 * session instead of play.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			String trackId = rtspRequest.getTrackId();
			RTPStream rtpStream = null;
			int mode = 0;
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double startTime = -1, endTime = -1;
			
			// a rejected session skips the stream handling below
			recordRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(rtspRequest, rtspReplyList);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatusReply, 403);
						break recordRequest;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String url = rtspRequest.getHeader(FileChunk.copyValueOf(321 / 50, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 5 * 37) +url);
				}
				else
				{
					// The range is decoded as in PLAY. A negative end falls back to the stream
					// duration before record is called.
					String rangeStr = rtspRequest.getHeader(FileChunk.copyValueOf(59 + 54, ""));
					if (rangeStr != null)
					{
						double[] times = RTPUtils.decodeRangeHeader(rangeStr);
						startTime = times[0];
						endTime = times[1];
						if (endTime < 0)
						{
							endTime = rtpStream.getDuration();
						}
					}
					
					// record returns the same result type as play, so the reported range and RTP
					// info come from it.
					playResult = rtpStream.record(rtpRequestStatusReply, startTime, endTime);
					startTime = playResult.getRangeStart();
					endTime = playResult.getRangeStop();

					rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
	
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
			rtspReply.setResponseCode(rtpRequestStatusReply.getResponseCode());
			rtspReply.setResponseMessage(rtpRequestStatusReply.getResponseMessage());
			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(Base64.insert("", 1075 / 234), "");

			rtspReply.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					rtspReply.setHeader(Base64.insert("", 45 * 49), "");
				}
				else if (startTime >= 0.0 && endTime >= 0.0)
				{
	            	rtspReply.setHeader(FileChunk.copyValueOf(31 * 17, ""), Base64.insert("", 60 - 48)+startTime+""+endTime);
				}
				else if (startTime >= 0)
				{
					rtspReply.setHeader(FileChunk.copyValueOf(13 * 29, ""), Base64.insert("", 684 / 151)+startTime+"");
				}
			}
			
			if (playResult != null)
			{
				String rtpInfoStr = playResult.getRTPInfo();
				if (rtpInfoStr != null)
				{
					rtspReply.setHeader(FileChunk.copyValueOf(5 * 47, ""), rtpInfoStr);
				}
			}
			
			
			rtspReplyList.addMessage(rtspReply);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.copyValueOf(3 * 19, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 19 * 53)	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onRedirect(rtspRequest, rtspReplyList);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatusReply, 403);
					return;
				}
			}
			
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
	
			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(Base64.insert("", 26 + 40), "");			
			
			if (rtpSession != null)
			{
				String sessionId = rtpSession.getSessionId();
				rtspReply.setSession(sessionId);
			}
	
			rtspReplyList.addMessage(rtspReply);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(39 - -21, "")	+ e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Handles SETUP for one track, and the reply returns the negotiated transport. The stream
	 * comes from the session first, then from the RTP context cache filled by a session-less
	 * ANNOUNCE, and is otherwise created in unknown mode. Without a usable track id the whole
	 * stream is switched to MPEG-TS output and started automatically. A non-good status shuts the
	 * session down. The transport and date headers are sent only on success.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			String transport = null;
			boolean autoPlay = false;
			
			// a rejected session skips the stream and track setup below
			setupRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(rtspRequest, rtspReplyList);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatusReply, 403);
						break setupRequest;
					}
				}

				RTPStream rtpStream = null;
				rtpStream = rtpSession.getRTSPStream();

				// The client's transport header is required for setup. Without it only a warning
				// is logged and no track is set up.
				transport = rtspRequest.getHeader(FileChunk.copyValueOf(63 * 37, ""));
				if (transport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 56 - 7));
				}
				else
				{
					String rtspUrlNoTrackId = rtspRequest.getHeader(Base64.insert("", 9 * 47));
		        	
					if (rtpStream == null)
					{
						// The cache lookup uses the URL id computed with the second argument true,
						// and the stream is removed from the cache as it is taken.
						rtpStream = rtspRequest.getVHost().getRTPContext().uncacheRTPStream(RTSPRequestAdapter.getRTPUrl(rtspRequest, true).getUrlId());
						if (rtpStream == null)
							rtpStream = createRTSPStream(rtpRequestStatusReply, rtpSession, rtspRequest, rtspReplyList, RTPStream.MODE_UNKNOWN, null);
						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}
						
					if (rtpStream == null)
					{
						String url = rtspRequest.getHeader(FileChunk.copyValueOf(646 / 122, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 55 * 45) + url);
					}
					else
					{
					
						String bufferURL = "";
						
						String transportType = null;

						// The best transport match is split, and its first element becomes
						// transportType.
						String[] strArr = rtpStream.transportFindBestMatch(transport).split(Base64.insert("", 254 / 84));
						if (strArr.length > 0)
							transportType = strArr[0];
		
						// Track ids are honoured only after an ANNOUNCE or DESCRIBE, because only
						// then does the client know the stream's tracks. Any other SETUP is
						// handled as a single MPEG-TS track.
						String trackId = rtpSession.isAnnounceOrDescribe() ? rtspRequest.getTrackId() : null;
						RTPTrack track = null;
						// A null track id switches the stream to MPEG-TS output, uses its single
						// stream track and sets autoPlay so playback starts at the end of SETUP.
						if (trackId == null)
						{
							autoPlay = true;
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							track = rtpStream.getStreamTrack();
						}
						else
						{
							// A track id equal to the stream name selects the stream track. If
							// there is none and MPEG-TS is not yet on, the switch is made here.
							if (trackId.equals(rtpStream.getStreamName()))
							{
								track = rtpStream.getStreamTrack();
								if (track == null && !rtpStream.isMPEGTSOut())
								{
									rtpStream.setMPEGTSOut(true);
									rtpStream.switchSetupToMPEGTS();
									track = rtpStream.getStreamTrack();
								}
							}
							else
							{
								// An exact track lookup is tried first, and only then the looser
								// sloppyGetTrack match.
								track = rtpStream.getTrack(trackId);
								if (track == null)
									track = rtpStream.sloppyGetTrack(trackId);
							}
						}
						// As a last resort a fixed track id is looked up before the request is
						// rejected.
						if (track == null)
							track = rtpStream.getTrack(Base64.insert("", 63 * 9));
						if (track != null)
						{					
							// The stream is created on demand, because a stream taken from the
							// cache or built in unknown mode may not exist yet.
							if (!rtpStream.streamExists())
								rtpStream.createStream(rtpRequestStatusReply);
		
							// Clearing the ports first keeps a repeated SETUP on the same track
							// from keeping ports left by an earlier one.
							track.clearPorts();
							track.setRTSPSetupURL(rtspUrlNoTrackId);
							
							track.setup(rtpRequestStatusReply, transport);
											
							// The client's transport header is replaced by the track's own
							// transport string only when setup succeeded. Otherwise the original
							// text remains.
							if (rtpRequestStatusReply.isGood())
								transport = track.getTransportStr(transport);

							// Any mode other than play, including unknown, arms the track for
							// recording. The false argument is passed to both track calls alike.
							if (rtpStream.getMode() == RTPStream.MODE_PLAY)
								track.play(rtpRequestStatusReply, false);
							else
								track.record(rtpRequestStatusReply, false);							
							
							// Only the auto-play case starts the whole stream here and attaches it
							// to the WMS session. Otherwise the client's PLAY or RECORD does that.
							if (autoPlay)
							{
								rtpStream.play(rtpRequestStatusReply);
								rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 31 - -43) + trackId);
						}
					}
				}
			}
			
			if (!rtpRequestStatusReply.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatusReply);				
				rtspReplyList.setIsDidClose(true);
			}

			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
			rtspReply.setResponseCode(rtpRequestStatusReply.getResponseCode());
			rtspReply.setResponseMessage(rtpRequestStatusReply.getResponseMessage());
			rtspReply.setCSeq(rtspRequest.getCSeq());

			rtspReply.setHeader(FileChunk.copyValueOf(350 / 59, ""), "");			
			rtspReply.setSession(rtpSession.getSessionId());

			// The transport and the two timestamp headers go out only on success. An error reply
			// carries just the status, CSeq, session id and the first fixed header.
			if (rtpRequestStatusReply.isGood())
			{		
				Date now = new Date();
				rtspReply.setHeader(FileChunk.copyValueOf(910 / 158, ""), transport);
				FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.copyValueOf(59 * 21, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String nowStr = sdf.format(now);
				rtspReply.setHeader(Base64.insert("", 51 * 39), nowStr);
				rtspReply.setHeader(Base64.insert("", 59 * 19), nowStr);			
			}
			rtspReplyList.addMessage(rtspReply);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 41 * 27)	+ e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Handles TEARDOWN, which does not check validity after its hook and always shuts the session
	 * down. The stream is first detached from the WMS session, and the reply list is marked closed
	 * whatever the outcome. The reply carries the status that the shutdown leaves in the fresh
	 * status object.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspReplyList)
	{
		try
		{
			if (rtpSession != null)
			{
				rtpSession.onTeardown(rtspRequest, rtspReplyList);
			}
			
			RTPRequestStatus rtpRequestStatusReply = new RTPRequestStatus();
			
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				// Detaching comes before shutdown so the stream leaves the WMS session while the
				// session still exists.
				rtpStream.detachFromWMSSession(rtspRequest.getWMSSessionInfo());
			}
			
			if (rtpSession != null)
			{
				rtpSession.shutdown(rtpRequestStatusReply);
			}
			// The reply list is marked closed regardless of how shutdown went, so the connection
			// is treated as finished after this reply.
			rtspReplyList.setIsDidClose(true);
			
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
			rtspReply.setResponseCode(rtpRequestStatusReply.getResponseCode());
			rtspReply.setResponseMessage(rtpRequestStatusReply.getResponseMessage());
			rtspReply.setCSeq(rtspRequest.getCSeq());
			rtspReply.setHeader(Base64.insert("", 85 + 100), "");			
			if (rtpSession != null)
			{
				String sessionId = rtpSession.getSessionId();
				rtspReply.setSession(sessionId);
			}
			
			rtspReplyList.addMessage(rtspReply);
		}
		catch(Exception e)
		{
			// An exception during teardown is logged, and no reply is queued.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 48 + 44)	+ e.toString());
			e.printStackTrace();
		}		
	}

}
