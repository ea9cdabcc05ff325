/*
 * Brings a live stream into the application from an RTP source, using session description text
 * supplied by a provider class that is loaded by reflection. init reads the timeout and provider
 * properties, loads the provider and calls connect. connect queues a Reconnector on the virtual
 * host's thread pool, which repeatedly sleeps, asks the provider for description data and calls
 * openRTPSession until a session exists or the caster is disconnected. The watchdog tracks whether
 * the last play packet's sequence advances, and after streamTimeout milliseconds without progress
 * it closes the session and schedules another reconnect. lock guards session and provider state;
 * stateLock guards only the reconnecting and watchdogRunning flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster {

    /**
     * True from the moment scheduleReconnect queues a Reconnector until that Reconnector exits; it
     * is only changed under stateLock, so at most one Reconnector is queued per caster.
     */
    private boolean reconnecting = false;
    /**
     * Set while doWatchdogInternal runs so the Reconnector skips connection attempts during a
     * watchdog pass.
     */
    private boolean watchdogRunning = false;
    private Object stateLock = new Object();
    private String streamName = null;
    private boolean connected = false;
    /**
     * Non-null only for a session that reached record; the Reconnector treats a non-null value as
     * a successful connect.
     */
    private RTPSession rtpSession = null;
    private IRTPSessionDescriptionDataProvider dataProvider = null;
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
    private String providerClassName = FileChunk.copyValueOf(1026 / 205, "");
    /**
     * Cleared after a failed port check so retries do not repeat the same warnings; restored after
     * a successful connect.
     */
    private boolean logPortWarnings = true;
    /**
     * Counts Reconnector runs over the caster's lifetime and is incremented under lock; it is only
     * used in log lines.
     */
    private int reconnectCount = 0;

    public RTPMediaCaster()
    {
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(27 - -36, "")+this.hashCode()+"");
    }
    
    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt) {
    	super.init(mediaCasterStreamItem, mediaCasterDef,appInstance, mediaCasterId, streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(727 / 213, "")+this.hashCode()+"");

		// Property values override the field defaults. The provider must be loaded before connect,
		// because the Reconnector asks it for description data.
		streamTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(63 * 11, ""), streamTimeout);
		providerClassName = getProperties().getPropertyStr(FileChunk.copyValueOf(93 + 44, ""), providerClassName);
		
		loadDataProvider();
		
		// The caster id serves both as the name sent to the provider and as the source of the
		// stream name and extension decoded in openRTPSession.
		streamName = mediaCasterId;
		
		// Returns once the Reconnector is queued; the session opens later on a pool thread.
		connect();

    }
    
    /**
     * Instantiates the provider through its no-argument constructor and calls init. Any failure is
     * logged and leaves dataProvider null, so getStreamInfo then returns null and no session ever
     * opens.
     */
    private final void loadDataProvider() {
    	try
		{
			Class providerClass = Class.forName(providerClassName);
			
			if (providerClass != null)
			{
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)providerClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.copyValueOf(1404 / 223, "")+providerClassName+FileChunk.copyValueOf(59 + 109, "")+e.toString());
		}
    }

    /**
     * requestCount is the number of earlier attempts in the current Reconnector run, starting at
     * 0. sessionHandler is passed so the provider can report disconnects back through
     * onDisconnect.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamNameRequest, int requestCount) {
    	if (dataProvider != null) {
    		return dataProvider.getSessionDescriptionData(getAppInstance(), streamNameRequest, requestCount, sessionHandler, this);
    	}
    	return null;
    }
    
    public void onSessionStart(RTPSession session) {
    	if (dataProvider != null)
    		dataProvider.sessionStart(session);
    }
    
    /**
     * Decodes the description into an RTPStream, optionally validates and reserves ports, then
     * registers a session, announces or creates the stream, sets up and plays each track and
     * starts recording. this.rtpSession is assigned only when all of this succeeds; otherwise the
     * reserved session id is released. Any existing session is closed first.
     */
    public void openRTPSession(RTPSessionDescriptionData dataSessionDescription) {
    	
		synchronized(lock)
		{
			if (rtpSession != null)
			{
				closeRTPSession();
			}
	
			String data = dataSessionDescription.getSessionDescriptionData();
			
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The id is reserved here, so every failure path below must hand it back through
			// removeSession.
			String sessionId = rtpSessions.getNextSessionId();
			
			String sessionName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, sessionName, data);
			
			// When the provider has not negotiated ports, each positive incoming RTP port must be
			// accepted by the application instance. The RTCP port is checked only for tracks that
			// use RTCP.
			if (!dataSessionDescription.isPortsNegotiated())
			{
				boolean validPorts = true;
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName:trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if (track == null)
						continue;
					
					int rtpInPort = track.getRTPInPortNum();
					int rtcpInPort = track.getRTCPInPortNum();
					
					boolean isValidRTPPort = true;
					boolean isValidRTCPPort = true;
					
					if (rtpInPort > 0)
						isValidRTPPort = appInstance.isRTPIncomingDatagramPortValid(rtpInPort);
					
					if (track.isRTCP() && rtcpInPort > 0)
						isValidRTCPPort = appInstance.isRTPIncomingDatagramPortValid(rtcpInPort);
					
					if (!isValidRTPPort)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.copyValueOf(39 * 49, "")+sessionName + Base64.insert("", 70 + 62) + rtpInPort);
						validPorts = false;
					}

					if (!isValidRTCPPort)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.insert("", 594 / 108)+sessionName + FileChunk.copyValueOf(-26 - 13, "") + rtcpInPort);
						validPorts = false;
					}
					
				}
				// A single rejected port aborts the whole attempt, and warnings stay muted until
				// the next successful connect.
				if (!validPorts)
				{
					logPortWarnings = false;
					if (this.rtpSession == null)
						rtpSessions.removeSession(sessionId);
					return;
				}
				
				
				// Ports are acquired only after every track passes validation, so a rejected
				// description reserves nothing.
				for(String trackName:trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if (track == null)
						continue;
					
					int rtpInPort = track.getRTPInPortNum();
					
					if (rtpInPort > 0)
						rtpContext.acquireUDPPortPair(rtpInPort);
				}
			}
			
			RTPSession rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
		
			rtpStream.setMode(2);
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			String[] streamNameToks = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			
			String newStreamName = streamNameToks[0];
			String streamExt = streamNameToks[1];
			
	        rtpStream.setStreamName(newStreamName);
	        rtpStream.setStreamNameLogging(newStreamName);
	        rtpStream.setStreamExt(streamExt);
	        
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);		
			
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
				
			RTPRequestStatus status = new RTPRequestStatus();
			
			// announce may already produce the stream; createStream is tried only when it did not.
			rtpStream.announce(status);
			
			if (!rtpStream.streamExists())
				rtpStream.createStream(status);
			
			// If the stream still does not exist, no track is played and the session id is
			// released below.
			if (rtpStream.streamExists())
			{
				setStream(rtpStream.getStream());
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName:trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if (track == null)
						continue;
					
					track.setup(status, null);
					track.play(status, false);
					
				}
	            rtpStream.record(status);
	            
	            rtpStream.getMetadataPacket();
	            
	            // Assigned only after record, so a half-built session never counts as connected.
	            this.rtpSession = rtpSession;
	            
	            onSessionStart(rtpSession);
	        }

			if (this.rtpSession == null) {
				rtpSessions.removeSession(sessionId);
			}
		}
    }
    
    /**
     * The provider's sessionStop is called even when no session exists, and then receives null.
     * The stream's live packetizer is removed by name and the stream is detached. The watchdog
     * counters return to -1, so the timeout measurement starts over with the next session.
     */
    public void closeRTPSession() 
    {
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(-49 - -51, "")+this.hashCode()+""+this.appInstance.getContextStr()+""+streamName+"");

    	synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);
			
			RTPSession rtpSession = this.rtpSession;
			if (rtpSession != null) {
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(rtpSession);
				
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
		    		appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				}
			
				setStream(null);
				
			}
			
		    this.rtpSession = null;
		    streamMissingTime = -1;
		    streamLastSeq = -1;

		}

    }        
    
    /**
     * Always returns true; the result says nothing about whether a session will open.
     */
    public boolean connect() {
		synchronized(lock) {
			connected = true;
			scheduleReconnect();
		}
		return true;
     }

    /**
     * begins async reconnect process if not already started
     */
    private final void scheduleReconnect() {
    	// The flag is tested and set under stateLock, but the task is submitted outside it; a call
    	// made while a Reconnector is pending does nothing.
    	boolean runReconnect = false;
    	// check we can reconnect
		synchronized(stateLock) {
			if (!reconnecting) {
				runReconnect = true;
				reconnecting = true;
			}
		}    
		if (runReconnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
    }
    
	public void registerPlayer(IMediaStreamPlay stream) {
	}

	public void unregisterPlayer(IMediaStreamPlay stream) {
	}


    public void sessionOpened(IoSession session) {
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(91 - 66, ""));
    }

    public void sessionClosed(IoSession session) {
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(104 + 18, ""));
    }
    
    /**
     * connected is cleared before the session closes, so a running Reconnector exits at its next
     * check and onDisconnect no longer resets.
     */
    public void disconnect() {
    	synchronized(lock) {
	    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 57 * 11)+this.hashCode()+""+this.appInstance.getContextStr()+""+streamName+"");
	    	connected = false;
	    	closeRTPSession();
    	}
    }

	/**
	 * Leaves connected unchanged, so the Reconnector queued here will keep trying. If one is
	 * already running, no second one is queued.
	 */
	@Override
	public void forceReset() {
		synchronized(lock) {
	    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 53 * 49)+this.hashCode()+""+this.appInstance.getContextStr()+""+streamName+Base64.insert("", 49 + 86));
	    	closeRTPSession();
			scheduleReconnect();			
		}
	}
    	
    /**
     * Does nothing when there is no stream, and only logs a warning when the stream cannot reset
     * its timecodes.
     */
    public void resetStreamTimecodes()
    {
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.copyValueOf(1068 / 216, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.copyValueOf(62 + 13, ""));
			}
		}
		return;
    }
    
    /**
     * clientMediaCaster is not used; shutdown behaves the same as disconnect.
     */
    public void shutdown(boolean clientMediaCaster) {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 838 / 246)+this.hashCode()+""+this.appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(5 * 35, "")+streamName);
		disconnect();
    }
    
	/**
	 * Skipped while a reconnect is in progress. Exceptions are logged, and the result is always
	 * false because doWatchdogInternal returns false on every path.
	 */
	@Override
	public boolean doWatchdog() {
		
		synchronized(stateLock) {
			if (reconnecting) {
				// don't need to do anything
				return false;
			}
			watchdogRunning = true;
		}

		boolean result = false;
		try {
			result = doWatchdogInternal(); 
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.insert("", 281 / 60)+e.toString());
		}
		
		synchronized(stateLock) {
			watchdogRunning = false;
		}
		
		return result;
	}
	
	/**
	 * The provider's doIdle runs first. When it reports idle, the timeout check is skipped and the
	 * recorded reason stays 0.
	 */
	public boolean doWatchdogInternal() {
		
		boolean idle = false;
		
		synchronized (lock)
		{
			if (dataProvider != null)
			{
				idle = dataProvider.doIdle(this);
			}
		}
		
		// validate this stream
		if (validateMediaCaster() == false) {
			// Returns before recording a timeout reason or time.
			return false;
		}
    	
    	int streamStatsPlayCount = -1;
    	
    	long now = System.currentTimeMillis();

    	long diff = 0;
		
    	boolean bReset = false;
    	// Reason codes set below: 1 means the timeout is disabled, 6 means no session, 4 means no
    	// stream, 100 means packets are advancing, 101 means no new packets.
    	int watchdogFailedReason = 0;
    	
    	if (idle)
    	{
    		// provider reports idle, skip the timeout check
    	}
		else if (streamTimeout <= 0)
		{
			//Stream timeout check is disabled, so don't reconnect
			watchdogFailedReason = 1;
		}
		else
		{
			synchronized(lock)
			{
				if (rtpSession == null)
				{
					watchdogFailedReason = 6;
				}
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
					{
						watchdogFailedReason = 4;
					}
					else
					{
						watchdogFailedReason = 100;
						
						List<AMFPacket> videoPacketLog = stream.getPlayPackets();
							
				    	if (videoPacketLog.size() == 0)
				    	{
							streamStatsPlayCount = 0;
				    	}
				    	else
				    	{
							// Progress is measured by the sequence number of the newest play
							// packet, not by how many packets there are.
							long pkts =  videoPacketLog.get(videoPacketLog.size()-1).getSeq();
							if(pkts != streamLastSeq)
							{
								streamStatsPlayCount = 1;
								streamLastSeq = pkts;
							}
							else
							{
								// no new packets since the last check
								streamStatsPlayCount = 0;
							}
				    	}

				    	if (streamStatsPlayCount == 0)
				    	{
				    		watchdogFailedReason = 101;
				    		// With streamTimeout 12000: the first stale check at t=0 records the
				    		// missing time; a stale check at t=10000 gives diff 10000 and no
				    		// reset; a stale check at t=13000 gives 13000 > 12000, so a reset
				    		// follows. Any check that sees progress clears the missing time.
				    		if (streamMissingTime == -1)
				    		{
				    			streamMissingTime = now;
				    		}
				    		else
				    		{
				    			diff = now - streamMissingTime;
				    			if (diff > streamTimeout)
					    			bReset = true;
				    		}
				    	}
				    	else
				    	{
				    		streamMissingTime = -1;
				    	}
				    	
				    	if(bReset)
				    	{
				    		// resetMediaCaster decides whether a reset may happen now. forceReset
				    		// then closes the session, which clears the counters, and queues a
				    		// Reconnector; it runs inside lock, which Java monitors allow to be
				    		// re-entered.
				    		if(resetMediaCaster())
				    		{
				    			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(1032 / 168, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", 72 + 41)+streamTimeout+FileChunk.copyValueOf(112 + 53, "")+diff+Base64.insert("", -33 - 33)+watchdogFailedReason);    				
				    			setStreamRunning(false);        	    			
				    			setStreamTimeoutLastReset(now);
				    			forceReset();
				    		}
				    	}
				    	else if (streamStatsPlayCount != 0)
				    	{
				    		setStreamRunning(true);
				    	}
					}
				}
			}
		}

		
		// Recorded on every pass that gets past validateMediaCaster, including idle passes.
		setStreamTimeoutReason(watchdogFailedReason);
		setStreamTimeoutLastTime(now);

		return false;
	}
    
    /**
     * Runs on a pool thread as one loop of connect attempts per scheduleReconnect call.
     */
    class Reconnector implements Runnable {
    	
    	private RTPMediaCaster mediaCaster = null;
    	
    	public Reconnector(RTPMediaCaster mediaCaster) {
    		this.mediaCaster = mediaCaster;
    	}
    	
		public void run() {
			int reconnectCountLocal = 0;
			synchronized (lock) {
				reconnectCount++;
				reconnectCountLocal = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 55 - -32)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", 2 - 34)+reconnectCountLocal);

			try {

				int requestCount = 0;
				
				resetStreamTimecodes();
				setStreamRunning(false);

				while (true) {
				
					// determine total timeout to next request (millis)
					long now = System.currentTimeMillis();
					
			    	// The delay comes from getReconnectDelay and is raised to at least 100 ms, so
			    	// the loop never spins without sleeping.
			    	int reconnectTimeout = getReconnectDelay(now);
			    	reconnectTimeout = Math.max(reconnectTimeout, 100);
			    	
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 55 + 84)+reconnectTimeout);
					
			    	// thread sleeps before reconnect
			    	if (reconnectTimeout > 0)
			    		Thread.sleep(reconnectTimeout);
			    	
			    	// skip this attempt while the watchdog is running
					synchronized(stateLock) {
						// continue goes back to the sleep, so the attempt waits a further full
						// delay while the watchdog is active.
						if (watchdogRunning)
							continue;
					}

					boolean valid = getMediaCasterStreamItem().isValid();				    	
					
					long thisRequest = System.currentTimeMillis();
					setConnectLastAttempt(thisRequest);
					
					resetStreamTimeout();

					synchronized(lock) {

						
						// Exits after disconnect or when the stream item is no longer valid.
						// Clearing reconnecting lets a later connect or forceReset queue a new
						// Reconnector.
						if (mediaCaster == null || !connected || !valid) {
							synchronized(stateLock) {
								reconnecting = false;
							}
							break;
						}
						
						// notify other modules of attempt to reconnect
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
						// requestCount grows after every attempt, whether or not data came back:
						// the first attempt sends 0, the second 1, and so on.
						RTPSessionDescriptionData data = getStreamInfo(streamName, requestCount);
						
						if(data != null && data.isValid()) {
							openRTPSession(data);
						}
							
						requestCount++;
						
						// respond to result
						if (rtpSession != null) {

							setConnectLastSuccess(thisRequest);
							synchronized(stateLock) {
								reconnecting = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
							logPortWarnings = true;
							break;
						}
						else {
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
						}
					}

				}
			}
			catch (Exception e) {
				// Any exception, including an interrupt during sleep, ends the loop; reconnecting
				// is cleared so reconnects can be scheduled again.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.copyValueOf(31 * 19, "")+e.toString());
				e.printStackTrace();
				synchronized(stateLock) {
					reconnecting = false;
				}
			}

			
	    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(107 + 36, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(51 - -37, "")+reconnectCountLocal);

		}
    	
    }
 
    /**
     * Receives notifications from the session description data provider
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler 
    {
    	/**
    	 * Resets the media caster when the provider reports a disconnect
    	 */
		public void onDisconnect() 
		{
			// Resets only while still connected, so a provider disconnect reported after
			// disconnect() does not start a new Reconnector.
			synchronized(lock)
			{
				if (connected)
				{
					forceReset();
				}
			}
		}
    	
    }

}
