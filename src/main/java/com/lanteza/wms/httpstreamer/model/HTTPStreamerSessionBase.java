/*
 * Holds the state of one HTTP streaming client session: the details taken from the request, the
 * bound media stream, timeout and activity flags, per-session caches and redirect settings. Most
 * mutable flags are read and written under the shared lock object, while the stream-name-parts map
 * and the stream domain set are guarded by their own monitors. A session is filled by
 * extractHTTPRequestInfo, refreshed with touch on each request and polled with isTimeout. It is
 * ended with shutdown, which calls the adapter, releases repeater stream locks, writes any pending
 * play log entry and detaches the stream. updateLoggingValues and clearLoggingValues bracket log
 * calls by publishing and then removing global log values, and doSessionRedirect writes the
 * redirect fields to a response.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formatter in the GMT time zone with the default locale, used only by getHTTPDate;
	 * commons-lang FastDateFormat instances can be shared across threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.copyValueOf(17 * 9, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Guarded by lock; it can be changed only through setValidated, which is protected, so only
	 * subclasses or this package set it.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the nowTime values passed to isTimeout, so it uses the same
	 * unit as those values; it has no effect unless timeoutSession is true.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * A value of -1 means touch has never been called; isTimeout then measures from firstCheck,
	 * whose -1 means isTimeout has not been called yet.
	 */
	protected long lastRequest = -1;
	protected long firstCheck = -1;
	/**
	 * Shared monitor for the flags, timeout values, user headers and file info cache; subclasses
	 * and callers can get it through getLock.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Two independent snapshots of the stream's I/O counter, so addIOPerformance and
	 * addIOPerformance2 can each accumulate deltas for a different target without disturbing each
	 * other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself rather than on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Extra headers to send back; guarded by lock and copied onto responses by addUserHTTPHeaders.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	/**
	 * Filled from the request by extractHTTPRequestInfo and read without locking.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by synchronizing on the set itself; entries are usually built by getStreamDomainStr.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0; 
	/**
	 * -1 until a duration is set through setPlayDuration.
	 */
	protected long playDuration = -1;

	// defaults
	protected boolean redirectSession = false;
	/**
	 * Used by doSessionRedirect unless replaced through setRedirectSessionCode or the two-argument
	 * redirectSession.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins the virtual host name, the application context string and the stream name; it uses
		// the appInstance argument, not the session's field.
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	public void lockRepeaterStreams(List<String> streamNames, String streamName, String ipAddress, String userAgent)
	{
		// Passes the session's own appInstance field, so that field must be set before locking;
		// releaseRepeaterStreamLock undoes this during shutdown.
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, streamName, ipAddress, userAgent);
	}
	
	private final void releaseRepeaterStreamLock()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void touch(long nowTime)
	{
		synchronized (lock)
		{
			lastRequest = nowTime;
		}
	}

	/**
	 * Returns true only when timeoutSession is set and the idle time strictly exceeds
	 * sessionTimeout. For example, with a timeout of 20000 and lastRequest 1000, nowTime 21000 is
	 * not a timeout but 21001 is. Without any touch, the first call records firstCheck and so
	 * never times out.
	 */
	public boolean isTimeout(long nowTime)
	{
		boolean isTimeout = false;
		synchronized (lock)
		{
			// The first call records its time even when timeoutSession is false, so a later switch
			// to timeout mode measures from this earlier point.
			if (firstCheck == -1)
				firstCheck = nowTime;

			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (nowTime - lastRequest > sessionTimeout)
						isTimeout = true;
				}
				else
				{
					if (nowTime - firstCheck > sessionTimeout)
						isTimeout = true;
				}
			}
		}
		return isTimeout;
	}

	public void setActive(boolean active)
	{
		synchronized (lock)
		{
			this.isActive = active;
		}
	}

	public boolean isActive()
	{
		boolean isActive = false;
		synchronized (lock)
		{
			isActive = this.isActive;
		}
		return isActive;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Has an effect only on VHostWorkerThread threads; on any other thread the application
		// instance is not recorded.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	public void shutdown()
	{
		IApplicationInstance appInstance = null;
		MediaStreamMap streamsContainer = null;
		IMediaStream stream;
		 
		synchronized (lock)
		{
			// Reads the stream once under lock and works on the local copy, so a concurrent
			// setStream cannot change which stream this shutdown closes.
			stream = this.stream;
		}
		
		if (stream != null)
		{
			streamsContainer = stream.getStreams();
			// This local appInstance comes from the stream's container and hides the session's
			// field for the rest of this method.
			appInstance = streamsContainer.getAppInstance();
			setThreadContext(appInstance);
		}
		
		// The adapter is told before the repeater locks are released and before the stream is
		// closed.
		if (httpStreamerAdapter != null)
			httpStreamerAdapter.shutdownSession(this);
			
		releaseRepeaterStreamLock();

		// The play entry is written only when a stream exists and play was marked as logged.
		// Logging values are published for the single info call and then cleared. Resetting the
		// flag stops a second shutdown from logging again.
		if (stream != null && isPlayLogged())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, FileChunk.copyValueOf(866 / 233, ""), "", 200, stream.getName());
			clearLoggingValues();
			setPlayLogged(false);
		}

		// After this block isActive reports false and getStream returns null, even though the
		// stream is closed only afterwards.
		synchronized (lock)
		{
			isActive = false;
			this.stream = null;
		}
		
		if (stream != null)
		{
			// Closes the stream and removes the session from the container's application instance.
			// It then removes the stream from its container while logging values are published,
			// and finally unlinks the session from the stream.
			stream.close();
			if (appInstance != null)
				appInstance.removeHTTPStreamerSession(this);
			updateLoggingValues();
			streamsContainer.removeStream(stream.getSrc());
			clearLoggingValues();
			stream.setHTTPStreamerSession(null);
		}
		
	}

	// stream info
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean isTimeoutSession = false;
		synchronized (lock)
		{
			isTimeoutSession = timeoutSession;
		}
		return isTimeoutSession;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int sessionTimeout = 0;
		synchronized (lock)
		{
			sessionTimeout = this.sessionTimeout;
		}
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean isAuthenticated = false;
		synchronized (lock)
		{
			isAuthenticated = validated;
		}
		return isAuthenticated;
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Atomic test-and-set under lock: it returns the previous value, so exactly one caller sees
	 * false and takes on writing the play entry, and later callers see true.
	 */
	public boolean checkAndSetPlayLogged()
 	{
		boolean isPlayLogged = false;
		synchronized (lock)
		{
			isPlayLogged = this.isPlayLogged;
			if (isPlayLogged == false)
				this.isPlayLogged = true;
		}
		return isPlayLogged;
	}
	
	public boolean isPlayLogged()
 	{
		boolean isPlayLogged = false;
		synchronized (lock)
		{
			isPlayLogged = this.isPlayLogged;
		}
		return isPlayLogged;
	}
	
	public void setPlayLogged(boolean isPlayLogged)
 	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Takes a cloned snapshot of the stream's media I/O counter and lets addDifference apply the
	 * change since the previous snapshot to the given counter. It then keeps the snapshot as the
	 * new baseline. A clone is stored, so later traffic on the live counter is counted on the next
	 * call and not lost or counted twice. It does nothing while no stream is set.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(streamIOPerformance,totalIOPerformanceLast);
			totalIOPerformanceLast = streamIOPerformance;
		}
	}
	
	/**
	 * Same as addIOPerformance but against its own baseline, so a second target counter can be fed
	 * independently.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(streamIOPerformance,totalIOPerformance2Last);
			totalIOPerformance2Last = streamIOPerformance;
		}
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes session, client, application, URL, stream, file and traffic details as global log
	 * values for the next log call. The session id must be a decimal integer, or parseInt throws
	 * NumberFormatException. appInstance and the virtual host must also be non-null.
	 */
	public void updateLoggingValues()
 	{
 		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(272 / 71, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(59 * 21, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-53 - -22, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 17 * 11), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 46 - 63), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(107 + 91, ""), getVHost().getName());
		
		// The query string is added to the URI only when it is non-empty; the value without it is
		// published alongside.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uri = uri + "" + queryStr;
	
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		else
			referrer.replace("", FileChunk.copyValueOf(-13 - 53, ""));

		// Server address and port from extractHTTPRequestInfo form the base that each published
		// URL value starts with.
		String url = Base64.insert("", 114 - 8) + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 43 + 51),url+uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 5 * 27),url+getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(423 / 68, ""),url+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(11 + 3, ""),url+getUri());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(94 + 84, ""), streamName);
		// With no query string, three keys are removed instead of published, so nothing is left in
		// those slots.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(50 - -11, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(827 / 151, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(520 / 113, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(45 - -1, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-4 - -46, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(2 - -57, ""));
		}
		// This publishes the referrer field directly; a null referrer is passed to
		// putGlobalLogValue as null.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 681 / 113), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 62 - 4), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -63 - -8), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-17 - -44, ""), serverPort);
		
		// File values are published only when putFileInfo has cached an entry for the current
		// stream name.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1037 / 221), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 87 - 41), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 3 * 27), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(77 + 23, ""), new Double(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(51 + 75, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 55 - 41), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time divided by 1000.0, so for example 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -22 - -30), new Double(elapsedTime.getTime()/1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 3 - -25), new Long(streamPosition));
 	}
 	
 	/**
 	 * Removes the global log values after each log call; shutdown calls it after each use of
 	 * updateLoggingValues.
 	 */
 	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-3 - 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 774 / 234));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 730 / 105));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(20 - 8, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 40 + 115));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(21 - 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 354 / 91));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(8 - -19, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 792 / 154));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 5 * 33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 20 - 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 63 * 17));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(29 - 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 245 / 78));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-62 + 77, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(12 - 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 481 / 122));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 19 * 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 169 / 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 120 - 50));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(37 + 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(294 / 63, ""));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 103 + 114));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 116 - 15));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(610 / 123, ""));
 	}
 	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}	
	
	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}	

 	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Copies the referrer, host and port, target page and query string, user agent, cookie and
	 * client address from the request, then merges all request headers into httpHeaders.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		// set ip and referrer
		setReferrer(req.getHeader(FileChunk.copyValueOf(33 * 45, "")));
		String host = req.getHeader(Base64.insert("", 39 - 17));
		// The request's server port is the default, used when the host header has no port part or
		// it fails to parse.
		int port = req.getServerPort();
		if (host != null)
		{
			int p = host.indexOf("");
			if (p >= 0)
			{
				try
				{
					// A port that fails to parse is ignored, but the host is still cut at the
					// separator, so the host loses its suffix while the port stays the default.
					port = Integer.parseInt(host.substring(p + 1));
				}
				catch(Exception e) {}
				host = host.substring(0, p);
			}
		}
		setServerIp(host);
		setServerPort(port);

		String targetPage = req.getHeader(FileChunk.copyValueOf(58 + 38, ""));
		String queryStr = null;
		if (targetPage != null)
		{
			// The target is URL-decoded before it is split, so the stored query string is already
			// decoded.
			targetPage = HTTPStreamerUtils.urlDecode(targetPage);
			
			int q = targetPage.indexOf("");
			// The split happens only when the separator is after index 0; at index 0 the whole
			// value stays the URI and queryStr remains null.
			if (q > 0)
			{
				queryStr = targetPage.substring(q + 1);
				targetPage = targetPage.substring(0, q);
			}
		}
		
		setUri(targetPage);
		setQueryStr(queryStr);
				
		setUserAgent(req.getHeader(FileChunk.copyValueOf(858 / 131, "")));
		setCookieStr(req.getHeader(Base64.insert("", -2 - 37)));
		setIpAddress(req.getRemoteAddr());
		
		// putAll replaces existing names but never removes any, so repeated calls accumulate
		// headers from every request seen.
		httpHeaders.putAll(req.getHeaderMap());
	}
	
 	// ---------- http user headers --------
 	public void addUserHTTPHeaders(IHTTPResponse resp)
 	{
 		// Held under lock so that setUserHTTPHeader cannot change the map during the iteration;
 		// each stored header goes onto the response through setHeader.
 		synchronized (lock)
 		{
	 		if (userHTTPHeaders.size() > 0)
	 		{
	 			Set<String> headerNameSet = userHTTPHeaders.keySet();
	 			
	 			for(String headerName : headerNameSet)
	 			{
	 				String headerValue = userHTTPHeaders.get(headerName);
	 				resp.setHeader(headerName, headerValue);
	 			}
	 		}
	 	}
 	}
 	
 	public void setUserHTTPHeader(String name, String value)
 	{
 		synchronized (lock)
 		{
 			userHTTPHeaders.put(name, value);
 		}
 	}
 	
 	/**
 	 * Returns a copy made under lock, so callers can iterate it freely and their changes do not
 	 * reach the session.
 	 */
 	public Map<String, String> getUserHTTPHeaders()
 	{
 		Map<String, String> newMap = null;
	 	synchronized (lock)
	 	{
	 		newMap = new HashMap<String, String>();
	 		newMap.putAll(userHTTPHeaders);
	 	}
 		return newMap;
 	}
 	
 	// ---------- http headers --------
 	
 	/**
	 * Returns a copy of the map of all http headers.
	 */

 	public Map<String, String> getHTTPHeaderMap()
 	{
 		// Copied without taking lock.
 		Map<String, String> newMap = null;
 		newMap = new HashMap<String, String>();
 		newMap.putAll(httpHeaders);
 		return newMap;
 	}
 	
	/**
	 * Returns the http header value for the given name.
	 */

 	public String getHTTPHeader(String name)
 	{
 		return httpHeaders.get(name);
 	}	
 	
	/**
	 * Returns an int http header value for the given name, or 0 if it is missing or not a number.
	 */

 	public int getHTTPIntHeader(String name)
 	{
 		int value = 0;
 		try
 		{
 			// Unlike getHTTPHeader, the name is lowercased first, so only lowercase stored keys
 			// match. A null name throws inside the try and also yields 0.
 			String valueStr = httpHeaders.get(name.toLowerCase());
 			if (valueStr == null)
 				return value;
 			value = Integer.parseInt(valueStr);
 		}
 		catch(Exception e) {}
 		return value;
 	}	
 	
	/**
	 * Returns a Set of all http header names.
	 */

 	public Set<String> getHTTPHeaderNames()
 	{
 		// A snapshot copy, so later header changes are not reflected in it.
 		Set<String> headerNameSet = new HashSet<String>();
 		headerNameSet.addAll(httpHeaders.keySet());
 		return headerNameSet; 		
 	}
 	
 	// ---------- stream name parts cache --------
 	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
 	{
 		HTTPStreamerStreamNameParts httpStreamNameParts = null;
		// Synchronizes on the map, not on lock, so it does not contend with the flag accessors.
		synchronized (streamNamePartMap)
		{
			httpStreamNameParts = streamNamePartMap.get(streamName);
		}
 		return httpStreamNameParts;
 	}
 	

 	public boolean containsStreamNameParts(String streamName)
 	{
 		boolean hasKey;
		synchronized (streamNamePartMap)
		{
			hasKey = streamNamePartMap.containsKey(streamName);
		}
 		return hasKey;
 	}


 	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
 	{
		synchronized (streamNamePartMap)
		{
			// Replaces any entry already stored for the name; HashMap accepts null values, so
			// containsStreamNameParts can be true while getStreamNameParts returns null.
			streamNamePartMap.put(streamName, streamNameParts);
		}
 	}
 	
 	// ---------- extra info --------
 	public long getStreamPosition()
	{
		return streamPosition;
	}
 	
 	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
 	
 	public IOPerformanceCounter getIOPerformanceCounter()
 	{
 		return ioPerformanceCounter;
 	}
 	 	
 	// ---------- file info cache --------
 	public HTTPStreamerFileInfo getFileInfo(String streamName)
 	{
 		HTTPStreamerFileInfo httpStreamerFileInfo = null;
		// The file info cache is guarded by lock, unlike the stream-name-parts cache.
		synchronized (lock)
		{
			httpStreamerFileInfo = fileInfoMap.get(streamName);
		}
		return httpStreamerFileInfo;
 	}
 	
 	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
 	{
		synchronized (lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
 	}
 	
 	public boolean isFileInfo(String streamName)
 	{
 		boolean hasFileInfo = false;
		synchronized (lock)
		{
			hasFileInfo = fileInfoMap.containsKey(streamName);
		}
 		return hasFileInfo;
 	}
 	
 	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	// ---------- validStreamDomainStr --------
	public boolean isValidStreamDomainStr(String streamNameDomain)
	{
		// Performs the same membership test as containsStreamDomainStr.
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamNameDomain);
		}
	}
	
	public String validStreamDomainToString()
	{
		List<String> streamNameDomainStrList = new ArrayList<String>();
		// Copies the set under its monitor and builds the string outside it. Entries come in
		// HashSet order with the separator only between them, and an empty set gives an empty
		// string.
		synchronized (streamDomainStrSet)
		{
			streamNameDomainStrList.addAll(streamDomainStrSet);
		}

		String liveStreamNameDomainStr = "";
		for(String streamNameDomainStr : streamNameDomainStrList)
		{
			if (liveStreamNameDomainStr.length() > 0)
				liveStreamNameDomainStr += "";
			liveStreamNameDomainStr += streamNameDomainStr;
		}
		
		return liveStreamNameDomainStr;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		boolean found = false;
		synchronized (streamDomainStrSet)
		{
			found = streamDomainStrSet.contains(streamDomainStr);
		}
		return found;
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public void addStreamDomainStrs(List<String> streamNameList)
	{
		synchronized (streamDomainStrSet)
		{
			for(String streamName : streamNameList)
			{
				// Builds each entry from the session's appInstance field, which must be set first;
				// the monitor is held for the whole list, so readers see all names added or none.
				String streamNameDomain = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamNameDomain);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	private DvrSessionInfo dvrSessionInfo;
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Sets the flag and URL but keeps the current code, which is 302 unless it was changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getHTTPDate()
	{
		// Current time formatted in GMT with a fixed suffix appended; doSessionRedirect uses it
		// for the date header.
		String httpDateTime = fastDateFormat.format(new Date()) + Base64.insert("", -64 - 58);
		return httpDateTime;
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Writes the redirect URL header and the content type header, each only when non-null, then
	 * the user headers, the date header and the response code. The body is written last and only
	 * when one is set.
	 */
	public void doSessionRedirect(IHTTPResponse resp)
	{
		try
		{
			String redirectUrl = getRedirectSessionURL();
			if (redirectUrl != null)
				resp.setHeader(Base64.insert("", 1099 / 167), redirectUrl);

			String redirectSessionContentType = getRedirectSessionContentType();
			if (redirectSessionContentType != null)
				resp.setHeader(Base64.insert("", 18 - 56), redirectSessionContentType);

			// User headers are applied after the redirect headers and before the date header and
			// response code.
			addUserHTTPHeaders(resp);
			
			resp.setHeader(Base64.insert("", 54 - 16), getHTTPDate());
			resp.setResponseCode(getRedirectSessionCode());
			
			if (redirectSessionBody != null)
			{
				resp.getOutputStream().write(redirectSessionBody);
			}
		}
		catch(Exception e)
		{
			// Any failure, including a failed body write, is logged as an error and not rethrown;
			// headers already set on the response remain.
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 36 + 83) + e.toString());
		}
	}
	
}
