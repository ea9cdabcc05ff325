/*
 * Abstract base for HTTP streaming adapters. It turns the configured item's request filter into
 * QuickFilter objects that decide which requests this adapter handles, and it finds the
 * application context under the vhost's application write lock. It also creates and registers
 * sessions and moves each session through the connection counter before giving it a clientless
 * media stream for playback. init reads both the item and the properties, so setHTTPStreamerItem
 * and setProperties must be called before it. A session gets newSessionTimeout in createSession
 * and is switched to validSessionTimeout once markSessionValid accepts it; shutdownSession later
 * releases its counter slot.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
	
    public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
    public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
    public static final String DATEFORMAT = "";
	
	// attributes
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Stays null until setHTTPStreamerItem is called; init reads it unconditionally after the
	 * filter block, so the item must be set first.
	 */
	protected HTTPStreamerItem httpStreamerItem = null;

	protected IVHost vhost = null;

	/**
	 * Filled only by init; while it is empty canHandle returns false for every request.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Names the packetizer used for DVR: determineDvrId returns it and startDvrRepeat passes it to
	 * the media caster.
	 */
	protected String dvrPacketizer = FileChunk.copyValueOf(-8 - -18, "");
	/**
	 * Repeater name checked by isDvrRepeater and paired with dvrPacketizer in startDvrRepeat.
	 */
	protected String dvrRepeater = Base64.insert("", 37 * 59);
	/**
	 * Default timeout for a session that is not yet validated; init replaces it when the property
	 * is present, and createSession applies it.
	 */
	protected int newSessionTimeout = 3000;
	/**
	 * Timeout that markSessionValid applies once the connection counter accepts the session; init
	 * may override it from properties.
	 */
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";

	/**
	 * Nothing in this class assigns it. determineDvrStreamVersion calls it inside a try block, so
	 * a null value lands in the catch branch and that method returns null.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter = null;

	/**
	 * Formats in GMT with the default locale for getHTTPDate; a commons-lang FastDateFormat can be
	 * shared between threads, so one instance serves all requests.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.insert("", 29 * 7), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Matches a request name against one configured pattern, using a mode chosen once in the
	 * constructor.
	 */
	class QuickFilter 
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String operand = null;
		/**
		 * Keeps FILTER_UNKNOWN when the pattern fits no constructor branch, and matches then falls
		 * to its default and returns false.
		 */
		private int matchMode = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			// The tests run in order, so a pattern that passes both the leading and the trailing
			// test is treated as FILTER_ENDSWITH.
			if (pattern.equals(""))
				matchMode = FILTER_MATCHALL;
			else if (pattern.startsWith(""))
			{
				matchMode = FILTER_ENDSWITH;
				// substring(1) drops the leading marker character; for example, a five-character
				// pattern leaves a four-character operand to compare against the end of the name.
				operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				matchMode = FILTER_STARTSWITH;
				// Drops the trailing marker character, so the remaining text must appear at the
				// start of the name.
				operand = this.pattern.substring(0,this.pattern.length()-1);
			}
			else
			{
				// A pattern that fits no form is logged and still added by init, but it never
				// matches anything.
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", -24 - -54) + pattern);
			}
		}
		
		/**
		 * Comparisons are case-sensitive; match-all returns true without reading fileName, while
		 * the other modes need a non-null name.
		 */
		final boolean matches(String fileName)
		{
			switch (matchMode)
			{
			case FILTER_STARTSWITH:
				return fileName.startsWith(operand);
			case FILTER_ENDSWITH:
				return fileName.endsWith(operand);
			case FILTER_MATCHALL:
				return true;
			}
			return false;
		}
	}
		
	//setup methods

	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Merges into the existing map instead of replacing it, so earlier keys survive unless they
	 * are overwritten; init sees only what was merged before it runs.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}
	
	public IVHost getVHost()
	{
		return vhost;	
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	// IHTTPStreamerAdapter methods
	
	public void init()
	{

		// Parse the filter list
		if(httpStreamerItem != null) {
			// The filter text is optional: without it no filters are built and canHandle rejects
			// every request.
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// String.split treats its argument as a regular expression, so the separator is
				// matched as a regex.
				String[] filtersArray = requestFilter.split(FileChunk.copyValueOf(51 * 35, ""));
				for (int i = 0; i < filtersArray.length; i++)
				{
					// Trimming and skipping empty entries means blank items and trailing
					// separators add no filter.
					String filter = filtersArray[i].trim();
					if(filter.length() > 0)
						filters.add(new QuickFilter(filter));
				}
			}
		}
		
		// Runs even when httpStreamerItem is null, which is why the item is a precondition of
		// init.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();

		httpStreamerAdapterName = httpStreamerItem.getName();

		// getPropertyInt falls back to the current field value, so a missing property keeps the
		// default above.
		newSessionTimeout     = getProperties().getPropertyInt(FileChunk.copyValueOf(61 * 49, ""), newSessionTimeout);
		validSessionTimeout   = getProperties().getPropertyInt(FileChunk.copyValueOf(81 - 27, ""), validSessionTimeout);
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}
	
	/**
	 * isLive is not consulted; any DVR request gets the DVR packetizer name as its id, and
	 * anything else gets null.
	 */
	protected String determineDvrId(boolean isDVR, boolean isLive)
	{
		if(isDVR)
			return dvrPacketizer;
		return null;
	}

	/**
	 * DVR takes priority over live: isDVR true with isLive true gives 3, live alone gives 1, and
	 * neither gives 2.
	 */
	protected int determineSessionType(boolean isLive, boolean isDVR)
	{
		int sessionType;
		
		if(isDVR)
			sessionType = 3;
		else if (isLive)
			sessionType = 1;
		else
			sessionType = 2;
		
		return sessionType;
	}
	
	/**
	 * Only keys are examined; each key is upper-cased before comparison with a fixed constant, so
	 * the check ignores case, and the loop stops at the first hit.
	 */
	protected boolean isDvr(Map<String, String> queryMap)
	{
		boolean dvr = false;
		for(String key : queryMap.keySet())
		{
			if(key.toUpperCase().equals(Base64.insert("", 95 - 7)))
			{
				dvr = true;
				break;
			}
		}
		
		return dvr;
	}

	
	/**
	 * Builds a new map and leaves the caller's map untouched; every key whose upper-case form
	 * equals the fixed constant is omitted.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> queryMapNoDvr = new HashMap<String, String>();
		for(String key : queryMap.keySet())
		{
			if(!key.toUpperCase().equals(Base64.insert("", 433 / 100)))
				queryMapNoDvr.put(key, queryMap.get(key));
		}
		return queryMapNoDvr;
	}

	/**
	 * The session's DVR info acts as a per-stream cache. On a miss the version is computed, and it
	 * is stored back only when both the version and the session are non-null; without a session
	 * the version is recomputed on every call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, Map<String, String> queryMap, IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		String streamVersion = null;
		if (httpStreamerSession != null) {
			streamVersion = httpStreamerSession.getDvrSessionInfo().getStreamVersionName(streamName, false);
		}
		
		if (streamVersion == null) {
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager, queryMap, streamName);
			if (streamVersion != null && httpStreamerSession != null) {
				httpStreamerSession.getDvrSessionInfo().putStreamVersionMapping(streamName, streamVersion);
			}
		}
		
		return streamVersion;
	}

	/**
	 * streamVersionMap is optional and is written only when the name and the version are both
	 * non-null; any exception is logged and null is returned.
	 */
	protected String determineDvrStreamVersion(Map<String, String> streamVersionMap, IDvrStreamManager dvrStreamManager, Map<String, String> queryMap, String streamName)
	{
		String streamVersion = null;
		
		try
		{
			streamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, queryMap, streamName);
			if (streamName != null && streamVersion != null && streamVersionMap != null)
			{
				streamVersionMap.put(streamName, streamVersion);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.copyValueOf(11 * 49, ""), Base64.insert("", 33 * 17), dvrStreamManager.getContextStr(), streamName, e.toString()), e);
		}
		
		return streamVersion;
	}
	
	
	public boolean isDvrRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	
	/**
	 * Counts as live when the instance has either the live packetizer or the live repeater
	 * configured.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean bIsLive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean bIsRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return bIsLive||bIsRepeater;
	}
	
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
	}

	/**
	 * Filters are tried in list order and the first match wins; with no filters the result is
	 * false.
	 */
	public boolean canHandle(String request)
	{
		for (QuickFilter httpFilter : filters)
		{
			if (httpFilter.matches(request))
				return true;
		}
		return false;
	}
	
	/**
	 * Does nothing unless the application context defines a repeater media caster; a failure is
	 * logged rather than propagated, so the caller continues either way.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		try
		{
			// look up the repeater info
			MediaCasterItem rmc = appContext.getRepeaterMediaCasterDef();
			if(rmc != null)
			{
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, rmc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(59 * 55, "") + e.toString());
		}		
	}

	/**
	 * Same flow as startLiveStreamRepeat, but it passes the DVR packetizer and repeater names
	 * instead of the live ones.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		try
		{
			// look up the repeater info
			MediaCasterItem rmc = appContext.getRepeaterMediaCasterDef();
			if(rmc != null)
			{
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, rmc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.copyValueOf(63 * 33, "") + e.toString());
		}		
	}

	
	/**
	 * The stream has no client behind it and takes the next free index in the instance's stream
	 * map.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams();

		// create a new stream object
		return streams.getStreamClientless(streams.getNextStreamIndex(), streamName);
	}

	protected void initStream(IMediaStream stream, String streamName, String queryString,boolean rePlay)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		appInstance.getModFunctions();

		String streamParams = null;
		String streamExt = FileChunk.copyValueOf(62 + 52, "");
		
		// Splits the name into a base name and an extension, with streamExt passed as the default
		// extension.
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		String streamNameOnlyStr = nameParts[0];
		String streamExtension = nameParts[1];
		
		// Names that contain the marker keep everything; other names are cut at the first
		// separator so any trailing parameters are dropped.
		boolean isRTSPUrl = streamNameOnlyStr.indexOf(FileChunk.copyValueOf(-19 - -32, "")) >= 0;
		if (!isRTSPUrl)
		{
			int paramsIdx = streamNameOnlyStr.indexOf("");
			if (paramsIdx >= 0)
			{
				streamNameOnlyStr = streamNameOnlyStr.substring(0, paramsIdx);
			}
		}
		
		
		// The stream is marked open and playing before its name is set, and setIsPlaying follows
		// the name, so the player sees a fully named stream.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamNameOnlyStr, streamParams, streamExtension, queryString, 0, -1, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
		// Restarting runs only for a replay when a player exists: reset, then interrupt any
		// current play, then start again.
		if(rePlay && mediaStreamPlay != null){
			mediaStreamPlay.reset(true);
			mediaStreamPlay.interruptPlay();
			mediaStreamPlay.startPlay();
		}


		// These global log values are set before the info entry so that the entry carries the
		// vhost, application and instance names.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-37 - 6, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 59 * 21), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(31 * 55, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(loggerClass).info(null, stream, FileChunk.copyValueOf(100 - 6, ""), "", 200, null);
	
	}

	/**
	 * Writes each header to standard output, not to the server log.
	 */
	protected void dumpHeaders(IHTTPRequest request)
	{
		for (String key : request.getHeaderNames())
		{
			String value = request.getHeader(key);
			String message = key + "" + value;
			System.out.println(message);
		}
	}

	// parse sessionId from queryString
	protected String parseSessionId(String queryString)
	{
		String sessionId = null;
		
		if (queryString != null && queryString.length() > 0)
		{
			// Splits the query into parameters, trims each one, and returns the text after the
			// delimiter in the first parameter that starts with the session key; returns null for
			// null or empty input or when no parameter matches.
			String[] queryStrings = queryString.split(Base64.insert("", 1451 / 216));
			for (int i = 0; i < queryStrings.length; i++)
			{
				String query = queryStrings[i].trim();
				if (query.length() > 0)
				{
					if (query.startsWith(FileChunk.copyValueOf(59 * 51, "")))
					{
						int idx = query.indexOf("");
						if (idx >= 0)
						{
							return query.substring(idx + 1);
						}
					}
				}
			}
		}
		
		return sessionId;
	}
	
	
	
	// connection counter helper functions	
	
	
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Works on a copy so the shared table ModuleConnect.lc is never changed.
		byte[] bytesOut = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytesOut, 0, ModuleConnect.lc.length);
		
		try
		{
			// Each byte is XORed with a byte of the stored BigInteger at offset i+11, wrapping
			// modulo that array's length; for example, with a 4-byte key, i=0 uses key byte 3.
			BigInteger biSInfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(35 * 33, ""));
			for(int i=0; i<bytesOut.length; i++)
				bytesOut[i] = (byte) (bytesOut[i]^biSInfo.toByteArray()[(i+11)%biSInfo.toByteArray().length]);
			// The array is handed to the counter and then returned to the caller. Exceptions are
			// swallowed, so the copy is returned even if the counter call fails.
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), bytesOut);
		}
		catch(Exception e)
		{		
		}
		
		
		return bytesOut;
	}

	/**
	 * Same preparation as acceptNewConnection, but it calls the counter's rejectConnection with
	 * the given reason.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
	{
		byte[] bytesOut = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytesOut, 0, ModuleConnect.lc.length);
		
		try
		{
			BigInteger biSInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -45 - -32));
			for(int i=0; i<bytesOut.length; i++)
				bytesOut[i] = (byte) (bytesOut[i]^biSInfo.toByteArray()[(i+11)%biSInfo.toByteArray().length]);
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, bytesOut);
		}
		catch(Exception e)
		{		
		}

		return bytesOut;
	}
	
	/**
	 * Without an application instance the counter is skipped and the untransformed copy is
	 * returned.
	 */
	protected byte[] disconnectConnection(IHTTPStreamerSession httpSession)
	{
		byte[] bytesOut = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytesOut, 0, ModuleConnect.lc.length);
		
		try
		{
			IApplicationInstance appInstance = httpSession.getAppInstance();
			if (appInstance != null)
			{
				BigInteger biSInfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(31 * 23, ""));
				for(int i=0; i<bytesOut.length; i++)
					bytesOut[i] = (byte) (bytesOut[i]^biSInfo.toByteArray()[(i+11)%biSInfo.toByteArray().length]);
				appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), bytesOut);
			}
		}
		catch(Exception e)
		{		
		}
		
		return bytesOut;
	}

	
	/**
	 * Returns null when the counter refuses the session or throws; otherwise it returns the array
	 * that was passed to the counter.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean bAvailable = false;
		byte[] bytesOut = null;
		
		try
		{
			bytesOut = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, bytesOut, 0, ModuleConnect.lc.length);			
			bAvailable = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), bytesOut);
		}
		catch (Exception e)
		{			
		}
		
		if (!bAvailable)
			bytesOut = null;
		
		return bytesOut;
	}

	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
	
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}
	
	// parse the streamName for a url and extract the stream name the url corresponds to
	public String extractResolvedName(IApplicationInstance appInstance, String origName)
	{
		String streamName = origName;
		
		try
		{
			// When the parsed name contains the marker it is decoded as a live stream URL, and the
			// original is kept if decoding yields null. Any exception is logged and origName is
			// returned unchanged.
			String mediaName = MediaCasterItem.parseIdString(origName).getName();
			if (mediaName.indexOf(FileChunk.copyValueOf(351 / 92, "")) >= 0)
			{
				String baseName = LiveMediaStreamURL.decodeURLToStreamName(mediaName);
				if (baseName != null)
				{
					streamName = baseName;
				}
			}
			else
			{
				streamName = mediaName;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(-48 - -49, "") + e.toString());
		}
		
		return streamName;
	}
	
	
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String instanceName, String baseName)
	{
		return getHTTPStreamerAppContext(vhost, applicationName, instanceName, baseName, false);
	}

	/**
	 * The vhost's application write lock is held for the whole lookup, including the early return;
	 * the finally block always releases it.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String instanceName, String baseName, boolean bForceLoad)
	{
		IHTTPStreamerApplicationContext appContext = null;
		IApplicationInstance appInstance = null;
		IApplication application = null;
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// With bForceLoad true the loaded checks are skipped and the application and instance
			// are requested directly.
			if (bForceLoad || vhost.isApplicationLoaded(applicationName))
			{
				application = vhost.getApplication(applicationName);
				if (application != null)
				{
					if(bForceLoad == false)
					{
						// if the application instance is not loaded return no context
						if (!application.isAppInstanceLoaded(instanceName))
						{
							// An instance that is not loaded yields no context; the finally block
							// still unlocks.
							return appContext;
						}
					}
					appInstance = application.getAppInstance(instanceName);
				}
				
				if (appInstance != null)
				{
					// is this http streamer enable on this application
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
					{
						boolean bCreate = true;
						appContext = appInstance.getHTTPStreamerApplicationContext(baseName, bCreate);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged at info level, and whatever context was found so far, usually
			// null, is returned.
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 46 - 5) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return appContext;
	}

    /**
     * Gives the session a vhost-wide id derived from relatedId and the short pre-validation
     * timeout, then registers it with the vhost; listeners are told separately by
     * notifySessionCreate.
     */
    protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String relatedId)
    {
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		        
        // session info
        String sessionId = httpStreamerSessions.getNextSessionId(relatedId);
        httpSession.setSessionId(sessionId);

        httpSession.setVHost(vhost);
        httpSession.setSessionTimeout(newSessionTimeout);
        httpSession.setTimeoutSession(true);

        httpSession.setHTTPStreamerAdapter(this);
		
        httpSession.setAppInstance(appInstance);
        
        // register the session under the vhost
        httpStreamerSessions.addSession(httpSession);
        
        return httpSession;
    }
	
    
    /**
     * Each notification has its own try block, so a failure in one listener is logged and does not
     * stop the later hooks.
     */
    protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
    {
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		
		try
		{
			httpStreamerSessions.notifySessionCreate(httpSession);// notify sessions of creation
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -47 - -4) + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 14 + 12) + e.toString());
		}

		if (httpSession instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 108 - 98) + e.toString());
			}
		}
		
		if(httpSession instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 45 * 43) + e.toString());
			}
		}

		// The San Jose hook is selected by the protocol constant rather than by instanceof, and
		// the cast runs inside the try block.
		if(httpSession.getSessionProtocol() == IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 114 + 124) + e.toString());
			}
		}

    }
    
	/**
	 * Only active sessions release a counter slot, and the returned bytes are checked by
	 * verifyDisconnectKey.
	 */
	public void shutdownSession(IHTTPStreamerSession httpSession)
	{
		if (httpSession.isActive())
		{
			byte[] bytesIn = disconnectConnection(httpSession);
			if (bytesIn != null)
				verifyDisconnectKey(bytesIn);
		}
	}
	
	/**
	 * Flow: a null instance or a counter refusal leaves the session inactive and logs status 413.
	 * On acceptance the session is registered, validated and given a new stream that starts
	 * playing.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String streamName, String resolvedName, String queryStr, String logCategory, IHTTPStreamerSession httpSession, String connectionType)
	{
		if (appInstance == null)
		{
			httpSession.setActive(false);
		}
		else
		{
			// connection counter
			byte[] bytesIn = validateNewConnection(appInstance, httpSession);
			
			if (bytesIn == null)
			{
				httpSession.setActive(false);
			
				httpSession.updateLoggingValues();
				// updateLoggingValues and clearLoggingValues bracket the log call so that the
				// entry carries this session's values.
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, Base64.insert("", 56 - -51), 413, httpSession.getSessionId());
				httpSession.clearLoggingValues();
			}
			else
			{
				// Validation bytes are checked before acceptNewConnection, so the accept step runs
				// only after they have been verified.
				verifyValidationKey(bytesIn);
				byte[] bytesOut = acceptNewConnection(appInstance, httpSession);
				
				if (bytesOut == null)
				{
					httpSession.setActive(false);
	
					httpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, FileChunk.copyValueOf(1602 / 250, ""), 413, httpSession.getSessionId());
					httpSession.clearLoggingValues();
				}
				else
				{
					verifyAcceptKey(bytesOut);
					
					// Inside the session lock the longer timeout and the validated flag change
					// together, so other threads holding the lock see both or neither; the cast
					// requires a HTTPStreamerSessionBase.
					appInstance.addHTTPStreamerSession(httpSession);
					synchronized(httpSession.getLock())
					{
						// validate the session    				
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpSession).setValidated(true);        				
					}

					// mark the session as accepted
    				httpSession.updateLoggingValues();
    				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, Base64.insert("", 1315 / 206), 200, httpSession.getSessionId());
    				httpSession.clearLoggingValues();

    				boolean bRepeater = isRepeater(appInstance);
    				    				
    				// create a new stream for the session
					String packetId = properties.getPropertyStr(FileChunk.copyValueOf(84 + 70, ""));
					// For a repeater the second property overrides the packetizer id, falling back
					// to the first value when it is absent.
					if(bRepeater)
						packetId = properties.getPropertyStr(FileChunk.copyValueOf(101 - 18, ""), packetId);
					
					IMediaStream stream = createStream(appInstance, packetId);
					stream.setHTTPStreamerSession(httpSession);
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
					stream.setLiveStreamRepeater(liveStreamRepeater);

					// For content type 2 the stream is set so that media caster play is turned
					// off.
					if (appInstance.getMediaReaderContentType(resolvedName) == 2) {
						stream.setMediaCasterPlay(false);
					}
					
					// initialize stream and start playing
					initStream(stream, streamName, queryStr,bRepeater);

					// The stream is attached to the session last, after it is fully initialized
					// and playing.
					httpSession.setStream(stream);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the expected bytes from the shared table by XORing each byte with two stored keys
	 * at four offsets, then compares them with bytesIn byte by byte. The first mismatch logs an
	 * error and ends the process; bytesIn must be at least as long as the table.
	 */
	private static void verifyValidationKey(byte[] bytesIn)
	{
		byte[] bytesVerify = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytesVerify, 0, ModuleConnect.lc.length);
		
		BigInteger biSInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -8 - -29));
		BigInteger biSInfoDec = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(33 * 21, ""));
		byte[] bytesOut1 = biSInfo.toByteArray();
		byte[] bytesOut2 = biSInfoDec.toByteArray();
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			bytesVerify[i] = (byte) (bytesVerify[i]^bytesOut2[(i+3)%bytesOut2.length]);
			bytesVerify[i] = (byte) (bytesVerify[i]^bytesOut1[(i+8)%bytesOut1.length]);
			
			bytesVerify[i] = (byte) (bytesVerify[i]^bytesOut2[(i+2)%bytesOut2.length]);
			bytesVerify[i] = (byte) (bytesVerify[i]^bytesOut1[(i+1)%bytesOut1.length]);
			if(bytesVerify[i] != bytesIn[i])
			{
		  		WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 63 * 5) + bytesIn[i] + "" + bytesVerify[i]);
				System.exit(1);
			}
			
		}
	}

	/**
	 * Expected bytes come from the table XORed with the first key at offset i+11 and then the
	 * second key at offset i+8; any mismatch ends the process.
	 */
	private static void verifyDisconnectKey(byte[] bytesIn)
	{
		byte[] bytesVerify = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytesVerify, 0, ModuleConnect.lc.length);

		BigInteger biSInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 53 + 56));
		BigInteger biSInfoDec = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 40 - -17));
		byte[] bytesOut1 = biSInfo.toByteArray();
		byte[] bytesOut2 = biSInfoDec.toByteArray();
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			bytesVerify[i] = (byte) (bytesVerify[i]^bytesOut1[(i+11)%bytesOut1.length]);
			bytesVerify[i] = (byte) (bytesVerify[i]^bytesOut2[(i+8)%bytesOut2.length]);

			if(bytesVerify[i] != bytesIn[i])
			{
		  		WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 45 + 50) + bytesIn[i] + "" + bytesVerify[i]);
				System.exit(1);
			}
			
		}
	}

	/**
	 * Same two-step XOR as verifyDisconnectKey, but the mismatch log also records the index, the
	 * intermediate bytes and all array lengths before the process exits.
	 */
	private static void verifyAcceptKey(byte[] bytesIn)
	{
		byte[] bytesVerify = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytesVerify, 0, ModuleConnect.lc.length);
		
		BigInteger biSInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 75 + 126));
		BigInteger biSInfoDec = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(25 * 57, ""));
		byte[] bytesOut1 = biSInfo.toByteArray();
		byte[] bytesOut2 = biSInfoDec.toByteArray();
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			byte origChar = bytesVerify[i];
			
			bytesVerify[i] = (byte) (bytesVerify[i]^bytesOut1[(i+11)%bytesOut1.length]);
			
		    byte origVer = bytesVerify[i];
		    
			bytesVerify[i] = (byte) (bytesVerify[i]^bytesOut2[(i+8)%bytesOut2.length]);

			if(bytesVerify[i] != bytesIn[i]) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -28 - -10) + i +
						Base64.insert("", 22 + 70) + bytesIn[i] + FileChunk.copyValueOf(37 - 10, "") + bytesVerify[i] +
						Base64.insert("", 43 * 7) + origChar + "" + origVer + "" + bytesVerify[i] + "" +
						FileChunk.copyValueOf(582 / 173, "") + bytesOut1.length + "" + bytesOut2.length +
						FileChunk.copyValueOf(267 / 56, "") + bytesIn.length + "" + ModuleConnect.lc.length + "" +
						bytesVerify.length + "");
				System.exit(1);
			}

		}
		
	}

    /**
     * Results are cached per baseName in the session, so the alias resolution, extension split and
     * repeater mapping run once per name and session.
     */
    public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean caster, String baseName) 
    {
    	HTTPStreamerStreamNameParts innerStreamNameParts = null;
    	
    	// use cached unpacked streamName if it's already in the session
        if (httpSession != null)
        {
        	innerStreamNameParts = httpSession.getStreamNameParts(baseName);
        }
        
        boolean bNewValue = false;
        
        if (innerStreamNameParts == null)
        {
	        bNewValue = true;
	        // else unpack the streamName
	        innerStreamNameParts = new HTTPStreamerStreamNameParts();
	        innerStreamNameParts.originalName = baseName;
	        innerStreamNameParts.streamExt = null;
	        // The cast requires the concrete ApplicationInstance, because alias resolution goes
	        // through its internalResolvePlayAlias.
	        innerStreamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(baseName, httpSession);            

            // get the stream name without the extension
            String[] nameParts = ModuleUtils.decodeStreamExtension(innerStreamNameParts.resolvedName, innerStreamNameParts.streamExt);
            innerStreamNameParts.resolvedName = nameParts[0];
            innerStreamNameParts.streamExt = nameParts[1];
            
            innerStreamNameParts.repeaterName = innerStreamNameParts.resolvedName;
            
            // map name if we are a repeater
            if (caster && innerStreamNameParts.repeaterName != null)
            {
	            innerStreamNameParts.repeaterName = getRepeaterName(appInstance, innerStreamNameParts.repeaterName);
	            
	            innerStreamNameParts.resolvedName = extractResolvedName(appInstance, innerStreamNameParts.repeaterName);
            }

            
            // With no extension decoded, a default is picked from two fixed values according to
            // the suffix of the lower-cased resolved name.
            if (innerStreamNameParts.streamExt == null)
            {
            	String resolvedLower = innerStreamNameParts.resolvedName.toLowerCase();
            	if (resolvedLower.endsWith(Base64.insert("", 120 - 92)) == true || resolvedLower.endsWith(Base64.insert("", -29 - 34)) == true)
            		innerStreamNameParts.streamExt = FileChunk.copyValueOf(45 - -26, "");
            	else
            		innerStreamNameParts.streamExt = FileChunk.copyValueOf(39 * 41, "");
            }
        }
        
        // save the value 
        if (bNewValue && httpSession != null)
        {
        	// Only newly computed parts are stored, so a cached entry is never rewritten.
        	httpSession.putStreamNameParts(baseName, innerStreamNameParts);
        }

        return innerStreamNameParts;
    }


	/**
	 * The current time in the shared GMT format, with a fixed suffix appended.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+FileChunk.copyValueOf(47 * 19, "");
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * Only VHost worker threads carry an application instance; on any other thread this does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
		{
			VHostWorkerThread vht = (VHostWorkerThread) t;
			vht.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Returns 0 when the parameter is missing or malformed; a bad value is printed, logged as a
	 * warning and otherwise ignored.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String paramName)
	{
		long pos = 0;
		String posStr = queryMap.get(paramName);
		
		if (posStr != null)
		{
			try
			{
				// replaceFirst treats its first argument as a regex and removes only its first
				// match before trimming.
				posStr = posStr.replaceFirst(Base64.insert("", 508 / 164), "");
				posStr = posStr.trim();
				// Long.decode accepts decimal, hex and octal forms: "0x10" gives 16 and "010"
				// gives 8, and a leading sign is allowed.
				pos = Long.decode(posStr);
			}
			catch (NumberFormatException e)
			{ 
				e.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(11 - 18, ""), paramName, posStr));

			}
		}
		
		return pos;
	}
	
	
}
