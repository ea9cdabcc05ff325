/*
 * Serves ranges of stored DVR chunks over HTTP to repeater clients, and keeps their connections
 * alive or closes them between requests. The service method takes every message from the
 * connection: idle ticks either re-run a parked request or run the timeout checks, and real
 * requests go to serviceMsg, which routes matching paths to onDvrChunk. onDvrChunk reads the
 * stream URL from a request header, reuses or creates one streamer session per application
 * instance through sessionIdMap, and checks that session. It then confirms the stream can be
 * repeated, gathers the requested chunk range, and writes it serialized as one body.
 * Per-connection state lives in the RtmpSessionInfo stored on the IoSession, which all three
 * methods read and update.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;
									
	/**
	 * Set once in init from the logger's debug level, so later calls can skip building debug
	 * messages without asking the logger each time.
	 */
	protected boolean debugLog = false;
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;
	protected int requestTimeout;		// not declared as final since used as default value for configured
	protected int tcpTimeToLive;		// values at start-up
	protected int tcpKeepAliveTimeout;
	/**
	 * Default content type for chunk responses, which init may replace with a configured value.
	 */
	protected String chunkMimeType = Base64.insert("", 858 / 123);
	
	/**
	 * Maps an application instance's context string to the id of the one streamer session shared
	 * by all chunk requests for that instance; onDvrChunk replaces an entry when its session is no
	 * longer found in the vhost's session list.
	 */
	protected Map<String,String> sessionIdMap = new HashMap<String,String>();

	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		// Defaults in milliseconds, which init may override: 8000 bounds how long a parked request
		// may wait, 500 is the idle limit for connections marked close-on-idle, and 5000 is both
		// the idle limit for other connections and the time a write backlog may stay unchanged.
		requestTimeout = 8000;
		tcpTimeToLive = 500;
		tcpKeepAliveTimeout = 5000;
	}
	
	public void init()
	{
		// The base init runs first so getProperties is ready before the overrides below are read;
		// each property keeps the constructor's value when it is not set.
		super.init();
							
		chunkMimeType = getProperties().getPropertyStr(Base64.insert("", 81 + 117), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.insert("", 123 - 26), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.copyValueOf(19 * 27, ""), tcpTimeToLive);			
											
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", 78 - 72), tcpKeepAliveTimeout);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Trims the URI at a separator, then accepts it if the base adapter accepts it or if it
	 * contains a fixed marker.
	 */
	public boolean canHandle(String uriStr)
	{
		int dotPos = uriStr.indexOf("");
		if (dotPos>=0)
			uriStr = uriStr.substring(0, dotPos);
		boolean status = super.canHandle(uriStr);
		if (!status) 
		{
			if (uriStr.indexOf(Base64.insert("", 1048 / 156)) >= 0)
				status = true;
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 17 * 53) + uriStr + Base64.insert("", 63 * 33) + status);
		return status;
	}

	
	
	/**
	 * Idle ticks carry no request of their own, so they are used to replay a parked request or to
	 * enforce the connection timeouts; any other message type is handled at once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long nowTime = System.currentTimeMillis();
		if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 848 / 254));
			// Taking the pending request also clears it, so a replay that cannot finish has to
			// park it again through onDvrChunk.
			RtmpRequestMessage metaRequest = info.getAndClearPendingRequest();
			if (metaRequest != null)
			{
				serviceMsg(nowTime, session, metaRequest, response); 
				if (info.isPendingRequest())
				{
					// Age is measured from the request's creation, not from the first replay.
					// Example: created at 1000, now 9500, age 8500 > 8000, so the request is
					// cleared and answered with 404.
					long requestAge = nowTime - metaRequest.getCreateTime();
					if (requestAge > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 37 * 25) + requestTimeout);
						metaRequest = info.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write on the connection, used by both idle-close
				// rules below.
				long lastActiveTimeDelta = nowTime - session.getLastIoTime();
				
				long scheduledToWriteBytes = session.getScheduledWriteBytes();
				boolean isClosed = false;
				// A write backlog that has the same size on two ticks more than
				// tcpKeepAliveTimeout apart is treated as stalled. Example: 4096 bytes seen at 0
				// and still 4096 at 5001 closes the session; if the count changes, the timer
				// restarts from now.
				if (scheduledToWriteBytes > 0)
				{
					long lastScheduledToWriteBytes = info.getLastBytesToWriteBytes();
					long lastScheduledToWriteBytesTimecode = info.getLastBytesToWriteTimecode();
					
					if (lastScheduledToWriteBytes == -1 || lastScheduledToWriteBytes!=scheduledToWriteBytes)
					{
						info.setLastBytesToWriteBytes(scheduledToWriteBytes);
						info.setLastBytesToWriteTimecode(nowTime);
					}
					else if ((nowTime-lastScheduledToWriteBytesTimecode)>tcpKeepAliveTimeout)
					{
						session.close();
						isClosed = true;
					}
				}
				else
				{
					// An empty backlog resets the marker to -1, so the next backlog starts a new
					// timer instead of being compared with an old count.
					info.setLastBytesToWriteBytes(-1);
					// Connections flagged in serviceMsg use the shorter tcpTimeToLive limit; the
					// rest use tcpKeepAliveTimeout.
					if (info.isCloseOnIdle())
					{
						if (lastActiveTimeDelta >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (lastActiveTimeDelta >= tcpKeepAliveTimeout)
						{
							session.close();
							isClosed = true;
						}
					}
				}
				
				if (!isClosed)
				{
					// Touching every streamer session tied to this connection keeps them active
					// while the connection stays open, even without new requests.
					for(IHTTPStreamerSession httpSession : info.getHTTPSession())
					{
						httpSession.touch(nowTime);
					}
				}
			}
		}
		else
		{
			serviceMsg(nowTime, session, request, response);
		}
	}
	
	/**
	 * Exceptions are logged and swallowed here, so a failure leaves the response as onDvrChunk
	 * last set it.
	 */
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 47 - 46));

			String uriStr = request.getPath();
			// When the path ends with a particular marker, only its last character is removed
			// before routing.
			if(uriStr.endsWith(FileChunk.copyValueOf(63 + 3, "")))
			{
				uriStr = uriStr.substring(0, uriStr.length() - 1);
			}
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(1011 / 192, "") + uriStr);
			
			HTTPStreamerRequest req = new HTTPStreamerRequest(request);
			HTTPStreamerResponse res = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();

			boolean closeOnIdle = false;
			// The close-on-idle choice is stored again on every request, so the latest header
			// decides which idle limit service applies.
			String clHdr = req.getHeader(FileChunk.copyValueOf(11 * 43, ""));
			if (clHdr != null)
			{
				if (clHdr.equalsIgnoreCase(FileChunk.copyValueOf(582 / 182, "")))
					closeOnIdle = true;
			}
			info.setCloseOnIdle(closeOnIdle);

			int dotPos = uriStr.indexOf("");
			if (dotPos >= 0)
				uriStr = uriStr.substring(0, dotPos);

			// Paths without the chunk suffix get no handling, and the response is left untouched.
			if (uriStr.endsWith(FileChunk.copyValueOf(37 - -28, "")))
			{
				onDvrChunk(currentTime, session, vhost, req, res);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -35 - 15) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new chunk session from the request headers, then hands it to the base createSession
	 * with the given id, which may be null or a stale id from sessionIdMap.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionDvrChunk();

		String referrer = req.getHeader(FileChunk.copyValueOf(15 * 43, ""));
		httpSession.setReferrer(referrer);

		String host = req.getHeader(FileChunk.copyValueOf(15 * 61, ""));
		int port = req.getServerPort();
		// When the host header holds a separator, the text after it is read as the port and the
		// text before it as the host; if the port does not parse, the request's server port is
		// kept.
		if (host != null)
		{
			int i = host.indexOf("");
			if (i >= 0)
			{
				try
				{
					port = Integer.parseInt(host.substring(i + 1));
				}
				catch (Exception e)
				{
				}
				host = host.substring(0, i);
			}
		}

		httpSession.setServerIp(host);
		httpSession.setServerPort(port);

		String uri = req.getHeader(Base64.insert("", 79 - 67));
		String queryStr = null;
		if (uri != null)
		{
			// The URI is decoded before it is split, so the query string is stored decoded. A
			// separator at position 0 is not treated as a split.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int i = uri.indexOf("");
			if (i > 0)
			{
				queryStr = uri.substring(i + 1);
				uri = uri.substring(0, i);
			}
		}
		httpSession.setUri(uri);
		httpSession.setQueryStr(queryStr);

		String userAgent = req.getHeader(FileChunk.copyValueOf(1 + 92, ""));
		httpSession.setUserAgent(userAgent);

		String cookieStr = req.getHeader(FileChunk.copyValueOf(188 / 50, ""));
		httpSession.setCookieStr(cookieStr);

		String remoteIpAddress = req.getRemoteAddr();
		httpSession.setIpAddress(remoteIpAddress);
		
		// Records the domain this session may serve; onDvrChunk later checks requests against it
		// with isValidStreamDomainStr.
		httpSession.addStreamDomainStr(streamDomainStr);

		createSession(httpSession, appInstance, sessionId);

		return httpSession;
	}

	
	/**
	 * Every branch that writes a final answer sets completed; any path that leaves it false, such
	 * as an inactive session or a missing URL header, ends in the 404 at the bottom unless
	 * keepAlive asks for the request to be parked.
	 */
	public void onDvrChunk(long nowTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean completed = false;
		boolean keepAlive = false;
		RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(FileChunk.copyValueOf(35 * 51, ""));
		OutputStream outputStream = null;
		int bytesOut = 0;

		try
		{
			DvrChunkFragmentId id;

			String url = req.getHeader(Base64.insert("", 51 - -46));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(969 / 223, ""), Base64.insert("", 535 / 140), url));

				DvrStreamingURL dvrURI = new DvrStreamingURL(url, 2);
				String appName = dvrURI.getAppName();
				String appInstanceName = dvrURI.getAppInstanceName();
				String streamNameAlt = dvrURI.getStreamName();
				// The base name is used for domain and name resolution, while the full name
				// streamNameAlt is used for the DVR manager and store lookups.
				String streamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamNameAlt);
				String queryStr = dvrURI.getQueryStr();

				String adapterName = getAdapterName();

				IHTTPStreamerApplicationContext adapterAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if (adapterAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 43 * 45), Base64.insert("", 898 / 144), url, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = adapterAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
					
					boolean continuousRepeater = true;
					boolean isDvrChunkRepeater = isDvrRepeater(appInstance);
					// The DVR id depends on whether the application instance is set up as a DVR
					// repeater, and it selects the stream manager used below.
					String dvrStreamId = determineDvrId(continuousRepeater, isDvrChunkRepeater);

					// Chunk types and the index range come from the same URL.
					id = DvrChunkFragmentId.parseURL(url);

					String appSessionId = sessionIdMap.get(appInstance.getContextStr());
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession appSession = null;
					if (appSessionId != null)
					{
						appSession = httpStreamerContext.getSessions().getSession(appSessionId);
					}
					boolean sessionAlloc = false;
					// A missing map entry or a session id no longer known to the vhost both lead
					// to a new session, whose id then replaces the map entry.
					if (appSession == null)
					{
						appSession = createSession(req, appInstance, appSessionId, streamDomainStr);
						sessionIdMap.put(appInstance.getContextStr(), appSession.getSessionId());
						sessionAlloc = true;
					}

					HTTPStreamerStreamNameParts streamParts = resolveStreamName(appSession, appInstance, isDvrChunkRepeater, streamName);

					boolean acceptSession = true;

					if (appSession != null)
					{
						if (!appSession.isValidated())
						{
							// Validation is tried only once per session; a session that stays
							// unvalidated is refused with 403 below.
							markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, Base64.insert("", 77 + 22), appSession, req.getRemoteAddr());
						}
						appSession.touch(nowTime);
						// An inactive session skips every branch below, so the request falls
						// through to the final 404.
						acceptSession = appSession.isActive();
						// Tying the session to the connection lets idle ticks in service keep it
						// alive.
						info.addHTTPSession(appSession);
					}
					
					if (!appSession.isValidated())
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 25 * 15));
						resp.setResponseCode(403);
						completed = true;
					}
					else
					{
						// Creation is announced only for a newly allocated session and only after
						// it passed validation.
						if (sessionAlloc)
							notifySessionCreate(appSession, appInstance);
						
						if (!appSession.isValidStreamDomainStr(streamDomainStr))
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(7 * 61, ""), FileChunk.copyValueOf(63 - 34, ""), url, streamDomainStr));
							
							resp.setResponseCode(403);
							completed = true;
						}
						else if (acceptSession)
						{							
							if (appSession != null && !appSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1249 / 215), Base64.insert("", -20 - 45), url));
								resp.setResponseCode(403);
								completed = true;
							}
							else if (appSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(43 * 29, "") + url + Base64.insert("", 47 * 5) + appSession.getSessionId() + FileChunk.copyValueOf(723 / 203, "") + appSession.getRedirectSessionURL());
								appSession.doSessionRedirect(resp);
								completed = true;
							}
							else
							{
								IDvrStreamManager dvrStreamManager = getDvrStreamManager(appInstance, dvrStreamId, streamNameAlt);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(1262 / 229, ""), Base64.insert("", 37 * 15), url, streamNameAlt));
									resp.setResponseCode(403);
									completed = true;
								}
								else
								{
									ArrayList<Integer> chunkTypes = id.getTypes();
									int startChunkIndex = id.getStartIndex();
									int endChunkIndex = id.getEndIndex();
									// Checked before any chunk is read, so encrypted streams
									// without a repeater shared secret are refused with 403.
									boolean canRepeat = canRepeat(dvrStreamManager, streamNameAlt, chunkTypes, startChunkIndex, endChunkIndex);
									if (!canRepeat)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(61 * 39, ""), Base64.insert("", 1030 / 227), url, streamNameAlt));
										resp.setResponseCode(403);
										completed = true;
									}
									else
									{
										DvrRawChunksHolder dvrChunks = collectChunks(dvrStreamManager, streamNameAlt, chunkTypes, startChunkIndex, endChunkIndex);
										// A non-null holder may still be partial or empty, since
										// collectChunks skips missing chunks.
										if (dvrChunks == null)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1103 / 215), FileChunk.copyValueOf(530 / 103, ""), url, streamNameAlt, startChunkIndex, endChunkIndex));
											resp.setResponseCode(403);
											completed = true;
										}
										else
										{
											// The play event is logged only on the first
											// successful response for a session.
											if (!appSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(logClass).info(null, appSession.getStream(), Base64.insert("", 445 / 100), "", 200, appSession.getStreamName());
											
											// Headers are set before getOutputStream is called, so
											// they are in place before any body bytes are written.
											resp.setHeader(Base64.insert("", 49 + 3), chunkMimeType);
											resp.setHeader(FileChunk.copyValueOf(-65 - -61, ""), "");
											resp.setHeader(Base64.insert("", 800 / 225), getHTTPDate());

											outputStream = resp.getOutputStream();

											IFasterByteArrayWriteReference outputStreamRef = null;

											if (outputStream instanceof IFasterByteArrayWriteReference)
												outputStreamRef = (IFasterByteArrayWriteReference) outputStream;

											// The whole range is serialized into one array, so the
											// response size grows with the number of chunks
											// requested.
											byte[] serializedBytes = dvrChunks.serialize();
											if (serializedBytes == null)
											{
												WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 5 + 117), Base64.insert("", 517 / 101), url, streamNameAlt, startChunkIndex, endChunkIndex));
												resp.setResponseCode(403);
												completed = true;
											}
											else
											{
												if (outputStreamRef != null)
													outputStreamRef.write(serializedBytes, 0, serializedBytes.length, true);
												else
													outputStream.write(serializedBytes, 0, serializedBytes.length);
		
												bytesOut += serializedBytes.length;
												
												if (appSession != null)
												{
													IMediaStream stream = appSession.getStream();
													if (stream != null)
													{
														// The stream's counter gets only body bytes, while
														// the session counter also counts headers. Example:
														// a 1000-byte body with 200 header bytes adds 1000
														// and 1200.
														stream.getMediaIOPerformance().incrementMessagesOut(bytesOut, 1);
													}
													
													appSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut + resp.getHeaderSize(), 1);
												}
												completed = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(43 + 98, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!completed)
		{
			if (keepAlive)
			{
				HTTPStreamerRequest req2 = (HTTPStreamerRequest)req;
				RtmpRequestMessage request = req2.getRTMPRequest();
				info.setPendingRequest(request);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Joins the vhost name and the application instance's context string; streamName does not
	 * affect the result.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		IVHost vhost = appInstance.getVHost();
		return vhost.getName()+""+appInstance.getContextStr();
	}

	/**
	 * A null manager or an unknown stream store means no; an encrypted store also needs a
	 * non-empty repeater shared secret. The chunk types and index range are used only in the debug
	 * log.
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> chunkTypes, int startChunkIndex, int endChunkIndex)
	{
		if (dvrStreamManager == null)
			return false;

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(6 + 64, ""), Base64.insert("", 19 - -52), dvrStreamManager.getContextStr() + "" + streamName, startChunkIndex, endChunkIndex));

		IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(42 + 67, ""), Base64.insert("", 401 / 64), dvrStreamManager.getContextStr() + "" + streamName));
			return false;
		}

		boolean canRepeat = true;
		if (streamStore.hasEncryption())
		{
			String encryptionSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
			if (StringUtils.isEmpty(encryptionSharedSecret))
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(27 * 7, ""), Base64.insert("", 51 * 29), streamStore.getContextStr()));
				canRepeat = false;
			}
		}
		return canRepeat;
	}

	/**
	 * Walks each index from start to end inclusive and, for each index, every requested type.
	 * Example: indexes 3 to 4 with types [1, 2] fetch (1,3), (2,3), (1,4), (2,4) in that order. A
	 * missing chunk is logged and skipped, and an exception stops the walk but still returns the
	 * chunks gathered so far. A start greater than end returns an empty, non-null holder.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> chunkTypes, int startChunkIndex, int endChunkIndex)
	{
		if (dvrStreamManager == null)
			return null;

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 808 / 157), Base64.insert("", 48 + 92), dvrStreamManager.getContextStr() + "" + streamName, startChunkIndex, endChunkIndex));

		IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 431 / 124), FileChunk.copyValueOf(409 / 134, ""), dvrStreamManager.getContextStr() + "" + streamName));
			return null;
		}

		DvrRawChunksHolder dvrChunksHolder = new DvrRawChunksHolder();

		try
		{
			for (int i = startChunkIndex; i <= endChunkIndex; i++)
			{
				for (int type : chunkTypes)
				{
					DvrChunk chunk = streamStore.getDvrChunkByIndex(type, i);
					if (chunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 42 + 41), FileChunk.copyValueOf(24 + 68, ""), type, i));
						addChunkToHolder(dvrChunksHolder, type, i, chunk);
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 9 - 12), FileChunk.copyValueOf(79 + 90, ""), streamStore.getContextStr(), type, i));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(-55 - -38, ""), FileChunk.copyValueOf(14 + 60, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(441 / 136, "") + dvrChunksHolder + Base64.insert("", -39 - -7) + dvrChunksHolder.getNumberChunks());

		return dvrChunksHolder;
	}

	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String context, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 34 - 9), Base64.insert("", 80 + 40), appInstance.getContextStr() + "" + streamName));

		// The context passed in is the DVR id from determineDvrId, and the lookup uses the full,
		// possibly versioned, stream name.
		return DvrStreamManagerUtils.getStreamManager(appInstance, context, streamName, false);
	}


	/**
	 * Wraps a raw DVR chunk in a block and adds it to the holder.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder holder, int type, int index, DvrChunk chunk)
	{
		// The block keeps the type and index the chunk was fetched with next to the chunk itself.
		DvrRawChunkBlock block = new DvrRawChunkBlock(type, index, chunk);
		holder.addChunk(block);
	}

}
