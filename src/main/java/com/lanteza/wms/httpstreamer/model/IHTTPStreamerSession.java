package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPStreamerSession
{
	public static final int SESSIONTYPE_UNKNOWN = 0;
	public static final int SESSIONTYPE_LIVE = 1;
	public static final int SESSIONTYPE_VOD = 2;
	public static final int SESSIONTYPE_LIVEDVR = 3;
	
	public static final int SESSIONPROTOCOL_UNKNOWN = -1;
	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
	public static final int SESSIONPROTOCOL_WEBMSTREAMING = 3;
	public static final int SESSIONPROTOCOL_COUNT = 4;
	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 5;
	
    public abstract String getSessionId();

    public abstract void setSessionId(String sessionId);

    public abstract IVHost getVHost();

    public abstract void setVHost(IVHost vhost);

    public abstract void touch(long now);
    
    public abstract boolean isTimeout(long now);
    
    public abstract Object getLock();
    
    public abstract void shutdown();
    
    /**
     * This method returns boolean true if the session is currently active.
     * 
     * @return boolean
     */
    public boolean isActive();
    
    /**
     * This method sets the active state of the session.
     * 
     * @param active 
     */
    public void setActive(boolean active);
    
    /**
     * This method returns the media stream for the session.
     * 
     * @return IMediaStream
     */
	public IMediaStream getStream();

	/**
	 * This method sets the media stream for this session.
	 * 
	 * @param stream
	 */
	public void setStream(IMediaStream stream);

	/**
	 * This method returns true if this is a timeout session.
	 * 
	 * @return boolean
	 */
	public boolean isTimeoutSession();
	
	/**
	 * This method sets whether this is a timeout session.
	 * 
	 * @param isTimeoutSession
	 */
	public void setTimeoutSession(boolean isTimeoutSession);
	
	/**
	 * This method returns the session timeout.
	 * 
	 * @return int
	 */
	public int getSessionTimeout();
	
	/**
	 * This method sets the session timeout interval.
	 * 
	 * @param sessionTimeout
	 */
	public void setSessionTimeout(int sessionTimeout);
	
	public boolean isValidated();
	
	public boolean checkAndSetPlayLogged();
	
	public boolean isPlayLogged();
	
	public void setPlayLogged(boolean playLogged);
	
	/**
	 * Used to count up total file IO
	 * @param ioPerformanceCounter counter for last file read
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter);

	/**
	 * Used to count up only the file IO portion of total file IO
	 * @param ioPerformanceCounter counter for last file read
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter);
	
	public ConnectionHolder getConnectionHolder();
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter();
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter adapter);
	
	public IApplicationInstance getAppInstance();
	
	public void setAppInstance(IApplicationInstance appInstance);
	
	public int getSessionType();

	public void setSessionType(int sessionType);
	
	public String getLiveStreamingPacketizer();
	
	public void setLiveStreamingPacketizer(String packetizer);
	
	public String getIpAddress();
	
	public void setIpAddress(String ipAddress);
		
	public void updateLoggingValues();
	
	public void clearLoggingValues();
	
	public int getSessionProtocol();
	
	public void setSessionProtocol(int sessionProtocol);
	
	public String getServerIp();
	
	public void setServerIp(String serverIp);

	public int getServerPort();

	public void setServerPort(int serverPort);
	
	public String getUserAgent();

	public void setUserAgent(String userAgent);

	public String getUri();

	public void setUri(String uri);
	
	public String getReferrer();

	public void setReferrer(String referrer);

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	/**
	 * This method locks streams for repeaters.
	 * 
	 * @param streamNames
	 * @param vhostName
	 * @param appName
	 * @param appInstanceName
	 */
	public void lockRepeaterStreams(List<String> streamNames, String vhostName, String appName, String appInstanceName);

	public void rejectSession();
	
	public void acceptSession();

	public boolean isAcceptSession();
	
	public void setAcceptSession(boolean acceptSession);
	
	public String getCookieStr();
	
	public void setCookieStr(String cookieStr);
	

	public String getStreamName();

	public void setStreamName(String streamName);

	public String getStreamExt();

	public void setStreamExt(String streamExt);		
	
	public HTTPStreamerStreamNameParts getStreamNameParts(String extractStreamName);
	
	public boolean containsStreamNameParts(String extractStreamName);
	
	public void putStreamNameParts(String extractStreamName, HTTPStreamerStreamNameParts streamNameParts);

	/**
	 * Returns the most recent stream position
	 * @return most recent stream position
	 */
	public long getStreamPosition();
	
	/**
	 * Sets the most recent stream position
	 * @param streamPosition most recent stream position
	 */
	public void setStreamPosition(long streamPosition);
	
	public IOPerformanceCounter getIOPerformanceCounter();
	
	/**
	 * Returns HTTPStreamerFileInfo stored using the filename key
	 * @param filename filename key
	 * @return HTTPStreamerFileInfo for filename
	 */
	public HTTPStreamerFileInfo getFileInfo(String filename);
	
	/**
	 * Store HTTPStreamerFileInfo under key filename
	 * @param filename filename key
	 * @param fileInfo file info
	 */
	public void putFileInfo(String filename, HTTPStreamerFileInfo fileInfo);
	
	/**
	 * Returns true if a fileInfo is already stored under this fileNameKey
	 * @param fileNameKey file name key
	 * @return true if fileInfo is already stored
	 */
	public boolean isFileInfo(String fileNameKey);
	

	public boolean isValidStreamDomainStr(String streamDomainStr);
	
	public String validStreamDomainToString();
	
	public boolean containsStreamDomainStr(String streamDomainStr);
	
	public void removeStreamDomainStr(String streamDomainStr);
	
	/**
	 * Add stream domain to streaming session
	 * @param streamDomainStr stream domain
	 */
	public void addStreamDomainStr(String streamDomainStr);

	/**
	 * Add stream domains to streaming session
	 * @param streamDomainStrList stream domains
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrList);
	
	
	/**
	 * Returns the ElapsedTimer instance for this session.
	 * 
	 * @return ElapsedTimer
	 */
	public ElapsedTimer getElapsedTime();

	
	
	public String getTimeRunning();
	
	public double getTimeRunningSeconds();
	
	public WMSProperties getProperties();
	
	public String getUserQueryStr();

	public void setUserQueryStr(String userQueryStr);

	/**
	 * This method sets the DVR session information.
	 * 
	 * @param dvrSessionInfo
	 */
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);
	
	/**
	 * This method returns the DVR session information.
	 * 
	 * @return DvrSessionInfo
	 */
	public DvrSessionInfo getDvrSessionInfo();

	public void extractHTTPRequestInfo(IHTTPRequest req);

	public Map<String,String> getHTTPHeaderMap();
	
	public String getHTTPHeader(String key);
	
	public int getHTTPIntHeader(String key);
	
	public Set<String> getHTTPHeaderNames();
	
	public long getPlayStart();
	
	public void setPlayStart(long playStart);
	
	public long getPlayDuration();

	public void setPlayDuration(long playDuration);
	
	/**
	 * This method sets a user specified http header to send back.
	 * 
	 * @param name
	 * @param value
	 */
	public void setUserHTTPHeader(String name, String value);
	
	public Map<String,String> getUserHTTPHeaders();
	
	public void addUserHTTPHeaders(IHTTPResponse httpResp);
	
	public void doSessionRedirect(IHTTPResponse httpResp);

	public boolean isRedirectSession();

	public void setRedirectSession(boolean isRedirectSession);

	public int getRedirectSessionCode();

	public void setRedirectSessionCode(int redirectSessionCode);

	public String getRedirectSessionURL();

	public void setRedirectSessionURL(String redirectSessionURL);
	
	public void redirectSession(String url);
	
	public void redirectSession(String url,int code);
	
	public byte[] getRedirectSessionBody();

	public void setRedirectSessionBody(byte[] redirectSessionBody);

	public String getRedirectSessionContentType();

	public void setRedirectSessionContentType(String contentType);


}
