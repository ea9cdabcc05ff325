/*
 * Pulls a ShoutCast audio feed over a network session and republishes it as a live stream inside
 * an application instance. init creates and publishes a clientless stream, resolves the stream
 * name to a URL and schedules a Reconnector, which opens the connection on a pool thread. Incoming
 * bytes go through onData to a ShoutCastDecoder, which calls back into FrameReceiver to write MP3
 * or AAC audio packets and metadata packets into the stream. A watchdog checks whether packet
 * sequence numbers still advance and forces a reconnect after the timeout. Two monitors are used,
 * lock for connection and stream state and stateLock for the reconnect and watchdog flags; where
 * both are held, lock is always taken first.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener{
	/**
	 * Built lazily by onData and set to null by openConnection, so each new connection starts with
	 * a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;

	/**
	 * Shared frame callback for the decoder; it holds the running audio timecodes, and resetStream
	 * drops it so they restart at zero.
	 */
	private FrameReceiver frameReceiver = null;
	
	/**
	 * URL resolved from the stream name; null means no connection may be opened and makes the
	 * Reconnector exit.
	 */
	private ShoutCastURL primaryUrl = null;
	/**
	 * Set by doRedirect; when non-null it takes precedence over primaryUrl in openConnection.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Gates every automatic reconnect; closeStream clears it so a closing session does not start a
	 * new attempt.
	 */
	private boolean connectEnabled = false;
	/**
	 * True while a Reconnector is pending or running, so that at most one is queued; guarded by
	 * stateLock and cleared on each exit path of Reconnector.run.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True while doWatchdog runs; the Reconnector loops and sleeps again instead of connecting
	 * while it is set.
	 */
	private boolean watchdogActive = false;
	/**
	 * Guards only the two flags above, kept apart from lock so the watchdog can check them without
	 * waiting on the stream lock.
	 */
	private Object stateLock = new Object();
	
	/**
	 * Atomic because MetaDataProvider reads it without holding lock, while writers hold lock.
	 */
	private AtomicReference<AMFPacket> headerPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Timestamped metadata packets in arrival order, which MetaDataProvider relies on when it
	 * searches and prunes them.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = FileChunk.copyValueOf(311 / 88, "");
	/**
	 * Number of MP3 frames grouped into one audio packet; 1 or less sends each frame on its own.
	 */
	private int packetBatchSize = 4;
	private int minPacketBatch = 1;
	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, decoded metadata is still passed to listeners but no metadata packets are built
	 * or written to the stream.
	 */
	private boolean sendOnMetaDataEvents = true;

	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		
		sessionHandler = new ShoutCastSessionHandler(this,this);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.copyValueOf(85 + 123, ""));
	}

	/**
	 * Reads the tuning properties, keeping the field defaults when they are absent, then creates a
	 * clientless stream at the next free index, marks it open and publishing, attaches the
	 * MetaDataProvider and notifies listeners of the publish. It ends with resolveUrl, which
	 * schedules the first connection, so the stream must be set before that call.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStream, MediaCasterItem mediaCaster, IApplicationInstance inst ,String streamName, String extension)
	{
		super.init(mediaCasterStream, mediaCaster, inst ,streamName, extension);

		streamTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(-9 - 19, ""),streamTimeout);
		characterEncoding = getProperties().getPropertyStr(FileChunk.copyValueOf(37 + 40, ""),characterEncoding);
		packetBatchSize = getProperties().getPropertyInt(Base64.insert("", 880 / 219),packetBatchSize);
		minPacketBatch = getProperties().getPropertyInt(FileChunk.copyValueOf(10 + 11, ""),minPacketBatch);
				
		boolean isRecord = false, isAppend = false;
		MediaStreamMap streams = inst.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCaster.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("", -61 - 3), "", 200, null);

		String internalStreamName = mediaCaster.idStringToName(streamName);
		stream.setOpen(true);
		stream.setPlay(false);
		isAppend = stream.isAppend();
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(extension);
		stream.setQueryStr("");

		// Late subscribers get the last header and metadata packets through this provider.
		stream.setMetaDataProvider(new MetaDataProvider());
		
		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 42 - -50), inst.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 55 * 19), inst.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 78 + 68), inst.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(45 * 47, ""), "", 200, streamName);

		stream.notifyActionPublish(streamName, isRecord, isAppend);

		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(
				Base64.insert("", 55 * 49) + packetBatchSize
				);

		// The first connection is made by the Reconnector that this call schedules, not here.
		resolveUrl(internalStreamName);
	}

	/**
	 * Opens a session to the redirect URL if one is set, else to the primary URL, and returns null
	 * without a primary URL. Cached header and metadata packets are cleared so subscribers never
	 * get data from an earlier connection.
	 */
	private final IoSession openConnection()
	{
		synchronized (lock)
		{
			if (primaryUrl == null)
				return null;

			ShoutCastURL curl = redirectUrl == null ? primaryUrl : redirectUrl;
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.copyValueOf(112 - 91, "") + curl.toString());
			headerPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost) getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setPath(curl.getPathWithQuery());
			// Forces onData to build a new decoder for the new session.
			decoder = null;
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
			return mediaCasterConnection.connect(sessionHandler, curl.getIp(),curl.getPort(), connectTimeout);
		}
	}
	
	/**
	 * Splits a URL into host, port, path and query. A parse failure or a URL with no host yields
	 * null; a URL without a port gets port 80, and a missing path becomes empty.
	 */
	private final ShoutCastURL parseUrl(String url)
	{
		String host = null;
		int port = -1;
		String path = null;
		String query = null;

		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch (Exception ex)
		{
			host = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.copyValueOf(-71 + 99, "") + ex.toString());
		}

		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", 623 / 112) + url + Base64.insert("", 58 - 17) + host + FileChunk.copyValueOf(23 + 71, "") + port + Base64.insert("", 10 + 11) + path);

		// Host is the only required part; the query is kept only when present.
		if (host != null)
		{
			ShoutCastURL scurl = new ShoutCastURL(host, port, path);

			if (query != null)
				scurl.setQuery(query);
			
			return scurl;
		}
		
		return null;
	}
	
	/**
	 * Queues a Reconnector only if none is pending, so repeated session closes or resets start a
	 * single reconnect loop. The thread pool is used so the caller, often holding lock, does not
	 * block on the connect delay.
	 */
	private final void scheduleReconnect()
	{
		boolean reconnect = false;
		synchronized(stateLock)
		{
			if (reconnectScheduled == false)
			{
				reconnectScheduled = true;
				reconnect = true;
			}
		}
		
		if (reconnect)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * Maps the stream name through the application's alias resolution and stores the parsed URL.
	 * Only a parsed URL schedules a connection and returns true; an unparseable URL disables
	 * connecting, while an unresolved alias leaves connecting enabled with no URL and returns
	 * false.
	 */
	private final boolean resolveUrl(String mediaCasterIdStr)
	{
		boolean success = false;
		synchronized (lock)
		{
			String primaryUrlStr = ((ApplicationInstance) appInstance).internalResolveStreamAlias(mediaCasterIdStr, this);
			if (primaryUrlStr != null)
			{
				primaryUrl = parseUrl(primaryUrlStr);
	
				if (primaryUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.copyValueOf(-43 - -56, "") + primaryUrlStr + "" + primaryUrl.toString());
					connectEnabled = true;
					success = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", 23 * 15));
					connectEnabled = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.copyValueOf(24 + 11, "") + mediaCasterIdStr);
				connectEnabled = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Stops the feed for good: URLs are cleared and connecting disabled before the session is
	 * closed, so sessionClosed and any running Reconnector see nothing to reconnect to. The stream
	 * is then unpublished, and it is removed from the stream table and dropped even when
	 * unpublishing throws, since those steps sit outside the try block.
	 */
	private final void closeStream()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", 569 / 111) + primaryUrl);
			primaryUrl = null;
			redirectUrl = null;
			connectEnabled = false;
			
	    	IoSession session = getLastSession();
	    	if (session != null)
	    	{
	    		removeSession(session);
	    		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.copyValueOf(-32 - -12, ""));
	    		session.close();
	    	}
	    	
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int srcIndex = getStream().getSrc();
				
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 43 * 7), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(3 - -64, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(59 - 37, ""), appInstance.getName());
					}

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 72 + 80), "", 200, stream.getName());
					
					// Close, publish, stopPublishing and the unpublish notice run in this order;
					// an exception in any of them skips the rest and is only logged.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", 15 * 59) + ex.toString());
				}
				// remove the stream from the ApplicationInstance's IMediaStream table and dispose
				streams.removeStream(srcIndex);
				setStream(null);
			}
		}
	}
	
	// IMediaCasterDataReceiver
	
	@Override
	public void onData(ByteBuffer byteBuffer)
	{
		// Passes each received buffer to the decoder under lock, so frame callbacks and stream
		// writes run one buffer at a time, then counts the bytes on the stream and application I/O
		// counters. The decoder and frame receiver are built here on the first data after a
		// connect or reset.
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte buffer[] = null;
			int bufferLen = byteBuffer.limit();

			try
			{
				// Uses the backing array directly when the buffer exposes one; if that call
				// throws, the bytes are copied out instead.
				buffer = byteBuffer.array();
			}
			catch (Exception ex)
			{
			}

			if (buffer == null)
			{
				buffer = new byte[byteBuffer.limit()];
				byteBuffer.get(buffer);
			}

			// Only bytes 0 up to the limit are decoded, e.g. a 4096-byte array with limit 1500
			// passes 1500 bytes.
			decoder.addData(buffer, 0, bufferLen);

			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(bufferLen, 1);

			IApplicationInstance appInst = getAppInstance();
			if (appInst != null)
				appInst.getIOPerformanceCounter().incrementMessagesIn(bufferLen, 1);
		}
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Restarts the stream's timecodes when the stream supports it; otherwise only a warning is
	 * logged.
	 */
	@Override
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(
						Base64.insert("", 63 - -31)
						);
				IMediaStreamTimecodeControl timecodeControl = (IMediaStreamTimecodeControl) stream;
				timecodeControl.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(
						FileChunk.copyValueOf(42 - 3, "")
						);
			}
		}
	}

	/**
	 * Clears decode state and the watchdog's sequence tracking. The new FrameReceiver only takes
	 * effect once openConnection also clears the decoder, because onData builds a receiver only
	 * together with a decoder.
	 */
	@Override
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * A close triggers a reconnect only if it is the current session and connecting is still
	 * enabled; sessions closed by closeStream or resetConnection are removed first or have
	 * connecting disabled.
	 */
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.copyValueOf(98 - 90, ""));

		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);

			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.copyValueOf(-32 - 1, "") + isCurrentSession + Base64.insert("", 65 - 35) + connectEnabled);
			
			if (isCurrentSession && connectEnabled)
				scheduleReconnect();
		}
	}

	/**
	 * The restart flag is ignored; shutdown always closes and unpublishes the stream.
	 */
	@Override
	public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", 668 / 109) + primaryUrl);
		closeStream();
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	
	}
	
	/**
	 * Drops the current session and, if connecting is enabled, schedules a reconnect that starts
	 * again from resetStream.
	 */
	@Override
	public void resetConnection()
	{
		synchronized (lock)
		{
	    	IoSession session = getLastSession();
	    	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.insert("", 113 + 47) + session);
			if (session != null)
			{
	    		removeSession(session);
	    		session.close();
	    	}
			
			if (connectEnabled)
				scheduleReconnect();
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	// IShoutCastMetaDataListener

	@Override
	public void doRedirect(String url)
	{
		// The redirect is used on the next openConnection; a URL that fails to parse sets it to
		// null, so the primary URL is used again.
		synchronized (lock)
		{
			redirectUrl = parseUrl(url);
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("", 994 / 154) + redirectUrl);
	}

	/**
	 * Runs the stall check unless a reconnect is pending, and marks itself active so the
	 * Reconnector holds off meanwhile. It always returns false, because doWatchdogInternal does
	 * and exceptions are caught and logged.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnectScheduled)
				return false;
			
			// Set under stateLock before the check starts, so a Reconnector waking after this
			// point loops instead of connecting.
			watchdogActive = true;
		}
		
		boolean connectAttempted = false;
		
		try
		{
			connectAttempted = doWatchdogInternal();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.copyValueOf(-6 - 8, "") + e.toString());
		}

		synchronized(stateLock)
		{
			watchdogActive = false;
		}
		
		return connectAttempted;
	}

	/**
	 * Decides whether the stream has stalled by comparing the sequence number of the newest play
	 * packet with the one seen on the last check. A stall starts a clock in streamMissingTime, and
	 * once it exceeds streamTimeout the connection is reset. Example with a 12000 ms timeout: a
	 * check at t=0 sees the same sequence and records 0, the check at 13000 sees it again, 13000 >
	 * 12000, so forceReset runs.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			int timeoutReasonCode = 0;
			boolean streamIsMissing = false;
			boolean streamHasTimedOut = false;
			long tn = System.currentTimeMillis();

			// A timeout of zero or less turns the stall check off; only reason code 1 and the
			// check time are recorded.
			if (streamTimeout <= 0)
			{
				timeoutReasonCode = 1;
			}
			else
			{
				synchronized (lock)
				{
					IoSession session = getLastSession();
					if (session == null)
					{
						timeoutReasonCode = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							timeoutReasonCode = 4;
						}
						else
						{
							timeoutReasonCode = 100;

							List<AMFPacket> packetList = stream.getPlayPackets();

							if (packetList.size() == 0)
							{
								streamIsMissing = true;
							}
							else
							{
								// The last packet in the list is the newest, so its sequence
								// number shows whether data arrived since the previous check.
								AMFPacket streamPacket = packetList.get(packetList.size() - 1);
								long lastPacketSeq = streamPacket.getSeq();

								if (lastPacketSeq != streamLastSeq)
									streamLastSeq = lastPacketSeq;
								else
									streamIsMissing = true;
							}

							if (streamIsMissing)
							{
								timeoutReasonCode = 101;

								// The first missing check only records the time; a timeout needs
								// at least a second check after streamTimeout has passed.
								if (streamMissingTime == -1)
								{
									streamMissingTime = tn;
								}
								else if ((tn - streamMissingTime) > streamTimeout)
								{
									// mark the stream timed out
									streamHasTimedOut = true;
								}
							}
							else
							{
								// mark the stream is good
								streamMissingTime = -1;
							}

							if (streamHasTimedOut)
							{
								// The reset runs only when resetMediaCaster allows it; otherwise
								// the stall keeps being reported on later checks.
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(tn);

									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("", 7 + 18) + primaryUrl + FileChunk.copyValueOf(418 / 78, ""));
									forceReset();
								}
							}
							else if (!streamIsMissing)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}

			setStreamTimeoutReason(timeoutReasonCode);
			setStreamTimeoutLastTime(tn);
		}
		
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String value)
	{
		characterEncoding = value;
	}
	
	/**
	 * Listeners receive header data, metadata and encoder format changes from the notify methods
	 * below.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}

	/**
	 * Each notify method copies the listener set under its monitor and calls the listeners outside
	 * it, so a listener may add or remove listeners during the callback.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify notify : notifyList)
		{
			notify.onHeaderData(this, headerData);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify notify : notifyList)
		{
			notify.onMetaData(this, metaData);
		}
	}
	
	public void notifyAACEncodeInfo(int frequency, int samplesPerFrame, int channels)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify notify : notifyList)
		{
			notify.onAACEncodeInfo(this,frequency, samplesPerFrame, channels);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int samplesPerFrame, int channels)
	{
		List<IShoutCastMetaDataNotify> notifyList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify notify : notifyList)
		{
			notify.onMP3EncodeInfo(this, frequency, samplesPerFrame, channels);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);
		}
	}
	
	/**
	 * Replaces the header packet sent first to new subscribers; openConnection resets it to null.
	 */
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerPacket.set(packet);
		}
	}
	
	/**
	 * Turns decoded frames into audio packets with timecodes computed from cumulative sample
	 * counts, and decoded metadata into data packets. One instance per connection; MP3 and AAC
	 * share sampleTotal and timecode, while each format keeps its own base timecode for format
	 * changes.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;

		long baseTimecode = 0;
		long sampleTotal = 0;
		long timecode = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
	
		/**
		 * Whole milliseconds for a sample count, truncated, e.g. 1152 samples at 44100 Hz give 26.
		 * A sample rate of zero would throw.
		 */
		private final long computeDuration(long sampleCount, int sampleRate)
		{
			return (1000L * sampleCount) / sampleRate;
		}
		
	    /**
	     * Builds a data packet whose body is the given key followed by a mixed array of the map's
	     * entries. Four known keys are stored as numbers, parsed as integers, with a value that
	     * does not parse stored as 0, e.g. "128" becomes 128.0 and "abc" 0.0; all other entries
	     * stay strings.
	     */
	    private final AMFPacket buildMetaDataPacket(Map data, String key, int srcId)
	    {
			AMFDataList body = new AMFDataList();

			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			WMSLogger decoderLogger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
			{
				decoderLogger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			}

			if (decoderLogger != null)
				decoderLogger.debug(Base64.insert("", 1071 / 217));

			Set dataKeys = data.keySet();
			Iterator dki = dataKeys.iterator();
			while (dki.hasNext())
			{
				String mdk = (String) dki.next();
				String mdv = (String) data.get(mdk);

				if (decoderLogger != null)
					decoderLogger.debug(FileChunk.copyValueOf(227 / 52, "") + mdk + Base64.insert("", 43 * 31) + mdv);

				if (mdk.equals(FileChunk.copyValueOf(35 * 19, "")))
				{
					int strValue = 0;
					try
					{
						strValue = Integer.parseInt(mdv);
					}
					catch (Exception e)
					{
					}
					mixedArray.put(mdk, new AMFDataItem((double) strValue));
				}
				else if (mdk.equals(Base64.insert("", 28 + 48)))
				{
					int strValue = 0;
					try
					{
						strValue = Integer.parseInt(mdv);
					}
					catch (Exception e)
					{
					}
					mixedArray.put(mdk, new AMFDataItem((double) strValue));
				}
				else if (mdk.equals(Base64.insert("", 79 + 19)))
				{
					int strValue = 0;
					try
					{
						strValue = Integer.parseInt(mdv);
					}
					catch (Exception e)
					{
					}
					mixedArray.put(mdk, new AMFDataItem((double) strValue));
				}
				else if (mdk.equals(FileChunk.copyValueOf(55 - -7, "")))
				{
					int strValue = 0;
					try
					{
						strValue = Integer.parseInt(mdv);
					}
					catch (Exception e)
					{
					}
					mixedArray.put(mdk, new AMFDataItem((double) strValue));
				}
				else
				{
					mixedArray.put(mdk, new AMFDataItem(mdv));
				}	
			}	
	
			// Body order matters: the name string must precede the array for readers of the
			// packet.
			body.add(new AMFDataItem(key));
			body.add(mixedArray);
			byte data2[] = body.serialize();
	
			// Message type 18 matches the data type set on the stream when metadata is written
			// live.
			AMFPacket metaDataPacket = new AMFPacket(18, srcId, data2.length);
			metaDataPacket.addData(data2, 0, data2.length);
			
			return metaDataPacket;
	    }
		
		/**
		 * Listeners are told first, with their exceptions logged, so a failing listener does not
		 * stop the metadata reaching the stream.
		 */
		@Override
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.copyValueOf(1 - -29, "") + e.toString());
			}
			
			synchronized( lock)
			{
				IMediaStream stream = getStream();

				if (sendOnMetaDataEvents && stream != null)
				{
					// This copy is kept with the current audio timecode so MetaDataProvider can
					// give it to clients that subscribe later.
					AMFPacket metaDataPacket = buildMetaDataPacket(metaData, FileChunk.copyValueOf(114 + 96, ""), stream.getSrc());
					metaDataPacket.setAbsTimecode(timecode);
					metaDataPackets.add(metaDataPacket);

					// A second packet, built under a different key, is written into the live
					// stream at the current audio timecode.
					metaDataPacket = buildMetaDataPacket(metaData, Base64.insert("", 278 / 44), stream.getSrc());
			
					AMFDataList bodyRead = new AMFDataList(metaDataPacket.getData());
					
					// put the data into the stream
					
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(metaDataPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(metaDataPacket.getData(), 0, metaDataPacket.getSize());
				}
			}
		}

		/**
		 * Listeners are notified, then the header is stored for new subscribers only; it is not
		 * written into the live stream.
		 */
		@Override
		public void onHeaderData(Map<String, String> headerData)
		{
			try
			{
				notifyMetaDataHeaderData(headerData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", 1144 / 224) + e.toString());
			}
	
			synchronized(lock)
			{
				IMediaStream stream = getStream();

				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket metaDataPacket = buildMetaDataPacket(headerData, FileChunk.copyValueOf(17 * 41, ""), stream.getSrc());
					headerPacket.set(metaDataPacket);
				}
			}
		}

		/**
		 * Writes the AAC decoder configuration as a 4-byte packet at timecode 0: a two-byte prefix
		 * whose second byte 0 marks configuration, then two bytes filled by AACUtils from the
		 * frame.
		 */
		@Override
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] rawAACFrame, long timecode)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
					int frequencyIndex = aacFrame.getRateIndex();
					int channelIndex = aacFrame.getChannelIndex();
					
					byte[] aacCodecConfig = new byte[4];
					aacCodecConfig[0] = (byte) 0xaf;
					aacCodecConfig[1] = 0x00;
					AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 2);
					
					stream.setAudioSize(aacCodecConfig.length);
					stream.startAudioPacket();
					stream.addAudioData(aacCodecConfig, 0, aacCodecConfig.length);
				}
			}
		}

		/**
		 * Writes one AAC frame. A change in rate, frame size or channels notifies listeners and
		 * restarts the cumulative sample count from the current timecode, so later timecodes
		 * continue from there at the new rate.
		 */
		@Override
		public void onFrameAAC(AACFrame aacFrame, byte[] rawAACFrame, long timecode)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = aacFrame.getSampleCount();
					int frequency = aacFrame.getSampleRate();
					int channels = aacFrame.getChannels();

					// The first frame only records the format and notifies once; the change check
					// below then finds nothing different.
					if (aacFrequency == -1)
					{
						aacFrequency = frequency;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;
						notifyAACEncodeInfo(frequency, samplesPerFrame, channels);
					}

					if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacFrequency = frequency;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						notifyAACEncodeInfo(frequency, samplesPerFrame, channels);

						// reset sample count and timecode
						aacTimecodeBase = this.timecode;
						sampleTotal = 0;
					}

					long frameTimecode = 0;
					if (firstFrame)
					{
						// reset sample count and timecodes
						frameTimecode = 0;
						sampleTotal = 0;
						this.timecode = 0;
					}
					else
					{
						sampleTotal += samplesPerFrame;
						// The value sent is the difference from the running timecode, computed
						// from the total sample count so truncation never accumulates. At 44100 Hz
						// with 1024 samples per frame: frame two gives 23, frame three
						// floor(46.4)=46 so 46-23=23, frame four floor(69.6)=69 so 23 again.
						frameTimecode = aacTimecodeBase + computeDuration(sampleTotal, frequency) - this.timecode;
						this.timecode += frameTimecode;
					}
					
					stream.setAudioTC(frameTimecode, firstFrame);
					
					byte[] aacFrameConfig = new byte[2];
					aacFrameConfig[0] = (byte) 0xAF;
					aacFrameConfig[1] = 0x01;
					
					// The prefix's second byte is 1 for frame data, and the frame's leading 7
					// bytes are left out of the packet.
					stream.setAudioSize(aacFrameConfig.length + aacFrame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(aacFrameConfig, 0, aacFrameConfig.length);
					// the parameter is used as the frame's offset into the raw data
					stream.addAudioData(rawAACFrame, (int) (timecode + 7), aacFrame.getSize() - 7);
					
					firstFrame = false;
				}
			}
		}
		
		
		/**
		 * Writes one MP3 frame, either on its own with its header and trailer or, when the batch
		 * size is above 1, into a PacketBuffer that emits several frames behind a single header.
		 * Format changes are handled before the stream check so the counters follow the feed even
		 * with no stream.
		 */
		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mp3Frame, byte[] mp3FrameHeader, byte[] mp3FrameTrailer)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, samplesPerFrame, channels);
				}

				// A new rate, frame size or channel count restarts the sample count from the
				// current timecode, e.g. after 1000 ms at 44100 Hz a switch to 22050 Hz times the
				// next frames as 1000 plus the new sample total at 22050.
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, samplesPerFrame, channels);
					// reset timecodes
					mp3TimecodeBase = timecode;
					sampleTotal = 0;
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					long frameTimecode = 0;

					if (firstFrame)
					{
						// reset sample count and timecodes
						frameTimecode = 0;
						sampleTotal = 0;
						timecode = 0;
					}
					else
					{
						sampleTotal += samplesPerFrame;

						// At 44100 Hz and 1152 samples per frame, frame two gets 26 and frame
						// three floor(52.2)-26 = 26, so deltas vary between 26 and 27 without
						// drift.
						frameTimecode = mp3TimecodeBase + computeDuration(sampleTotal, frequency) - timecode;
						timecode += frameTimecode;
					}

					// The buffer is created on first use with the batch size in effect at that
					// moment.
					if (packetBatchSize > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(packetBatchSize);

						// packetInfo still holds the previous frame's format, so buffered frames
						// of the old format are flushed before the first frame of the new one is
						// added.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						{
							packetBuffer.flush(stream, mp3FrameHeader);
						}

						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(mp3Frame.length + mp3FrameTrailer.length);
						packetBuffer.add(mp3Frame,0,mp3Frame.length);
						packetBuffer.add(mp3FrameTrailer,0,mp3FrameTrailer.length);
						packetBuffer.inc();

						// A full batch is sent right away behind the current frame's header; a
						// partial batch waits for more frames or a format change.
						if (packetBuffer.frameCount >= packetBatchSize)
						{
							packetBuffer.flush(stream, mp3FrameHeader);
						}

						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Unbatched frames get the per-frame delta, and the first frame is
						// flagged.
						stream.setAudioTC(frameTimecode, firstFrame);
						stream.setAudioSize(mp3Frame.length + mp3FrameHeader.length + mp3FrameTrailer.length);
						stream.startAudioPacket();
						stream.addAudioData(mp3FrameHeader, 0, mp3FrameHeader.length);
						stream.addAudioData(mp3Frame,0,mp3Frame.length);
						stream.addAudioData(mp3FrameTrailer,0,mp3FrameTrailer.length);
					}
					
					firstFrame = false;
				}
			}
		}
		
		/**
		 * The stream is fetched without the lock but trimmed under it, so trimming never overlaps
		 * a packet write.
		 */
		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}
	
	/**
	 * Provides meta data and headers to newly subscribed clients
	 *
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Gives a new subscriber the stored header packet, then the newest metadata packet whose
		 * timecode is not after the start time ts. While the lock is held it also prunes packets
		 * more than ten minutes older than ts.
		 */
		@Override
		public void onStreamStart(List<AMFPacket> startPackets, long ts)
		{
			AMFPacket headerMetaDataPacket = headerPacket.get();
			if (headerMetaDataPacket != null)
				startPackets.add(headerMetaDataPacket);

			synchronized(lock)
			{
				AMFPacket metaDataPacketToSend = null;
				long lastMetaDataTC = -1;
				// Stops at the first packet later than ts, which is correct only because packets
				// are appended in timecode order.
				for (AMFPacket metaDataPacket : metaDataPackets)
				{
					if (ts < metaDataPacket.getAbsTimecode())
						break;
					metaDataPacketToSend = metaDataPacket;
					lastMetaDataTC = metaDataPacket.getAbsTimecode();
				}

				if (metaDataPacketToSend != null)
				{
					startPackets.add(metaDataPacketToSend);
					
					// clean the old packets out of the list
					Iterator<AMFPacket> metaPacketIterator = metaDataPackets.iterator();
					// Example with ts=1000000 and packets at 100000, 300000, 700000 and 900000:
					// 900000 is sent, the first two are more than 600000 old and removed, and
					// 700000 stops the loop. The sent packet is never removed, because reaching
					// its timecode ends the loop.
					while(metaPacketIterator.hasNext())
					{
						AMFPacket metaDataPacket = metaPacketIterator.next();
						long lastMetaDataOffset = ts - metaDataPacket.getAbsTimecode();
						if (metaDataPacket.getAbsTimecode() == lastMetaDataTC)
							break;
						// allow a 10 minute buffer
						if (lastMetaDataOffset > 60000 * 10)
						{
							metaPacketIterator.remove();
						}
						else
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Collects MP3 frame bodies until flushed as one audio packet. It keeps the timecode of the
	 * first frame in the pending batch and of the last batch sent, so each packet's timecode is
	 * the gap between batch starts.
	 */
	class PacketBuffer
	{
		byte[] data = null;
		int length = 0;
		int frameCount = 0;
		long timecode = 0;
		int batchSize = 0;
		long pendingTimecode = -1;
		long lastTimecode = -1;

		public PacketBuffer(int batchSize)
		{
			this.batchSize = batchSize;
		}

		/**
		 * The first packet is sent at 0 and flagged; later ones send the difference between batch
		 * starts, e.g. 4 frames of about 26 ms give 104. Length and count are reset even when
		 * nothing was buffered.
		 */
		public void flush(IMediaStream stream, byte[] mp3FrameHeader)
		{
			if (data != null && length > 0)
			{
				if (lastTimecode < 0)
				{
					stream.setAudioTC(0, true);
				}
				else
				{
					stream.setAudioTC(pendingTimecode - lastTimecode, false);
				}
				
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				stream.setAudioSize(mp3FrameHeader.length + length);
				stream.startAudioPacket();
				stream.addAudioData(mp3FrameHeader, 0, mp3FrameHeader.length);
				stream.addAudioData(data,0,length);
			}
			length = 0;
			frameCount = 0;
		}
		
		/**
		 * Only the first frame of a batch sets the batch timecode; later calls are ignored until
		 * flush clears it.
		 */
		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}
		
		/**
		 * Capacity is fixed on first use as twice the batch size times the frame size, at least
		 * 512, e.g. a batch of 4 with 417-byte frames gives 4096 bytes. The array is never grown
		 * afterwards, so a batch must fit in it.
		 */
		public void setSize(int size)
		{
			if (data == null)
			{
				int minSize = 2 * batchSize * Math.max(size,512);
				data = new byte[minSize];
			}
		}
		
		public void inc()
		{
			frameCount++;
		}

		/**
		 * Uses the same sizing rule if setSize was not called first, then appends at the current
		 * length.
		 */
		public void add(byte[] d, int offset, int ld)
		{
			if (data == null)
			{
				int minSize = 2 * batchSize * Math.max(ld,512);
				data = new byte[minSize];
			}
			System.arraycopy(d, offset, data, length, ld);
			length += ld;
		}
	}
	
	/**
	 * Holds the format of the last frame added to the MP3 batch; -1 means no frame has been
	 * recorded.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		/**
		 * True once either format has been recorded, so the first frame never triggers a flush.
		 */
		public boolean isSet()
		{
			return (mp3Frequency != -1) || (aacFrequency != -1);
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			if (aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels)
			{
				return true;
			}
			return false;
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			if (mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels)
			{
				return true;
			}
			return false;
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int frequency)
		{
			this.mp3Frequency = frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int samplesPerFrame)
		{
			this.mp3SamplesPerFrame = samplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int channels)
		{
			this.mp3Channels = channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int frequency)
		{
			this.aacFrequency = frequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int samplesPerFrame)
		{
			this.aacSamplesPerFrame = samplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int channels)
		{
			this.aacChannels = channels;
		}
	}
	
	/**
	 * Opens the connection off the calling thread, retrying until it connects, connecting is
	 * disabled, or the stream item is no longer valid.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Each exit path clears reconnectScheduled, so a later scheduleReconnect can start a new
		 * loop.
		 */
		@Override
		public void run()
		{
			try
			{
				// Decode state and timecodes restart before any attempt, so the new feed starts as
				// a first frame at timecode 0.
				resetStream();
				resetStreamTimecodes();
				
				setStreamRunning(false);

				int reconnectDelay = 0;
				while (true)
				{
					long tn = System.currentTimeMillis();
					// The wait is at least 100 ms, so failed attempts never retry without a pause.
					reconnectDelay = Math.max(getReconnectDelay(tn),100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(52 - 11, "") + reconnectDelay);
					// delay reconnecting
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					synchronized(stateLock)
					{
						// While the watchdog runs, this attempt is skipped and the loop sleeps
						// again.
						if (watchdogActive)
							continue;
					}
					
					// validate the server conditions
					boolean isValid = getMediaCasterStreamItem().isValid();

					tn = System.currentTimeMillis();
					setConnectLastAttempt(tn);

					resetStreamTimeout();
					
					synchronized (lock)
					{
						// The check runs under lock, so closeStream cannot clear the URL between
						// this test and openConnection.
						if (primaryUrl == null || connectEnabled == false || isValid == false)
						{
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							return;
						}
						
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);
						// On failure the loop repeats after the next delay; only a non-null
						// session is registered and ends the loop.
						IoSession newSession = openConnection();
						if (newSession != null)
						{
							setConnectLastSuccess(tn);
							
							addSession(newSession);
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						else
						{
							((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);
						}
					}
				}

			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends the loop, and no new attempt
				// starts until something else schedules one.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", -50 - 18) + e.toString());
				synchronized(stateLock)
				{
					reconnectScheduled = false;
				}
			}
		}
	}
}
