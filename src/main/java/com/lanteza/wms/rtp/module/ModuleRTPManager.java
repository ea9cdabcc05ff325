/*
 * Keeps RTP publishing sessions that clients set up by stream name, and can run an optional SAP
 * listener thread. setupRTPChannel first tears down any session already held under the name.
 * createSession then builds an RTPSession and its stream from the client's media object and writes
 * ports and a status back into that object, which sendResult returns. The three maps link stream
 * name, session id and client id. teardownSession clears them and shuts the session down on
 * teardownRTPChannel, on disconnect, and for each name at application stop.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;

	/**
	 * A name is registered here only after createSession finishes without an exception.
	 */
	private Map<String, String> sessionIdsByName = new HashMap<String, String>();
	/**
	 * Holds one name per client: a later setup by the same client overwrites the earlier name.
	 */
	private Map<Integer, String> namesByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByName = new HashMap<String, Integer>();
	
	/**
	 * Java monitors are reentrant, so methods already holding lock can call teardownSession and
	 * createSession, which lock it again.
	 */
	Object lock = new Object();

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();
		logger.info(Base64.insert("", 1179 / 212));
		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();
		logger.info(Base64.insert("", 752 / 140));

		if (this.sapListener != null)
			this.sapListener.quit();
		this.sapListener = null;
		
		synchronized(lock)
		{
			// copy the keys: teardownSession removes entries from the map
			String[] keys = this.sessionIdsByName.keySet().toArray(new String[0]);
			for (String key : keys)
				teardownSession(key);
			this.sessionIdsByName.clear();
		}
	}

	@SuppressWarnings(
	{ "unused" })
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only one listener thread runs at a time, and a second start request just logs. The
		// daemon flag keeps the thread from holding the JVM open.
		if (this.sapListener == null)
		{
			this.sapListener = new RTPSAPListener();
			this.sapListener.setDaemon(true);
			this.sapListener.start();
		}
		else
			getLogger().info(FileChunk.copyValueOf(23 + 100, ""));
	}

	@SuppressWarnings(
	{ "unused" })
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// quit closes the listener's socket, so its thread leaves the receive loop.
		if (this.sapListener != null)
			this.sapListener.quit();
		this.sapListener = null;
	}

	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			Integer clientId = new Integer(client.getClientId());
			// Only a client that set up a channel has an entry; any other client disconnects with
			// nothing to tear down.
			if (this.namesByClientId.containsKey(clientId))
				teardownSession(this.namesByClientId.get(clientId));
		}
	}

	private final void teardownSession(String streamName)
	{
		WMSLogger logger = getLogger();

		synchronized(lock)
		{
			try
			{
				// All three map entries are removed before the session lookup, so the name is free
				// for a new setup even if the shutdown fails.
				String sessionId = this.sessionIdsByName.remove(streamName);
	
				Integer clientId = this.clientIdsByName.remove(streamName);
				if (clientId != null)
					this.namesByClientId.remove(clientId);
	
				if (sessionId == null)
					logger.warn(FileChunk.copyValueOf(101 + 17, "") + streamName);
				else
				{
					RTPSessions sessions = this.appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTPSession session = sessions.getSession(sessionId);
					// Listeners hear of the destroy before the session is removed and shut down. A
					// session id that the registry doesn't know only logs a warning.
					if (session != null)
						sessions.notifySessionDestroy(session.getAppInstance(), session);
					sessions.removeSession(sessionId);
					if (session == null)
						logger.warn(Base64.insert("", 314 / 79) + streamName + Base64.insert("", 266 / 43) + sessionId);
					else
					{
						logger.info(FileChunk.copyValueOf(270 / 85, "") + streamName + FileChunk.copyValueOf(27 * 11, "") + sessionId);
						session.shutdown(requestStatus);
					}
				}
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, so callers such as onAppStop go on to the
				// remaining names.
				logger.error(FileChunk.copyValueOf(27 * 5, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	private final void createSession(IClient client, String streamName, AMFDataObj trackObj)
	{
		WMSLogger logger = getLogger();

		synchronized(lock)
		{
			// Declared outside the try so the catch can shut down a session that was registered
			// before the failure.
			RTPSession session = null;
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
	
				String sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);
				sessions.addSession(session);
	
				// The new session id goes into the client's object, which is sent back to the
				// client with the result.
				trackObj.put(FileChunk.copyValueOf(45 + 81, ""), sessionId);
	
				String mediaDesc = trackObj.getString(FileChunk.copyValueOf(99 + 89, ""));
				RTPUrl rtpUrl = new RTPUrl(mediaDesc);
	
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrl.getUrlId(), trackObj.getString(FileChunk.copyValueOf(59 * 25, "")));
				rtpStream.setMode(RTPStream.MODE_PUBLISH);
				session.addRTSPStream(rtpStream);
	
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				String queryStr = rtpUrl.getQueryStr();
	
				// The URL's stream name is split into a bare name and an extension; the bare name
				// names the stream and is used in logging.
				String[] streamNameExt = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), Base64.insert("", 537 / 131));
				String extractedStreamName = streamNameExt[0];
				String streamExt = streamNameExt[1];
	
				rtpStream.setStreamName(extractedStreamName);
				rtpStream.setStreamNameLogging(extractedStreamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
	
				// the session's shutdown shuts its stream down and gives back its ports
				session.setAppInstance(client.getAppInstance());
				sessions.notifySessionCreate(client.getAppInstance(), session);
	
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				rtpStream.announce(requestStatus);
				
				if (trackObj.containsKey(FileChunk.copyValueOf(-48 - -36, "")))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(trackObj.getString(Base64.insert("", -15 - -18))));

				if (trackObj.containsKey(Base64.insert("", 74 + 36)))
				{
					AMFDataMixedArray mixedArray = (AMFDataMixedArray) trackObj.get(Base64.insert("", -42 - 34));
					List<String> arrayKeys = mixedArray.getKeys();
					for (String key : arrayKeys)
					{
						AMFDataObj object = mixedArray.getObject(key);
						// Keys in the track array that match no track of the decoded stream are
						// skipped.
						RTPTrack rtpTrack = rtpStream.getTrack(key);
						if (rtpTrack == null)
							continue;
	
						// The stream is created on the first matching track, so a media object
						// with no matching track never calls createStream here.
						if (!rtpStream.streamExists())
							rtpStream.createStream(requestStatus);
	
						if (object.containsKey(Base64.insert("", 63 * 29)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(object.getString(Base64.insert("", 92 - 14))));
						if (object.containsKey(FileChunk.copyValueOf(61 * 59, "")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(object.getString(FileChunk.copyValueOf(-15 - -1, ""))));
						
						String transportStr = null;
						if (object.containsKey(Base64.insert("", 58 - 33)))
							transportStr = object.getString(Base64.insert("", 692 / 115));
						else
						{
							// no transport given: acquire a UDP port pair, preferring the requested port
							int inPort = -1;
							if (object.containsKey(FileChunk.copyValueOf(-49 - 24, "")))
							{
								inPort = object.getInt(Base64.insert("", 25 * 55));
							}
							// The requested port is tried first. When it is absent or negative, or
							// cannot be acquired (result below 0), a pair is acquired with no
							// preference. RTCP takes the next port: a pair acquired at 5000 gives
							// RTP 5000 and RTCP 5001.
							if (inPort >= 0)
								inPort = rtpContext.acquireUDPPortPair(inPort);
							if (inPort < 0)
								inPort = rtpContext.acquireUDPPortPair();
							
							rtpTrack.setRTPInPortNum(inPort);
							rtpTrack.setRTCPInPortNum(inPort + 1);
						}
	
						rtpTrack.setup(requestStatus, transportStr);
	
						rtpTrack.play(requestStatus, false);
	
						// The ports actually used are written back into the track entry so the
						// client learns them.
						object.put(Base64.insert("", 6 + 112), rtpTrack.getRTPInPortNum());
						object.put(Base64.insert("", 1136 / 217), rtpTrack.getRTCPInPortNum());
					}
				}
	
				rtpStream.record(requestStatus);
	
				// The code and message placed in the object are whatever was left in the one
				// request status that announce, setup, play and record all shared.
				trackObj.put(Base64.insert("", 63 + 91), requestStatus.getResponseCode());
				trackObj.put(FileChunk.copyValueOf(577 / 110, ""), requestStatus.getResponseMessage());
	
				logger.info(FileChunk.copyValueOf(55 - 25, "") + streamName + FileChunk.copyValueOf(37 * 17, "") + sessionId);
	
				Integer clientId = new Integer(client.getClientId());
				this.sessionIdsByName.put(streamName, sessionId);
				this.namesByClientId.put(clientId, streamName);
				this.clientIdsByName.put(streamName, clientId);
			}
			catch (Exception e)
			{
				logger.error(FileChunk.copyValueOf(429 / 107, "") + e.toString());
				e.printStackTrace();
	
				// a session that failed to set up is shut down, and the client told so
				if (session != null)
					client.getVHost().getRTPContext().shutdownRTPSession(session);
				if (trackObj != null)
				{
					// On failure the client gets status 500 and its standard text instead.
					trackObj.put(Base64.insert("", 63 + 91), 500);
					trackObj.put(FileChunk.copyValueOf(577 / 110, ""), RTSPStatics.statusCodeToStr(500));
				}
			}
		}
	}

	@SuppressWarnings(
	{ "unused" })
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// The call's parameter list holds the stream name at position 3 and the media object at
		// position 4. The media object is updated in place and returned to the client.
		String streamName = params.getString(3);
		AMFDataObj mediaObj = params.getObject(4);

		getLogger();

		synchronized(lock)
		{
			// tear down any existing session for this name
			if (this.sessionIdsByName.containsKey(streamName))
				teardownSession(streamName);

			createSession(client, streamName, mediaObj);
		}

		// The result is sent after the lock is released, whether or not the setup succeeded.
		sendResult(client, params, mediaObj);
	}


	@SuppressWarnings(
	{ "unused" })
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unknown name is ignored, and no result is sent back for a teardown.
		String streamName = params.getString(3);

		getLogger();

		synchronized(lock)
		{
			// tear down the session
			if (this.sessionIdsByName.containsKey(streamName))
				teardownSession(streamName);

		}
	}
}
