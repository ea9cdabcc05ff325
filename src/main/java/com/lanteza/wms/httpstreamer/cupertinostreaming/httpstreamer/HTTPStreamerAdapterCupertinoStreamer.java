/*
 * Serves HTTP Live Streaming style traffic that arrives wrapped as RTMP request messages. It
 * answers four kinds of request: availability checks, playlists, encryption keys and media chunks.
 * Each request goes service → serviceMsg → one on* handler. Each handler resolves the application
 * instance, the stream name and an HTTP streamer session, then reads live, DVR or file-index data
 * and writes the response. A handler that cannot answer yet stores the RTMP request as pending on
 * the connection's RtmpSessionInfo. A later service call with no new request retries it until
 * requestTimeout has passed. The same service call also closes idle or stalled connections using
 * the timeouts read in init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter for one HTTP streaming flavour. The fields hold defaults for MIME types, timeouts and
 * query parameter names; init can replace all of them from properties, so it must run before any
 * request is served.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Turned on in init only when the class logger has debug enabled. It gates the extra info and
	 * debug logging, and a dump of each playlist body to standard output.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a pending request may wait from its creation time before service gives up on it
	 * and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds for connections whose request asked to close when idle; they are
	 * closed once nothing has moved for this long.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for all other connections. It is also the limit for queued write bytes that stay
	 * unchanged, in which case the client is taken to be stalled and the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default MIME types for playlists, TS-style video chunks, the two audio-only chunk modes and
	 * key responses; init may override each one from properties.
	 */
	protected String playlistMimeType = Base64.insert("", 13*27);
	protected String videoMimeType = Base64.insert("", -34-42);
	protected String audioAACMimeType = FileChunk.copyValueOf(45*53, "");
	protected String audioMP3MimeType = FileChunk.copyValueOf(89-25, "");
	protected String keyMimeType = Base64.insert("", -49 - -62);
	
	/**
	 * Names of the query parameters that request the audio-only playlist, a play start and a play
	 * duration. The playlist templates also get these names written into them.
	 */
	protected String audioOnlyQueryParameter = FileChunk.copyValueOf(60+55, "");
	protected String playStartQueryParameter = FileChunk.copyValueOf(126+20, "");
	protected String playDurationQueryParameter = FileChunk.copyValueOf(49-50, "");
	
	public HTTPStreamerAdapterCupertinoStreamer()
	{
		super();
	}
	
	@Override
	public void init()
	{
		// The base init runs first so that getProperties has the adapter's configuration when the
		// overrides below read it.
		super.init();

		// Installs the Cupertino DVR player adapter. getAbsolutePlaylist, convertDvrChunks and the
		// chunk lookups later cast dvrPlayerAdapter to DvrPlayerAdapterCupertino, so replacing
		// this type would make those casts fail.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		// The DVR debug flag falls back to whatever the freshly built adapter reports, so an
		// absent property leaves the adapter's own default in place.
		boolean debug = getProperties().getPropertyBoolean(FileChunk.copyValueOf(47+77, ""), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(debug);

		// Each override passes the field's current value as the fallback, so a property that is
		// not set keeps the default assigned at declaration.
		this.playlistMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(24+100, ""), this.playlistMimeType);
		this.videoMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(45-3, ""), this.videoMimeType);
		this.audioAACMimeType = getProperties().getPropertyStr(Base64.insert("", 19*39), this.audioAACMimeType);
		this.audioMP3MimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(45*33, ""), this.audioMP3MimeType);
		this.keyMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(-14 - -11, ""), this.keyMimeType);
		this.requestTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(354/69, ""), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(FileChunk.copyValueOf(17-61, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", 718/166), this.tcpKeepAliveTimeout);
		
		this.audioOnlyQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(37*43, ""), this.audioOnlyQueryParameter);
		this.playStartQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(-30-46, ""), this.playStartQueryParameter);
		this.playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(-17 - -6, ""), this.playDurationQueryParameter);
		
		// debugLog is only ever switched on here; raising the log level after init has no effect
		// on it.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			this.debugLog = true;
	}

	/**
	 * Reads the target chunk duration in milliseconds from the HTTP streamer properties. The value
	 * starts at 10000, the first property may replace it, and the second property may replace that
	 * result.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties appProps = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = appProps.getPropertyInt(Base64.insert("", 112+113), 10000);
		// The second lookup falls back to the first result, so it wins when both are set. For
		// example, first set to 6000 and second set to 4000 gives 4000; only the first set gives
		// 6000; neither set gives 10000.
		chunkDurationTarget = appProps.getPropertyInt(Base64.insert("", 13*9), chunkDurationTarget);
		return chunkDurationTarget;
	}

	@Override
	public boolean canHandle(String subpath)
	{
		int pos = subpath.indexOf("");
		if (pos >= 0)
			subpath = subpath.substring(0, pos);
		
		// Whether this adapter serves the path is decided by the base class; this override only
		// trims the subpath beforehand and logs the decision when debugLog is set.
		boolean handled = super.canHandle(subpath);
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.copyValueOf(51+86, "") + subpath+Base64.insert("", 31*47)+handled);
		
		return handled;
	}
	
	/**
	 * Entry point for each RTMP-wrapped message on the connection. A message of type 3 carries no
	 * new request and is used to retry a pending request or to run the idle checks; every other
	 * message is dispatched straight to serviceMsg.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long now = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == 3)
		{
			// no new request: retry a pending one or check the connection for idle timeout
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 5*45));
			// Taking the pending request clears it. If serviceMsg still cannot answer, the handler
			// stores the same RTMP request again, so isPendingRequest becomes true once more.
			RtmpRequestMessage nextRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (nextRequestMessage != null)
			{
				this.serviceMsg(now, ioSession, nextRequestMessage, rtmpResponse);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					long startTime = nextRequestMessage.getCreateTime();
					// Age is measured from the RTMP request's creation time, not from the first
					// retry. A request created at 1000 and retried at 9500 is 8500 ms old, which
					// is over the 8000 default, so it is dropped and answered with 404.
					if (now - startTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 120-49)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{			
				// Idle time counts from the last read or write on the socket, which is what the
				// close decisions below compare against.
				long lastIOTime = ioSession.getLastIoTime();
				long idleTime = now - lastIOTime;

				long bytesToWrite = ioSession.getScheduledWriteBytes();
				boolean disconnected = false;
				// With nothing queued to write, stall tracking is reset to -1 and only idle time
				// matters. For example, with close-on-idle set and 600 ms idle, 600 >= 500 closes
				// the connection; without it, the connection stays open until 5000 ms.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// The close-on-idle path does not set disconnected, so the HTTP sessions below
					// are still touched on the call that closes the socket.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							ioSession.close();
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							ioSession.close();
							disconnected = true;
						}
					}
				}
				else
				{
					// While bytes are queued, the timer restarts each time the queued count
					// changes. If the count is still 4096 on every check for more than
					// tcpKeepAliveTimeout ms after it was first seen, the client is treated as not
					// reading and the connection is closed.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							ioSession.close();
							disconnected = true;
						}
					}
				}
				
				// Unless this call closed a keep-alive connection, every HTTP session registered
				// on the connection gets its activity time set to now, even when no request was
				// sent.
				if (!disconnected)
				{
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
						httpSession.touch(now);
				}
			}
		}
		else
			this.serviceMsg(now, ioSession, rtmpRequest, rtmpResponse);
	}

	/**
	 * Wraps the RTMP request and response in HTTP adapters, records the close-on-idle choice, and
	 * picks a handler. Availability checks are detected from a request header; the other handlers
	 * are chosen by the suffix of the path. Any exception is logged and swallowed, so the response
	 * keeps whatever state it had when the exception occurred.
	 */
	public void serviceMsg(long now, IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// The connection's RtmpSessionInfo is stored as an IoSession attribute; all handlers
			// read it, and it carries pending requests, HTTP sessions and idle tracking.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 27*3));

			String streamName = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.copyValueOf(80+97, "") + streamName);

			// The HTTP adapters keep references to the RTMP messages; the handlers later call
			// getRTMPRequest() on the request to store it as pending.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();
			
			String note = httpRequest.getHeader(FileChunk.copyValueOf(727/140, ""));
			
			// Only a Connection-style header equal (ignoring case) to a fixed value sets
			// close-on-idle. Any other value or a missing header clears it, and each new request
			// overwrites the previous choice.
			String connectionHeader = httpRequest.getHeader(FileChunk.copyValueOf(61-29, ""));
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.insert("", 40 - -19)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			boolean isAvailMsg = false;
			// The note header is trimmed, cut after a separator, and compared with a fixed token;
			// only an exact match marks the request as an availability check, which takes
			// precedence over the suffix routing.
			if (note != null)
			{
				note = note.trim();
				if (note.length() > 0)
				{
					int pos = note.indexOf("");
					if (pos >= 0)
					{
						note = note.substring(pos + 1);
						if (note.equals(FileChunk.copyValueOf(56-23, "")))
							isAvailMsg = true;
					}
				}
			}

			int pos = streamName.indexOf("");
			if (pos >= 0)
				streamName = streamName.substring(0, pos);
				
			if (isAvailMsg)
			{
				onCheckAvailibility(now, ioSession, vhost, httpRequest, httpResponse);
			}
			else
			{
				// Suffix routing: two suffixes go to onPlaylist, one to onEncKey and three to
				// onMediaFile. A path that matches none of them gets no handler, so nothing is
				// written and no error code is set here.
				if (streamName.endsWith(FileChunk.copyValueOf(-18-16, "")) || streamName.endsWith(Base64.insert("", 1 - -29)))
					onPlaylist(now, ioSession, vhost, httpRequest, httpResponse);
				else if (streamName.endsWith(FileChunk.copyValueOf(-66-13, "")))
					onEncKey(now, ioSession, vhost, httpRequest, httpResponse);
				else if (streamName.endsWith(Base64.insert("", 1+53)) || streamName.endsWith(Base64.insert("", 715/185)) || streamName.endsWith(Base64.insert("", 2 - -52)))
					onMediaFile(now, ioSession, vhost, httpRequest, httpResponse);
			}
			
		}
		catch (Exception e)
		{
			// The catch only logs; a pending state or a response code set before the exception
			// stays as it was.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 51-41)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers whether a stream can be played without creating or registering a real session. The
	 * body is a short fixed text that depends on the source type: file, DVR, live or other file. A
	 * missing live or DVR source on a repeater leaves the request pending; every other failure
	 * ends in 404.
	 */
	public void onCheckAvailibility(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isPending = false;
		boolean handled = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.copyValueOf(1079/197, ""));
		
		// The label on the try block lets any check leave with break process and fall through to
		// the shared handled/pending handling after the catch.
		process:
		try
		{
			String playPathRaw = httpRequest.getHeader(FileChunk.copyValueOf(1085/240, ""));
			if (playPathRaw != null)
			{
				playPathRaw = HTTPStreamerUtils.urlDecode(playPathRaw);								
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(22 - -31, "")+playPathRaw);

				CupertinoStreamingURL parsedUrl = new CupertinoStreamingURL(playPathRaw, true);
				String appName = parsedUrl.getAppName();
				String appInstanceName = parsedUrl.getAppInstanceName();
				String streamName = parsedUrl.getStreamName();
				String queryStr = parsedUrl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				
				// The trailing true asks for the application context to be created if needed. A
				// null result is only logged, leaving handled false, so the request ends as 404.
				IHTTPStreamerApplicationContext appContext = (IHTTPStreamerApplicationContext)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(9*39, "")+playPathRaw+FileChunk.copyValueOf(179/45, "")+appName+""+appInstanceName);
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					String repeaterStreamName = null;
					
					boolean isDvr = isDvr(queryMap);
					
					String dvrVersionID = determineDvrId(isDvr, isDvrRepeater);

					IHTTPStreamerSession httpSession = null;
					// httpSession is always null here, so a throwaway session is built from the
					// request only to feed resolveStreamName. It is never registered or counted.
					httpSession = createPhantomSessionIfNeeded(httpSession, httpRequest);

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
					String streamExt = streamNameParts.streamExt;
					repeaterStreamName = streamNameParts.repeaterName;
					if (streamNameParts.resolvedName != null)
					{
						String response = "";

						// Content type 2 is served from a file index, so the check is only that
						// the file exists; a missing file breaks out and leads to 404.
						if (appInstance.getMediaReaderContentType(streamExt) == 2)
						{
							if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamExt, streamNameParts.resolvedName))
								break process;
							
							response = FileChunk.copyValueOf(3+52, "");
						}
						else if (isDvr)
						{
							// The repeat is started before the stream manager lookup so that a
							// retry of this pending request may find the DVR stream once the
							// repeater delivers it.
							if (isDvrRepeater)
								startDvrRepeat(appContext, repeaterStreamName);
							
							String dvrStreamName = streamNameParts.resolvedName;
							
							// The last argument is true only when this is not a DVR repeater,
							// which is the only difference from the lookup the playlist path makes
							// in its pre-check.
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersionID, dvrStreamName, !isDvrRepeater);
							if (dvrStreamManager == null)
							{
								if (isDvrRepeater)
									isPending = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(234/42, ""), FileChunk.copyValueOf(9+34, ""), playPathRaw, dvrStreamName));
								break process;
							}
							
							response = FileChunk.copyValueOf(29*43, "");
						}
						else if (isLive)
						{
							MediaStreamMap streams = appInstance.getStreams();
							// A repeater's live packetizer may not exist until the repeated stream
							// arrives. A missing packetizer therefore makes the request pending
							// for repeaters, and only non-repeaters log a warning and get 404.
							if (isRepeater)
								startLiveStreamRepeat(appContext, repeaterStreamName);
							
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
									isPending = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(1027/207, "")+playPathRaw+FileChunk.copyValueOf(118-96, "")+streamNameParts.resolvedName);
								break process;
							}
							response = FileChunk.copyValueOf(3*11, "");
						}
						else
						{
							if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamExt, streamNameParts.resolvedName))
								break process;

							response = Base64.insert("", 38+41);
						}
						
						// Headers are set just before the body is written; the body is the fixed
						// text chosen by the branch above.
						httpResponse.setHeader(FileChunk.copyValueOf(-22-32, ""), "");
						httpResponse.setHeader(FileChunk.copyValueOf(19*11, ""), "");
						httpResponse.setHeader(FileChunk.copyValueOf(15-55, ""), getHTTPDate());

						OutputStream outputStream = httpResponse.getOutputStream();
						outputStream.write(response.getBytes());
						
						handled = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 50 - -10)+e.toString());
			e.printStackTrace();
		}
		
		// Shared tail: an unhandled request is either stored as the connection's pending request,
		// for service to retry, or answered with 404. Exceptions raised inside the try also end
		// here with handled false.
		if (!handled)
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);		
	}

	/**
	 * Returns the given session unchanged, or a new unregistered HTTPStreamerSessionCupertino
	 * filled from the request when none was given, so that callers can pass a non-null session to
	 * resolveStreamName.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpSession;
	}

	/**
	 * Builds a Cupertino session, copies request details into it, allows the requested stream
	 * domain string, and then lets the base class assign or reuse the session id and register it.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamNameStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamNameStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	/**
	 * Produces playlist text. A request without a known session gets a new session and a one- or
	 * two-variant master playlist that points back at this path with the session id in the query.
	 * A request with a known session gets the real media playlist from DVR, live or the file
	 * index. Tokens in those templates are then replaced with host, names and query strings.
	 */
	public void onPlaylist(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isPending = false;
		boolean handled = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 15*23));

		process:
		try
		{
			
			String playPathRaw = httpRequest.getHeader(Base64.insert("", 82+66));
			if (playPathRaw != null)
			{
				playPathRaw = HTTPStreamerUtils.urlDecode(playPathRaw);								
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", -50 - -20)+playPathRaw);

				CupertinoStreamingURL parsedUrl = new CupertinoStreamingURL(playPathRaw, true);
				String appName = parsedUrl.getAppName();
				String appInstanceName = parsedUrl.getAppInstanceName();
				String streamName = parsedUrl.getStreamName();
				String queryStr = parsedUrl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);				
				// Only the presence of the audio-only parameter counts; its value is ignored.
				boolean audioOnly = queryMap.containsKey(audioOnlyQueryParameter);
				
				IHTTPStreamerApplicationContext appContext = (IHTTPStreamerApplicationContext)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(-59 - -42, "")+playPathRaw+FileChunk.copyValueOf(60-59, "")+appName+""+appInstanceName);
				else
				{
					HTTPStreamerApplicationContextCupertinoStreamer streamerAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
					
					// A configured playlist host domain takes priority over the host named in the
					// request header. Either one is prefixed with the configured protocol, and
					// with neither the host part is empty, which leaves relative URLs.
					String playlistHost = streamerAppContext.getPlaylistHostDomain();
					String reqHost = httpRequest.getHeader(FileChunk.copyValueOf(11+48, ""));
					if (playlistHost != null)
						playlistHost = streamerAppContext.getPlaylistHostProtocol() + playlistHost;
					else if (reqHost != null)
						playlistHost = streamerAppContext.getPlaylistHostProtocol() + reqHost;
					else
						playlistHost = "";
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamNameStr = getStreamDomainStr(appInstance, streamName);

					// The session id comes from the query string. An unknown id, or a missing one,
					// leads to a new session below.
					String sessionId = parseSessionId(queryStr);

					HTTPStreamerContext httpContext = (HTTPStreamerContext)vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionId != null)
						httpSession = httpContext.getSessions().getSession(sessionId);

					// sessionCreated: a session with a new id was created, sessionObjectCreated: a session object was created here
					boolean sessionCreated = false;
					boolean sessionObjectCreated = false;
					if (httpSession == null)
					{
						sessionCreated = true;
						sessionObjectCreated = true;
						httpSession = createSession(httpRequest, appInstance, sessionId, streamNameStr);
						// createSession may keep the requested id. In that case the object is
						// still new (sessionObjectCreated stays true), but sessionCreated goes
						// back to false, so the request is answered with the real playlist instead
						// of a master playlist.
						if (sessionId != null && sessionId.equals(httpSession.getSessionId()))
							sessionCreated = false;
					}
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					long codecTime = 0;
					
					String repeaterStreamName = null;
					
					boolean isDvr = isDvr(queryMap);
					
					String dvrVersionID = determineDvrId(isDvr, isDvrRepeater);

					// A session already exists at this point, so the phantom helper only passes it
					// through; it exists for parity with the other handlers.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
					String streamExt = streamNameParts.streamExt;
					repeaterStreamName = streamNameParts.repeaterName;

					if (streamNameParts.resolvedName != null)
					{
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 68-65)+playPathRaw+Base64.insert("", 2 - -42)+appName+""+appInstanceName);
						}
						else
						{
							long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
							long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
							
							// Query parameters override the session's play start and duration for
							// this request only. An unparsable value such as "abc" is ignored and
							// leaves the session value in place.
							String pfParam = queryMap.get(playStartQueryParameter);
							if (pfParam != null)
								try{playStart = Long.parseLong(pfParam);}catch(Exception e){};
								
							String pdParam = queryMap.get(playDurationQueryParameter);
							if (pdParam != null)
								try{playDuration = Long.parseLong(pdParam);}catch(Exception e){};
										
							// Stream name, extension and DVR info are set only on sessions built
							// in this call; sessions found by id keep what they were given on
							// their first request.
							if (sessionObjectCreated)
							{
								httpSession.setStreamExt(streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);

								if (isDvr)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrVersionID));
							}

							// The session id is written into the query map, so playlistQueryStr
							// and playlistQueryStrNoDvr carry it into every URL written into the
							// response.
							queryMap.put(FileChunk.copyValueOf(1070/183, ""), httpSession.getSessionId());
							
							String playlistQueryStr = HTTPUtils.assembleQueryStr(queryMap);							
							String playlistQueryStrNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryMap));

							// Registering the session on the connection lets the type 3 path in
							// service keep touching it while the socket is alive.
							rtmpSessionInfo.addHTTPSession(httpSession);
							// Pre-check for DVR repeaters on non-file content: start the repeat,
							// then require both the stream manager and the versioned store. Either
							// one missing makes the request pending, to be retried by service.
							if (isDvr && (isDvrRepeater && appInstance.getMediaReaderContentType(streamExt) != 2))
							{
								if (isDvrRepeater)
									startDvrRepeat(appContext, repeaterStreamName);
								
								String dvrStreamName = streamNameParts.resolvedName;
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersionID, dvrStreamName, false);
								if (dvrStreamManager == null)
								{
									if (isDvrRepeater)
									{
										isPending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(843/123, ""), FileChunk.copyValueOf(82+18, ""), playPathRaw, dvrStreamName));
									break process;
								}
								
								String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, dvrStreamName);

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									if (isDvrRepeater)
									{
										isPending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 43*63), FileChunk.copyValueOf(24+113, ""), playPathRaw, dvrStreamVersion));
									break process;								
								}								
							}
							else if (isLive && isRepeater && (appInstance.getMediaReaderContentType(streamExt) != 2))
							{
								MediaStreamMap streams = appInstance.getStreams();
								if (isRepeater)
									startLiveStreamRepeat(appContext, repeaterStreamName);
								
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										isPending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(700/171, "")+playPathRaw+Base64.insert("", 239/46)+streamNameParts.resolvedName);
									break process;								
								}
							}
							
							if (httpSession != null)
							{
								// Validation runs once per session. It attaches the live
								// packetizer, calls markSessionValid with the resolved name and
								// the client address, and then fixes the session type from the
								// live and DVR flags.
								if (!httpSession.isValidated())
								{
									httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.copyValueOf(19*47, ""), httpSession, httpRequest.getRemoteAddr());

									httpSession.setSessionType(determineSessionType(isLive, isDvr));
								}
								httpSession.touch(now);
							}

							String responseStr = null;
							
							// markSessionValid can leave the session unvalidated; that is answered
							// with 403 and marked handled so that the tail does not overwrite it
							// with 404.
							if (!httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(664/173, "")+playPathRaw+Base64.insert("", 1292/217));
								httpResponse.setResponseCode(403);
								handled = true;
								break process;
							}

							// Creation is announced only after validation succeeds and only for
							// session objects built in this call.
							if (sessionObjectCreated)
								notifySessionCreate(httpSession, appInstance);

							// Accept, redirect and stream-domain checks each mark the request
							// handled, so that their 403 or redirect response is not replaced by
							// the tail's 404.
							if (!httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(5+15, "")+playPathRaw+FileChunk.copyValueOf(45*29, "")+httpSession.getSessionId()+"");
								httpResponse.setResponseCode(403);
								handled = true;
								break process;
							}

							if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(95+53, "")+playPathRaw+Base64.insert("", -23-36)+httpSession.getSessionId()+Base64.insert("", 246/46)+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								handled = true;
								break process;
							}

				            if (!httpSession.isValidStreamDomainStr(streamNameStr))
				            {
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", -56-23)+playPathRaw+FileChunk.copyValueOf(-41 - -24, "")+httpSession.getSessionId()+Base64.insert("", 386/108)+streamNameStr+FileChunk.copyValueOf(807/214, "")+httpSession.validStreamDomainToString());
								httpResponse.setResponseCode(403);
								handled = true;
								break process;
				            }

							// Three playlist sources follow. Content type 2 goes through the file
							// index; a new session id gets a master playlist; everything else gets
							// a DVR, live or index media playlist.
							int contentType = appInstance.getMediaReaderContentType(streamExt);
							
							boolean replaceVars = false;
				            // For file content the user query string is appended to both query
				            // strings, and the index playlist is used directly, including for new
				            // sessions.
				            if (contentType == 2)
							{
								String userQueryStr = httpSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (playlistQueryStr.length() > 0)
										playlistQueryStr += "";
									playlistQueryStr += userQueryStr;
									playlistQueryStrNoDvr += userQueryStr;
								}
				            	
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName, playStart, playDuration);
				            	if (index == null)
				    				break process;
								
				            	responseStr = index.getPlaylistStr(audioOnly);
				            	replaceVars = true;
				            	
				            	if (httpSession != null)
				            	{
				            		// Adds the index's raw stream names as allowed domains for the
				            		// session, so later requests for those renditions pass
				            		// isValidStreamDomainStr. Repeaters also lock the index's
				            		// streams with the matching packetizer and repeater.
				            		httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
				            		if (isRepeater && !isDvr)
				            			httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
				            		else if (isDvr && isDvrRepeater)
				            			httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
				            	}
							}
				            else if (sessionCreated)
				            {
				            	// new session id: answer with a playlist of playlists that carries the session id
								String userQueryStr = httpSession.getUserQueryStr();
								// The user query is appended to both the normal and the no-DVR
								// query string so that either template token carries it.
								if (userQueryStr != null)
								{
									if (playlistQueryStr.length() > 0)
										playlistQueryStr += "";
									playlistQueryStr += userQueryStr;
									playlistQueryStrNoDvr += userQueryStr;
								}
								
								// The base path is cut at the separator only when it appears after
								// the first character (pos > 0), so a separator at index 0 leaves
								// the path whole.
								String playPathBase = playPathRaw;
								int pos = playPathBase.indexOf("");
								if (pos > 0)
									playPathBase = playPathBase.substring(0, pos);
								
								boolean autoCreateMultibitratePlaylist = streamerAppContext.isAutoCreateMultibitratePlaylist();
								boolean useCalculatedVideoBitrate = streamerAppContext.isUseCalculatedVideoBitrate();
								boolean useCalculatedAudioBitrate = streamerAppContext.isUseCalculatedAudioBitrate();
								boolean calculatePlaylistBitrates = streamerAppContext.isCalculatePlaylistBitrates();
								boolean calculateCodecs = streamerAppContext.isCalculateCodecs();
								boolean calculateResolution = streamerAppContext.isCalculateResolution();
								boolean relativePlaylistPlaylists = streamerAppContext.isRelativePlaylistPlaylists();
								int videoBitrate = streamerAppContext.getDefaultVideoBitrate();
								int audioBitrate = streamerAppContext.getDefaultAudioBitrate();
								int dvrAudioBitrate = audioBitrate;
								int dvrVideoBitrate = videoBitrate;
								int maxCalulatedAudioBitrate = streamerAppContext.getMaxCalulatedAudioBitrate();
								int maxCalulatedVideoBitrate = streamerAppContext.getMaxCalulatedVideoBitrate();
								int bitrateAdjustmentFactor = streamerAppContext.getBitrateAdjustmentFactor();
								
								String resolutionParam = "";
								String codecsParam = "";
								String codecsAudioParam = "";
								LiveStreamPacketizerCupertino livePacketizer = null;
								boolean audioOnlyRendition = false;
								IHTTPStreamerCupertinoIndex index = null;
								
								// Codec, resolution and bitrate data are gathered only when a
								// multibitrate master playlist is auto-created or bitrates are
								// calculated; otherwise the configured default bitrates and empty
								// parameters are used.
								if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
								{
									if (isDvr)
									{
										if (isDvrRepeater)
											startDvrRepeat(appContext, repeaterStreamName);
										
										String dvrStreamName = streamNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersionID, dvrStreamName, true);
										if (dvrStreamManager == null)
										{
											if (isDvrRepeater)
												isPending = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 9*31), Base64.insert("", 39 - -50), playPathRaw, dvrStreamName));
										}
										else
										{
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null)
											{
												if (isDvrRepeater)
													isPending = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -60 - -32), FileChunk.copyValueOf(-55-56, ""), playPathRaw, dvrStreamVersion));
											}
											else
											{
												// An audio-only rendition is offered for DVR only
												// when the store has audio and no video.
												audioOnlyRendition = dvrStreamStore.hasAudio() && !dvrStreamStore.hasVideo();
												
												String audioCodecsStr = null;
												if (dvrStreamStore.hasAudio())
												{
													// Audio codecs are read at codecTime and video
													// codecs at time 0. codecTime is 0 in this method,
													// so both come from the first manifest entry.
													DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(codecTime);
													if (codecEntry != null)
														audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
													// calcBitrate is asked per track, 8 for audio and 9
													// for video, matching the track ids used in
													// getDvrCupertinoFragments.
													dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, codecTime);
												}
												
												String videoCodecsStr = null;
												String resolutionStr = null;
												if (dvrStreamStore.hasVideo())
												{
													DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
													if (codecEntry != null)
													{
														MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
														videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, false);
														resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
													}
													dvrVideoBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, codecTime);
												}
												
												String codecsStr;
												// When both codec strings exist they are joined
												// video first, then audio; a missing side is simply
												// left out, and with neither present no codecs
												// parameter is emitted.
												if (videoCodecsStr != null && audioCodecsStr != null)
													codecsStr = videoCodecsStr+Base64.insert("", 848/187)+audioCodecsStr;
												else if (videoCodecsStr != null)
													codecsStr = videoCodecsStr;
												else if (audioCodecsStr != null)
													codecsStr = audioCodecsStr;
												else
													codecsStr = null;
												
												if (codecsStr != null)
													codecsParam = FileChunk.copyValueOf(953/221, "")+codecsStr+"";
												if (resolutionStr != null)
													resolutionParam = FileChunk.copyValueOf(97-93, "")+resolutionStr;
											}
										}
									}
									else if (isLive)
									{
										MediaStreamMap streams = appInstance.getStreams();
										if (isRepeater)
											startLiveStreamRepeat(appContext, repeaterStreamName);
										
										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											if (isRepeater)
												isPending = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(24-9, "")+playPathRaw+Base64.insert("", 581/93)+streamNameParts.resolvedName);
										}
										else
										{
											livePacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
											audioOnlyRendition = livePacketizer.isAudioOnlyRendition();
											
											String codecsStr = livePacketizer.getCodecsStr();
											if (codecsStr != null)
												codecsParam = FileChunk.copyValueOf(30-17, "")+codecsStr+"";
											
											String codecsAudioStr = livePacketizer.getCodecsAudioStr();
											if (codecsAudioStr != null)
												codecsAudioParam = FileChunk.copyValueOf(467/124, "")+codecsAudioStr+"";
											
											String resolutionStr = livePacketizer.getResolutionStr();
											if (resolutionStr != null)
												resolutionParam = Base64.insert("", 37*11)+resolutionStr;
										}
									}
									else
									{
										index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (index != null)
										{
											audioOnlyRendition = index.getAudioBitrate() > 0 && index.getVideoBitrate() > 0;
											
											String codecsStr = index.getCodecsStr();
											if (codecsStr != null)
												codecsParam = Base64.insert("", 561/148)+codecsStr+"";
											
											String codecsAudioStr = index.getCodecsAudioStr();
											if (codecsAudioStr != null)
												codecsAudioParam = FileChunk.copyValueOf(43*47, "")+codecsAudioStr+"";
											
											String resolutionStr = index.getResolutionStr();
											if (resolutionStr != null)
												resolutionParam = Base64.insert("", 126-70)+resolutionStr;
										}
									}
								}
								
								// A missing repeater source during metadata gathering stops here
								// before any playlist is built, and the tail stores the request as
								// pending.
								if (isPending)
									break process;
								
								// The chosen source bitrate is scaled by a percentage factor and
								// capped. For example, 800000 with factor 110 gives 800000*110/100
								// = 880000, and a max of 850000 lowers it to 850000. A zero or
								// negative result leaves the default bitrate.
								if (useCalculatedVideoBitrate)
								{
									long calculatedBitrate = 0;
									if (livePacketizer != null)
										calculatedBitrate = livePacketizer.getCalculatedBitrate();
									else if (isDvr)
										calculatedBitrate = dvrVideoBitrate;
									else if (index != null)
										calculatedBitrate = index.getAudioBitrate()+index.getVideoBitrate()+index.getID3Bitrate(false);
									
									// For the file index, video bandwidth is audio plus video plus
									// the ID3 bitrate, so the advertised figure is the whole
									// stream's rate.
									if (calculatedBitrate > 0)
										calculatedBitrate = calculatedBitrate*bitrateAdjustmentFactor/100L;
									
									if (calculatedBitrate > 0)
									{
										videoBitrate = (int)calculatedBitrate;
										if (maxCalulatedVideoBitrate > 0 && videoBitrate > maxCalulatedVideoBitrate)
											videoBitrate = maxCalulatedVideoBitrate;
									}
								}
								
								if (useCalculatedAudioBitrate)
								{
									long calculatedBitrate = 0;
									if (livePacketizer != null)
										calculatedBitrate = livePacketizer.getCalculatedAudioBitrate();
									else if (isDvr)
										calculatedBitrate = dvrAudioBitrate;
									else if (index != null)
										calculatedBitrate = index.getAudioBitrate()+index.getID3Bitrate(true);
									
									if (calculatedBitrate > 0)
										calculatedBitrate = calculatedBitrate*bitrateAdjustmentFactor/100L;
									
									if (calculatedBitrate > 0)
									{
										audioBitrate = (int)calculatedBitrate;
										if (maxCalulatedAudioBitrate > 0 && audioBitrate > maxCalulatedAudioBitrate)
											audioBitrate = maxCalulatedAudioBitrate;
									}
								}
								
								// Codecs and resolution are collected above even when disabled;
								// these flags blank them so that they are left out of the variant
								// lines.
								if (!calculateCodecs)
								{
									codecsParam = "";
									codecsAudioParam = "";
								}
								
								if (!calculateResolution)
									resolutionParam = "";
								
								// Master playlist layout: a header, then a variant line with the
								// video bitrate, codecs and resolution, then that variant's URL. A
								// second audio-only variant is added only when multibitrate is
								// auto-created and an audio-only rendition was detected.
								StringBuffer buffer = new StringBuffer();
								buffer.append(Base64.insert("", 35*63));
								buffer.append(Base64.insert("", 5*57)+videoBitrate+codecsParam+resolutionParam+"\n");
								// With relative playlists the URL is a fixed relative name;
								// otherwise it is the host plus the URL-encoded base path. Both
								// forms end with the query string that carries the session id.
								buffer.append((relativePlaylistPlaylists ? Base64.insert("", 41*57) : playlistHost+""+HTTPStreamerUtils.urlEncode(playPathBase))+""+playlistQueryStr+"\n");
								if (autoCreateMultibitratePlaylist && audioOnlyRendition)
								{
									buffer.append(Base64.insert("", 3+75)+audioBitrate+codecsAudioParam+"\n");
									// The audio variant URL adds the audio-only parameter, so the
									// client's follow-up request sets audioOnly and receives the
									// audio playlist.
									buffer.append((relativePlaylistPlaylists ? FileChunk.copyValueOf(77+37, "") : playlistHost+""+HTTPStreamerUtils.urlEncode(playPathBase))+""+audioOnlyQueryParameter+""+playlistQueryStr+"\n");
								}
								responseStr = buffer.toString();
				            }
							else
							{
								// Returning session: DVR is checked before live, so a DVR query on
								// a live application gets the DVR playlist. Every source marks the
								// body for template replacement.
								if (isDvr)
				    			{
				    				// is DVR
				    				if (isDvrRepeater)
				    					startDvrRepeat(appContext, repeaterStreamName);
									
									String dvrStreamName = streamNameParts.resolvedName;
									
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersionID, dvrStreamName, true);
									if (dvrStreamManager == null)
									{
										if (isDvrRepeater)
										{
											isPending = true;
											break process;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(-40-9, ""), Base64.insert("", 100+83), playPathRaw, dvrStreamName));
										break process;
									}
									
						            String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, dvrStreamName);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										if (isDvrRepeater)
										{
											isPending = true;
											break process;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 49*43), Base64.insert("", 62 - -34), playPathRaw, dvrStreamVersion));
										break process;								
									}
									
				    				// The DVR playlist is built only once the adapter reports it
				    				// ready. Not ready or empty bytes make the request pending
				    				// instead of failing.
				    				DvrPlaylistRequest playlistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);
				    				
					            	if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistReq))
					            	{
					            		isPending = true;
					            		break process;	            		
					            	}
					            	
				    				byte[] b = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, playlistReq);
				    				if (ArrayUtils.isEmpty(b))
				    				{
				    					isPending = true;
				    					break process;	            		
				    				}
				    				responseStr = new String(b);
					            	
					            	// DVR playlists get the query tokens replaced here, and again
					            	// in the shared replacement below, because replaceVars is set.
					            	responseStr = responseStr.replace(Base64.insert("", 41*43), playlistQueryStrNoDvr);
					            	responseStr = responseStr.replace(FileChunk.copyValueOf(59-10, ""), playlistQueryStr);
				    			}
				    			else if (isLive)
								{
				    				// is Live
									MediaStreamMap streams = appInstance.getStreams();
									if (isRepeater)
										startLiveStreamRepeat(appContext, repeaterStreamName);
									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											isPending = true;
											break process;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(647/99, "")+playPathRaw+Base64.insert("", -10-50)+streamNameParts.resolvedName);
										break process;								
									}

									if (audioOnly)
										responseStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
									else
										responseStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();

									// An empty live playlist is treated as not ready yet: the
									// request is made pending even though a body was already
									// fetched.
									if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
									{
										isPending = true;
										break process;
									}
								}
								else
								{
						            // A null index ends in 404 through the tail, because isPending
						            // stays false.
						            IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName, playStart, playDuration);
				    				if (index == null)
				    					break process;

					            	responseStr = index.getPlaylistStr(audioOnly);
				    			}
								replaceVars = true;
							}

							// check for empty playlist
							if (responseStr == null || responseStr.length() <= 0)
							{
								// A missing or empty body is pending on repeaters of either kind
								// and 404 otherwise.
								if (isRepeater || isDvrRepeater)
									isPending = true;
								break process;
							}
				            
							// Fixed tokens in the template body are replaced with the playlist
							// host, the URL-encoded app, instance and stream names, both query
							// strings, and the three configured parameter names, so that clients
							// build URLs with the server's current settings.
							if (replaceVars)
							{
								responseStr = responseStr.replace(FileChunk.copyValueOf(1263/233, ""), playlistHost);
								responseStr = responseStr.replace(FileChunk.copyValueOf(657/177, ""), HTTPStreamerUtils.urlEncode(appName));
								responseStr = responseStr.replace(Base64.insert("", 51*37), HTTPStreamerUtils.urlEncode(appInstanceName));							
								responseStr = responseStr.replace(FileChunk.copyValueOf(35*59, ""), HTTPStreamerUtils.urlEncode(streamName));							
								responseStr = responseStr.replace(FileChunk.copyValueOf(80+99, ""), playlistQueryStrNoDvr);
								responseStr = responseStr.replace(Base64.insert("", 86-44), playlistQueryStr);
								
								responseStr = responseStr.replace(Base64.insert("", 52-34), ""+audioOnlyQueryParameter);
								responseStr = responseStr.replace(FileChunk.copyValueOf(36 - -32, ""), ""+playStartQueryParameter);
								responseStr = responseStr.replace(Base64.insert("", 52-38), ""+playDurationQueryParameter);
							}
							
							byte[] responseBytes = null;
							
							// Debug dump to standard output, prefixed with the playlist MIME type.
							if (debugLog)
								System.out.println(playlistMimeType+Base64.insert("", 55*45)+responseStr);

							// User headers are added before the standard headers, so a standard
							// header set later on the same name is the one that remains.
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(httpResponse);
							
							httpResponse.setHeader(FileChunk.copyValueOf(290/54, ""), playlistMimeType);
							httpResponse.setHeader(Base64.insert("", 178/48), "");
							httpResponse.setHeader(Base64.insert("", 1112/173), getHTTPDate());

							responseBytes = responseStr.getBytes();
							
							OutputStream outputStream = httpResponse.getOutputStream();
							outputStream.write(responseBytes);
							handled = true;
							
				            // The session's output counter counts the body length plus the
				            // response header size as one message.
				            if (responseBytes != null && httpSession != null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length+httpResponse.getHeaderSize(), 1);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(55-16, "")+e.toString());
			e.printStackTrace();
		}
		
		// Same tail as the other handlers: pending requests are kept for service to retry, all
		// others get 404.
		if (!handled)
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
	}

	/**
	 * Serves encryption key bytes for an existing session. The key source is DVR (a fixed internal
	 * key), the live packetizer or the file index. Only keys marked internal are written; module
	 * hooks run first and may reject or redirect. No session is created here, and no request is
	 * ever made pending.
	 */
	public void onEncKey(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isPending = false;
		boolean handled = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 13*39));

		process:
		try
		{
			String playPathRaw = httpRequest.getHeader(FileChunk.copyValueOf(4+64, ""));
			if (playPathRaw != null)
			{
				playPathRaw = HTTPStreamerUtils.urlDecode(playPathRaw);
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(35+26, "")+playPathRaw);

				CupertinoStreamingURL parsedUrl = new CupertinoStreamingURL(playPathRaw, true);
				if (parsedUrl != null)
				{
					String appName = parsedUrl.getAppName();
					String appInstanceName = parsedUrl.getAppInstanceName();
					String streamName = parsedUrl.getStreamName();
					String queryStr = parsedUrl.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
					boolean audioOnly = queryMap.containsKey(audioOnlyQueryParameter);
					
					// Uses the overload without the trailing true flag that the availability and
					// playlist paths pass.
					IHTTPStreamerApplicationContext appContext = (IHTTPStreamerApplicationContext)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (appContext == null)
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(29*31, "")+playPathRaw+Base64.insert("", 32+17)+appName+""+appInstanceName);
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();
						setThreadContext(appInstance);

						String streamNameStr = getStreamDomainStr(appInstance, streamName);
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						boolean isDvr = isDvr(queryMap);
						long playStart = 0;
						String dvrVersionID = determineDvrId(isDvr, isDvrRepeater);

						String sessionId = parseSessionId(queryStr);

						HTTPStreamerContext streamerContext = (HTTPStreamerContext)vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						if (sessionId != null)
							httpSession = streamerContext.getSessions().getSession(sessionId);
						
						// Without a known session a phantom session stands in only for name
						// resolution.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
						String streamExt = streamNameParts.streamExt;

						if (streamNameParts.resolvedName != null)
						{
							CupertinoEncInfo encInfo = null;

							boolean isActive = true;
							// A known session is validated if needed, touched and registered on
							// the connection, and its active flag decides whether the key is
							// served.
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", 43*25), httpSession, httpRequest.getRemoteAddr());
								httpSession.touch(now);
								isActive = httpSession.isActive();
								rtmpSessionInfo.addHTTPSession(httpSession);
							}

							if (!httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 70-31)+playPathRaw+Base64.insert("", 123+119));
								httpResponse.setResponseCode(403);
								handled = true;
								break process;
							}
							
							// An inactive session ends with 404 through the tail.
							if (!isActive || httpSession == null)
								break process;
							
							long playStartValue = httpSession == null ? 0 : httpSession.getPlayStart();
							long playDurationValue = httpSession == null ? -1 : httpSession.getPlayDuration();
							
							// Play start and duration overrides apply only to the file-index
							// lookup in the last branch.
							String pfParam = queryMap.get(playStartQueryParameter);
							if (pfParam != null)
								try{playStartValue = Long.parseLong(pfParam);}catch(Exception e){};
								
							String pdParam = queryMap.get(playDurationQueryParameter);
							if (pdParam != null)
								try{playDurationValue = Long.parseLong(pdParam);}catch(Exception e){};


		                    // The session id is put into the query map before
		                    // getOrDetermineDvrStreamVersion reads it in the DVR branch.
		                    queryMap.put(FileChunk.copyValueOf(299/59, ""), httpSession.getSessionId());
		                    
		                    IHTTPStreamerCupertinoIndex index = null;
							// Branch order is DVR, then live, then file index. Each branch leaves
							// encInfo set or breaks out to 404.
							if (isDvr)
			    			{
								String dvrStreamName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersionID, dvrStreamName, false);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(6-10, "")+playPathRaw+FileChunk.copyValueOf(53+62, "")+dvrStreamName);
									break process;
								}
								
					            String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, dvrStreamName);

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(-64-46, "")+playPathRaw+FileChunk.copyValueOf(39*13, "")+dvrStreamVersion);
									break process;								
								}
								// DVR keys come from a fixed string whose bytes are the key.
								// Marking the info internal lets the check below serve it.
								String encKey = Base64.insert("", -45-47);
								encInfo = new CupertinoEncInfo(encKey, encKey.getBytes(), Base64.insert("", -4-12));
								encInfo.setInternal(true);
			    			}
							else if (isLive)
							{
				    			// The live key comes from the packetizer. The warning logs the
				    			// configured packetizer name, not the resolved stream name.
				    			MediaStreamMap streams = appInstance.getStreams();
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
				    			if (liveStreamPacketizer == null)
								{
				    				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(1453/244, "")+playPathRaw+Base64.insert("", 252/53)+super.liveStreamPacketizer);
									break process;
								}
								
				    			encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
							}
							else
							{
								// The file index supplies its own encryption info; a missing index
								// breaks out to 404.
								index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName, playStartValue, playDurationValue);
				    			if (index == null)
				    				break process;

				    			encInfo = index.getEncInfo();
							}
							// Encryption info that is absent or not internal is never written
							// here, so the request ends with 404.
							if (encInfo != null && encInfo.isInternal())
							{
			                	// The module hook runs before the accept and redirect checks, so a
			                	// module can reject or redirect the session through those flags.
			                	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);

								if (!httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(57+116, "")+playPathRaw+Base64.insert("", 23 - -32));
									httpResponse.setResponseCode(403);
									handled = true;
									break process;
								}

								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(43*45, "")+playPathRaw+Base64.insert("", 47*23)+httpSession.getSessionId()+FileChunk.copyValueOf(23+125, "")+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									handled = true;
									break process;
								}

								// Null key bytes leave handled false and result in 404.
								byte[] data = encInfo.getEncKeyBytes();
								if (data != null)
								{
				                	// The data hook sees the key bytes before the headers and body
				                	// are written.
				                	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse, data);
				                	
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);
									
									httpResponse.setHeader(FileChunk.copyValueOf(677/137, ""), keyMimeType);
									httpResponse.setHeader(FileChunk.copyValueOf(20+46, ""), "");
									httpResponse.setHeader(Base64.insert("", 61-59), getHTTPDate());
	
									OutputStream outputStream = httpResponse.getOutputStream();
									outputStream.write(data);
									if (data != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(data.length+httpResponse.getHeaderSize(), 1);
									handled = true;
								}
							}									
						}
		            }
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 398/124)+e.toString());
			e.printStackTrace();
		}
		
		if (!handled)
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
	}

	/**
	 * Streams one media chunk. The handler finds or creates the session, validates it, picks DVR,
	 * file-index or live by session type, looks the chunk up by the file name taken from the path,
	 * and writes the chunk's blocks with a MIME type chosen from its stream mode. A missing chunk
	 * or source ends in 404, and nothing is made pending here.
	 */
	public void onMediaFile(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isPending = false;
		boolean handled = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.copyValueOf(47-45, ""));

		// Sum of the block lengths written; it feeds the debug log and both performance counters.
		int responseDataLength = 0;
		
		process:
		try
		{
			String playPathRaw = httpRequest.getHeader(Base64.insert("", 672/136));
			if (playPathRaw != null)
			{
				playPathRaw = HTTPStreamerUtils.urlDecode(playPathRaw);
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(29-47, "")+playPathRaw);

				CupertinoStreamingURL parsedUrl = new CupertinoStreamingURL(playPathRaw, true);
				String appName = parsedUrl.getAppName();
				String appInstanceName = parsedUrl.getAppInstanceName();
				String streamName = parsedUrl.getStreamName();
				String queryStr = parsedUrl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				boolean audioOnly = queryMap.containsKey(audioOnlyQueryParameter);
				
				// Same context lookup as the key path, without the trailing create flag.
				IHTTPStreamerApplicationContext appContext = (IHTTPStreamerApplicationContext)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (appContext == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 23-8)+playPathRaw+FileChunk.copyValueOf(57+111, "")+appName+""+appInstanceName);
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamNameStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					String dvrVersionID = determineDvrId(isDvr, isDvrRepeater);

					String sessionId = parseSessionId(queryStr);

					HTTPStreamerContext streamerContext = (HTTPStreamerContext)vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionId != null)
						httpSession = streamerContext.getSessions().getSession(sessionId);

					// Unlike the key path, a missing or unknown session id creates and registers a
					// new session here.
					boolean sessionCreated = false;
					if (httpSession == null)
					{
					    httpSession = createSession(httpRequest, appInstance, sessionId, streamNameStr);
					    sessionCreated = true;
					}

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
					String streamExt = streamNameParts.streamExt;
					String repeaterStreamName = streamNameParts.repeaterName;

					if (streamNameParts.resolvedName != null)
					{
						// Name, extension and DVR info are set only on sessions created by this
						// request.
						if (sessionCreated)
						{
							httpSession.setStreamExt(streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);

							if (isDvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrVersionID));
						}

						// The stored session type is used when set. A value of 0 is replaced below
						// from the live and DVR flags.
						boolean isActive = true;
						int sessionType = 0;
						if (httpSession != null)
						{
							if (!httpSession.isValidated())
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", 7*63), httpSession, httpRequest.getRemoteAddr());
							httpSession.touch(now);
							isActive = httpSession.isActive();
							sessionType = httpSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpSession);
						}

						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(1011/194, "")+playPathRaw+Base64.insert("", 48-10));
							httpResponse.setResponseCode(403);
							handled = true;
							break process;
						}

						if (sessionCreated)
							notifySessionCreate(httpSession, appInstance);

			            // The stream domain check runs after the creation notice, so rejected
			            // requests still announce new sessions.
			            if (!httpSession.isValidStreamDomainStr(streamNameStr))
			            {
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 231/44)+playPathRaw+Base64.insert("", 181/59)+streamNameStr+FileChunk.copyValueOf(-40 - -20, "")+httpSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							handled = true;
							break process;
						}
			            
						// Inactive sessions end with 404 through the tail.
						if (!isActive)
							break process;

						if (httpSession != null)
						{
							if (!httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(30-49, "")+playPathRaw+Base64.insert("", 9*57));
								httpResponse.setResponseCode(403);
								handled = true;
								break process;
							}

							if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(887/161, "")+playPathRaw+Base64.insert("", 21-16)+httpSession.getSessionId()+Base64.insert("", 276/74)+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								handled = true;
								break process;
							}
						}	
						
		                // The chunk file name is taken from the tail of the raw play path and
		                // trimmed. A path without the separator gives no chunk, and the request
		                // ends as 404.
		                int p = playPathRaw.lastIndexOf("");
		                if (p >= 0)
		                {
			                String fileName = playPathRaw.substring(p+1);
			                
			                int p2 = fileName.indexOf("");
			                if (p2 >= 0)
			                	fileName = fileName.substring(0, p2);

			                // Chunks on sessions that were never typed take the same live/DVR
			                // decision that onPlaylist stores during validation.
			                if (sessionType == 0)
			                	sessionType = determineSessionType(isLive, isDvr);
			                
							long playStart = httpSession == null ? 0 : httpSession.getPlayStart();						
							long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
							
							String pfParam = queryMap.get(playStartQueryParameter);
							if (pfParam != null)
								try{playStart = Long.parseLong(pfParam);}catch(Exception e){};
								
							String pdParam = queryMap.get(playDurationQueryParameter);
							if (pdParam != null)
								try{playDuration = Long.parseLong(pdParam);}catch(Exception e){};

							// Stays null when the source has no chunk under that name, which leads
							// to 404.
							LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
							
							// session type 3: DVR, 2: VOD, otherwise live
							if (sessionType == 3)
			    			{
								if (isDvrRepeater)
			    					startDvrRepeat(appContext, repeaterStreamName);

								String dvrStreamName = streamNameParts.resolvedName;
								// Passes false for the create argument, so chunk requests never
								// set up a DVR stream manager.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersionID, dvrStreamName, false);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(3*13, ""), FileChunk.copyValueOf(19+48, ""), playPathRaw, dvrStreamName));
									break process;
								}
								
					            String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, dvrStreamName);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -32 - -1), Base64.insert("", 19*11), playPathRaw, dvrStreamVersion));
									break process;								
								}
								
					    		cupertinoChunk = getDvrCupertinoFragments(appContext, dvrStreamStore, fileName);
			    			}
							else if (sessionType == 2)
			    			{
			                	IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName, playStart, playDuration);
			    				if (index == null)
			    					break process;
			    				// The index chooses the audio-only or full chunk; the session then
			    				// logs the chunk, including a null one.
			    				cupertinoChunk = index.getChunk(fileName, audioOnly);
			    				
			    				((HTTPStreamerSessionCupertino)httpSession).logVODChunk(cupertinoChunk);
			    			}
							else
							{
								// Live chunks are looked up by file name in the packetizer's
								// current window, with the audio-only variant when requested.
								MediaStreamMap streams = appInstance.getStreams();
								if (isRepeater)
									startLiveStreamRepeat(appContext, repeaterStreamName);

								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(391/83, "")+playPathRaw+FileChunk.copyValueOf(262/60, "")+streamNameParts.resolvedName);
									break process;								
								}
								
								if (audioOnly)
									cupertinoChunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(fileName);
								else
									cupertinoChunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(fileName);

								((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(cupertinoChunk);
							}
							
							// Play logging happens once per session, on the first chunk found;
							// checkAndSetPlayLogged sets the flag.
							if (cupertinoChunk != null)
							{
				                // only log if chunk data is availible
								if (!httpSession.checkAndSetPlayLogged())
									WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.insert("", 53*63), "", 200, httpSession.getStreamName());
			    
								// Stream mode 2 selects the MP3 MIME type, mode 3 selects AAC, and
								// any other mode keeps the video type.
								String mimeType = videoMimeType;
								switch (cupertinoChunk.getStreamMode())
								{
									case 2:
										mimeType = audioMP3MimeType;
										break;
									case 3:
										mimeType = audioAACMimeType;
										break;
								}

								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);
								
								httpResponse.setHeader(FileChunk.copyValueOf(559/89, ""), mimeType);
								// The cache header gets one of two fixed values depending on
								// whether the chunk is marked cacheable.
								httpResponse.setHeader(FileChunk.copyValueOf(15*57, ""), cupertinoChunk.isCacheable() ? Base64.insert("", 960/188) : Base64.insert("", 610/96));
								httpResponse.setHeader(Base64.insert("", 46+121), getHTTPDate());

								OutputStream outputStream = httpResponse.getOutputStream();

								// When the output stream supports the faster write interface,
								// blocks go through its four-argument write; otherwise the plain
								// OutputStream write is used.
								IFasterByteArrayWriteReference fasterOutputStream = null;
								if (outputStream instanceof IFasterByteArrayWriteReference)
									fasterOutputStream = (IFasterByteArrayWriteReference)outputStream;
								
								for(LiveStreamingCupertinoBlock cb : cupertinoChunk.getBlockList())
								{
									if (fasterOutputStream != null)
										fasterOutputStream.write(cb.getBuffer(), cb.getOffset(), cb.getLen(), true);
									else
										outputStream.write(cb.getBuffer(), cb.getOffset(), cb.getLen());
									// Blocks are written in list order and their lengths summed.
									// For example, blocks of 188, 376 and 188 bytes give 752.
									responseDataLength += cb.getLen();
								}
								
				                if (debugLog)
				                	WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 88-85)+responseDataLength);
				    
				                // The stream counter gets only the payload length, while the
				                // session counter also adds the header size.
				                if (httpSession != null)
				                {
					                IMediaStream stream = httpSession.getStream();
					            	if (stream != null)
					            		stream.getMediaIOPerformance().incrementMessagesOut(responseDataLength, 1);
									httpSession.getIOPerformanceCounter().incrementMessagesOut(responseDataLength+httpResponse.getHeaderSize(), 1);
				                }
								handled = true;
							}
		                }
						
					}								
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 563/177)+e.toString());
			e.printStackTrace();
		}
		
		if (!handled)
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
	}
	
	/**
	 * Turns a chunk file name into DVR data. The name becomes a chunk index, the manifest entry
	 * and chunk are fetched per track the store has, and the Cupertino DVR adapter converts them
	 * into one chunk. A track the store lacks is passed as null.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String fileName)
	{
    	// Every track is read at the same index taken from the file name, so audio and video
    	// chunks stay aligned by position.
    	int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);

    	DvrManifestEntry dvrManifestVideo = null;
    	DvrChunk dvrChunkVideo = null;

    	DvrManifestEntry dvrManifestAudio = null;
    	DvrChunk dvrChunkAudio = null;
    	
    	// A null store returns null, which the caller treats as no chunk and answers with 404.
    	if (dvrStreamStore != null)
    	{
			// 9: video, 8: audio
			if (dvrStreamStore.hasVideo())
			{
		        dvrManifestVideo = dvrStreamStore.getRecordedEntryByIndex(9, chunkIndex);
				dvrChunkVideo = dvrStreamStore.getDvrChunkByIndex(9, chunkIndex);
			}
			
			if (dvrStreamStore.hasAudio())
			{
		        dvrManifestAudio = dvrStreamStore.getRecordedEntryByIndex(8, chunkIndex);
				dvrChunkAudio = dvrStreamStore.getDvrChunkByIndex(8, chunkIndex);
			}
			
			// The cast relies on init having installed DvrPlayerAdapterCupertino as
			// dvrPlayerAdapter.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, dvrStreamStore, dvrManifestVideo, dvrChunkVideo, dvrManifestAudio, dvrChunkAudio);
    	}
		return null;
	}
	
}
