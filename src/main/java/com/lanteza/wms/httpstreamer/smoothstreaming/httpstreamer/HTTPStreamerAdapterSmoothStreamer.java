/*
 * Answers Smooth Streaming HTTP requests that arrive over a MINA IoSession: manifests, media
 * fragments and a client access policy file. service either passes a new request to serviceMsg,
 * or, for type-3 requests, retries a parked request and closes idle or stalled connections.
 * serviceMsg routes by URL suffix to onManifest, onISMVData or onClientAccessPolicy. The manifest
 * and fragment handlers resolve the application and stream, take the DVR, live or VOD path, and
 * find or create an HTTP streamer session. When media isn't ready yet they park the request on the
 * RtmpSessionInfo instead of answering 404, and DVR chunks are rewritten with a read-ahead atom
 * listing the following chunks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Logger key shared by every log call in this class.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> CLASS = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static, so one switch covers all instances; it gates the extra tracing in canHandle,
	 * onManifest and onISMVData.
	 */
	public static boolean doDebug = false;

	/**
	 * In milliseconds, because it is compared with a difference of currentTimeMillis values; the
	 * cached policy text is reread only when it is older than this.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Default policy path. init may replace it from a property, and getClientAccessPolicyFile
	 * expands variables in it the first time a vhost is known.
	 */
	protected String clientAccessPolicyPath = FileChunk.copyValueOf(105 + 47, "");
	/**
	 * Set once the path has been expanded, so expansion runs at most once and later calls reuse
	 * the result.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * -1 together with a null clientAccessPolicyStr makes the first policy request read the file.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text served to every client; stays null until a read succeeds.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Milliseconds a parked request may keep being retried by service before it is dropped with a
	 * 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Milliseconds an idle connection that asked to close on idle may stay open before service
	 * closes it.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds an idle keep-alive connection may stay open, and also how long the queued byte
	 * count may stay unchanged before the connection counts as dead.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug record for one client session, keyed in debugSessions by the session ID parsed from
	 * fragment URLs.
	 */
	class DebugSession
	{
		/**
		 * Outstanding fragment requests of this session; entries are added when a fragment is
		 * requested and removed once it has been sent.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Debug record of one fragment request: its fragment type and start timecode as text.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Background dumper that calls dumpDebugRequests once a second; owner must be set before
	 * start, because run dereferences it.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer owner;

		@Override
		public void run()
		{
			System.out.println(FileChunk.copyValueOf(-11 - -1, ""));
			// Loops forever: an exception is printed and the loop goes on, so the thread only ends
			// with the process.
			while (true)
			{
				try
				{
					owner.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(FileChunk.copyValueOf(32 + 12, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Guarded by synchronizing on the map itself in onISMVData and dumpDebugRequests. It starts
	 * null, and every debug-tracking block tests for null first, so those blocks do nothing while
	 * it stays null.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	/**
	 * Name of the query parameter that overrides the play start; init may replace it, and
	 * onManifest writes it into the manifest text.
	 */
	protected String playStartQueryParameter = FileChunk.copyValueOf(-24 + 82, "");
	/**
	 * Name of the query parameter that overrides the play duration; handled the same way as
	 * playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = Base64.insert("", 219 / 33);
	protected int smoothPlayReadyH264ClearSize = 5;

	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
			debugThread.start();
	}

	@Override
	public void init()
	{
		// super.init must run first, because the property lookups below read the properties it
		// prepares.
		super.init();
		// The DVR adapter is installed before the debug flag is read, since the flag's default
		// comes from the adapter's own isDebug.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		boolean debug = getProperties().getPropertyBoolean(FileChunk.copyValueOf(445 / 93, ""), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(debug);

		// Each lookup falls back to the field's current value, so a missing property keeps the
		// default declared above.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.insert("", 506 / 120), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(Base64.insert("", 23 * 53), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.copyValueOf(45 * 19, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(25 * 43, ""), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.insert("", 79 - 26), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(106 - 57, ""), playDurationQueryParameter);
	}

	@Override
	public boolean canHandle(String url)
	{
		int posSep = url.indexOf("");
		if (posSep >= 0)
			url = url.substring(0, posSep);

		// Whether this adapter takes the URL is decided only by the base class; the code here only
		// traces the answer when doDebug is on.
		boolean bResult = super.canHandle(url);

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(30 - 13, "") + url + Base64.insert("", 39 * 21) + bResult);
		}

		return bResult;
	}

	/**
	 * Prints one line per outstanding debug request, with session key, request key and fragment
	 * type, so fragments that were requested but never sent stay visible.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.copyValueOf(-35 + 75, ""));
		Set<String> sessionKeys;
		// Held for the whole walk because onISMVData changes these maps under the same lock;
		// keySet is a live view, so walking it unlocked could throw
		// ConcurrentModificationException.
		synchronized (debugSessions)
		{
			sessionKeys = debugSessions.keySet();
			for (String key : sessionKeys)
			{
				DebugSession session = debugSessions.get(key);
				if (session == null)
					continue;
				Set<String> requestKeys = session.requests.keySet();
				for (String requestKey : requestKeys)
				{
					DebugRequest request = session.requests.get(requestKey);
					sb.append(FileChunk.copyValueOf(56 - -30, "") + key + "" + requestKey + "" + request.fragmentType + "\n");
				}
			}
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}

	/**
	 * Entry point for every request on the connection; the type decides between handling it now
	 * and housekeeping.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp is taken per call and passed down, so timeout checks and session touches
		// in one pass agree.
		long now = System.currentTimeMillis();

		// Type 3 carries no new HTTP request; it retries a parked request or checks the
		// connection's health.
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.copyValueOf(-35 + 91, ""));
			// Taking and clearing the parked request lets serviceMsg park it again when the data
			// is still not ready.
			RtmpRequestMessage pRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pRequest != null) // if we are waiting on a request
			{
				serviceMsg(now, session, pRequest, response);
				// Still pending after the retry means the handler parked the request again instead
				// of answering.
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is counted from the request's creation, not from the last retry. With
					// the default 12000 ms, a request created at t and still unanswered at t+12001
					// is cleared and gets a 404; before that it is left for the next tick.
					if ((now - pRequest.getCreateTime()) > requestTimeout) // wait until the request times out before sending a 404
					{
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(43 - 37, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest(); // clear out the pending request
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean connectionClosed = false;
				// check for stale connections
				long ioidleTimeElapsed = now - session.getLastIoTime();
				long bytesSched = session.getScheduledWriteBytes();
				// Nothing queued for the client. Resetting the marker to -1 makes the stall check
				// below start afresh the next time bytes are queued.
				if (bytesSched <= 0) // idle
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// A connection that asked to close on idle gets only tcpTimeToLive, 500 ms
						// by default, of silence.
						if (ioidleTimeElapsed >= tcpTimeToLive) // close idle connections
						{
							session.close();
						}
					}
					else
					{
						// Other idle connections get the longer tcpKeepAliveTimeout;
						// connectionClosed keeps the session touch below from running on a closed
						// socket.
						if (ioidleTimeElapsed >= tcpKeepAliveTimeout) // close idle connections
						{
							session.close();
							connectionClosed = true;
						}
					}
				}
				else // there is data scheduled to be written to the client
				{
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTime = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// While the queued byte count keeps changing, the client is reading, so only
					// the marker and its time are refreshed.
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesSched) // we still have data to write or the amount to write changed
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesSched);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else // TCP buffer is full but the client is not reading any more data - dead connection
					{
						// The same count seen again means nothing drained since the marker was
						// set. Example: 64000 bytes queued at t=0 and still 64000 at t=5001 closes
						// the connection with the default 5000 ms.
						long timeSinceBytesWritten = now - lastBytesToWriteTime;

						if (timeSinceBytesWritten > tcpKeepAliveTimeout)
						{
							session.close();
							connectionClosed = true;
						}
					}
				}

				// touch all sessions of this connection
				if (connectionClosed == false)
				{
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			// Any other type is a fresh request and is handled at once.
			serviceMsg(now, session, request, response);
		}
	}

	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The per-connection RtmpSessionInfo holds the close-on-idle flag, the parked request
			// and the HTTP sessions used by service.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", -34 - -62));

			String urlPath = request.getPath();

			int posSep = urlPath.indexOf("");
			if (posSep >= 0)
				urlPath = urlPath.substring(0, posSep);

			// The RTMP request and response are wrapped so the handlers below work through the
			// IHTTPRequest and IHTTPResponse interfaces.
			HTTPStreamerRequest httpstreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpstreamerResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			// A request header is read and compared, ignoring case, with one fixed value; only
			// that value sets close-on-idle.
			String connectionHeaderValue = httpstreamerRequest.getHeader(Base64.insert("", 52 + 90));

			boolean closeOnIdle = false;
			if (connectionHeaderValue != null && connectionHeaderValue.equalsIgnoreCase(Base64.insert("", 13 * 43)))
				closeOnIdle = true;
			// Set on every request, so the flag always follows the latest request on the
			// connection.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			// Routing by path suffix; a path that matches none of these gets no body and no
			// response code here.
			if (urlPath.endsWith(Base64.insert("", 7 + 27)))
			{
				onManifest(now, session, vhost, httpstreamerRequest, httpstreamerResponse);
			}
			else if (urlPath.endsWith(FileChunk.copyValueOf(455 / 71, "")) || urlPath.endsWith(FileChunk.copyValueOf(45 * 37, "")))
			{
				onISMVData(now, session, vhost, httpstreamerRequest, httpstreamerResponse);
			}
			else if (urlPath.endsWith(Base64.insert("", 241 / 45)))
			{
				onClientAccessPolicy(now, session, vhost, httpstreamerRequest, httpstreamerResponse);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(75 + 61, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Expands variables in the configured path, using the vhost name and the vhost home path as
	 * values.
	 */
	public File getClientAccessPolicyFile()
	{
		// Uses the adapter's vhost field, not a parameter. Until it is set, the raw path is
		// returned unexpanded and expansion is tried again on the next call.
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.insert("", 94 - 1), vhost.getName());
			envMap.put(FileChunk.copyValueOf(55 * 61, ""), vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, envMap);
			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file from a cache that is refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms, and answers 404 when no text is available.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			// Reread when nothing is cached or the cache is stale: with a last read at t=0, a
			// request at t=5001 rereads and one at t=4000 uses the cache.
			if (clientAccessPolicyStr == null || ((now - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY))
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				// If the file is missing, the cache and its timestamp stay as they were, so
				// earlier text keeps being served and a never-read policy stays null.
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader in = null;
					try
					{
						StringBuffer fileBuf = new StringBuffer();
						in = new BufferedReader(new FileReader(clientAccessPolicyFile));

						String str = null;
						// Lines are joined with "\n" whatever line endings the file uses.
						while ((str = in.readLine()) != null)
							fileBuf.append(str + "\n");

						clientAccessPolicyStr = fileBuf.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception e)
							{
							}
						}
					}
					// Stamped after any read attempt on an existing file, including a failed one,
					// so the next attempt waits the full interval.
					lastClientAccessPolicyRead = now;
				}
			}

			boolean found = true;

			// Null or empty text both count as no policy and produce a 404.
			if (clientAccessPolicyStr == null)
				found = false;
			else if (clientAccessPolicyStr.length() == 0)
				found = false;

			try
			{
				if (found)
				{
					response.setHeader(FileChunk.copyValueOf(540 / 101, ""), "");
					response.setHeader(FileChunk.copyValueOf(1005 / 250, ""), "");
					response.setHeader(FileChunk.copyValueOf(542 / 167, ""), "");
					OutputStream os = response.getOutputStream();
					// getBytes uses the platform default charset.
					os.write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					response.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(54 + 116, "") + e.toString());
			}


		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 96 - 34) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or a new HTTPStreamerSessionSmoothStreamer filled from the
	 * request but never registered, so resolveStreamName always gets a session even before a real
	 * one exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession httpSessionActual = httpSession;
		if (httpSessionActual == null)
		{
			httpSessionActual = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				httpSessionActual.extractHTTPRequestInfo(httpRequest);
		}
		return httpSessionActual;
	}

	/**
	 * Builds a Smooth Streaming session from the request, records its stream domain, then
	 * registers it with the base class under sessionID.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionID, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomainStr);

		createSession(httpSession, appInstance, sessionID);

		return httpSession;
	}

	/**
	 * Builds the manifest for one client. It waits, by parking the request, until DVR stores or
	 * live packetizers have enough data, creates and validates a session, fills in the manifest
	 * for the DVR, live or VOD case and writes it with the session ID substituted.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// These two flags decide the outcome after the labeled block: sent means nothing more is
		// done, pending parks the request for service to retry, and neither gives a 404.
		boolean responseSent = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 109 + 21));

		// Every break process lands on the outcome check after the try, so a failed lookup never
		// writes a partial response.
		process:
		{
		try
		{
			// The path comes from a request header; it is URL-decoded before SmoothStreamingURL
			// splits it into application, instance, stream name and query string.
			String urlPath = request.getHeader(FileChunk.copyValueOf(494 / 104, ""));
			if (urlPath != null)
			{
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);

				if (doDebug)
					System.out.println(FileChunk.copyValueOf(60 - -4, "") + urlPath);

				SmoothStreamingURL ssURL = new SmoothStreamingURL(urlPath, true);
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 583 / 95) + urlPath + FileChunk.copyValueOf(107 - 57, "") + appName + "" + appInstanceName);
				}
				else
				{
					// Stays null when the context is not the Smooth Streaming type; the live
					// branch then uses its default playlist start duration.
					HTTPStreamerApplicationContextSmoothStreamer httpAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLiveStream = isLive(appInstance);
					boolean isRepeaterStream = isRepeater(appInstance);
					boolean isDvrRepeaterStream = isDvrRepeater(appInstance);
					// Live and repeater modes come from the application instance, but DVR comes
					// from the query string; the DVR branch is tested first, so it wins when both
					// apply.
					boolean isDvrStream = isDvr(queryParams);
					
					boolean dvrPlaylistReady = false;
					Map<String, String> dvrStreamVersionMap = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;

                    String dvrId = determineDvrId(isDvrStream, isDvrRepeaterStream);

					// The repeater flag passed to name resolution is the DVR repeater flag for DVR
					// requests and the live repeater flag otherwise; the same choice is made for
					// every resolveStreamName call below.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, streamName); 
					
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean liveStreamPlaylistEntry = false;

						if (isDvrStream)
						{
							// Content type 2 makes the name a multi-bitrate playlist: it is parsed
							// and each of its entries is checked on its own.
							liveStreamPlaylistEntry = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2 ? true : false;
							if (liveStreamPlaylistEntry)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 1224 / 199) + urlPath);
									break process;
								}
								// Every entry must have a stream manager and a store. A missing
								// one clears allReaders, and continue keeps checking the rest, so
								// repeaters for all entries get started in the same pass.
								boolean allReaders = true;
                                Iterator<String> livePlaylistIter = livePlaylist.getBitrates().iterator();
                                List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
                                while(livePlaylistIter.hasNext())
                                {
                                    String bitrate = livePlaylistIter.next();
                                    SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);

                                    HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());
                                    if (lpStreamNameParts.resolvedName == null)
                                    {
                                        // An entry whose name does not resolve ends the loop
                                        // without clearing allReaders, so the entries checked so
                                        // far decide.
                                        break;
                                    }
                                    
                                    if (isDvrRepeaterStream)
                                        startDvrRepeat(appContext, lpStreamNameParts.repeaterName);

                                    String streamName2 = lpStreamNameParts.resolvedName;

                                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
                                    if (dvrStreamManager == null)
                                    {
                                        // For a DVR repeater a missing manager means the repeated
                                        // stream hasn't arrived yet, so the request is parked
                                        // instead of logged.
                                        if (isDvrRepeaterStream)
                                        {
                                            // Waiting for repeater
                                            pendingRequest = true;
                                        }
                                        else
                                        {
                                            WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.copyValueOf(346 / 58, ""), FileChunk.copyValueOf(1512 / 221, ""), urlPath, streamName2));
                                        }
                                        allReaders = false;
                                        continue;
                                    }
                                    
                                    // dvrStreamVersionMap is passed in on every call and later
                                    // handed to DvrSessionInfo, so whatever this call puts there
                                    // travels with the session.
                                    String dvrStreamName = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, queryParams, streamName2);
                                    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
                                    if (dvrStreamStore == null)
                                    {
                                        if (isDvrRepeaterStream)
                                        {
                                            // Waiting for repeater
                                            pendingRequest = true;
                                        }
                                        else
                                        {
                                            WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 55 * 7), Base64.insert("", -36 - 58), urlPath, dvrStreamName));
                                        }
                                        allReaders = false;
                                        continue;
                                    }

                                    streamStores.add(dvrStreamStore);
                                }

                                if(!allReaders)
                                    break process;

                                // One playlist request is built from all stores together, then
                                // each store must be ready for it; the first store that isn't
                                // parks the request.
                                if (dvrPlaylistRequest == null)
                                {
                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStores, queryParams);
                                }

                                for (IDvrStreamStore dvrStreamStore : streamStores)
                                {
                                    dvrPlaylistReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest);
                                    if (!dvrPlaylistReady)
                                    {
                                        pendingRequest = true;
                                        allReaders = false;
                                        break;
                                    }
                                }

                                if(!allReaders)
                                    break process;
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break process;

								if (isDvrRepeaterStream)
									startDvrRepeat(appContext, streamNameParts.repeaterName);

								String streamName2 = streamNameParts.resolvedName;

                                // Single-stream DVR: a missing manager or store parks the request
                                // for a DVR repeater, and otherwise logs a warning and ends in
                                // 404.
                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
                                if (dvrStreamManager == null)
                                {
                                    if (isDvrRepeaterStream)
                                    {
                                        // Waiting for repeater
                                        pendingRequest = true;
                                        break process;
                                    }
                                    WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.copyValueOf(-18 - 17, ""), FileChunk.copyValueOf(11 + 64, ""), urlPath, streamName2));
                                    break process;
                                }

								String dvrStreamName = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, queryParams, streamName2);
                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
                                if (dvrStreamStore == null)
                                {
                                    if (isDvrRepeaterStream)
                                    {
                                        // Waiting for repeater
                                        pendingRequest = true;
                                        break process;
                                    }
                                    WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.copyValueOf(94 + 46, ""), Base64.insert("", -8 - -57), urlPath, dvrStreamName));
                                    break process;
                                }

                                if (dvrPlaylistRequest == null)
                                {
                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
                                }

                                // A store that is not ready for the playlist request parks the
                                // manifest rather than serving a short one.
                                dvrPlaylistReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest);
                                if (!dvrPlaylistReady)
                                {
                                    pendingRequest = true;
                                    break process;
                                }
							}
						}
						else if (isLiveStream)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();
							liveStreamPlaylistEntry = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2 ? true : false;

							// Default of 20000 unless the Smooth Streaming context supplies its
							// minimum; the manifest is held back until the packetizer passes
							// testPlaylistDuration with this value.
							int playlistStartDuration = 20000;
							if (httpAppContext != null)
								playlistStartDuration = httpAppContext.getMinPlaylistStartDuration();

							if (liveStreamPlaylistEntry)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 45 * 15) + urlPath);
									break process;
								}

								boolean allReaders = true;
								Iterator<String> livePlaylistIter = livePlaylist.getBitrates().iterator();
								while (livePlaylistIter.hasNext())
								{
									String bitrate = livePlaylistIter.next();
									SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);

									HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());

									if (lpStreamNameParts.resolvedName == null)
									{
										break;
									}

									// Repeaters are started before the packetizer lookup, so a
									// first request starts the pull and a later retry finds the
									// packetizer.
									if (isRepeaterStream)
										startLiveStreamRepeat(appContext, lpStreamNameParts.repeaterName);

									ILiveStreamPacketizer liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(lpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizerEntry == null)
									{
										if (isRepeaterStream)
										{
											// Waiting for repeater
											pendingRequest = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 71 - 39) + lpStreamNameParts.resolvedName + FileChunk.copyValueOf(-24 - 32, "") + super.liveStreamPacketizer);
										}
										allReaders = false;
										continue;
									}

									// An entry that fails the duration test parks the request, but
									// the loop still runs so every entry's packetizer is checked.
									if (!((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry).testPlaylistDuration(playlistStartDuration))
									{
										pendingRequest = true;
										allReaders = false;
									}
								}

								if (!allReaders)
									break process;
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break process;

								if (isRepeaterStream)
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

								liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeaterStream)
									{
										// Waiting for repeater							
										pendingRequest = true;
										break process;
									}

									WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 51 - -4) + urlPath + FileChunk.copyValueOf(92 + 75, "") + super.liveStreamPacketizer);
									break process;
								}

								if (!((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).testPlaylistDuration(playlistStartDuration))
								{
									pendingRequest = true;
									break process;
								}
							}
						}

						// httpSession starts null, so each manifest request builds and registers a
						// new session; fragment requests later find it by the ID written into the
						// manifest.
						IHTTPStreamerSession httpSession = null;
						String sessionID = null;

						boolean sessionCreated = false;
						if (httpSession == null)
						{
							sessionCreated = true;
							httpSession = createSession(request, appInstance, sessionID, streamDomainStr);
						}

						if (sessionCreated)
						{
							// Stream name and extension are set only on a newly created session.
							// For DVR, the version map and playlist request built above go with it
							// in DvrSessionInfo.
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							
							if(isDvrStream)
							{
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersionMap, dvrPlaylistRequest));
							}
						}

						// session was not created have streams been deleted?
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(73 - 19, "") + urlPath + Base64.insert("", -8 - -12) + appName + "" + appInstanceName);
						}
						else
						{
							// Registering the session on the connection lets service touch it on
							// housekeeping ticks.
							rtmpSessionInfo.addHTTPSession(httpSession);

							// Validation runs once per session; it records the packetizer name and
							// sets the session type from the live and DVR flags.
							if (!httpSession.isValidated())
							{
								httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", 669 / 144), httpSession, request.getRemoteAddr());
								httpSession.setSessionType(this.determineSessionType(isLiveStream, isDvrStream));
							}

							if (sessionCreated)
							{
								notifySessionCreate(httpSession, appInstance);
							}

							// Checked in order: a refused session and a stream domain mismatch
							// both give 403, and a redirect writes the redirect; each of these
							// skips the manifest.
							if (!httpSession.isAcceptSession())
							{
								response.setResponseCode(403);
								responseSent = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 265 / 73) + urlPath + FileChunk.copyValueOf(30 - -28, "") + httpSession.getSessionId() + FileChunk.copyValueOf(49 * 41, "") + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(response);
								responseSent = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								response.setResponseCode(403);
								responseSent = true;
							}
							else
							{

								httpSession.touch(now);

								// The parsed playlist is kept on the session, so onISMVData maps
								// fragment requests to the same bitrate entries.
								if (liveStreamPlaylistEntry)
									((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlaylist);

								if (httpSession.isActive())
								{
									String manifest = "";
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

									// remove, not get, takes these parameters out of queryParams,
									// so they are not copied into the query string rebuilt below.
									// A value that doesn't parse as a long is ignored and the
									// session's value stays.
									String startValue = queryParams.remove(playStartQueryParameter);
									if (startValue != null)
									{
										try
										{
											playStart = Long.parseLong(startValue);
										}
										catch (Exception e)
										{
										}
									}
									String durationValue = queryParams.remove(playDurationQueryParameter);
									if (durationValue != null)
									{
										try
										{
											playDuration = Long.parseLong(durationValue);
										}
										catch (Exception e)
										{
										}
									}

									// The remaining parameters are joined again, and the session's
									// user query string is appended to them.
									String assembledQueryStr = HTTPUtils.assembleQueryStr(queryParams);

									String queryStrTmp = httpSession.getUserQueryStr();
									if (queryStrTmp != null)
									{
										if (assembledQueryStr.length() > 0)
											assembledQueryStr += "";
										assembledQueryStr += queryStrTmp;
									}

									boolean replacePlayArgs = true;

									if (isLiveStream || isDvrStream)
									{
										if (isDvrStream)
										{	
											if(!liveStreamPlaylistEntry)
											{
                                                String resolvedName = streamNameParts.resolvedName;

                                                // Here the manager is looked up with false as the
                                                // last argument, unlike the readiness checks above,
                                                // which pass true.
                                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
                                                if (dvrStreamManager == null)
                                                    break process;

                                                String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, httpSession, resolvedName);

                                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
                                                if (dvrStreamStore == null)
                                                    break process;

                                                if (dvrPlaylistRequest == null)
                                                {
                                                    super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
                                                }

                                                byte[] manifestBytes = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
                                                // An empty or null playlist ends in 404 rather than
                                                // an empty manifest.
                                                if (ArrayUtils.isEmpty(manifestBytes))
                                                    break process;

                                                manifest = new String(manifestBytes);
                                            }
                                            else if (livePlaylist != null)
                                            {
                                                DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                                DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();

                                                // Start time of the DVR window, or 0 without a
                                                // playlist request; it is used when measuring
                                                // bitrates from the store.
                                                long startTime = 0;
                                                if(playlistRequest != null)
                                                    startTime = playlistRequest.getPlaylistStart();

                                                Map<String, String> livePlaylistBitrateMap = new HashMap<String, String>();
                                                boolean checkBitrates = true;
                                                
                                                // The bitrate label is the playlist key, replaced by
                                                // the entry's video bitrate when that is positive.
                                                // With SMIL bitrates off, it is replaced again by
                                                // calcBitrate on the store. Example: key "800000"
                                                // with entry bitrate 750000 gives "750000"; with
                                                // SMIL off it gives whatever calcBitrate returns.
                                                boolean useSmilBitrate = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
                                                Iterator<String> livePlaylistIter = livePlaylist.getBitrates().iterator();
                                                while (livePlaylistIter.hasNext())
                                                {
                                                    String bitrate = livePlaylistIter.next();
                                                    SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);

                                                    HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());

                                                    if (lpStreamNameParts.resolvedName == null)
                                                        break;

                                                    String resolvedName = lpStreamNameParts.resolvedName;
                                                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
                                                    if (dvrStreamManager == null)
                                                        continue;

                                                    String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, httpSession, resolvedName);
                                                    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
                                                    if (dvrStreamStore == null)
                                                        continue;

                                                    String bitrateStr = bitrate;
                                                    if (livePlaylistEntry.getEntryBitrateVideo() > 0)
                                                    {
                                                        bitrateStr = livePlaylistEntry.getEntryBitrateVideo() + "";
                                                    }
                                                    
                                                    if (!useSmilBitrate)
                                                        bitrateStr = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, startTime) + "";
                                                    
                                                    // The map goes from the original key to its label.
                                                    // containsKey checks the label against the keys
                                                    // stored so far; a hit clears checkBitrates, and the
                                                    // playlist keeps its original keys.
                                                    if (livePlaylistBitrateMap.containsKey(bitrateStr) == false)
                                                        livePlaylistBitrateMap.put(bitrate, bitrateStr);
                                                    else
                                                        checkBitrates = false;
                                                }
                                            
                                                if(checkBitrates)
                                                    livePlaylist.remapBitrates(livePlaylistBitrateMap);
                                                
                                                // The manifest is built by the DVR adapter from the
                                                // whole playlist; !useSmilBitrate is passed along
                                                // with the session's DVR info and playlist request.
                                                manifest = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryParams, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSmilBitrate, livePlaylist, playlistRequest);
                                                if (httpSession != null)
                                                {
                                                    // Every playlist stream is added to the session's
                                                    // domain, so fragment requests for any bitrate pass
                                                    // isValidStreamDomainStr. DVR repeater streams are
                                                    // also locked to the session.
                                                    List<String> streamNames = livePlaylist.getStreamNames();
                                                    httpSession.addStreamDomainStrs(streamNames);

                                                    if (isDvrRepeaterStream)
                                                        httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
                                                }
                                            }
                                        }
                                        else if (isLiveStream)
                                        {
                                            if (!liveStreamPlaylistEntry) // live
                                            {
                                                if (liveStreamPacketizer == null)
                                                    break process;

                                                // Single live stream: the packetizer's manifest
                                                // template has its video and audio bitrate
                                                // placeholders replaced with the packetizer's
                                                // current values.
                                                String smoothMedia = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getXMLISMC();

                                                int videoBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoBitrate();
                                                int audioBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioBitrate();

                                                manifest = smoothMedia.replace(Base64.insert("", 123 + 76), videoBitrate + "").replace(FileChunk.copyValueOf(-43 - -36, ""), audioBitrate + "");
                                            }
                                            else // live playlist
                                            {
                                            // Multi-bitrate live manifest, assembled in two passes
                                            // over the playlist: the first settles bitrate labels
                                            // and which stream supplies audio, the second collects
                                            // XML fragments from each entry's packetizer.
                                            if (livePlaylist != null)
                                            {
                                                String smoothMedia = "";
                                                boolean isVideo = false;
                                                String chunkIndexVideo = "";
                                                String qualityLevelsVideo = "";
                                                String samplesVideo = "";
                                                boolean isAudio = false;
                                                boolean isData = false;
                                                boolean isProtection = false;
                                                String chunkIndexAudio = "";
                                                String qualityLevelsAudio = "";
                                                String samplesAudio = "";
                                                String data = "";
                                                String protection = "";

                                                MediaStreamMap mediaStreamMap = appInstance.getStreams();
                                                
                                                Map<String, String> livePlaylistBitrateMap = new HashMap<String, String>();
                                                boolean checkBitrates = true;
                                                boolean useSmilBitrate = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
                                                
                                                int audioIndex = 0;
                                                
                                                // The audio stream is the playlist's named audio
                                                // stream if an entry resolves to it; otherwise the
                                                // first entry with a packetizer is used.
                                                String audioPlayListName = livePlaylist.getAudioStreamName();
                                                String firstResolvedName = null;
                                                String audioResolvedName = null;
                                                
                                                Iterator<String> livePlaylistIter = livePlaylist.getBitrates().iterator();
                                                while(livePlaylistIter.hasNext())
                                                {
                                                    String bitrate = livePlaylistIter.next();
                                                    SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
                                                    
                                                    HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());
                                                    if (lpStreamNameParts.resolvedName == null)
                                                        break;
                                                    
                                                    ILiveStreamPacketizer liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(lpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (liveStreamPacketizerEntry == null)
                                                        continue;

                                                    LiveStreamPacketizerSmoothStreaming lsps = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry;

                                                    if (firstResolvedName == null)
                                                        firstResolvedName = lpStreamNameParts.resolvedName;
                                                    
                                                    if(lpStreamNameParts.resolvedName.equals(audioPlayListName))
                                                        audioResolvedName = lpStreamNameParts.resolvedName;
                                                    
                                                    String bitrateStr = bitrate;
                                                    if (livePlaylistEntry.getEntryBitrateVideo() > 0)
                                                    {
                                                        bitrateStr = livePlaylistEntry.getEntryBitrateVideo() + "";
                                                    }
                                                    
                                                    // Same label rule as the DVR case, except that with
                                                    // SMIL off the label is the packetizer's current
                                                    // video bitrate.
                                                    if (!useSmilBitrate)
                                                        bitrateStr = lsps.getVideoBitrate() + "";
                                                    
                                                    if (livePlaylistBitrateMap.containsKey(bitrateStr) == false)
                                                        livePlaylistBitrateMap.put(bitrate, bitrateStr);
                                                    else
                                                        checkBitrates = false;
                                                }
                                                
                                                if (checkBitrates)
                                                    livePlaylist.remapBitrates(livePlaylistBitrateMap);
                                                
                                                if (audioResolvedName == null)                                                    
	                                                audioResolvedName = firstResolvedName;
                                                
                                                // Second pass: labels have been remapped, so bitrate
                                                // here is the possibly remapped key written into
                                                // each quality level.
                                                livePlaylistIter = livePlaylist.getBitrates().iterator();
                                                while (livePlaylistIter.hasNext())
                                                {
                                                    String bitrate = livePlaylistIter.next();
                                                    SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
                                                    
                                                    HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());
                                                    
                                                    if (lpStreamNameParts.resolvedName == null)
                                                        break;
                                                    
                                                    ILiveStreamPacketizer liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(lpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (liveStreamPacketizerEntry == null)
                                                        continue;

                                                    LiveStreamPacketizerSmoothStreaming lsps = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerEntry;
                                                    // Each entry's video quality level gets its bitrate
                                                    // and an index from audioIndex++. Example: three
                                                    // entries with packetizers get indexes 0, 1 and 2,
                                                    // and audioIndex ends at 3, the count used at 1081.
                                                    String qualityLevelVideo = lsps.getXMLQualityLevelVideo().replace(FileChunk.copyValueOf(899 / 165, ""), bitrate).replace(FileChunk.copyValueOf(5 * 39, ""), Base64.insert("", 77 - 8) + (audioIndex++) + "");
                                                    
                                                    // The audio entry supplies the whole skeleton (media
                                                    // header, stream indexes, samples, audio level, data
                                                    // and protection) together with its own video level;
                                                    // the other entries only append video levels.
                                                    if (lpStreamNameParts.resolvedName.equals(audioResolvedName))
                                                    {
                                                        isVideo = lsps.isXMLIsVideo();
                                                        isAudio = lsps.isXMLIsAudio();
                                                        isData = lsps.isXMLIsData();
                                                        isProtection = lsps.isXMLIsProtection();
                                                        String qualityLevelAudio = lsps.getXMLQualityLevelAudio();
                                                        int streamBitrate = lsps.getAudioBitrate();
                                                        String audioBitrate2 = streamBitrate+"";
                                                        String playlistAudioBitrate = null;
                                                        // With SMIL bitrates on, the playlist's audio
                                                        // bitrate is used: its positive entry value first,
                                                        // then its string value. With SMIL off, or if
                                                        // neither is set, the packetizer's audio bitrate is
                                                        // used.
                                                        if (livePlaylist.getEntryBitrateAudio() > 0)
                                                        {
                                                            playlistAudioBitrate = livePlaylist.getEntryBitrateAudio() + "";
                                                        }
                                                        else if (livePlaylist.getAudioBitrate() != null)
                                                        {
                                                            playlistAudioBitrate = livePlaylist.getAudioBitrate();   
                                                        }
                                                        
                                                        if (useSmilBitrate)
                                                        {
                                                            if(playlistAudioBitrate != null)
                                                                audioBitrate2  = playlistAudioBitrate;
                                                        }
                                                        
                                                        qualityLevelAudio = qualityLevelAudio.replace(FileChunk.copyValueOf(-54 - -56, ""), audioBitrate2);
                                                        
                                                        smoothMedia = lsps.getXMLSmoothStreamingMedia();
                                                        chunkIndexVideo = lsps.getXMLStreamIndexVideo();
                                                        qualityLevelsVideo = qualityLevelVideo;
                                                        samplesVideo = lsps.getXMLSamplesVideo();
                                                        chunkIndexAudio = lsps.getXMLStreamIndexAudio();
                                                        qualityLevelsAudio = qualityLevelAudio;
                                                        samplesAudio = lsps.getXMLSamplesAudio();
                                                        data = lsps.getXMLData();
                                                        protection = lsps.getXMLProtection();
                                                    }
                                                    else
                                                    {
                                                        qualityLevelsVideo += qualityLevelVideo;
                                                    }
                                                }
                                                
                                                // Blocks are added only when the audio entry's
                                                // packetizer reports that kind of track, so the
                                                // layout follows that one stream.
                                                StringBuffer sb = new StringBuffer();
                                                sb.append(Base64.insert("", 1150 / 182));
                                                sb.append(smoothMedia);

                                                if (isAudio)
                                                {
                                                    sb.append(chunkIndexAudio);
                                                    sb.append(qualityLevelsAudio);
                                                    sb.append(samplesAudio);
                                                    sb.append(Base64.insert("", 13 * 25));
                                                }

                                                if (isVideo)
                                                {
                                                    sb.append(chunkIndexVideo.replace(Base64.insert("", 251 / 77), audioIndex + ""));
                                                    sb.append(qualityLevelsVideo);
                                                    sb.append(samplesVideo);
                                                    sb.append(FileChunk.copyValueOf(21 - -24, ""));
                                                }

                                                if (isData)
                                                {
                                                    sb.append(data);
                                                }

                                                if (isProtection)
                                                {
                                                    sb.append(protection);
                                                }

                                                sb.append(Base64.insert("", 25 * 9));
                                                manifest = sb.toString();
                                            }

                                            // The playlist's stream names widen the session's
                                            // domain for later fragment checks; live repeater
                                            // streams are locked to the session.
                                            if (httpSession != null)
                                            {
                                                List<String> streamNames = livePlaylist.getStreamNames();
                                                httpSession.addStreamDomainStrs(streamNames);

                                                if (isRepeaterStream)
                                                    httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
                                            }
                                            }
                                        }
									}
									else if (!isLiveStream && !isDvrStream) // vod
									{
										// VOD: the session builds or reuses an index for the file,
										// limited by playStart and playDuration; a null index ends
										// in 404.
										IHTTPStreamerSmoothStreamerIndex streamerIndex = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (streamerIndex == null)
											break process;
										httpSession.addStreamDomainStrs(streamerIndex.getStreamNames());
										manifest = streamerIndex.getPlaylistStr();
									}

									httpSession.touch(now);
									
									// Placeholders are replaced with the configured parameter
									// names, the rebuilt query string and the session ID. That ID
									// is what onISMVData later reads back from fragment URLs
									// through SmoothStreamerFragmentId.
									if(replacePlayArgs)
									{
										String queryStrF = assembledQueryStr.replace("", Base64.insert("", 35 - -64));
										manifest = manifest.replace(Base64.insert("", 42 + 59), playStartQueryParameter);
										manifest = manifest.replace(Base64.insert("", 13 + 112), playDurationQueryParameter);
										manifest = manifest.replace(FileChunk.copyValueOf(99 - 49, ""), queryStrF.length() > 0 ? "" + queryStrF : "");
										manifest = manifest.replace(Base64.insert("", 61 * 15), queryStrF.length() > 0 ? "" + queryStrF + Base64.insert("", 59 * 55) : "");
										manifest = manifest.replace(Base64.insert("", 664 / 147), httpSession.getSessionId());
									}
									
									if (doDebug)
    									System.out.println(FileChunk.copyValueOf(-5 - 53, "") + manifest);
									
									if (httpSession != null)
									{
										httpSession.addUserHTTPHeaders(response);
									}
									
									response.setHeader(Base64.insert("", 41 * 23), "");
									response.setHeader(Base64.insert("", -54 - -24), "");
									response.setHeader(Base64.insert("", 195 / 50), "");
									response.setHeader(Base64.insert("", 102 - 27), getHTTPDate());

									// Bytes come from the platform default charset; their length
									// plus the header size is counted on the session's IO counter.
									byte mBuf[] = manifest.getBytes();

									OutputStream os = response.getOutputStream();
									os.write(mBuf);

									responseSent = true;

									httpSession.touch(now);
								
									if (mBuf != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(mBuf.length + response.getHeaderSize(), 1);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(-35 - 21, "") + ex.toString());
			ex.printStackTrace();
		}
		}

		// Reached after the labeled block whether it ended by break, exception or normal flow.
		if (!responseSent)
		{
			if (pendingRequest)
			{
				// The underlying RTMP request is stored, so service can call serviceMsg with it
				// again on the next type-3 tick.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves one media fragment. It parses the fragment URL, finds or creates the session named in
	 * it, then reads the fragment from a DVR store, a live packetizer or a VOD index and writes
	 * its buffers; if the data isn't there yet, the request is parked.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 84 + 93));

		process:
		{
		try
		{
			String urlPath = request.getHeader(Base64.insert("", 975 / 164));
			if (urlPath != null)
			{
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);
				SmoothStreamingURL ssURL = new SmoothStreamingURL(urlPath, true);
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();
				
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				// Unlike onManifest, this uses the four-argument context lookup.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());

				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 11 * 7) + urlPath + FileChunk.copyValueOf(10 + 7, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstance = appContext.getAppInstance();

					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isStream = false;
					boolean isLiveStream = isLive(appInstance);
					boolean isRepeaterStream = isRepeater(appInstance);
					boolean isDvrRepeaterStream = isDvrRepeater(appInstance);
					boolean isDvrStream = isDvr(queryParams);
					
					String dvrId = determineDvrId(isDvrStream, isDvrRepeaterStream);
					
					// The fragment URL carries the session ID, fragment type, bitrate, chunk ID
					// and start timecode used below; a URL that doesn't parse is logged and ends
					// in 404.
					SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(urlPath);
					if (smoothStreamerFragmentId == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 26 - -29) + urlPath + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						if (debugSessions != null)
						{
							// Debug bookkeeping only; all changes happen under the map's lock,
							// which dumpDebugRequests also takes.
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}

								debugRequest = debugSession.requests.get(smoothStreamerFragmentId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
									debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}

						String sessionID = smoothStreamerFragmentId.getSessionId();
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

						IHTTPStreamerSession httpSession = null;
						boolean sessionCreated = false;
						// With no session ID, httpSession stays null and the request ends in 404.
						// An ID with no live session gets a new session created under that same
						// ID.
						if (sessionID != null)
						{
							httpSession = httpStreamerContext.getSessions().getSession(sessionID);
							if (httpSession == null)
							{
								sessionCreated = true;
								httpSession = createSession(request, appInstance, sessionID, streamDomainStr);
							}
						}

						// With a null session a phantom one is passed, so name resolution still
						// has request details.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, streamName); 
						if (streamNameParts.resolvedName == null)
							break process;

						if (sessionCreated)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							
							if(isDvrStream)
							{
								// A session created from a fragment gets DvrSessionInfo without
								// the version map or playlist request that onManifest supplies.
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
							}
						}

						boolean sessionValid = true;
						boolean sessionActive = false;

						if (httpSession != null)
						{
							// Validation runs once; the touch and registration keep the session
							// alive through service's housekeeping.
							if (!httpSession.isValidated())
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.copyValueOf(251 / 66, ""), httpSession, request.getRemoteAddr());

							httpSession.touch(now);

							sessionActive = httpSession.isActive();
							httpSession.getSessionType();

							rtmpSessionInfo.addHTTPSession(httpSession);

							// An inactive session falls through to 404.
							if (!sessionActive)
							{
								sessionValid = false;
							}
							else
							{
								if (sessionCreated)
								{
									notifySessionCreate(httpSession, appInstance);
								}

								if (!httpSession.isAcceptSession())
								{
									response.setResponseCode(403);
									responseSent = true;
									// return leaves the method directly; the 403 is already set,
									// and responseSent only documents it.
									return;
								}

								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 62 - -64) + urlPath + Base64.insert("", 123 - 21) + httpSession.getSessionId() + Base64.insert("", 11 * 11) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(response);
									responseSent = true;
									return;
								}

								if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									response.setResponseCode(403);
									responseSent = true;
									return;
								}
							}
						}
						else
						{
							sessionValid = false;
						}

						if (sessionValid)
						{
							// Play bounds are read with get here and are used only by the VOD
							// index lookup below.
							long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
							long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

							String startValue = queryParams.get(playStartQueryParameter);
							if (startValue != null)
							{
								try
								{
									playStart = Long.parseLong(startValue);
								}
								catch (Exception e)
								{
								}
							}
							String durationValue = queryParams.get(playDurationQueryParameter);
							if (durationValue != null)
							{
								try
								{
									playDuration = Long.parseLong(durationValue);
								}
								catch (Exception e)
								{
								}
							}

							RTPPacketFragmentList fragments = null;

							if(isDvrStream)
							{
								boolean isLivePlaylistEntry = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2 ? true : false;
								int fragmentType = smoothStreamerFragmentId.getFragmentType();
								// Only fragment types 8 and 9 are served from DVR; any other type
								// ends in 404.
								if (fragmentType != 9 && fragmentType != 8)
									break process;
								
								// Dividing by 10000 turns the start timecode into the store's time
								// units; example: 20,000,000 becomes 2000.
								long readTime = smoothStreamerFragmentId.getStartTimecode() / 10000;
								
								if(!isLivePlaylistEntry)
								{
									if (isDvrRepeaterStream)
										startDvrRepeat(httpAppContext, streamNameParts.repeaterName);

                            		// The buffer holds only the warning text for the two failure
                            		// cases below.
                            		StringBuffer sb = new StringBuffer();


                                    String streamName2 = streamNameParts.resolvedName;

                                    // Single DVR stream: the manager is looked up without
                                    // creation, and a missing manager or store is logged and ends
                                    // in 404.
                                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
                                    if (dvrStreamManager == null)
                                    {
                                        sb.append(String.format(Base64.insert("", 38 - 50), Base64.insert("", 1309 / 194), urlPath, streamName2));
                                        WMSLoggerFactory.getLogger(CLASS).warn(sb.toString());
                                        break process;
                                    }

                                    String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, httpSession, streamName2);
                                    IDvrStreamStore store = dvrStreamManager.getStreamStore(dvrStreamName);

                                    if (store == null)
                                    {
										sb.append(String.format(FileChunk.copyValueOf(-63 - 19, ""), FileChunk.copyValueOf(-9 - 58, ""), urlPath, dvrStreamName));
										WMSLoggerFactory.getLogger(CLASS).warn(sb.toString());
										break process;
									}

                                    fragments = getDvrSmoothStreamingFragmentsByTime(store, fragmentType, readTime);
								}
								else
								{
									// Playlist DVR: the playlist must already be on the session,
									// put there by onManifest; without it the request ends in 404.
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
									if (livePlaylist == null)
										break process;

                            		String streamName2;
                            		IDvrStreamManager dvrStreamManager;
                            		String dvrStreamName;
									// Type 8 is always read from the playlist's first entry.
									if (fragmentType == 8)
									{
										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(0);

										HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());
										if (lpStreamNameParts.resolvedName == null)
											break process;

										if (isDvrRepeaterStream)
											startDvrRepeat(httpAppContext, lpStreamNameParts.repeaterName);

                                        streamName2 = lpStreamNameParts.resolvedName;

                                        dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
                                        if (dvrStreamManager == null)
                                            break process;

                                        dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, httpSession, streamName2);
                                        IDvrStreamStore store = dvrStreamManager.getStreamStore(dvrStreamName);

                                        if (store == null)
											break process;

                                        fragments = getDvrSmoothStreamingFragmentsByTime(store, fragmentType, readTime);
									}
									else if (fragmentType == 9)
									{
										// Type 9 picks the entry matching the requested bitrate
										// and falls back to the first entry when no key matches.
										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
										if (livePlaylistEntry == null)
											livePlaylistEntry = livePlaylist.get(0);

										HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());

										if (lpStreamNameParts.resolvedName == null)
											break process;

										if (isDvrRepeaterStream)
											startDvrRepeat(httpAppContext, lpStreamNameParts.repeaterName);

                                        streamName2 = lpStreamNameParts.resolvedName;

                                        dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
                                        if (dvrStreamManager == null)
                                            break process;

                                        dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, httpSession, streamName2);
                                        IDvrStreamStore store = dvrStreamManager.getStreamStore(dvrStreamName);

                                        if (store == null)
											break process;

                                        fragments = getDvrSmoothStreamingFragmentsByTime(store, fragmentType, readTime);

                                        // If the chosen entry has no chunk at that time and isn't
                                        // the first entry, the lookup is repeated on entry 0, so
                                        // the client gets a fragment at another bitrate instead of
                                        // waiting.
                                        if (fragments == null && livePlaylistEntry.getIndex() > 0)
										{
											livePlaylistEntry = livePlaylist.get(0);

											lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());

											if (lpStreamNameParts.resolvedName == null)
												break process;

                                            streamName2 = lpStreamNameParts.resolvedName;
                                            dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
                                            if (dvrStreamManager == null)
                                                break process;

                                            dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, httpSession, streamName2);
                                            store = dvrStreamManager.getStreamStore(dvrStreamName);

                                            if (store == null)
												break process;

                                            fragments = getDvrSmoothStreamingFragmentsByTime(store, fragmentType, readTime);
										}
									}
								}
							}
							else if (isLiveStream)
							{
								boolean isLivePlaylistEntry = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2 ? true : false;
								MediaStreamMap mediaStreamMap = appInstance.getStreams();

								// The tolerance is passed to every live video fragment lookup
								// below.
								int tolerance = httpAppContext.getKeyFrameAlignmentTolerance();

								if (isLivePlaylistEntry)
								{
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
									if (livePlaylist == null)
										break process;

									// Live playlist: type 8 is served by the first entry's
									// getAudioPacket and type 9 by the matching or first entry's
									// getVideoPacket, with the same retry on entry 0 as the DVR
									// path.
									if (smoothStreamerFragmentId.getFragmentType() == 8)
									{
										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(0);

										HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());

										if (lpStreamNameParts.resolvedName == null)
											break process;

										ILiveStreamPacketizer liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(lpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizerEntry == null)
											break process;

										fragments = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
									}
									else if (smoothStreamerFragmentId.getFragmentType() == 9)
									{
										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
										if (livePlaylistEntry == null)
											livePlaylistEntry = livePlaylist.get(0);

										HTTPStreamerStreamNameParts lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());

										if (lpStreamNameParts.resolvedName == null)
											break process;

										ILiveStreamPacketizer liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(lpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizerEntry == null)
											break process;

										fragments = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), tolerance);

										if (fragments == null && livePlaylistEntry.getIndex() > 0)
										{
											livePlaylistEntry = livePlaylist.get(0);

											lpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvrStream ? isDvrRepeaterStream : isRepeaterStream, livePlaylistEntry.getStreamName());

											if (lpStreamNameParts.resolvedName == null)
												break process;

											liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(lpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizerEntry == null)
												break process;

											fragments = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), tolerance);
										}
									}
								}
								else
								{
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", -27 - 14) + urlPath + FileChunk.copyValueOf(33 * 53, "") + super.liveStreamPacketizer);
										break process;
									}
									// Single live stream: types other than 9 and 8 leave fragments
									// null, so the request is parked.
									if (smoothStreamerFragmentId.getFragmentType() == 9)
										fragments = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), tolerance);
									else if (smoothStreamerFragmentId.getFragmentType() == 8)
										fragments = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
								}

								((HTTPStreamerSessionSmoothStreamer) httpSession).logLiveFragment(smoothStreamerFragmentId, fragments);
							}
							else
							{
								// VOD: the fragment is looked up in the session's index by type,
								// bitrate and chunk ID.
								IHTTPStreamerSmoothStreamerIndex streamerIndex = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (streamerIndex == null)
									break process;
								fragments = streamerIndex.getFragment(smoothStreamerFragmentId.getFragmentType(), smoothStreamerFragmentId.getBitrate(), smoothStreamerFragmentId.getChunkId(), smoothStreamerFragmentId.isInfo());
								((HTTPStreamerSessionSmoothStreamer) httpSession).logVODFragment(smoothStreamerFragmentId, fragments);
							}

							// No data yet parks the request. service keeps retrying it until
							// requestTimeout has passed since its creation, then answers 404.
							if (fragments == null)
							{
								if (doDebug)
									System.out.println(Base64.insert("", 1457 / 213) + urlPath + "");

								pendingRequest = true;
							}
							else
							{
								// The play event is logged once per session, on its first
								// delivered fragment.
								if (!httpSession.checkAndSetPlayLogged())
								{
									WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), Base64.insert("", 715 / 169), "", 200, httpSession.getStreamName());
								}

								if (httpSession != null)
								{
									httpSession.addUserHTTPHeaders(response);
								}

								response.setHeader(Base64.insert("", 9 * 9), "");
								response.setHeader(FileChunk.copyValueOf(369 / 74, ""), "");
								response.setHeader(Base64.insert("", 555 / 101), "");
								response.setHeader(Base64.insert("", 9 * 49), getHTTPDate());

								int sendLen = 0;

								OutputStream outputStream = response.getOutputStream();						
								
								// When the output stream supports IFasterByteArrayWriteReference,
								// buffers are written through it with the extra true argument;
								// otherwise plain OutputStream.write is used.
								IFasterByteArrayWriteReference fastOutputStream = null;
								if(outputStream instanceof IFasterByteArrayWriteReference)
									fastOutputStream = (IFasterByteArrayWriteReference)outputStream;
									
								for (RTPPacketFragment packetFragment : fragments.getFragments())
								{
									if(fastOutputStream != null)
										fastOutputStream.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen(), true);
									else
										outputStream.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());

									// sendLen counts payload bytes only. The stream's counter gets
									// that number and the session's counter also adds the header
									// size.
									sendLen += packetFragment.getLen();
								}

								if (httpSession != null)
								{
									IMediaStream stream = httpSession.getStream();
									if (stream != null)
										stream.getMediaIOPerformance().incrementMessagesOut(sendLen, 1);

									httpSession.getIOPerformanceCounter().incrementMessagesOut(sendLen + response.getHeaderSize(), 1);
								}

								if (doDebug)
								{
									System.out.println(FileChunk.copyValueOf(8 - -59, "") + urlPath + FileChunk.copyValueOf(56 + 37, "") + sendLen);
								}

								responseSent = true;

								if (debugSessions != null)
								{
									synchronized (debugSessions)
									{
										// The request key removed here is the start timecode;
										// nothing is removed unless a debug request was found or
										// created above.
										if (debugRequest != null)
											debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode() + "");
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(123 + 89, "") + ex.toString());
			ex.printStackTrace();
		}
		}

		// Same outcome rule as in onManifest: park when pending, otherwise 404 when nothing was
		// written.
		if (!responseSent)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}

	/**
	 * Reads the DVR chunk at a time for one fragment type and returns it as a single fragment, or
	 * null if there is no store or chunk. When the DVR manager requires more than one available
	 * chunk, the chunk's read-ahead atom is rewritten to list the chunks that follow.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore dvrStreamStore, int fragmentType, long time)
	{
		RTPPacketFragmentList fragments = null;
		DvrChunk dvrChunk = null;
		List<DvrManifestEntry> manifestEntryList = null;
		if (dvrStreamStore != null)
		{
			// Example: a minimum of 3 available chunks gives 2 extra chunks, so up to 3 entries
			// are read from the request time onward, the chunk itself and two read-ahead entries.
			int extraChunkCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
			dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragmentType, time);
			// A request for time 1 that finds no chunk is retried at 0; for example a start
			// timecode of 10000 becomes time 1 at 1385 and can then match the chunk at 0.
			if (dvrChunk == null && time == 1)
			{
				dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragmentType, 0);
			}
			
			if (dvrChunk != null && extraChunkCount > 0)
            {
				manifestEntryList = dvrStreamStore.getRecordedEntriesWithLimit(fragmentType, time, extraChunkCount + 1);
                // The first entry is the requested chunk itself, so only the later ones go into
                // the read-ahead list; with a single entry the chunk is returned unchanged.
                if(manifestEntryList.size() > 1)
                {
                    dvrChunk = withReadAheadManifest(dvrChunk, manifestEntryList.subList(1, manifestEntryList.size()));
                }
            }
		}
		
		if (dvrChunk != null)
		{
			// The whole chunk goes out as one fragment over its full byte array.
			byte[] dvrChunkBytes = dvrChunk.getBytes();

			fragments = new RTPPacketFragmentList();
			fragments.addPacketFragment(new RTPPacketFragment(dvrChunkBytes));
		}

		return fragments;
	}
	
    /**
     * Returns a rewritten copy of the chunk, leaving the given chunk untouched. The copy's bytes
     * are parsed into an atom tree and two UUID atoms are removed from the top atom by their
     * GUIDs. The read-ahead UUID atom inside the nested atom gets fresh data, and the tree is
     * serialized back into the copy.
     */
    private final DvrChunk withReadAheadManifest(DvrChunk dvrChunk, List<DvrManifestEntry> list)
    {
        DvrChunk newDvrChunk = new DvrChunk();
        // The deep copy keeps the rewrite off the chunk held by the store, which other requests
        // may read.
        newDvrChunk.deepCopy(dvrChunk);

        byte[] dvrChunkBytes = newDvrChunk.getBytes();
        IAtom rootTree = new AtomBytesToTree().bytesToAtoms(dvrChunkBytes);
        IAtom topAtom = rootTree.getAtom(Base64.insert("", 18 + 24));
		topAtom.removeAtom(FileChunk.copyValueOf(1167 / 246, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        topAtom.removeAtom(Base64.insert("", 565 / 83), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        IAtom nestedAtom = topAtom.getAtom(FileChunk.copyValueOf(62 - 60, ""));
        IAtom readAheadAtom = nestedAtom.getAtom(Base64.insert("", 23 + 85), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
        // Without a read-ahead atom only the two removals change the bytes.
        if (readAheadAtom != null)
        {
            byte[] readAheadAtomData = buildReadAheadAtomData(list);
            readAheadAtom.setData(readAheadAtomData);
        }
		dvrChunkBytes = new AtomTreeToBytes().toBytes(rootTree);

        newDvrChunk.setBytes(dvrChunkBytes);
        return newDvrChunk;
    }
    
    /**
     * Builds the payload of a read-ahead atom from manifest entries: each start time and duration
     * is scaled by 10000 and written by SmoothStreamingFragmentWriter into a scratch buffer.
     */
    private final byte[] buildReadAheadAtomData(List<DvrManifestEntry> list)
    {
        int pos = 0;
        int count = list.size();
        // 29 fixed bytes plus 16 per entry (count<<4); example: 2 entries give 61 bytes, and the
        // payload copied out below is 53.
        byte[] bytes = new byte[29 + (count<<4)];
        SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
        SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
        media.readAheadStartTimes = new long[count];
        media.readAheadDurations = new long[count];
        long durationMS, stopTime, startTime;
        for (int i = 0; i < count; i++)
        {
            DvrManifestEntry manifestEntry = list.get(i);
            startTime = manifestEntry.getStartTimecode();
            stopTime = manifestEntry.getStopTimecode();
            // Example: an entry from 4000 to 6000 gives a start of 40,000,000 and a duration of
            // 20,000,000, the reverse of the division by 10000 in onISMVData.
            media.readAheadStartTimes[i] = startTime * 10000L;
            durationMS = stopTime - startTime;
            media.readAheadDurations[i] = durationMS * 10000L;
        }
        
        SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(bytes, pos, context, media);
        
        // we only want the atom data, without the 8 byte atom header
        byte[] atomData = new byte[bytes.length - 8];
        System.arraycopy(bytes, 8, atomData, 0, atomData.length);
        return atomData;
    }
}
