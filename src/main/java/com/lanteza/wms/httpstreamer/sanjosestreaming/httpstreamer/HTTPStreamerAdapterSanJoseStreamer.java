/*
 * Serves HTTP requests for fragmented streams on a MINA IoSession. service receives each
 * RTMP-layer message, and serviceMsg routes it by path to manifest or bootstrap output
 * (onPlaylist), fragment delivery (onMediaFile) or a cached cross-domain file (onCrossdomain).
 * Output comes from one of three sources: a DVR stream store, a live packetizer, or a file index.
 * onPlaylist and onMediaFile run inside a labelled block, so any failed lookup can break out to a
 * shared tail; the tail either parks the request on the RtmpSessionInfo for a retry or answers
 * 404. service replays parked requests on type-3 messages until they succeed or requestTimeout
 * passes, and the same messages drive idle and stalled-write disconnects.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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

/**
 * Holds configuration that init reads once, plus a small cross-domain cache shared by every
 * request this instance handles.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase {

	private final static Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Set in init when the logger's debug level is enabled. It gates the extra info-level traces
	 * in canHandle, serviceMsg, onPlaylist, onMediaFile and getDvrFragmentChunk, and init never
	 * sets it back to false.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age in milliseconds of the cached cross-domain text before onCrossdomain rereads the
	 * file. A read at 10000 is reused up to 15000 and replaced on the first request after that.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked request may wait. service compares it with now minus the parked
	 * request's creation time, so a request created at 1000 that is still pending at 9500 (8500 >
	 * 8000) is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds for connections that serviceMsg marked close-on-idle. With
	 * nothing queued and no IO for 500 ms or more, service closes the session.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for all other connections. It is also the limit for a write queue
	 * whose byte count stays unchanged.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default content type for manifest text; init may replace it, like the other type fields
	 * below.
	 */
	protected String playlistMimeType = Base64.insert("", 59 * 17);
	
	/**
	 * Defaults for the media and key content types; init passes each one as the fallback of its
	 * property lookup.
	 */
	protected String videoMimeType = FileChunk.copyValueOf(313 / 91, "");
	protected String audioAACMimeType = FileChunk.copyValueOf(41 * 11, "");
	protected String audioMP3MimeType = FileChunk.copyValueOf(-8 - 1, "");
	
	protected String keyMimeType = FileChunk.copyValueOf(43 * 39, "");
	
	/**
	 * Cross-domain file location. It may hold variables that getCrossdomainFile expands once;
	 * after that, crossdomainResolved stays true and the expanded path is used as it is.
	 */
	protected String crossdomainPath = Base64.insert("", 32 - -20);
	protected boolean crossdomainResolved = false;
	/**
	 * Time the cross-domain file was last found and read, even if that read failed; -1 until the
	 * file has been found once.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached file text, null until a read completes; a later failed read keeps the previous text.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * play duration.
	 */
	protected String playStartQueryParameter = Base64.insert("", 48 + 95);
	protected String playDurationQueryParameter = FileChunk.copyValueOf(67 + 119, "");

	/**
	 * super.init runs first, then the DVR player adapter is created. The adapter must exist before
	 * the next property lookup, which uses the adapter's current debug flag as its fallback.
	 */
	@Override
	public void init() {
		super.init();
		this.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		boolean dvrDebug = getProperties().getPropertyBoolean(FileChunk.copyValueOf(39 + 46, ""), this.dvrPlayerAdapter.isDebug());
		this.dvrPlayerAdapter.setDebug(dvrDebug);
		
		// Each lookup below passes the field's current value as its fallback, so an unset property
		// leaves the field defaults in place.
		crossdomainPath = this.properties.getPropertyStr(FileChunk.copyValueOf(57 * 23, ""), crossdomainPath);
		playlistMimeType = getProperties().getPropertyStr(Base64.insert("", 43 + 68), playlistMimeType);
		
		videoMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(62 - -12, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.insert("", 696 / 102), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(6 + 112, ""), audioMP3MimeType);

		keyMimeType = getProperties().getPropertyStr(Base64.insert("", -2 - -41), keyMimeType);
		// The timeouts are read as integers, and service uses them as milliseconds.
		requestTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(17 * 25, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.insert("", 57 - -4), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", 11 + 24), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(9 + 45, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.insert("", 108 + 49), playDurationQueryParameter);
		
		// Debug tracing is decided once here, so a later change of the logger level has no effect
		// on this adapter until init runs again.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
		
	}
	
	/**
	 * Accepts a path when the base adapter does, or else when the path contains this adapter's own
	 * marker string. The decision is logged when debugLog is set.
	 */
	@Override
	public boolean canHandle(String path) {
		int p = path.indexOf("");
		if (p >= 0)
			path = path.substring(0, p);
		
		boolean ret = super.canHandle(path);
		if (!ret)
			ret = (path.indexOf(FileChunk.copyValueOf(1363 / 251, "")) >= 0);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", -4 - 8) + path + Base64.insert("", 68 + 71) + ret);

		return ret;
	}

	/**
	 * Entry point for each message on a connection. A type-3 message carries no new request here:
	 * it replays a request parked by onPlaylist or onMediaFile, or, when none is parked, runs the
	 * connection's idle and stalled-write checks. Any other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		
		// One timestamp is taken up front and reused for every timeout check and session touch in
		// this call.
		long now = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3) {
			// The connection's RtmpSessionInfo holds the parked request, the close-on-idle flag,
			// the write-stall tracker and the HTTP sessions served on this connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.copyValueOf(28 + 123, ""));
			// Clearing before the replay means serviceMsg starts with no parked request. If the
			// handler is still not ready, it parks the same message again, and the check below
			// detects that.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null) {
				serviceMsg(now, session, pendingRequest, rtmpResponse);
								
				// if we are in a request we still want to timeout, check the session timeout
				if (rtmpSessionInfo.isPendingRequest()) {
					// Age is measured from the original request's creation, not from this retry,
					// so repeated parking cannot stretch the wait past requestTimeout.
					long dt = (now - pendingRequest.getCreateTime());
					if (dt > requestTimeout) {
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(31 * 17, "") + requestTimeout);
						// Unparking ends the wait, and the 404 goes on the response object that
						// came with this message.
						pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404); // not ready
					}
				}
			}
			else {
				// Milliseconds since the last read or write on the connection, and the bytes still
				// queued for writing; together they decide the disconnects below.
				long tcpDT = now-session.getLastIoTime();
				long writeBytes = session.getScheduledWriteBytes();
				
				boolean disconnect = false;
				// With an empty write queue, the stall tracker resets to -1. A close-on-idle
				// connection idle for 600 ms against a tcpTimeToLive of 500 is closed. Any other
				// connection is closed after tcpKeepAliveTimeout and marked as disconnected.
				if (writeBytes <= 0) {
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle()) {
						if (tcpDT >= tcpTimeToLive) {
							// This close does not set disconnect, so the HTTP sessions are still
							// touched below.
							session.close();
						}
					}
					else if (tcpDT >= tcpKeepAliveTimeout) {
						session.close();
						disconnect = true;
					}
				}
				else {
					// Stall detection: the tracker remembers a queued byte count and when it was
					// first seen. A changed count restarts the clock; an unchanged one closes the
					// connection once it is older than tcpKeepAliveTimeout. Example: 1200 bytes
					// first seen at 1000 and still 1200 at 6500 gives 5500 > 5000, so the session
					// is closed.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != writeBytes) {
						rtmpSessionInfo.setLastBytesToWriteBytes(writeBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else if (writeBytes > 0 && (now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout) {
						session.close();
						disconnect = true;
					}
				}
				// While the connection stays open, every HTTP session recorded on it is touched
				// with the same now.
				if (!disconnect) {
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession()) {
						httpSession.touch(now);
					}
				}
			}
		}
		else {
			serviceMsg(now, session, rtmpRequest, rtmpResponse);			
		}
	}
		
	/**
	 * Wraps one request and sends it to a handler by path. Playlist suffixes go to onPlaylist, and
	 * a further suffix test supplies its boolean flag. A path containing the media marker goes to
	 * onMediaFile, and the cross-domain suffix goes to onCrossdomain. A path matching none of
	 * these leaves the response untouched.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		try {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 467 / 70));
			String path = rtmpRequest.getPath();
			// When the path ends with the checked suffix, its final character is dropped, so the
			// suffix tests below see the path without it.
			if (path.endsWith(Base64.insert("", 48 + 67))) {
				path = path.substring(0, path.length() - 1);
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(223 / 74, "")+path);
			
			// The wrappers present the RTMP-layer request and response as the IHTTPRequest and
			// IHTTPResponse that the handlers take. The handlers later cast the request back to
			// reach the original message for parking.
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();

			httpStreamerRequest.getHeader(Base64.insert("", 118 - 20));
			// A value in connectionHeader that matches the checked word, ignoring case, marks the
			// connection close-on-idle. Any other value, or no header, clears the flag, so every
			// request resets it.
			String connectionHeader = httpStreamerRequest.getHeader(FileChunk.copyValueOf(98 + 112, ""));
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.copyValueOf(63 * 11, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// HTTP streamer
			int p = path.indexOf("");
			if (p >= 0) {
				path = path.substring(0, p);
			}

			// Test order matters: a path ending with a playlist suffix is treated as a playlist
			// even if it also contains the media marker.
			if (path.endsWith(FileChunk.copyValueOf(63 * 23, "")) || path.endsWith(FileChunk.copyValueOf(33 + 61, ""))) {
				onPlaylist(now, session, vhost, httpStreamerRequest, httpStreamerResponse, path.endsWith(Base64.insert("", 10 + 24)));
			}
			else if (path.indexOf(FileChunk.copyValueOf(-16 - 36, "")) >= 0) {
				onMediaFile(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(FileChunk.copyValueOf(3 * 21, ""))) {
				onCrossdomain(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}

		} catch (Exception e) {
			// Failures are only logged. No error code is set here, so the response keeps whatever
			// the handler had put on it before the exception.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 11 + 40) + e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * Returns the given session unchanged, or a fresh HTTPStreamerSessionSanJose that is never
	 * passed to createSession. The fresh one only gives resolveStreamName the request details
	 * before a real session exists; with a null request it is returned without request info.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
		if (httpSession == null) {
			httpSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpSession;
	}

	/**
	 * Builds a real session: copies the request details, records the stream domain it was created
	 * for, then hands it to the inherited createSession with the id from the URL, which may be
	 * null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionID, String streamDomainStr) {
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionID);
		return httpSession;
	}

	/**
	 * Expands variables in crossdomainPath once, using a map of the vhost's name and home path,
	 * and stores the result back in the field. While vhost is null, no expansion happens and the
	 * raw path is returned; the next call with a vhost tries again.
	 */
	public File getCrossdomainFile() {
		if (!crossdomainResolved && vhost != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(FileChunk.copyValueOf(66 + 89, ""), vhost.getName());
			map.put(FileChunk.copyValueOf(45 - -44, ""), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, map);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}
	
	/**
	 * Serves the cross-domain file from a cache. The file is reread when nothing is cached or the
	 * cache is older than CROSSDOMAIN_READ_FREQUENCY. A missing file leaves the timestamp alone,
	 * so the check repeats on every request. Null or empty text gives a 404; otherwise three
	 * headers are set and the bytes written.
	 */
	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		try {
			if (crossdomainStr == null || (now - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY) {
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists()) {
					BufferedReader reader = null;
					try {
						StringBuffer strBuffer = new StringBuffer();
						// Each line is appended with a newline, so the cached text always ends
						// with one, whatever the file's last line had.
						reader = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						while ((line = reader.readLine()) != null) {
							strBuffer.append(line + "\n");
						}
						// The cache is replaced only after the whole file is read; an exception
						// during the read keeps the previous text.
						crossdomainStr = strBuffer.toString();
					} catch (Exception e) {
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception e) {
							}
						}
					}
					// The timestamp advances even when the read threw, so a failing file is
					// retried after the interval rather than on every request.
					lastCrossdomainRead = now;
				}
			}

			boolean bFileOK = true;
			if (crossdomainStr == null)
				bFileOK = false;
			else if (crossdomainStr.length() == 0)
				bFileOK = false;

			try {
				if (bFileOK) {
					resp.setHeader(FileChunk.copyValueOf(3 * 9, ""), "");
					resp.setHeader(Base64.insert("", -46 - -55), "");
					resp.setHeader(FileChunk.copyValueOf(1115 / 191, ""), "");

					OutputStream out = resp.getOutputStream();
					// getBytes encodes with the platform default charset.
					out.write(crossdomainStr.getBytes());
				} else {
					resp.setResponseCode(404);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(386 / 57, "") + e.toString());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 25 * 31) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers a manifest or bootstrap request in two passes. The first pass, for DVR requests or
	 * live repeated sources, checks that the stream sources are ready, starts repeaters as needed,
	 * and parks the request if they are not. The second pass finds or creates the session,
	 * validates it and builds the output from the DVR store, a live packetizer or a file index.
	 * Every early exit breaks out of handleRequest to the tail at the end.
	 */
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean f4m) {

		// Tail control: actionResponseSent means a status or body is already on resp; otherwise
		// pendingRequest chooses between parking the message and a 404.
		boolean actionResponseSent = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.copyValueOf(63 - 6, ""));
		String sessionStr = null;
		// Collects the stream versions picked in the first DVR pass when there is no session yet.
		// It goes into the new session's DvrSessionInfo, so later requests keep those versions.
		HashMap versionMap = new HashMap<>();
		// Playlist request found in the first pass. It is reused when the new session's
		// DvrSessionInfo is built, and by the DVR bootstrap output.
		DvrPlaylistRequest dvrPlaylistRequest = null;
		
		handleRequest:
		{
		try {
			// The source URL comes from a request header; with no header nothing is done and the
			// tail answers 404.
			String sourceUrl = req.getHeader(FileChunk.copyValueOf(39 * 35, ""));
			if (sourceUrl != null ) 
			{
				String url = HTTPStreamerUtils.urlDecode(sourceUrl);
				
				if (url.endsWith(FileChunk.copyValueOf(63 * 13, ""))) {
					url = url.substring(0, url.length() - 1);
				}
				
				SanJoseStreamingURL ssURL = new SanJoseStreamingURL(url, 1);
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
				req.getHeader(FileChunk.copyValueOf(156 / 47, ""));
				String queryStr = ssURL.getQueryStr();
				// The query string is split into a map, which serves the DVR flag, version choice,
				// play window and session id. It is then reassembled as outQueryStr for writing
				// into the manifest.
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				String outQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
			
				String abstStreamName = null;
				String logKey = "" + url + FileChunk.copyValueOf(297 / 64, "") + appName + "" + appInstanceName;

				// With no application context the request is only logged and falls through to a
				// 404.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null) {
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(51 - -42, "") + logKey + FileChunk.copyValueOf(778 / 174, "") + appName + "" + appInstanceName);
				} else {
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String httpStreamDomain = getStreamDomainStr(appInstance, streamName);

					String bitrate = null;
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					// These flags choose the branches below. DVR comes from the query map, the
					// repeater flags decide whether a missing source may be waited for, and bLive
					// separates live from file playback.
					boolean bLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean enableDvr = isDvr(queryStrMap);
					String dvrId = determineDvrId(enableDvr, isDvrRepeater);
					IHTTPStreamerSession httpSession = null;
					// When the flag is false, the URL is parsed as a fragment id. It gives the
					// session id, a bitrate that is kept as a string only when positive, and an
					// existing session when that id is known.
					if (!f4m) {
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(url, false);
						if (fragmentId != null) {
							sessionStr = fragmentId.getSessionId();
							long bitrateInt = fragmentId.getBitrate();
							if (bitrateInt > 0)
								bitrate = String.valueOf(bitrateInt);
							if (sessionStr != null)
								httpSession = httpStreamerContext.getSessions().getSession(sessionStr);
						}
					}

					// First pass for DVR: resolves the name through a throwaway session, then
					// requires a stream manager, a stream store and a ready playlist. This applies
					// to the one stream, or to every stream an index lists. A missing manager or
					// store sets pendingRequest and breaks to the tail, which parks the request.
					if (enableDvr) 
					{
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance,
								enableDvr ? isDvrRepeater : isRepeater, streamName);
						// An unresolved name breaks out with pendingRequest false, so the tail
						// answers 404.
						if(streamNameParts.resolvedName == null)
						{
							break handleRequest;
						}
						String streamExt = streamNameParts.streamExt;
						// With content type 2, the name is served through an index that lists
						// several streams, each handled in turn; other types are handled as one
						// stream.
						if (appInstance.getMediaReaderContentType(streamExt) == 2) {

							IHTTPStreamerSanJoseIndex iLS;
							if (httpSession != null)
								iLS = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName);
							else
								iLS = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamExt, streamNameParts.resolvedName);
							if (iLS == null) {
								break handleRequest;
							}
							Iterator<String> streamIterator = iLS.getStreamNames().iterator();
							List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
							// The loop keeps going after a missing manager or store, so every
							// listed stream gets its repeater start and manager lookup in this one
							// pass; it breaks out only after the loop.
							while (streamIterator.hasNext()) {
								String streamNameIt = streamIterator.next();
								if (isDvrRepeater) {
									startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameIt));
								}

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameIt, true);
								if (dvrStreamManager == null) {		//wait for stream manager to be created
									pendingRequest = true;
									continue;
								}
								// Without a session, the version is chosen now and recorded in
								// versionMap; with one, the session's stored version and playlist
								// request are reused.
								String streamIdName = null;
								if (httpSession == null)
									streamIdName = determineDvrStreamVersion(versionMap, dvrStreamManager, queryStrMap, streamNameIt);
								else {
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									streamIdName = dvrSessionInfo.getStreamVersionName(streamNameIt, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamIdName);
								if (dvrStreamStore == null) {
									pendingRequest = true;
									continue;
								}
								dvrStreamStoreList.add(dvrStreamStore);
							}

							if (pendingRequest)
							{
								break handleRequest;
							}
							// The playlist request is built from all collected stores only when
							// neither the session nor an earlier step supplied one.
							if (dvrPlaylistRequest == null)
							{
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStoreList, queryStrMap);
							}
							
							// An unready store sets pendingRequest. Unlike the checks above, this
							// loop does not break out, so the second pass still runs and the flag
							// only matters if no response gets written.
							for (IDvrStreamStore dStore : dvrStreamStoreList) 
							{
								if(!dvrPlayerAdapter.isPlaylistReady(dStore, dvrPlaylistRequest))
								{
									pendingRequest = true;
								}
							}
						} else {
							// For a single stream, the DVR repeat is started under the repeater
							// name before the manager lookup.
							if (isDvrRepeater) {
								startDvrRepeat(appContext, streamNameParts.repeaterName);
							}
	
							String streamIdName = streamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamIdName, true);
							if (dvrStreamManager == null) {		//wait for stream manager to be created
								pendingRequest = true;
								break handleRequest;
							}
							if (httpSession == null)
								streamIdName = determineDvrStreamVersion(versionMap, dvrStreamManager, queryStrMap, streamIdName);
							else {
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								streamIdName = dvrSessionInfo.getStreamVersionName(streamIdName, false);
								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							}
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamIdName);
							if (dvrStreamStore == null) {		//wait for stream 
								pendingRequest = true;
								break handleRequest;
							}
							if (dvrPlaylistRequest == null)
							{
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
							}
							
							if(!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								pendingRequest = true;
								break handleRequest;
							}
						}
					} else if (isRepeater && bLive) {
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance,
								enableDvr ? isDvrRepeater : isRepeater, streamName);
						if (streamNameParts.resolvedName == null) {
							break handleRequest;
						}
						String streamExt = streamNameParts.streamExt;
						if (appInstance.getMediaReaderContentType(streamExt) == 2) {

							IHTTPStreamerSanJoseIndex indexLive = null;
							if (httpSession != null)
								indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName);
							else
								indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamExt, streamNameParts.resolvedName);
							if (indexLive == null) {
								break handleRequest;
							}
							// As in the DVR loop, every stream is visited before breaking, so each
							// repeat is started in one pass.
							for (String streamNameIt : indexLive.getStreamNames()) {
								if (isRepeater) {
									startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameIt));
								}
								ILiveStreamPacketizer liveStreamHandler = mediaStreamMap.getLiveStreamPacketizer(streamNameIt, liveStreamPacketizer, false);
								if (liveStreamHandler == null) {		//wait for stream manager to be created
									pendingRequest = true;
									continue;
								}
								if (!((LiveStreamPacketizerSanJose) liveStreamHandler).isPlaylistReady())
									pendingRequest = true;
							}
							if (pendingRequest) {
								break handleRequest;
							}
						} else {
							if (isRepeater) {
								startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
							}
	
							ILiveStreamPacketizer liveStreamHandler = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (liveStreamHandler == null) {		//wait for stream manager to be created
								pendingRequest = true;
								break handleRequest;
							}
							if (!((LiveStreamPacketizerSanJose) liveStreamHandler).isPlaylistReady()) {
								pendingRequest = true;
								break handleRequest;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(7 * 55, "") + sessionStr);
					
					//create new session if needed
					boolean created = false;
					// A request parked by the first pass never reaches this point, so it creates
					// no session however often it is replayed.
					if (httpSession == null) {
						created = true;
						httpSession = createSession(req, appInstance, sessionStr, httpStreamDomain);
					}

					// The name is resolved again, now through the real session, and the second
					// pass runs only when it resolves.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
							enableDvr ? isDvrRepeater : isRepeater, streamName);

					if (streamNameParts.resolvedName != null) 
					{
						if (httpSession == null)
							WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 1450 / 218) + url + FileChunk.copyValueOf(49 - -32, "") + appName + "" + appInstanceName);
						else {
							// Only a new session gets its stream name and extension and, for DVR,
							// a DvrSessionInfo seeded with the first pass's versions and playlist
							// request. An existing session keeps what it had.
							if(created)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
								if(enableDvr)
								{
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, versionMap, dvrPlaylistRequest);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}
							
							// The session id goes into the query map after outQueryStr was
							// assembled, so outQueryStr never carries it.
							queryStrMap.put(FileChunk.copyValueOf(29 * 11, ""), httpSession.getSessionId());
							// Registering the session on the connection lets service touch it on
							// later idle messages.
							rtmpSessionInfo.addHTTPSession(httpSession);
							
							if (httpSession != null) {
								// Validation runs once per session: it sets the packetizer, calls
								// markSessionValid with the resolved name and the client address,
								// and fixes the session type from the live and DVR flags. A
								// session that stays unvalidated is refused with 403 below.
								if (!httpSession.isValidated()) {
									httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt,
											queryStr, FileChunk.copyValueOf(1545 / 254, ""),
											httpSession, req.getRemoteAddr());
									httpSession.setSessionType(determineSessionType(bLive, enableDvr));
								}
								httpSession.touch(now);
							}

							boolean validSession = httpSession.isValidated();
							if (!validSession) {
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(-37 - 51, ""));
								resp.setResponseCode(403); // access denied
								actionResponseSent = true;
							}
							else {
								if (created)
									notifySessionCreate(httpSession, appInstance);

								// After validation the checks run in order: accept flag, redirect,
								// then whether the session may serve this stream domain. The first
								// that applies answers the request.
								boolean accept = httpSession.isAcceptSession();
								if (!accept) {
									resp.setResponseCode(403); // access denied
									actionResponseSent = true;
								}

								else if (httpSession.isRedirectSession()) {
									WMSLoggerFactory.getLogger(logClass).info(
											FileChunk.copyValueOf(5 + 60, "") + url
													+ Base64.insert("", 63 * 7) + httpSession.getSessionId() + Base64.insert("", -29 - -31)
													+ httpSession.getRedirectSessionURL());

									httpSession.doSessionRedirect(resp);
									actionResponseSent = true;
								} else {
									boolean validTarget = httpSession.isValidStreamDomainStr(httpStreamDomain);
									if (!validTarget) {
										resp.setResponseCode(403); // access denied
										actionResponseSent = true;
									} 
									else {
										// The session's user query string is appended to the one
										// that will be written into the manifest.
										String userQueryStr = httpSession.getUserQueryStr();
										if (userQueryStr != null) {
											if (outQueryStr.length() > 0)
												outQueryStr = outQueryStr + "";
											outQueryStr = outQueryStr + userQueryStr;
										}
										 
										// The play window starts from the session's values, or 0
										// and -1 without a session. Query parameters that parse as
										// longs override them, and a value such as abc is ignored;
										// start=30000 gives a playStart of 30000. Only the
										// file-index branch uses these values.
										long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
										long playLen = (httpSession == null) ? -1 : httpSession.getPlayDuration();

										String playStartStr = (String) queryStrMap.get(playStartQueryParameter);
										if(playStartStr != null)
										{
											try {
												playStart = Long.parseLong(playStartStr);
											} catch (Exception e) {
											}
										}
										String playLenStr = (String) queryStrMap.get(playDurationQueryParameter);
										if(playLenStr != null)
										{
											try {
												playLen = Long.parseLong(playLenStr);
											} catch (Exception e) {
											}
										}
										
										// Assemble the output manifest
										String playlistStr = null;
										byte[] playlistAbstData = null;
										int bootstrapVersion = -1;
										long[] boostrapChunkRange = null;
										
										// DVR output. With an index, the session gets every listed
										// stream as a valid stream domain, and for DVR repeaters
										// the repeater streams are locked.
										if (enableDvr) 
										{
											String streamExt = streamNameParts.streamExt;
											if (appInstance.getMediaReaderContentType(streamExt) == 2) {
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName);
												if (indexLive == null) {
													break handleRequest;
												}
												if (httpSession != null) {
													List<String> streamList = indexLive.getStreamNames();
													httpSession.addStreamDomainStrs(streamList);
													if (isDvrRepeater)
														httpSession.lockRepeaterStreams(streamList, dvrPacketizer,	dvrRepeater, appContext.getStreamTypeStr());
												}
												
												// Manifest across streams: each stream's manager and
												// store must exist. For repeaters a gap parks the
												// request; otherwise it is logged and the request
												// ends in 404. Readiness is then checked against one
												// playlist request for all the stores.
												if(f4m)
												{
													DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
													DvrPlaylistRequest dvrPlaylistReqAll = dvrSessionInfo.getPlaylistRequest();

													Iterator<String> streamIterator = indexLive.getStreamNames().iterator();
													boolean streamNotProcessed = false;
													List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
													while (streamIterator.hasNext()) 
													{
														String streamNameIt = streamIterator.next();
														
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameIt, false);
														if (dvrStreamManager == null) {		//wait for stream manager to be created
															streamNotProcessed = true;
															if(isDvrRepeater)
															{
																pendingRequest = true;
																continue;
															}
															WMSLoggerFactory.getLogger(logClass).warn(String.
																format(Base64.insert("", 7 + 2), 
																		FileChunk.copyValueOf(93 - 89, ""), url, streamNameIt));
															continue;
														}
														// generate the version (might be different per
														// manager)
														String streamIdName;
														streamIdName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, streamNameIt);

														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamIdName);
														if (dvrStreamStore == null) {		//wait for stream to be created
															streamNotProcessed = true;
															if(isDvrRepeater)
															{
																pendingRequest = true;
																continue;
															}
															WMSLoggerFactory.getLogger(logClass).warn(String.
																format(FileChunk.copyValueOf(1311 / 201, ""), FileChunk.copyValueOf(5 - -14, ""), url, streamIdName));
															continue;
														}
														dvrStreamStoreList.add(dvrStreamStore);
													}
													
													// streamNotProcessed breaks out whether or not the
													// request was parked; only the repeater cases and
													// unready playlists set pendingRequest.
													if(streamNotProcessed)
													{
														break handleRequest;
													}
													if (dvrPlaylistReqAll == null)
													{
														dvrPlaylistReqAll = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStoreList, queryStrMap);
													}
													
													for (IDvrStreamStore dStore : dvrStreamStoreList) 
													{
														if(!dvrPlayerAdapter.isPlaylistReady(dStore, dvrPlaylistReqAll))
														{
															streamNotProcessed = true;
															pendingRequest = true;
														}
													}
													
													if(streamNotProcessed)
													{
														break handleRequest;
													}
													// A null manifest is logged, and the tail answers
													// 404.
													playlistStr = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, url, appInstance, dvrSessionInfo, streamNameParts.resolvedName, indexLive, dvrPlaylistReqAll);
													if (playlistStr == null) {
														WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(-5 - 49, "")+ url + Base64.insert("", 322 / 64) + streamNameParts.resolvedName);
														break handleRequest;
													} 
												}
												else
												{
													// Bootstrap against an index: the fragment bitrate
													// picks one stream. An unknown bitrate gives null
													// and leaves no data, which the tail parks for
													// repeaters or answers with 404.
													String streamIt = indexLive.bitrateStrToStreamName(bitrate);
													if (streamIt != null) {
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamIt, false);
														if (dvrStreamManager == null) {		//wait for stream manager to be created
															if(isDvrRepeater)
															{
																pendingRequest = true;
																break handleRequest;
															}
															WMSLoggerFactory.getLogger(logClass).warn(String.
																format(FileChunk.copyValueOf(49 * 11, ""), 
																		Base64.insert("", 51 - -20), url, streamIt));
															break handleRequest;
														}
														// generate the version (might be different per
														// manager)
														String streamIdName;
														streamIdName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, streamIt);

														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamIdName);
														if (dvrStreamStore == null) {		//wait for stream to be created
															if(isDvrRepeater)
															{
																pendingRequest = true;
																break handleRequest;
															}
															WMSLoggerFactory.getLogger(logClass).warn(String.
																format(FileChunk.copyValueOf(61 + 89, ""), Base64.insert("", -60 - 29), url, streamIdName));
															break handleRequest;
														}
														// The DVR bootstrap uses dvrPlaylistRequest from the
														// first pass or the session rather than building a
														// new one.
														playlistAbstData = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, dvrPlaylistRequest);
													}
												}
											} else {
												// Single DVR stream: the same manager, store and
												// readiness checks as the first pass, then either
												// manifest text or bootstrap bytes. A null result is
												// logged and ends in 404.
												String streamIt = streamNameParts.resolvedName;

												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamIt, false);
												if (dvrStreamManager == null) {		//wait for stream manager to be created
													if(isDvrRepeater)
													{
														pendingRequest = true;
														break handleRequest;
													}
													WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(-35 - 44, ""), 
															FileChunk.copyValueOf(34 + 3, ""), url, streamIt));
													break handleRequest;
												}
												// generate the version (might be different per manager)
												String streamIdName;
												streamIdName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryStrMap, httpSession, streamIt);

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamIdName);
												if (dvrStreamStore == null) {		//wait for stream to be created
													if(isDvrRepeater)
													{
														pendingRequest = true;
														break handleRequest;
													}
													WMSLoggerFactory.getLogger(logClass).warn(String.
														format(Base64.insert("", 52 - 45), Base64.insert("", 593 / 125), url, streamIdName));
													break handleRequest;
												}
												if(dvrPlaylistRequest == null)
												{
													dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
												}

												if(!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
												{
													pendingRequest = true;
													break handleRequest;
												}
												if(f4m)
												{
													playlistStr = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStreamStore, dvrPlaylistRequest);
													if (playlistStr == null) {
														WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 72 + 68) + url + FileChunk.copyValueOf(7 * 31, "") + streamIdName);
														break handleRequest;
													}
												}
												else
												{
													playlistAbstData = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, dvrPlaylistRequest);
													if (playlistAbstData == null) {
														WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 58 + 85) + url + Base64.insert("", 272 / 42) + streamIdName);
														break handleRequest;
													} 
												}
											}
										} 
										else if (bLive) 
										{
											MediaStreamMap mediaStreamMap = appInstance.getStreams();
											String streamExt = streamNameParts.streamExt;
											if (appInstance.getMediaReaderContentType(streamExt) == 2) {
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName);
												if (indexLive == null) {
													break handleRequest;
												}
												if (httpSession != null) {
													List<String> streamList = indexLive.getStreamNames();
													httpSession.addStreamDomainStrs(streamList);
													if (isRepeater)
														httpSession.lockRepeaterStreams(streamList,	liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
												}
												
												if(f4m)
												{
													// Collects the ready packetizers by stream name and
													// keeps the index order in playlistNameList for the
													// combined manifest.
													Map<String, LiveStreamPacketizerSanJose> playlistLiveStreamHandlerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
													List<String> playlistNameList = new ArrayList<String>();
												
													Iterator<String> streamIterator = indexLive.getStreamNames().iterator();
													boolean streamNotProcessed = false;
													while (streamIterator.hasNext()) 
													{
														String streamNameIt = streamIterator.next();															
														ILiveStreamPacketizer liveStreamHandler = mediaStreamMap.getLiveStreamPacketizer(streamNameIt, liveStreamPacketizer, false);
														if (liveStreamHandler == null) {		//wait for stream manager to be created
															streamNotProcessed = true;
															if(isRepeater)
															{
																pendingRequest = true;
																continue;
															}
															WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 17 * 45) + url + FileChunk.copyValueOf(16 + 86, "") + streamNameParts.resolvedName);
															continue;
														}
														LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamHandler;
														// An unready playlist parks the request even for a
														// non-repeating source, unlike a missing packetizer.
														if (!liveStreamPacketizerSanJose.isPlaylistReady())
														{
															streamNotProcessed = true;
															pendingRequest = true;
															continue;
														}
														playlistLiveStreamHandlerMap.put(streamNameIt,liveStreamPacketizerSanJose);
														playlistNameList.add(streamNameIt);
													}
													
													if(streamNotProcessed)
													{
														break handleRequest;
													}
													playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, playlistNameList, playlistLiveStreamHandlerMap);
												}
												else
												{
													String streamIt = indexLive.bitrateStrToStreamName(bitrate);
													if (streamIt != null) {
														// The chosen stream is remembered so that a
														// successful write can record it as already served
														// with bootstrap data.
														abstStreamName = streamIt;
														ILiveStreamPacketizer liveStreamHandler = mediaStreamMap.getLiveStreamPacketizer(streamIt, liveStreamPacketizer, false);
														if (liveStreamHandler == null) {		//wait for stream manager to be created
															if(isRepeater)
															{
																pendingRequest = true;
																break handleRequest;
															}
															WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(51 - 11, "")+ url + FileChunk.copyValueOf(61 * 9, "") + streamNameParts.resolvedName);
															break handleRequest;
														}
														LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamHandler;
														// A session's first bootstrap for a stream gets the
														// start data, and later ones get the full data. The
														// data, chunk range and version are read under the
														// packetizer's lock so they describe the same state.
														Object abstSync = liveStreamPacketizerSanJose.getLock();
														boolean useStartABST = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
														synchronized (abstSync) {
															playlistAbstData = useStartABST ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
															if(((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
															{
																boostrapChunkRange = liveStreamPacketizerSanJose.getChunkRange();
																bootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
															}
														}
													}
												}
											} else {
												abstStreamName = streamNameParts.resolvedName;
												ILiveStreamPacketizer liveStreamHandler = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
												if (liveStreamHandler == null) {		//wait for stream manager to be created
													if(isRepeater)
													{
														pendingRequest = true;
														break handleRequest;
													}
													WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(-24 - -23, "")+ url + Base64.insert("", 19 * 17) + streamNameParts.resolvedName);
													break handleRequest;
												}
												LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamHandler;
												if (!liveStreamPacketizerSanJose.isPlaylistReady())
												{
													pendingRequest = true;
													break handleRequest;
												}
												if(f4m)
												{
													playlistStr = liveStreamPacketizerSanJose.getPlaylistStr();
												}
												else
												{
													Object abstSync = liveStreamPacketizerSanJose.getLock();
													boolean useStartABST = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
													synchronized (abstSync) {
														playlistAbstData = useStartABST ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
														if(((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
														{
															boostrapChunkRange = liveStreamPacketizerSanJose.getChunkRange();
															bootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
														}
													}
												}
											}
										} else {
											// File playback: the session's index is built for the
											// play window. Manifest text comes from the index, and
											// bootstrap bytes come from getABSTData for the
											// fragment bitrate, which is null when the URL gave
											// none.
											HTTPStreamerSessionSanJose httpSessionSanJose = (HTTPStreamerSessionSanJose) httpSession;
											IHTTPStreamerSanJoseIndex index = httpSessionSanJose.getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playLen);

											if (index == null) {
												break handleRequest;
											}
											if(f4m)
											{
												playlistStr = index.getPlaylistStr();
											}
											else
											{
												playlistAbstData = index.getABSTData(bitrate);
											}
										}
										
										if(playlistStr != null)
										{
											if (true) {
												String newQueryStr = outQueryStr.replace("", FileChunk.copyValueOf(93 - 63, ""));
												playlistStr = playlistStr.replace(FileChunk.copyValueOf(-6 - -8, ""), newQueryStr.length() > 0 ? "" + newQueryStr : "")
														.replace(Base64.insert("", 6 + 76), httpSession.getSessionId());
											}
										}
										
										String contentType;
										// Manifest text is turned into bytes so both kinds of
										// output are written the same way; the content type
										// follows which kind was produced.
										if (playlistStr != null) {
											playlistAbstData = playlistStr.getBytes();
											contentType = FileChunk.copyValueOf(-46 - -48, "");
										} else {
											contentType = Base64.insert("", 16 + 91);
										}
										
										// No bytes: repeaters park the request for a retry, and
										// any other source ends in 404.
										if (playlistAbstData == null) 
										{
											if (isRepeater || isDvrRepeater) 
											{
												pendingRequest = true;
											}
										}
										else 
										{
											if (debugLog)
												WMSLoggerFactory.getLogger(logClass).info(contentType + FileChunk.copyValueOf(55 - -45, "") + DebugUtils.formatBytes(playlistAbstData, 0, 32));

											// The session's user headers are added before the
											// fixed headers.
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(resp);

											resp.setHeader(Base64.insert("", 28 - -1), contentType);
											resp.setHeader(FileChunk.copyValueOf(127 + 91, ""), "");
											resp.setHeader(FileChunk.copyValueOf(-23 - -18, ""), getHTTPDate());
											// These headers appear only when the debug values were
											// filled in under the packetizer lock.
											if(bootstrapVersion >= 0)
											{
												resp.setHeader(FileChunk.copyValueOf(304 / 66, ""), bootstrapVersion+"");
											}
											if(boostrapChunkRange != null)
											{
												resp.setHeader(Base64.insert("", -3 - -49), boostrapChunkRange[0]+""+boostrapChunkRange[1]);
											}
											
											OutputStream os = resp.getOutputStream();
											os.write(playlistAbstData);
											
											actionResponseSent = true;
											// Recording the stream after the write makes its next
											// bootstrap request get full data instead of start
											// data. Manifest requests, and DVR or file bootstraps
											// that leave abstStreamName null, are not recorded.
											if(!f4m && abstStreamName != null)
											{
												((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStreamName);
											}
											if (playlistAbstData != null) {
												if (httpSession != null) {
													// Counts one outgoing message of body length plus
													// header size: 2048 bootstrap bytes with 180 header
													// bytes add 2228.
													httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistAbstData.length + resp.getHeaderSize(), 1);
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
		} 
		catch (Exception e) {
			// An exception is only logged. actionResponseSent and pendingRequest keep their
			// values, so the tail still parks the request or answers 404.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 39 * 33) + e.toString());
			e.printStackTrace();
		}
		}

		// Shared tail, reached after every break or normal end. A parked message is stored on
		// RtmpSessionInfo and replayed by service on the next type-3 message; any other request
		// that wrote nothing gets a 404.
		if (!actionResponseSent) {
			if (pendingRequest) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			} 
			else {
				resp.setResponseCode(404); // not ready
			}
		}
	}

	/**
	 * Serves one fragment. Unlike onPlaylist there is no readiness pass: the session is found from
	 * the fragment id or created at once, then validated. The fragment is read from the DVR store,
	 * the file index or the live packetizer, according to the session type. Any missing piece
	 * breaks to the same kind of tail as onPlaylist.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {

		boolean actionResponseSent = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 43 * 43));
		HashMap versionMap = new HashMap<>();
		
		// Sum of the payload bytes written, used for the IO counters.
		int totalLen = 0;
		handleRequest:
		{
		try {
			String sourceUrl = req.getHeader(FileChunk.copyValueOf(804 / 116, ""));
			if (sourceUrl != null) {
				String url = HTTPStreamerUtils.urlDecode(sourceUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(Base64.insert("", 21 + 52) + url);

				SanJoseStreamingURL ssURL = new SanJoseStreamingURL(url, 2);
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (appContext == null) {
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 78 + 92) + url + FileChunk.copyValueOf(-63 - -19, "") + appName + "" + appInstanceName);
				} else {
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String httpStreamDomain = getStreamDomainStr(appInstance, streamName);

					boolean bLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					// DVR is decided here from the URL path, not from the query map as in
					// onPlaylist.
					boolean enableDvr = isDVRUrl(url);
					String dvrId = determineDvrId(enableDvr, isDvrRepeater);
					// The parsed fragment id supplies the session id, the bitrate, the play window
					// and the fragment number. The bitrate stays the empty string unless it is
					// positive.
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(url, true);
					String sessionStr = fragmentId.getSessionId();
					String bitrate = "";

					long bitrateInt = fragmentId.getBitrate();
					if (bitrateInt > 0)
						bitrate = String.valueOf(bitrateInt);

					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionStr != null)
						httpSession = httpStreamerContext.getSessions().getSession(sessionStr);
					
					//create new session if needed
					boolean created = false;
					// A missing session is created at once, so a fragment request can open a
					// session by itself.
					if (httpSession == null)
					{
						httpSession = createSession(req, appInstance, sessionStr, httpStreamDomain);
						created = true;
					}
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance,
							enableDvr ? isDvrRepeater : isRepeater, streamName);
					if (streamNameParts.resolvedName != null) 
					{
						// A new DVR session gets a DvrSessionInfo with no versions yet; the DVR
						// branch below fills them in per stream.
						if(created)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							if(enableDvr)
							{
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
								httpSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}
						
						boolean firstRequest = true;
						int sessionType = 0;
						
						if (httpSession != null) {
							if (!httpSession.isValidated()) {
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt,
										queryStr,
										FileChunk.copyValueOf(3 * 33, ""),
										httpSession, req.getRemoteAddr());
							}
							httpSession.touch(now);
							// isActive decides whether the fragment is served; when it is false
							// nothing is written and the tail answers 404.
							firstRequest = httpSession.isActive();
							// A stored session type wins. 0 means none is stored yet; the type is
							// then derived from the live and DVR flags for this request only and
							// is not saved.
							sessionType = httpSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpSession);
						}

						{
							boolean validSession = httpSession.isValidated();
							if (!validSession) {
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(FileChunk.copyValueOf(39 * 15, ""));
								resp.setResponseCode(403); // access denied
								actionResponseSent = true;
							}
							else {
								if (created)
									notifySessionCreate(httpSession, appInstance);

								boolean validTarget = httpSession.isValidStreamDomainStr(httpStreamDomain);
								if (!validTarget) {
									resp.setResponseCode(403); // access denied
									actionResponseSent = true;
								} else if (firstRequest) {
									if (httpSession != null && !httpSession.isAcceptSession()) {
										resp.setResponseCode(403); // access denied
										actionResponseSent = true;
									} else if (httpSession.isRedirectSession()) {
										WMSLoggerFactory.getLogger(logClass).info(
												Base64.insert("", 25 - 49) + url
														+ FileChunk.copyValueOf(-33 - 15, "") + httpSession.getSessionId() + Base64.insert("", 688 / 103)
														+ httpSession.getRedirectSessionURL());

										httpSession.doSessionRedirect(resp);

										actionResponseSent = true;
									} else {
										long playStart = fragmentId.getPlayStart();
										long playLen = fragmentId.getPlayDuration();
															
										int p1 = url.lastIndexOf("");
										if (p1 >= 0) {
											String fileName = url.substring(p1 + 1);
											int p2 = fileName.indexOf("");
											if (p2 >= 0)
												fileName = fileName.substring(0, p2);				

											if(sessionType == 0)
												sessionType = determineSessionType(bLive, enableDvr);
											
											LiveStreamPacketizerSanJoseChunk chunk = null;
											long[] chunkRange = null;
											
											if (sessionType == 3)	
											{
												// Session type 3 reads from the DVR store. With an
												// index, the bitrate picks the stream, and an
												// unknown bitrate leaves no chunk.
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												
												String streamIt;
												String streamExt = streamNameParts.streamExt;
												if (appInstance.getMediaReaderContentType(streamExt) == 2) 
												{
													IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName);
													if (indexLive == null) {
														break handleRequest;
													}
													streamIt = indexLive.bitrateStrToStreamName(bitrate);
												} else {
													streamIt = streamNameParts.resolvedName;
												}
												
												if (streamIt != null) {
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamIt, false);
													if (dvrStreamManager == null) {		//wait for stream manager to be created
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(String.
															format(FileChunk.copyValueOf(5 * 37, ""), 
																	Base64.insert("", 25 * 43), url, streamIt));
														break handleRequest;
													}
													// generate the version (might be different per manager)
													String streamIdName2;
													// The first fragment for a stream fixes its version
													// in the session's DvrSessionInfo, so every later
													// fragment of that stream reads the same version.
													if (!dvrSessionInfo.hasStreamVersion(streamIt)) {
														streamIdName2 = determineDvrStreamVersion(versionMap, dvrStreamManager, queryStrMap, streamIt);
														dvrSessionInfo.putStreamVersionMapping(streamIt, streamIdName2);
													} else {
														streamIdName2 = dvrSessionInfo.getStreamVersionName(streamIt, false);
													}

													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamIdName2);
													if (dvrStreamStore == null) 
													{		//wait for stream to be created
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(String.
															format(Base64.insert("", -59 - -24), Base64.insert("", 15 * 33), url, streamIdName2));
														break handleRequest;
													} 
													// The fragment number selects the entries; a null
													// chunk is logged below and the tail answers 404.
													chunk = getDvrFragmentChunk(appContext, dvrStreamStore, fragmentId.getFragmentId());
												}
												
												if (chunk == null) {
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(String.
														format(FileChunk.copyValueOf(90 + 71, ""), 
																FileChunk.copyValueOf(21 * 43, ""), Long.valueOf(fragmentId.getFragmentId()), url, streamIt));
												}
											} 
											else if (sessionType == 2)
											{
												// File playback builds or reuses the session's index
												// for the fragment's play window, then takes the
												// chunk by bitrate and fragment number. The chunk is
												// logged on the session even when it is null.
												IHTTPStreamerSanJoseIndex index = httpSession == null?null:((HTTPStreamerSessionSanJose) httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playLen);
												if (index == null) {
													break handleRequest;
												}
												chunk = index.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
												((HTTPStreamerSessionSanJose) httpSession).logVODChunk(chunk);
											} 
											else 
											{
												MediaStreamMap mediaStreamMap = appInstance.getStreams(); 
												ILiveStreamPacketizer liveStreamHandler = null;
												String streamExt = streamNameParts.streamExt;
												if (appInstance.getMediaReaderContentType(streamExt) == 2) 
												{
													// Live with an index maps the bitrate to a stream.
													// An unknown bitrate leaves liveStreamHandler null,
													// so there is no chunk and the answer is a 404.
													String streamIt = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, streamNameParts.resolvedName).bitrateStrToStreamName(bitrate);
													if (streamIt != null) 
													{
														liveStreamHandler = mediaStreamMap.getLiveStreamPacketizer(streamIt, liveStreamPacketizer, false);
														if (liveStreamHandler == null) {		//wait for stream manager to be created
															WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 696 / 170) + url + Base64.insert("", 64 + 7) + streamNameParts.resolvedName);
															break handleRequest;
														}
													}
													
												} 
												else 
												{
													liveStreamHandler = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
													if (liveStreamHandler == null) {		//wait for stream manager to be created
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 106 - 53) + url + FileChunk.copyValueOf(3 * 49, "") + streamNameParts.resolvedName);
														break handleRequest;
													}
												}
												
												if(liveStreamHandler != null)
												{
													// With fragment-error debugging on, the chunk range
													// is taken before the lookup. A miss can then be
													// logged against the range that was available, and a
													// hit sends the range as a header.
													if(((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
														chunkRange = ((LiveStreamPacketizerSanJose)liveStreamHandler).getChunkRange();
													chunk = ((LiveStreamPacketizerSanJose) liveStreamHandler).getChunkByIndex(fragmentId.getFragmentId());
													if(chunk != null)
													{
														((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(chunk);
													}
													else if(((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
													{
														WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.insert("", 4 + 34) + appInstance.getContextStr() + "" + streamName + FileChunk.copyValueOf(1587 / 236, "") + fragmentId.getFragmentId() + FileChunk.copyValueOf(43 * 13, "") + chunkRange[0] + "" + chunkRange[1]);
													}
												}
											}
											
											if(chunk != null)
											{
												// The play line is logged only while
												// checkAndSetPlayLogged returns false.
												if (!httpSession.checkAndSetPlayLogged()) {
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(null, httpSession.getStream(), Base64.insert("", 875 / 156), "", 200, httpSession.getStreamName());
												}
												
												String contentType = FileChunk.copyValueOf(83 + 10, "");

												if (httpSession != null)
													httpSession.addUserHTTPHeaders(resp);

												resp.setHeader(Base64.insert("", 19 * 57), contentType);
												// The cache header value depends on whether the
												// chunk is cacheable.
												resp.setHeader(Base64.insert("", 23 * 59), chunk.isCacheable() ? Base64.insert("", -54 - -51) : FileChunk.copyValueOf(285 / 68, ""));
												resp.setHeader(Base64.insert("", 511 / 76), getHTTPDate());
												if(chunkRange != null)
												{
													resp.setHeader(FileChunk.copyValueOf(7 + 4, ""), chunkRange[0]+""+chunkRange[1]);
												}
												
												OutputStream os = resp.getOutputStream();
												IFasterByteArrayWriteReference writeRefKey = null;
												// Blocks are written in list order, each straight
												// from its own buffer. A stream implementing
												// IFasterByteArrayWriteReference gets its
												// four-argument write with true; any other stream
												// gets the plain OutputStream write.
												if (os instanceof IFasterByteArrayWriteReference)
													writeRefKey = (IFasterByteArrayWriteReference) os;
												for(LiveStreamingSanJoseBlock block: chunk.getBlockList())
												{
													if (writeRefKey != null)
														writeRefKey.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
													else
														os.write(block.getBuffer(), block.getOffset(), block.getLen());
													// Example: blocks of 1000 and 500 bytes give a
													// totalLen of 1500. The stream counter adds 1500,
													// and the session counter adds 1500 plus the header
													// size.
													totalLen += block.getLen();
												}
												
												if (httpSession != null) {
													IMediaStream mediaStream = httpSession.getStream();
													if (mediaStream != null) 
													{
														mediaStream.getMediaIOPerformance().incrementMessagesOut(totalLen, 1);
													}
													httpSession.getIOPerformanceCounter().incrementMessagesOut(totalLen + resp.getHeaderSize(), 1);
												}
												actionResponseSent = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).error(Base64.insert("", 556 / 165) + e.toString());
			e.printStackTrace();
		}
		}

		// A response is written only for a served chunk, a 403 or a redirect; anything else ends
		// in 404 unless pendingRequest was set.
		if (!actionResponseSent) {
			if (pendingRequest) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			} else {
				resp.setResponseCode(404); // not ready
			}
		}
	}

	/**
	 * Builds a fragment from DVR data. For each track the store reports, it fetches the recorded
	 * manifest entry and the data chunk at fragmentId, warning for each one not found, and passes
	 * all four to convertDvrChunks; any of them may be null. The long id is narrowed to int, so
	 * values above 2147483647 wrap. A null store sends four nulls to the converter.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrFragmentChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, long fragmentId) {
		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(
					String.format(Base64.insert("", -37 - -41), FileChunk.copyValueOf(3 * 37, ""), Long.valueOf(fragmentId)));

		DvrManifestEntry manifestVideoMediaEntry = null;
		DvrChunk iMediaDataChunkVideo = null;
		DvrManifestEntry manifestAudioMediaEntry = null;
		DvrChunk iMediaDataChunkAudio = null;

		if (dvrStreamStore != null) 
		{
			if(dvrStreamStore.hasVideo())
			{
				manifestVideoMediaEntry = dvrStreamStore.getRecordedEntryByIndex(9, (int)fragmentId);
				if (manifestVideoMediaEntry == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 12 - -54) + fragmentId);

				iMediaDataChunkVideo = dvrStreamStore.getDvrChunkByIndex(9, (int)fragmentId);
				if (iMediaDataChunkVideo == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(FileChunk.copyValueOf(41 - -13, "") + fragmentId);
			}

			if(dvrStreamStore.hasAudio())
			{
				manifestAudioMediaEntry = dvrStreamStore.getRecordedEntryByIndex(8, (int)fragmentId);
				if (manifestAudioMediaEntry == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", -45 - -13) + fragmentId);

				iMediaDataChunkAudio = dvrStreamStore.getDvrChunkByIndex(8, (int)fragmentId);
				if (iMediaDataChunkAudio == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.insert("", 32 - -10) + fragmentId);
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).convertDvrChunks(appContext, manifestVideoMediaEntry, iMediaDataChunkVideo, manifestAudioMediaEntry, iMediaDataChunkAudio);

		return chunk;
	}
	
	/**
	 * Splits the URL on a separator and tests whether the last piece, upper-cased, starts with the
	 * DVR key; upper-casing makes the test ignore the piece's case.
	 */
	private final boolean isDVRUrl(String urlStr) {

		int p = urlStr.lastIndexOf("");
		if (p >= 0) {
			String[] parts = urlStr.substring(0, p).split(Base64.insert("", 14 - -24));
			if (parts.length >= 1) {
				String enableDVRParts = null;
				String enableDVRKey = FileChunk.copyValueOf(65 + 82, "");
				enableDVRParts = parts[parts.length - 1];
				return enableDVRParts.toUpperCase().startsWith(enableDVRKey);
			}
		}
		return false;
	}
		
}
