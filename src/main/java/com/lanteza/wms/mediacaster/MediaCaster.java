/*
 * Abstract base for media casters attached to an application instance. It holds configuration
 * merged by init, timestamps for connect attempts and stream timeouts, a running flag, and an
 * ordered list of network sessions. The session list is guarded by lock, and the most recently
 * added session counts as the current one. setStreamRunning reports changes of state to the
 * ApplicationInstance, and the validate and reset hooks defer to the application's validator when
 * one is present. init should run before getIdleTimeout, because that method reads the definition
 * init stores.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster
    implements IMediaCaster
{
    /**
     * Static, so it is shared by all instances. When true, adding, removing and checking sessions
     * logs the whole session list at info level.
     */
    public static boolean debugLog = false;

    protected IApplicationInstance appInstance = null;
    /**
     * Starts from a value produced by a helper call and is replaced by init or setMediaCasterId.
     */
    protected String mediaCasterId = FileChunk.copyValueOf(106 + 33, "");
    protected IMediaStream stream = null;
    protected String streamExt = Base64.insert("", 33 * 7);
    /**
     * Dereferenced by init and getIdleTimeout, so it must be non-null before either is called.
     */
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamItem mediaCasterStreamItem = null;

    /**
     * Starts empty and is filled by init from the definition's properties and then the
     * application's.
     */
    protected WMSProperties properties = new WMSProperties();

    /**
     * A value of -1 means no attempt yet; getReconnectDelay ignores connectLastAttempt while it is
     * negative.
     */
    protected long connectLastAttempt = -1;
    protected long connectLastSuccess = -1;
    protected long connectLastForceReset = -1;

    protected int streamTimeout = 0;
    /**
     * resetStreamTimeout returns streamMissingTime and streamLastSeq to -1 under lock, but the
     * plain getters and setters below do not lock.
     */
    protected long streamMissingTime = -1;
    protected long streamLastSeq = -1;
    protected int streamTimeoutReason = 0;
    protected long streamTimeoutLastTime = -1;
    protected long streamTimeoutLastReset = -1;

    /**
     * setStreamRunning changes this only while holding streamIsRunningLock. setStreamIsRunning
     * writes it directly, without the lock and without any notification.
     */
    protected boolean streamIsRunning = false;
    protected Object streamIsRunningLock = new Object();

    /**
     * Kept in order of addition, so the last element is the current session. Every access here
     * holds lock.
     */
    protected List<IoSession> sessions = new ArrayList<IoSession>();
    protected Object lock = new Object();
    /**
     * Compared against curTime minus connectLastAttempt, so it shares the unit of the clock
     * callers pass. The default of 3000 can be overridden by a property in init.
     */
    protected int reconnectWaitTime = 3000;
    protected int mediaCasterType = 0;

    public MediaCaster()
    {
        super();
    }

    /**
     * Clears both markers together under lock, so a reader holding lock never sees one reset
     * without the other.
     */
    public void resetStreamTimeout()
    {
        synchronized (lock)
        {
            streamMissingTime = -1;
            streamLastSeq = -1;
        }
    }

    /**
     * Lists each session as its index and hashCode. It is called while add and remove already hold
     * lock; Java monitors are reentrant, so the nested synchronized block does not block.
     */
    public String getSessionListDebug()
    {
        String msg = "";
        synchronized (lock)
        {
            int i = 0;
            for (IoSession session : sessions)
            {
                msg += "" + i + Base64.insert("", -(43) - 17) + session.hashCode() + " ";
                i++;
            }
        }

        msg += "";
        return msg;
    }

    /**
     * Compares by identity with the last element only. An empty list gives false, and an older
     * session still in the list also gives false.
     */
    public boolean isCurrentSession(IoSession session)
    {
        boolean isCurSession = false;
        synchronized (lock)
        {
            if (sessions.size() > 0)
            {
                isCurSession = sessions.get(sessions.size() - 1) == session;
                if (debugLog)
                {
                    WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class)
                        .info(Base64.insert("", 48 + 56) + session.hashCode() + "" + getSessionListDebug());
                }
            }
        }
        return isCurSession;
    }

    /**
     * Returns null when no session has been added.
     */
    public IoSession getLastSession()
    {
        IoSession session = null;
        synchronized (lock)
        {
            if (sessions.size() > 0)
            {
                session = sessions.get(sessions.size() - 1);
            }
        }
        return session;
    }

    /**
     * Appending makes this session current. ArrayList allows duplicates, so adding the same
     * session twice stores it twice.
     */
    public void addSession(IoSession session)
    {
        synchronized (lock)
        {
            sessions.add(session);
            if (debugLog)
            {
                WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class)
                    .info(Base64.insert("", 1383 / 244) + session.hashCode() + "" + getSessionListDebug());
            }
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry. Removing the current session
     * makes the previously added one current.
     */
    public void removeSession(IoSession session)
    {
        synchronized (lock)
        {
            sessions.remove(session);
            if (debugLog)
            {
                WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class)
                    .info(Base64.insert("", 1222 / 182) + session.hashCode() + "" + getSessionListDebug());

            }

        }
    }

    /**
     * Copies the definition's properties first and the application's media caster properties
     * second, then reads reconnectWaitTime from a property, using the present value as the
     * default. Both mediaCasterDef and appInstance are dereferenced here, so neither may be null.
     */
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
    {
        this.mediaCasterStreamItem = mediaCasterStreamItem;
        this.mediaCasterDef = mediaCasterDef;
        this.mediaCasterId = mediaCasterId;
        this.appInstance = appInstance;
        this.streamExt = streamExt;

        WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
        WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);

        reconnectWaitTime = properties.getPropertyInt(FileChunk.copyValueOf(-40 - 52, ""), reconnectWaitTime);
    }

    /**
     * Compares and sets inside the lock but notifies outside it, so only a real change notifies: a
     * second call with true in a row sends nothing. Notification is skipped when there is no
     * appInstance and otherwise needs an ApplicationInstance.
     */
    protected void setStreamRunning(boolean isRunning)
    {
        boolean doNotify = false;

        synchronized (streamIsRunningLock)
        {
            if (streamIsRunning != isRunning)
            {
                streamIsRunning = isRunning;
                doNotify = true;
            }
        }

        if (doNotify && appInstance != null)
        {
            if (isRunning)
                ((ApplicationInstance) appInstance).notifyMediaCasterStreamStart(this);
            else
                ((ApplicationInstance) appInstance).notifyMediaCasterStreamStop(this);
        }
    }

    /**
     * Returns null when no application instance is attached.
     */
    public IVHost getVHost()
    {
        if (appInstance != null)
            return appInstance.getVHost();
        return null;
    }

    public String getMediaCasterId()
    {
        return mediaCasterId;
    }

    /**
     * @param mediaCasterId the mediaCasterId to set
     */
    public void setMediaCasterId(String mediaCasterId)
    {
        this.mediaCasterId = mediaCasterId;
    }

    public IMediaStream getStream()
    {
        return stream;
    }

    /**
     * @param stream the stream to set
     */
    public void setStream(IMediaStream stream)
    {
        // Casts appInstance without a null check, so it must already be an ApplicationInstance.
        // The notification is sent even when stream is null.
        this.stream = stream;

        ((ApplicationInstance) appInstance).notifyMediaCasterSetSourceStream(this, stream);
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    public void setAppInstance(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
    }

    /**
     * @return the mediaCasterDef
     */
    public MediaCasterItem getMediaCasterDef()
    {
        return mediaCasterDef;
    }

    /**
     * @param mediaCasterDef the mediaCasterDef to set
     */
    public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
    {
        this.mediaCasterDef = mediaCasterDef;
    }

    /**
     * Taken from the definition's connection timeout, so it fails if no definition has been set.
     */
    public int getIdleTimeout()
    {
        return mediaCasterDef.getConnectionTimeout();
    }

    public MediaCasterStreamItem getMediaCasterStreamItem()
    {
        return mediaCasterStreamItem;
    }

    /**
     * Here it only logs a warning and changes no state.
     */
    public void forceReset()
    {
        WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.insert("", 59 * 13));
    }

    /**
     * Returns false in this class.
     */
    public boolean doWatchdog()
    {
        return false;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    /**
     * @return the streamExt
     */
    public String getStreamExt()
    {
        return streamExt;
    }

    /**
     * @param streamExt the streamExt to set
     */
    public void setStreamExt(String streamExt)
    {
        this.streamExt = streamExt;
    }

    /**
     * @return the streamTimeout
     */
    public int getStreamTimeout()
    {
        return streamTimeout;
    }

    /**
     * @param streamTimeout the streamTimeout to set
     */
    public void setStreamTimeout(int streamTimeout)
    {
        this.streamTimeout = streamTimeout;
    }

    /**
     * @return the streamMissingTime
     */
    public long getStreamMissingTime()
    {
        return streamMissingTime;
    }

    /**
     * @param streamMissingTime the streamMissingTime to set
     */
    public void setStreamMissingTime(long streamMissingTime)
    {
        this.streamMissingTime = streamMissingTime;
    }

    /**
     * @return the streamLastSeq
     */
    public long getStreamLastSeq()
    {
        return streamLastSeq;
    }

    /**
     * @param streamLastSeq the streamLastSeq to set
     */
    public void setStreamLastSeq(long streamLastSeq)
    {
        this.streamLastSeq = streamLastSeq;
    }

    /**
     * @return the streamTimeoutReason
     */
    public int getStreamTimeoutReason()
    {
        return streamTimeoutReason;
    }

    /**
     * @param streamTimeoutReason the streamTimeoutReason to set
     */
    public void setStreamTimeoutReason(int streamTimeoutReason)
    {
        this.streamTimeoutReason = streamTimeoutReason;
    }

    /**
     * @return the streamTimeoutLastTime
     */
    public long getStreamTimeoutLastTime()
    {
        return streamTimeoutLastTime;
    }

    /**
     * @param streamTimeoutLastTime the streamTimeoutLastTime to set
     */
    public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
    {
        this.streamTimeoutLastTime = streamTimeoutLastTime;
    }

    /**
     * @return the streamTimeoutLastReset
     */
    public long getStreamTimeoutLastReset()
    {
        return streamTimeoutLastReset;
    }

    /**
     * @param streamTimeoutLastReset the streamTimeoutLastReset to set
     */
    public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
    {
        this.streamTimeoutLastReset = streamTimeoutLastReset;
    }

    /**
     * @return whether any session is registered
     */
    public boolean isSession()
    {
        // Reads the size under lock so the answer matches the list at that moment.
        boolean isSession = false;
        synchronized (lock)
        {
            isSession = sessions.size() > 0;
        }
        return isSession;
    }

    /**
     * @return whether a stream is set
     */
    public boolean isStream()
    {
        return stream != null;
    }

    /**
     * @return the connectLastAttempt
     */
    public long getConnectLastAttempt()
    {
        return connectLastAttempt;
    }

    /**
     * @param connectLastAttempt the connectLastAttempt to set
     */
    public void setConnectLastAttempt(long connectLastAttempt)
    {
        this.connectLastAttempt = connectLastAttempt;
    }

    /**
     * @return the connectLastSuccess
     */
    public long getConnectLastSuccess()
    {
        return connectLastSuccess;
    }

    /**
     * @param connectLastSuccess the connectLastSuccess to set
     */
    public void setConnectLastSuccess(long connectLastSuccess)
    {
        this.connectLastSuccess = connectLastSuccess;
    }

    /**
     * @return the connectLastForceReset
     */
    public long getConnectLastForceReset()
    {
        return connectLastForceReset;
    }

    /**
     * @param connectLastForceReset the connectLastForceReset to set
     */
    public void setConnectLastForceReset(long connectLastForceReset)
    {
        this.connectLastForceReset = connectLastForceReset;
    }

    /**
     * @return the streamIsRunning
     */
    public boolean isStreamIsRunning()
    {
        return streamIsRunning;
    }

    /**
     * @param streamIsRunning the streamIsRunning to set
     */
    public void setStreamIsRunning(boolean streamIsRunning)
    {
        this.streamIsRunning = streamIsRunning;
    }

    /**
     * @return the streamIsRunningLock
     */
    public Object getStreamIsRunningLock()
    {
        return streamIsRunningLock;
    }

    /**
     * @return the reconnectWaitTime
     */
    public int getReconnectWaitTime()
    {
        return reconnectWaitTime;
    }

    /**
     * @param reconnectWaitTime the reconnectWaitTime to set
     */
    public void setReconnectWaitTime(int reconnectWaitTime)
    {
        this.reconnectWaitTime = reconnectWaitTime;
    }

    /**
     * Returns how long to wait before the next attempt. With reconnectWaitTime 3000, a last
     * attempt at 10000 and curTime 11200, the difference is 1200, so the wait is 1800. A
     * difference of 3000 or more, one of 0 or less, or no earlier attempt all give 0.
     */
    protected int getReconnectDelay(long curTime)
    {
        int connectWaitTime = 0;

        if (connectLastAttempt >= 0)
        {
            long reqTimeDiff = curTime - connectLastAttempt;
            if (reqTimeDiff > 0 && reqTimeDiff < reconnectWaitTime)
            {
                connectWaitTime = (int)(reconnectWaitTime - reqTimeDiff);
            }
        }

        return connectWaitTime;
    }

    /**
     * @return the mediaCasterType
     */
    public int getMediaCasterType()
    {
        return mediaCasterType;
    }

    /**
     * @param mediaCasterType the mediaCasterType to set
     */
    public void setMediaCasterType(int mediaCasterType)
    {
        this.mediaCasterType = mediaCasterType;
    }

    /**
     * Passes when there is no application or no validator; otherwise the validator decides.
     */
    protected boolean validateMediaCaster()
    {
        boolean rc = true;
        if (appInstance != null)
        {
            IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
            if (validator != null)
                rc = validator.onValidateMediaCaster(appInstance, this);
        }
        return rc;
    }

    /**
     * Follows the same rule as validateMediaCaster but calls the validator's reset hook.
     */
    protected boolean resetMediaCaster()
    {
        boolean rc = true;
        if (appInstance != null)
        {
            IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
            if (validator != null)
                rc = validator.onResetMediaCaster(appInstance, this);
        }
        return rc;

    }

}
