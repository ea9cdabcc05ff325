/*
 * Pulls a live stream from a remote source over a NetConnection and republishes it locally as a
 * clientless stream. init builds and opens the local stream, then connect decodes the resolved
 * stream name into a list of LiveMediaStreamURL entries and starts a Reconnector on the vhost
 * thread pool, which retries connectSession across the list until a session opens. The callbacks
 * then run in a fixed chain: HandshakeResult sends the connect message, ConnectResult handles
 * authorization and calls createStream, and StreamCreateResult registers status handlers and makes
 * a final call with the stream name. IdleHandler pings an idle connection and PingResult may reset
 * it, while doWatchdog checks that sequence numbers keep advancing and moves to the next URL once
 * streamTimeout passes. The URL list, its index and the session set are guarded by the inherited
 * lock, and lockReconnector guards the two flags that keep the reconnector and the watchdog from
 * working at the same time.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Implementing IMediaCasterNetConnection is what exposes getNetConnection and the validate and
 * idle-ping time getters to callers that only hold the interface.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection {
    public static final String CLASSNAME = "";
    /**
     * Used as the key for every logger lookup in this class and its inner classes.
     */
    public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

    /**
     * True while reconnecting is wanted: connect sets it when the URL list decodes, disconnect
     * clears it, and the Reconnector, resetConnection and sessionClosed only retry while it holds.
     */
    protected boolean tryConnect = false;
    /**
     * Start index for the next Reconnector run; it is copied into liveMediaStreamURLIndex under
     * lock and wrapped by the list length, so a value of 4 with three URLs starts at index 1.
     */
    protected int tryConnectStart = 0;
    /**
     * Set under lockReconnector by startReconnector so that at most one Reconnector is submitted
     * at a time; the Reconnector clears it on success, when it gives up and when it catches an
     * exception.
     */
    protected boolean isReconnectorRunning = false;
    /**
     * True only while doWatchdog runs; the Reconnector loop keeps sleeping and skipping its
     * attempt while this is set.
     */
    protected boolean isReconnectorWatchdog = false;
    /**
     * Kept apart from the inherited lock so the watchdog and reconnector flags can be read without
     * waiting on a connection attempt that holds lock.
     */
    protected Object lockReconnector = new Object();
    /**
     * Null before connect and after disconnect; the Reconnector and the watchdog both treat null
     * as a reason to stop or skip.
     */
    protected LiveMediaStreamURL[] liveMediaStreamURL = null;
    /**
     * Position of the URL now in use; every read of the list in the callbacks goes through this
     * index under lock.
     */
    protected int liveMediaStreamURLIndex = 0;
    /**
     * Replaced by a new instance at the start of each Reconnector run, so callbacks reach the
     * connection of the latest run.
     */
    protected NetConnection netConnection = null;
    /**
     * Set on each new NetConnection by the Reconnector, while connectSession hands a separate
     * fresh HandshakeResult to connect.
     */
    protected HandshakeResult handshakeResult = new HandshakeResult(this);
    /**
     * One shared handler, installed on the connection only after the handshake completes.
     */
    protected IdleHandler idleHandler = new IdleHandler(this);
    /**
     * Taken from the publish status message in StreamOnStatus and put back to 0 by resetStream
     * before each reconnect.
     */
    protected long streamTimecodeOffset = 0;
    /**
     * True after a publish notification has been sent, so the next publish or the unpublish status
     * sends exactly one matching unpublish first.
     */
    protected boolean notifyUnpublish = false;
    /**
     * Optional value from the media caster properties; when set, ConnectResult sends it to the
     * server before createStream.
     */
    protected String setStreamType = null;
    /**
     * Read from the properties in init; when true StreamCreateResult makes an extra call with the
     * stream name before the other calls.
     */
    protected boolean callFCSubscribe = false;
    /**
     * When true HandshakeResult may leave the instance name off the application path it sends.
     */
    protected boolean removeDefaultAppInstance = false;
    /**
     * Log prefix, rebuilt from the application, instance and stream name of the current URL each
     * time the index moves.
     */
    protected String contextStr = FileChunk.copyValueOf(49 * 55, "");

    /**
     * The base constructor runs first so that inherited fields exist before mediaCasterType is
     * assigned.
     */
    public LiveMediaStreamReceiver() {
        super();
        mediaCasterType = 1;
        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
        logger.debug(Base64.insert("", 55 * 33));
    }

    /**
     * Reads optional overrides from the media caster properties, builds a local stream that is
     * open but neither playing nor recording, announces it as published, and only then starts
     * connecting to the source resolved from mediaCasterId.
     */
    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt) {
        super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);

        // Every property read falls back to the current field value, so a missing key keeps the
        // default set in the field declaration.
        WMSProperties mediaCasterDefProperties = getProperties();
        if (mediaCasterDefProperties != null) {
            streamTimeout = mediaCasterDefProperties.getPropertyInt(FileChunk.copyValueOf(339 / 63, ""), streamTimeout);
            setStreamType = mediaCasterDefProperties.getPropertyStr(Base64.insert("", 26 - -25), setStreamType);
            // Two different keys both feed callFCSubscribe; the second read wins when its key is
            // present and otherwise keeps the result of the first.
            callFCSubscribe = mediaCasterDefProperties.getPropertyBoolean(FileChunk.copyValueOf(35 * 51, ""), callFCSubscribe);
            callFCSubscribe = mediaCasterDefProperties.getPropertyBoolean(FileChunk.copyValueOf(583 / 126, ""), callFCSubscribe);
            removeDefaultAppInstance = mediaCasterDefProperties.getPropertyBoolean(Base64.insert("", 988 / 185), removeDefaultAppInstance);
        }

        // The new index is used to create a clientless stream of the type named by the media
        // caster definition.
        MediaStreamMap streams = appInstance.getStreams();
        int streamIndex = streams.getNextStreamIndex();
        IMediaStream stream = streams.getStreamClientless(streamIndex, mediaCasterDef.getStreamType());
        boolean isPlay = false;
        boolean isRecord = false;
        // Append keeps whatever the new stream already reports, while play and record are forced
        // off because this stream only relays incoming data.
        boolean isAppend = stream.isAppend();

        WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("", 52 - -50), "", 200, null);

        stream.setOpen(true);
        stream.setPlay(isPlay);
        stream.setRecord(isRecord);
        stream.setAppend(isAppend);

        stream.setName(mediaCasterId);
        stream.setExt(streamExt);
        stream.setQueryStr("");
        // Hands the stream item's packetizer and repeater names to the stream; doWatchdogInternal
        // later asks the stream for its repeater to choose how it checks for a stall.
        stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

        // setStream must come before connect, since startReconnector reaches the thread pool
        // through getStream().
        setStream(stream);

        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
        logger.debug(FileChunk.copyValueOf(121 + 47, "") + mediaCasterId + FileChunk.copyValueOf(55 * 63, "") + stream.getName());

        // Warn if we have an issue
        String lcName = mediaCasterId.toLowerCase();
        // The lower-cased id is matched against four prefixes and a match only produces a warning;
        // the stream is still published and connected.
        if (lcName.startsWith(Base64.insert("", 4 - 38)) || lcName.startsWith(FileChunk.copyValueOf(30 - -61, "")) || lcName.startsWith(Base64.insert("", 14 - 10)) || lcName.startsWith(FileChunk.copyValueOf(9 + 124, ""))) {
            logger.warn(Base64.insert("", -41 - 19) + mediaCasterId + Base64.insert("", -31 - -41));
        }

        // The publish notification goes out before any connection exists, so listeners see the
        // local stream before data arrives.
        stream.notifyActionPublish(mediaCasterId, isRecord, isAppend);

        // The id is turned back into a name and parsed as a MediaCasterItem, and only its name
        // part is handed to connect.
        MediaCasterItem mediaCasterItem = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
        connect(mediaCasterItem.getName());
    }

    /**
     * Changes only tryConnectStart, not liveMediaStreamURLIndex, so the move takes effect on the
     * next Reconnector run; with three URLs and index 2 the next start is 0. Needs a non-empty URL
     * list.
     */
    private final void advanceUrlIndex() {
        synchronized (lock) {
            int nextIndex = liveMediaStreamURLIndex + 1;
            nextIndex = nextIndex % liveMediaStreamURL.length;
            tryConnectStart = nextIndex;
        }
    }

    /**
     * Resolves aliases for the stream name and decodes the result into the URL list; on success it
     * enables retrying from the first URL and starts the reconnector, and when decoding gives null
     * it returns false and turns retrying off.
     */
    public boolean connect(String streamName) {
        boolean result = false;
        String mediaCasterStreamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, this);

        synchronized (lock) {
            liveMediaStreamURL = LiveMediaStreamURL.decodeURL(mediaCasterStreamName);
            if (liveMediaStreamURL != null) {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                // The log uses the current index, which connect does not reset; the Reconnector
                // later overwrites it with tryConnectStart, here 0.
                logger.info(Base64.insert("", 11 * 15) + mediaCasterStreamName + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
                tryConnect = true;
                tryConnectStart = 0;
                result = true;
                startReconnector();
            } else {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.warn(Base64.insert("", 429 / 137));
                tryConnect = false;
            }
        }

        return result;
    }

    /**
     * Rebuilds the URL list from mediaCasterId the same way init and connect do, but leaves the
     * index, tryConnect and the reconnector unchanged.
     */
    public void resolveURL() {
        MediaCasterItem mci = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
        String streamName = mci.getName();
        String mediaCasterStreamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, this);

        synchronized (lock) {
            liveMediaStreamURL = LiveMediaStreamURL.decodeURL(mediaCasterStreamName);
        }
    }

    /**
     * The flag is tested and set inside lockReconnector but the task is submitted outside it, so a
     * second caller arriving while a run is active sees the flag and returns without starting
     * another.
     */
    private final void startReconnector() {
        boolean startThread = false;

        synchronized (lockReconnector) {
            if (!isReconnectorRunning) {
                isReconnectorRunning = true;
                startThread = true;
            }
        }

        if (startThread) {
            // The stream must be non-null here because the thread pool is reached through the
            // stream's vhost.
            getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
        }
    }

    /**
     * Opens a connection to the domain and port of the current URL using the definition's
     * connection timeout and returns the resulting MINA session, or null when the list is null or
     * the connect call throws; the handshake callback passed in drives the rest of the setup.
     */
    private final IoSession connectSession() {
        WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.copyValueOf(17 * 43, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

        if (liveMediaStreamURL == null) {
            return null;
        }

        int connectionTimeout = getMediaCasterDef().getConnectionTimeout();

        // create connection
        IoSession newSession = null;
        String domain = null;
        int port = -1;
        try {
            // Domain, port and the connect call all happen under lock so the index cannot move
            // between the two reads and the connect.
            synchronized (lock) {
                domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
                port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
                netConnection.connect(domain, port, connectionTimeout, new HandshakeResult(this));
                newSession = netConnection.getSession();
            }
        } catch (Exception e) {
            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
            // If the failure came before the reads, the message shows domain null and port -1.
            logger.warn(Base64.insert("", 42 + 51) + domain + "" + port + Base64.insert("", -14 - 59) + e.toString());
        }
        return newSession;
    }

    /**
     * Closes the current session, resets timecodes, sends an unpublish notification and, while
     * retrying is on, starts a reconnector that begins at startIndex; forceReset and PingResult
     * pass 0, and doWatchdogInternal passes the index after the stalled URL.
     */
    public void resetConnection(int startIndex) {
        synchronized (lock) {
            tryConnectStart = startIndex;

            IoSession session = getLastSession();

            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
            logger.info(Base64.insert("", 9 * 33) + session);

            if (session != null) {
                // The session is taken out of the set before it is closed; sessionClosed only
                // restarts the reconnector for a session that isCurrentSession still reports as
                // current.
                removeSession(session);
                session.close();
            }

            // Timecodes are reset before the unpublish notification so the next publish starts
            // from clean timecodes.
            resetStreamTimecodes();

            getAppInstance().getStreams().notifyPlayUnpublish(getStream());

            if (tryConnect) {
                startReconnector();
            }
        }
    }

    /**
     * Restarts from the first URL in the list.
     */
    @Override
    public void forceReset() {
        resetConnection(0);
    }

    /**
     * Only streams that implement IMediaStreamTimecodeControl have their timecodes reset; any
     * other stream just produces a warning, and a null stream does nothing.
     */
    public void resetStreamTimecodes() {
        IMediaStream stream = getStream();

        if (stream != null) {
            // reset timecodes
            if (stream instanceof IMediaStreamTimecodeControl) {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.debug(Base64.insert("", 47 - 14));
                ((IMediaStreamTimecodeControl) stream).resetTimecodes();
            } else {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.warn(Base64.insert("", -53 - 50));
            }
        }
    }

    /**
     * Clears per-connection state before each reconnect and closes then reopens the stream under
     * the stream's own monitor, so the local stream stays open across reconnects.
     */
    public void resetStream() {
        IMediaStream stream = getStream();

        streamTimecodeOffset = 0;
        notifyUnpublish = false;
        // -1 means no stall has been recorded and no sequence number seen yet, which
        // doWatchdogInternal treats as a fresh start.
        streamMissingTime = -1;
        streamLastSeq = -1;
        setStreamRunning(false);

        if (stream != null) {
            synchronized (stream) {
                stream.close();
                stream.setOpen(true);

                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.debug(FileChunk.copyValueOf(25 * 35, "") + stream.getName());
            }
        }
    }

    /**
     * Stops retrying for good: nulling the URL list and clearing tryConnect makes a running
     * Reconnector return at its next check, then the session is closed and the local stream torn
     * down and removed.
     */
    public void disconnect() {
        synchronized (lock) {
            IoSession session = getLastSession();

            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
            logger.info(FileChunk.copyValueOf(75 + 120, "") + session);

            liveMediaStreamURL = null;
            tryConnect = false;

            if (session != null) {
                removeSession(session);
                session.close();
            }

            IMediaStream stream = getStream();
            if (stream != null) {
                MediaStreamMap streams = getAppInstance().getStreams();
                // The stream id is read before close so the stream can still be removed from the
                // map afterwards.
                int streamId = getStream().getSrc();
                try {
                    // close, publish, stopPublishing and the unpublish notification run in this
                    // order; an exception from any of them is logged and the stream is still
                    // removed and cleared.
                    stream.close();
                    stream.publish();
                    stream.stopPublishing();
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                } catch (Exception e) {
                    WMSLogger stLogger = WMSLoggerFactory.getLogger(CLASS);
                    stLogger.error(Base64.insert("", 31 + 48) + e.toString());
                }
                streams.removeStream(streamId);
                setStream(null);
            }
        }
    }

    /**
     * Both player hooks are empty, so registering or unregistering players has no effect on this
     * caster.
     */
    public void registerPlayer(IMediaStreamPlay mediaStreamPlay) {
    }

    public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay) {
    }

    /**
     * Status callback for the remote stream; the info object sits at parameter index 3, and its
     * code string selects either the publish path or the unpublish path.
     */
    class StreamOnStatus extends ModuleBase implements IMediaStreamCallback {

        LiveMediaStreamReceiver receiver = null;
        public StreamOnStatus(LiveMediaStreamReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
            // Callbacks with fewer than four parameters are ignored entirely, including the final
            // debug log.
            if (3 < params.size()) {
                AMFDataObj message = params.getObject(3);
                String code = message.getString(FileChunk.copyValueOf(41 * 45, ""));
                if (debugLog) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.info(Base64.insert("", 57 * 59) + contextStr + FileChunk.copyValueOf(26 - 50, "") + code);
                }
                // On the publish code, any earlier publish is first paired with an unpublish, then
                // the optional offset is read and a publish notification is sent.
                if (code.equals(Base64.insert("", -32 - 53))) {
                    if (notifyUnpublish) {
                        resetStreamTimecodes();
                        receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
                        notifyUnpublish = false;
                    }

                    long timeCodeOffset = 0;
                    if (message.containsKey(Base64.insert("", 43 + 121))) {
                        try {
                            // The final character of the string is always removed before
                            // Long.parseLong, so an input of length n is parsed as its first n-1
                            // characters; a parse failure is logged and the offset stays 0.
                            String tcTemp = message.getString(Base64.insert("", 23 - -17));
                            if (tcTemp != null) {
                                if (tcTemp.endsWith("")) {
                                    tcTemp = tcTemp.substring(0, tcTemp.length() - 1);
                                }
                                timeCodeOffset = Long.parseLong(tcTemp);
                            }
                            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                            logger.debug(Base64.insert("", 855 / 212) + timeCodeOffset);
                        } catch (Exception e) {
                            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                            logger.error(FileChunk.copyValueOf(30 - 41, "") + e.toString());
                        }
                    }

                    // Assigned even when the key is absent, in which case the offset becomes 0 for
                    // this publish.
                    streamTimecodeOffset = timeCodeOffset;
                    receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
                    notifyUnpublish = true;
                }
                // On the unpublish code the timecodes are reset and an unpublish is sent whether
                // or not a publish was announced.
                if (code.equals(Base64.insert("", 23 - 38))) {
                    resetStreamTimecodes();
                    receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
                    notifyUnpublish = false;
                }

                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.debug(Base64.insert("", 788 / 115) + code);
            }
        }
    }

    /**
     * Play status callback that only reads the code from parameter index 1 and logs it when
     * debugLog is on.
     */
    class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback {

        LiveMediaStreamReceiver receiver = null;
        public StreamOnPlayStatus(LiveMediaStreamReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
            String code = params.getObject(1).getString(FileChunk.copyValueOf(-59 - -58, ""));
            if (debugLog) {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.info(FileChunk.copyValueOf(367 / 83, "") + contextStr + Base64.insert("", 86 - 33) + code);
            }
        }
    }

    /**
     * Runs when the server answers createStream; parameter index 3 holds the new stream id, which
     * is used to fetch the stream object from the connection's stream map.
     */
    class StreamCreateResult extends ModuleBase implements INetConnectionCallResult {

        LiveMediaStreamReceiver receiver = null;

        public StreamCreateResult(LiveMediaStreamReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
            int streamId = params.getInt(3);
            IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
            if (debugLog) {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.info(FileChunk.copyValueOf(53 * 37, "") + contextStr + FileChunk.copyValueOf(-46 - -29, "") + stream);
            }

            // With a stream found it binds the connection and registers both status handlers, then
            // makes up to three calls in order; a null stream ends the chain and no further call
            // is made.
            if (stream != null) {
                stream.setNetConnection(connection);
                stream.registerOnStatus(new StreamOnStatus(receiver));
                stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));

                String streamName = null;
                // The stream name is read under lock since the Reconnector may move the index
                // concurrently.
                synchronized (lock) {
                    streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
                }

                if (callFCSubscribe) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.debug(FileChunk.copyValueOf(19 * 55, ""));
                    connection.call(FileChunk.copyValueOf(52 - 56, ""), null, streamName);
                }

                String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
                String liveStreamRepeator = mediaCasterStreamItem.getLiveStreamRepeater();
                // The packetizer call is made only when a packetizer name is configured; the
                // repeater name may be null and is passed as is.
                if (liveStreamPacketizer != null) {
                    connection.call(FileChunk.copyValueOf(242 / 36, ""), stream, null, liveStreamPacketizer, liveStreamRepeator);
                }

                if (debugLog) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.info(FileChunk.copyValueOf(12 - 40, "") + contextStr + FileChunk.copyValueOf(-17 - -56, "") + streamName);
                }

                // This last call comes after the status handlers are registered, so callbacks for
                // the stream find StreamOnStatus in place.
                connection.call(Base64.insert("", 34 - -64), stream, null, streamName);
            }
        }
    }

    /**
     * Runs on a pool thread: resets the stream, builds a new NetConnection, picks the start URL,
     * then loops by sleeping, skipping while the watchdog runs and trying the current URL, moving
     * to the next on failure, until a session opens or retrying is no longer wanted.
     */
    class Reconnector implements Runnable {

        private LiveMediaStreamReceiver receiver = null;
        public Reconnector(LiveMediaStreamReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            try {

                // Clearing stream state first keeps the watchdog from comparing against sequence
                // numbers from the previous connection.
                resetStream();

                // create NetConnection
                IApplicationInstance appInstance = getAppInstance();
                IMediaStream stream = getStream();

                // A new connection id is taken for each run, not for each attempt inside it.
                netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
                netConnection.setHandshakeResult(handshakeResult);
                netConnection.setTargetStream(stream);

                // update index to try
                synchronized (lock) {
                    // With three URLs and tryConnectStart 4, the index becomes 4 % 3 = 1.
                    liveMediaStreamURLIndex = tryConnectStart;
                    liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

                    // update context string to log
                    String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
                    String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
                    String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
                    contextStr = app + "" + appInstance2 + "" + streamName;
                }
                while (true) {
                    // check connection delay then try connect
                    long now = System.currentTimeMillis();
                    // getReconnectDelay gets the current time, and the result is raised to at
                    // least 100 ms, so the sleep always happens and a zero delay cannot make the
                    // loop spin.
                    int connectDelay = getReconnectDelay(now);
                    connectDelay = Math.max(connectDelay, 100);
                    WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 30 + 121) + connectDelay);
                    if (connectDelay > 0)
                        Thread.sleep(connectDelay);

                    // don't try to reconnect if watchdog is running
                    synchronized (lockReconnector) {
                        // While the watchdog runs, continue jumps back to the sleep, so attempts
                        // are postponed rather than dropped.
                        if (isReconnectorWatchdog) {
                            continue;
                        }
                    }

                    // The stream item check and the attempt bookkeeping happen before the lock,
                    // and the attempt time and stream timeout are reset even if the attempt is
                    // then skipped.
                    boolean isStreamItemValid = getMediaCasterStreamItem().isValid();
                    long newTime = System.currentTimeMillis();
                    setConnectLastAttempt(newTime);
                    resetStreamTimeout();

                    synchronized (lock) {
                        // All three must hold; disconnect nulls the list and clears tryConnect,
                        // and an invalid stream item also ends the thread.
                        if ((liveMediaStreamURL != null) && (tryConnect) && isStreamItemValid) {
                            // try to reconnect

                            ((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);

                            // connectSession takes lock again while this thread already holds it,
                            // which works because Java monitors are reentrant.
                            IoSession newSession = connectSession();
                            if (newSession != null) {
                                setConnectLastSuccess(newTime);
                                // The running flag is cleared before the success notification, so
                                // a later close of this session can submit a new reconnector.
                                addSession(newSession);
                                synchronized (lockReconnector) {
                                    isReconnectorRunning = false;
                                }
                                ((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
                                break;
                            }

                            ((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);

                            // try the next URL in the list
                            liveMediaStreamURLIndex++;
                            // On failure the index advances and wraps, so with three URLs index 2
                            // goes to 0, and the same NetConnection object is reused for the next
                            // URL after another sleep.
                            liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

                            String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
                            String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
                            String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
                            contextStr = app + "" + appInstance2 + "" + streamName;
                        } else {
                            // stop trying to reconnect
                            synchronized (lockReconnector) {
                                isReconnectorRunning = false;
                            }
                            // Returning clears nothing else; tryConnect and the URL list stay as
                            // the code that stopped retrying left them.
                            return;
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception ends the run and clears the flag, so a later startReconnector can
                // submit a new one.
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.error(FileChunk.copyValueOf(116 - 14, "") + e.toString());
                e.printStackTrace();
                synchronized (lockReconnector) {
                    isReconnectorRunning = false;
                }
            }
        }
    }

    /**
     * Handles the reply to the connect message: reads the info object at index 3, stores its
     * capabilities on netConnection and branches on its code; one code goes on to authorization,
     * client id, optional stream type and createStream, while any other code or a missing object
     * moves the start URL forward and closes the session.
     */
    class ConnectResult extends ModuleBase implements INetConnectionCallResult {

        LiveMediaStreamReceiver receiver = null;

        public ConnectResult(LiveMediaStreamReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
            AMFDataObj paramObj = getParamObj(params, 3);
            if (paramObj != null) {
                int serverCapabilities = 0;
                // The capabilities arrive as a Double and are truncated with intValue, so 31.0
                // becomes 31; when the key is absent 0 is stored.
                if (paramObj.containsKey(Base64.insert("", -6 - 47))) {
                    serverCapabilities = ((Double) paramObj.get(FileChunk.copyValueOf(23 * 47, "")).getValue()).intValue();
                }
                netConnection.setLiveRepeaterCapabilities(serverCapabilities);

                paramObj.getString(Base64.insert("", 28 + 80));
                String code = paramObj.getString(FileChunk.copyValueOf(47 * 63, ""));

                if (debugLog) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.info(Base64.insert("", 23 * 55) + contextStr + Base64.insert("", 119 - 65) + code);
                }

                if (code.equals(Base64.insert("", 800 / 239))) {
                    // authorization required
                    String nonce = paramObj.getString(Base64.insert("", 31 * 51));
                    // Authorization is attempted only when the info object carries a nonce;
                    // without one the code goes straight on to the client id.
                    if (nonce != null) {
                        WMSProperties properties = appInstance.getProperties();
                        // The shared secret comes from the application instance properties; when
                        // it is missing a warning is logged and no token is sent, but setup still
                        // continues.
                        String sharedSecret = properties.getPropertyStr(FileChunk.copyValueOf(21 - 17, ""));
                        if (sharedSecret == null) {
                            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                            logger.warn(Base64.insert("", 8 + 45));
                        } else {
                            String authToken = null;
                            try {
                                // A decrypt failure is handled like a null result: a warning, no
                                // token sent, and setup still goes on to createStream.
                                authToken = TEA.decrypt(nonce, sharedSecret);
                            } catch (Exception e) {
                                authToken = null;
                            }
                            if (authToken == null) {
                                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                                logger.warn(Base64.insert("", 41 - -16));
                            } else {
                                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                                logger.info(FileChunk.copyValueOf(-56 - -52, ""));
                                // The decrypted token is sent as a single AMF item with no result
                                // callback.
                                connection.call(FileChunk.copyValueOf(39 * 19, ""), null, new AMFDataItem(authToken));
                            }
                        }
                    }

                    // The client id from the info object is stored on the connection before
                    // createStream is called.
                    int clientId = paramObj.getInt(Base64.insert("", 10 + 7));
                    connection.setClientId(clientId);
                    if (debugLog) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                        logger.info(FileChunk.copyValueOf(7 * 57, "") + contextStr + Base64.insert("", 49 - -61) + clientId);
                    }

                    // The stream type call is made only when the property was set in init.
                    if (setStreamType != null) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                        logger.debug(Base64.insert("", -6 - -9) + setStreamType);
                        connection.call(FileChunk.copyValueOf(97 + 75, ""), null, new AMFDataItem(setStreamType));
                    }

                    // call createStream
                    if (debugLog) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                        logger.info(Base64.insert("", 84 + 115) + contextStr + FileChunk.copyValueOf(-45 - -23, "") + clientId);
                    }
                    // StreamCreateResult continues the chain once the server answers.
                    connection.call(FileChunk.copyValueOf(-10 - 60, ""), new StreamCreateResult(receiver));
                } else {
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.info(Base64.insert("", 789 / 245) + code);
                    // Because advanceUrlIndex changes only tryConnectStart, the following URL is
                    // used from the next Reconnector run onward.
                    advanceUrlIndex();

                    // The session is closed without being removed from the set, leaving the retry
                    // decision to sessionClosed.
                    IoSession session = getLastSession();
                    if (session != null) {
                        session.close();
                    }
                }
            } else {

                // A reply without an info object at index 3 is handled the same way as a rejected
                // code.
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.info(FileChunk.copyValueOf(15 * 47, ""));
                advanceUrlIndex();

                IoSession session = getLastSession();
                if (session != null) {
                    session.close();
                }
            }
        }
    }

    /**
     * Runs when the handshake completes: installs idleHandler, builds the connect object from the
     * current URL and the application's repeater query string, and sends it with ConnectResult as
     * its callback.
     */
    class HandshakeResult implements INetConnectionCallResult {

        LiveMediaStreamReceiver receiver = null;

        public HandshakeResult(LiveMediaStreamReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
            AMFDataObj result = new AMFDataObj();

            // change idle handler
            netConnection.setIdleHandler(idleHandler);

            // prepare connect message
            String appname = null;
            String pageUrl = null;
            String queryStr = "";
            synchronized (lock) {
                appname = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
                // An empty instance name is first replaced by a default; the application name is
                // then sent alone only when removeDefaultAppInstance is set and the instance
                // matches one fixed name, and otherwise the instance is appended.
                String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
                if (appInstance2.length() == 0)
                    appInstance2 = Base64.insert("", 20 - 45);
                if (removeDefaultAppInstance && Base64.insert("", 51 * 41).equals(appInstance2)) {
                    // the application name is used alone
                } else {
                    appname += "" + appInstance2;
                }
                // The repeater query string is trimmed, has leading characters stripped and is
                // appended to queryStr only when something remains, so an empty or null value adds
                // nothing.
                String queryStr2 = appInstance.getRepeaterQueryString();
                if (queryStr2 != null) {
                    queryStr2 = queryStr2.trim();
                    if (queryStr2.startsWith("")) {
                        queryStr2 = queryStr2.substring(1);
                    }
                    if (queryStr2.startsWith("")) {
                        queryStr2 = queryStr2.substring(1);
                    }
                    if (queryStr2.length() > 0) {
                        queryStr += "" + queryStr2;
                    }
                }

                // The page URL is assembled from the domain, port, application path and query
                // string, all read under lock from the same URL entry.
                pageUrl = Base64.insert("", 9 + 47) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + appname + queryStr;
            }

            // The connect object carries the application path with query and the page URL; the
            // other keys get fixed strings, fixed numbers, a false flag and an empty item that do
            // not depend on the URL.
            result.put(FileChunk.copyValueOf(797 / 224, ""), new AMFDataItem(appname + queryStr));
            result.put(FileChunk.copyValueOf(85 - 62, ""), new AMFDataItem(Base64.insert("", 204 / 59)));
            result.put(Base64.insert("", 305 / 94), new AMFDataItem(Base64.insert("", 14 + 121)));
            result.put(Base64.insert("", 9 * 15), new AMFDataItem(pageUrl));
            result.put(FileChunk.copyValueOf(-39 - 63, ""), new AMFDataItem(false));

            result.put(FileChunk.copyValueOf(-20 - 45, ""), new AMFDataItem(3191.0));
            result.put(Base64.insert("", 32 - -19), new AMFDataItem(252.0));
            result.put(Base64.insert("", 47 + 1), new AMFDataItem());

            result.put(FileChunk.copyValueOf(17 * 15, ""), new AMFDataItem(4096.0));
            result.put(Base64.insert("", 37 - 41), new AMFDataItem(1));

            if (debugLog) {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.info(FileChunk.copyValueOf(474 / 71, "") + contextStr + Base64.insert("", 6 + 23) + appname + queryStr);
            }
            // ConnectResult receives the reply to this connect message.
            connection.callConnect(new ConnectResult(receiver), result);

            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
            logger.debug(Base64.insert("", 1372 / 235));
        }
    }

    /**
     * Called by the connection while it is idle: once no validation has happened for ten seconds
     * it sends a ping whose PingResult decides what follows, and it forwards session open and
     * close to the receiver.
     */
    class IdleHandler implements INetConnectionIdle {

        private LiveMediaStreamReceiver receiver = null;

        public IdleHandler(LiveMediaStreamReceiver receiver) {
            this.receiver = receiver;
        }

        public long lastPing = -1;
        public boolean inPing = false;
        @Override
        public void onIdle(INetConnection connection, IoSession session) {
            long newTime = System.currentTimeMillis();
            long lastValidateTime = connection.getLastValidateTime();
            long validatePeriod = 10000L;

            // A last validate time of 0 means none has been recorded, so the first idle call only
            // stores the time and sends no ping.
            if (lastValidateTime == 0) {
                connection.setLastValidateTime(newTime);
            } else if ((!connection.isValidatingConnection()) && (validatePeriod > 0) && (newTime - lastValidateTime > validatePeriod)) {

                if (debugLog) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.info(Base64.insert("", 53 * 37) + contextStr + FileChunk.copyValueOf(59 * 13, ""));
                }
                // The validating flag blocks further pings until PingResult clears it; with the
                // 10000 ms period an idle call 12 s after the last validation sends one ping, and
                // idle calls during the wait do nothing.
                connection.setValidatingConnection(true);
                newTime = System.currentTimeMillis();
                connection.setLastValidateTime(newTime);
                // The same newTime stored as the last validate time goes into PingResult, which
                // later compares it with the connection's current value.
                connection.ping(new PingResult(connection, newTime));
            }
        }

        @Override
        public void onSessionOpened(INetConnection connection, IoSession session) {
            // Both session hooks hand off to the receiver, where sessionClosed may start a
            // reconnector.
            receiver.sessionOpened(session);
        }

        @Override
        public void onSessionClosed(INetConnection connection, IoSession session) {
            receiver.sessionClosed(session);
        }
    }

    /**
     * Holds the session's written byte and write request counts and the validate time taken when
     * the ping was sent, and compares them with fresh values when the ping answers or times out.
     */
    class PingResult implements INetConnectionPingResult {

        private long validateTime = 0;
        private long writtenBytes = 0;
        /**
         * -1 stays when there is no session at ping time, and writtenBytes stays 0.
         */
        private long writtenWriteRequests = -1;

        public PingResult(INetConnection connection, long validateTime) {
            this.validateTime = validateTime;
            IoSession session = ((NetConnection) connection).getSession();
            if (session != null) {
                this.writtenBytes = session.getWrittenBytes();
                this.writtenWriteRequests = session.getWrittenWriteRequests();
            }
        }

        @Override
        public void onResult(INetConnection connection, long elapsedTime, int midx, boolean isTimeout) {
            IoSession session = ((NetConnection) connection).getSession();

            // The id stored at the previous ping answer lets the check below run only when new
            // write requests went out since then.
            long lastPingWriteRequestId = ((NetConnection) connection).getLastPingWriteId();

            // check if bytes were written
            long curWrittenBytes = 0;
            long curWrittenWriteRequests = -1;
            if (session != null) {
                curWrittenBytes = session.getWrittenBytes();
                curWrittenWriteRequests = session.getWrittenWriteRequests();
            }

            if (debugLog) {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.info(FileChunk.copyValueOf(17 + 73, "") + contextStr + Base64.insert("", 17 * 33) + isTimeout);
            }

            // The further checks run only when the ping did not time out and the stored write id
            // is -1 or differs from the current count; they set isTimeout to true when both byte
            // counts are positive and differ, such as 5000 then 5200, or when the connection's
            // validate time changed since the ping.
            if (!isTimeout) {
                // only check further if the written write request count differs from the one at the last ping
                if ((lastPingWriteRequestId == -1) || (lastPingWriteRequestId != curWrittenWriteRequests)) {
                    // validate on bytes written
                    if ((writtenBytes > 0) && (curWrittenBytes > 0) && (writtenBytes != curWrittenBytes)) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                        logger.debug(Base64.insert("", 573 / 127) + connection.getClientId() + Base64.insert("", -44 - 39) + writtenBytes + "" + curWrittenBytes);
                        isTimeout = true;
                    }
                    // validate on last validate time
                    if (validateTime != connection.getLastValidateTime()) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                        logger.debug(Base64.insert("", 366 / 100) + connection.getClientId() + FileChunk.copyValueOf(53 * 11, "") + validateTime + "" + connection.getLastValidateTime());
                        isTimeout = true;
                    }
                }
            }

            // update last ping write request id
            ((NetConnection) connection).setLastPingWriteId(curWrittenWriteRequests);

            // reset the connection if dead
            if (!isTimeout) {
                // When isTimeout is still false the connection is reset from the first URL;
                // otherwise the validating flag is cleared and the validate time restarts, so
                // IdleHandler pings again after the next period.
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.warn(FileChunk.copyValueOf(81 + 2, ""));
                resetConnection(0);
            } else {
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.debug(FileChunk.copyValueOf(31 * 15, ""));
                connection.setValidatingConnection(false);
                long newTime = System.currentTimeMillis();
                connection.setLastValidateTime(newTime);
            }
        }
    }

    /**
     * Only logs; session tracking is done elsewhere through addSession.
     */
    public void sessionOpened(IoSession session) {
        WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 17 * 15));
    }

    /**
     * Removes the closed session and restarts the reconnector only when it was the current session
     * and retrying is still wanted.
     */
    public void sessionClosed(IoSession session) {
        WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(41 - 23, ""));

        synchronized (lock) {
            // isCurrent is read before removeSession changes the session set.
            boolean isCurrent = isCurrentSession(session);
            removeSession(session);
            WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 17 + 75) + isCurrent + FileChunk.copyValueOf(53 - -46, "") + tryConnect);

            if ((isCurrent) && (tryConnect)) {
                startReconnector();
            }
        }
    }

    /**
     * The needsPlaylistWriter flag is ignored; shutdown always performs a full disconnect.
     */
    public void shutdown(boolean needsPlaylistWriter) {
        WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(1232 / 188, "") + liveMediaStreamURL);
        disconnect();
    }

    public long getStreamTimecodeOffset() {
        return streamTimecodeOffset;
    }

    /**
     * Reads the field under lock; the result is null until the first Reconnector run creates a
     * connection.
     */
    public NetConnection getNetConnection() {
        WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(59 * 19, ""));
        NetConnection nc = null;
        synchronized (lock) {
            nc = netConnection;
        }
        return nc;
    }

    public boolean isTryConnect() {
        return tryConnect;
    }

    /**
     * Unlike connect and disconnect, these setters write without taking lock.
     */
    public void setTryConnect(boolean tryConnect) {
        this.tryConnect = tryConnect;
    }

    public int getTryConnectStart() {
        return tryConnectStart;
    }

    public void setTryConnectStart(int tryConnectStart) {
        this.tryConnectStart = tryConnectStart;
    }

    /**
     * Reads the flag under lockReconnector so it matches what startReconnector and doWatchdog see.
     */
    public boolean isReconnectorRunning() {
        boolean isRunning = false;
        synchronized (lockReconnector) {
            isRunning = isReconnectorRunning;
        }
        return isRunning;
    }

    public int getLiveMediaStreamURLIndex() {
        return liveMediaStreamURLIndex;
    }

    /**
     * Any value is accepted, and the Reconnector overwrites it from tryConnectStart at the start
     * of each run.
     */
    public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
        this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
    }

    public String getSetStreamType() {
        return setStreamType;
    }

    public void setSetStreamType(String setStreamType) {
        this.setStreamType = setStreamType;
    }

    @Override
    public boolean isStreamIsRunning() {
        return streamIsRunning;
    }

    @Override
    public void setStreamIsRunning(boolean streamIsRunning) {
        this.streamIsRunning = streamIsRunning;
    }

    public void setStreamTimecodeOffset(long streamTimecodeOffset) {
        this.streamTimecodeOffset = streamTimecodeOffset;
    }

    /**
     * Returns -2 when there is no connection; the field is copied once so the null check and the
     * call use the same object even if a Reconnector replaces it.
     */
    public long getNetConnectionLastValidateTime() {
        long lastValidateTime = -2;
        NetConnection nc = netConnection;
        if (nc != null)
            lastValidateTime = nc.getLastValidateTime();
        return lastValidateTime;
    }

    /**
     * Same pattern as above, returning -2 when no connection exists.
     */
    public long getNetConnectionLastIdlePingTime() {
        long lastIdlePingTime = -2;
        NetConnection nc = netConnection;
        if (nc != null)
            lastIdlePingTime = nc.getLastIdlePingTime();
        return lastIdlePingTime;
    }

    /**
     * Returns false at once while a reconnector runs; otherwise it sets isReconnectorWatchdog so
     * the Reconnector holds off, runs the internal check, logs any exception, and always clears
     * the flag before returning.
     */
    @Override
    public boolean doWatchdog() {
        boolean resetStream = false;

        // prevent watchdog from checking while reconnector is running
        synchronized (lockReconnector) {
            if (isReconnectorRunning)
                return false;
            isReconnectorWatchdog = true;
        }

        try {
            resetStream = doWatchdogInternal();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(33 - 43, "") + e.toString());
        }

        synchronized (lockReconnector) {
            isReconnectorWatchdog = false;
        }

        return resetStream;
    }

    /**
     * Adds the connection's IO counts to the application counter, then, if validateMediaCaster
     * passes, checks whether the newest sequence number moved since the last check; a stall longer
     * than streamTimeout resets the connection toward the next URL, and a reason code and the
     * check time are recorded.
     */
    public boolean doWatchdogInternal() {
        boolean resetStream = false;

        try {
            synchronized (lock) {
                if ((getStream() != null) && (netConnection != null)) {
                    IApplicationInstance appInstanceClass = getAppInstance();
                    if (appInstanceClass != null) {
                        IOPerformanceCounter ioCounter = appInstanceClass.getIOPerformanceCounter();
                        netConnection.addIOPerformance(ioCounter);
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(53 - -54, "") + e.toString());
        }

        if (!validateMediaCaster())
            return resetStream;

        // The reason ends as 1 when streamTimeout is not positive, 3 with no URL list, 2 with no
        // session, 4 with no stream, 100 when checked and moving, and 101 when checked and
        // stalled.
        int streamTimeoutReason = 0;
        long curTime = System.currentTimeMillis();
        boolean streakPlayFailed = false;
        if (streamTimeout <= 0) {
            streamTimeoutReason = 1;
        } else {
            synchronized (lock) {
                if (liveMediaStreamURL == null) {
                    streamTimeoutReason = 3;
                } else {
                    IoSession session = getLastSession();
                    if (session == null) {
                        streamTimeoutReason = 2;
                    } else {
                        IMediaStream stream = getStream();
                        if (stream == null) {
                            streamTimeoutReason = 4;
                        } else {

                            streamTimeoutReason = 100;

                            boolean playFailed = false;

                            // With a repeater the packetizer's last sequence is compared; when the
                            // packetizer name or stream name is null, playFailed stays false and
                            // the stream is marked running.
                            if (stream.getLiveStreamRepeater() != null) {
                                // if we have a repeater, get latest seq for live packetizer
                                String packetizerName = stream.getLiveStreamPacketizer();
                                String streamName = null;
                                if (packetizerName != null) {
                                    streamName = stream.getName();
                                    if (streamName != null) {
                                        // The stream name is parsed as a MediaCasterItem, and when
                                        // its name contains a marker it is decoded to the name
                                        // used to look up the packetizer, keeping the original if
                                        // decoding gives null.
                                        MediaCasterItem mci = MediaCasterItem.parseIdString(streamName);
                                        streamName = mci.getName();
                                        if (streamName.indexOf(FileChunk.copyValueOf(29 * 41, "")) >= 0) {
                                            String fetchStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
                                            if (fetchStreamName != null) {
                                                streamName = fetchStreamName;
                                            }
                                        }
                                        ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
                                        // A missing packetizer counts as a stall just like an
                                        // unchanged sequence.
                                        if (packetizer == null) {
                                            playFailed = true;
                                        } else {
                                            long seq = packetizer.getRepeaterLastSeqence();
                                            if (seq != streamLastSeq) {
                                                streamLastSeq = seq;
                                                playFailed = false;
                                            } else {
                                                playFailed = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // otherwise, base it off the last play packet
                                List<AMFPacket> packets = stream.getPlayPackets();
                                // Without a repeater an empty play packet list counts as a stall;
                                // otherwise the last packet's sequence is compared and stored.
                                if (packets.size() == 0) {
                                    playFailed = true;
                                } else {
                                    long seq = packets.get(packets.size() - 1).getSeq();
                                    if (seq != streamLastSeq) {
                                        streamLastSeq = seq;
                                        playFailed = false;
                                    } else {
                                        playFailed = true;
                                    }
                                }
                            }

                            if (playFailed) {
                                streamTimeoutReason = 101;
                                // With streamTimeout 12000, a first stalled check at t=1000 stores
                                // 1000, a stalled check at 13500 gives 12500 > 12000 and triggers
                                // the reset, and any moving check in between sets the time back to
                                // -1.
                                if (streamMissingTime == -1) {
                                    streamMissingTime = curTime;
                                } else if (curTime - streamMissingTime > streamTimeout) {
                                    streakPlayFailed = true;
                                }
                            } else {
                                streamMissingTime = -1;
                            }
                            if (streakPlayFailed) {
                                // stream had timeout, trying next server in list
                                setStreamRunning(false);
                                // The reset happens only when the list is non-empty and
                                // resetMediaCaster agrees, and the stream is marked not running
                                // either way.
                                if ((liveMediaStreamURL.length > 0) && resetMediaCaster()) {
                                    setStreamTimeoutLastReset(curTime);
                                    // With three URLs and the current index 2 the reconnector
                                    // restarts at 0; resetConnection takes lock again, which the
                                    // reentrant monitor allows.
                                    int newStartIndex = liveMediaStreamURLIndex + 1;
                                    newStartIndex = newStartIndex % liveMediaStreamURL.length;

                                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                                    logger.warn(FileChunk.copyValueOf(1120 / 165, ""));

                                    resetConnection(newStartIndex);
                                }
                            } else {
                                // A stalled check still inside the timeout leaves the running flag
                                // unchanged.
                                if (!playFailed) {
                                    setStreamRunning(true);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached on every path that passed validateMediaCaster, so the reason and time show the
        // latest check.
        setStreamTimeoutReason(streamTimeoutReason);
        setStreamTimeoutLastTime(curTime);

        return resetStream;
    }

}
