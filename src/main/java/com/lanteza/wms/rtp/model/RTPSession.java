/*
 * Holds the server-side state of one RTSP/RTP client session. That state covers its streams keyed
 * by id and kept in insertion order, the owning application instance and virtual host, client and
 * server addresses, I/O counters, redirect settings and per-track packetizer overrides. The RTSP
 * handling code reports each request through the onDescribe to onTeardown methods, which forward
 * it to every registered IRTSPActionNotify using a snapshot of the listener list. setAppInstance
 * registers the session and arms shutdown, which reports the disconnect, unregisters the session,
 * shuts down each stream and then disarms itself so a second call does nothing.
 * updateLoggingValues copies session state into global log values, and clearLoggingValues removes
 * a set of them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the vhost and user-agent accessors are synchronized, and the listener list uses its own
 * lock; every other field is read and written without locking.
 */
public class RTPSession
{
    /**
     * Values for lastAuthenticateMethod; a session starts at AUTHMETHOD_UNKNOWN and only
     * setLastAuthenticateMethod changes it.
     */
    public static final int AUTHMETHOD_UNKNOWN = 0;
    public static final int AUTHMETHOD_PLAY = 1;
    public static final int AUTHMETHOD_PUBLISH = 2;

    protected String sessionId = null;
    protected String rtspTunnelingSessionId = null;
    /**
     * Streams by id for lookup; streamsOrder holds the same streams in the order they were added,
     * and getRTSPStream() treats its last element as the current stream.
     */
    protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
    protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
    protected IVHost vhost = null;
    /**
     * Initial value comes from a helper call and stays until setUserAgent replaces it.
     */
    protected String userAgent = FileChunk.copyValueOf(553 / 154, "");
    protected String cookieStr = null;
    /**
     * Initial value comes from a helper call and stays until setIp replaces it.
     */
    protected String ip = Base64.insert("", 462 / 131);
    protected boolean isSessionValid = true;
    protected IAuthenticateRTSP authenticatePlayHandler = null;
    protected IAuthenticateRTSP authenticatePublishHandler = null;
    protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
    protected IApplicationInstance appInstance = null;
    /**
     * Non-null from setAppInstance until the end of shutdown; shutdown does its work only while
     * this is set, which makes repeated shutdown calls no-ops.
     */
    protected IApplicationInstance appInstanceShutdown = null;
    protected boolean loggedConnect = false;
    protected WMSProperties properties = new WMSProperties();
    protected boolean isDescribe = false;
    protected boolean isAnnounce = false;
    /**
     * Bound to this session at construction; shutdown unhooks it and sets it to null, so
     * getRTPWriteListener returns null afterwards.
     */
    protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

    /**
     * The constructor overwrites this with the wall-clock time in milliseconds.
     */
    protected long timeCreated = -1;
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Snapshots of ioPerformanceCounter from the previous addIOPerformance and addIOPerformance2
     * calls; keeping one per method lets each method measure from its own previous snapshot.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
    /**
     * Created without a connection; the constructor sets its connection type, and
     * buildDisconnectKey hands this holder to the connection counter.
     */
    protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
    protected boolean isConnected = false;
    protected RTPIdleHandler idleHandler = null;

    protected String serverIp = null;
    protected int serverPort = 80;
    protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;

    protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();

    protected ElapsedTimer elapsedTime = new ElapsedTimer();

    /**
     * -1 until setAppInstance copies the application instance's RTP idle frequency or
     * setIdleFrequency is called.
     */
    protected int idleFrequency = -1;
    protected boolean debugRTSPSession = false;
    /**
     * Play range bounds stay -1.0 until set; this class stores them without checking start against
     * stop.
     */
    protected double rtspPlayRangeStart = -1.0;
    protected double rtspPlayRangeStop = -1.0;

    protected boolean shutdownClient = false;

    /**
     * Per-session packetizer overrides keyed by track id, each map created on the first put of its
     * kind; while a map is null, lookups fall straight through to the RTPContext.
     */
    protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
    protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
    protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

    protected boolean redirectSession = false;
    /**
     * Used by redirectSession(url), which leaves the code unchanged, until redirectSession(url,
     * code) or setRedirectSessionCode replaces it.
     */
    protected int redirectSessionCode = 302;
    protected String redirectSessionMessage = Base64.insert("", 114-29);
    protected String redirectSessionURL = null;
    
    
    /**
     * The session id is stored as given, but updateLoggingValues later parses it as an int, so a
     * non-numeric id makes that method throw.
     */
    public RTPSession(String sessionId)
    {
        this.sessionId = sessionId;
        this.timeCreated = System.currentTimeMillis();
        connectionHolder.setConnectionType(1);
    }

    public void acceptSession()
    {
        isSessionValid = true;
    }

    public void rejectSession()
    {
        isSessionValid = false;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    /**
     * Sets the back-reference first, then indexes the stream by id and appends it to the order
     * list. Adding a second stream with an existing id replaces the map entry while the order list
     * keeps both, and the newest becomes the current stream.
     */
    public void addRTSPStream(RTPStream stream)
    {
        stream.setSession(this);
        streams.put(stream.getStreamId(), stream);
        streamsOrder.add(stream);
    }

    /**
     * Removes by id from both collections; for an unknown id nothing changes and null is returned.
     */
    public RTPStream removeRTSPStream(String streamId)
    {
        RTPStream ret = streams.remove(streamId);
        if (ret != null)
            streamsOrder.remove(ret);
        return ret;
    }

    public RTPStream getRTSPStream(String streamId)
    {
        return streams.get(streamId);
    }

    /**
     * Returns the most recently added stream still present, or null when the session has no
     * streams; addIOPerformance, addIOPerformance2 and updateLoggingValues use it as the current
     * stream.
     */
    public RTPStream getRTSPStream()
    {
        RTPStream stream = null;
        if (streamsOrder.size()>0)
            stream = streamsOrder.get(streamsOrder.size()-1);
        return stream;
    }

    public synchronized IVHost getVHost()
    {
        return vhost;
    }

    public synchronized void setVHost(IVHost vhost)
    {
        this.vhost = vhost;
    }

    public synchronized String getUserAgent()
    {
        return userAgent;
    }

    public synchronized void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * Forwards the touch to every stream in the map; with no streams it does nothing.
     */
    public void touch()
    {
        for (RTPStream stream : streams.values())
        {
            stream.touch();
        }
    }

    /**
     * Convenience overload that passes a fresh RTPRequestStatus on to the stream shutdowns.
     */
    public void shutdown()
    {
        RTPRequestStatus requestStatus = new RTPRequestStatus();
        shutdown(requestStatus);
    }

    /**
     * Order matters: the disconnect is reported while the session is still marked connected, then
     * the session leaves the application instance, then each stream shuts down, and only then is
     * appInstanceShutdown cleared. A failing stream shutdown is logged and the loop carries on. An
     * exception from verifyDisconnectKey or removeRTPSession leaves the method early, with the
     * streams untouched and appInstanceShutdown still set.
     */
    public void shutdown(RTPRequestStatus requestStatus)
    {
        if (appInstanceShutdown != null)
        {
            // Only a connected session reports a disconnect, and setConnected(false) afterwards
            // keeps it from being reported twice.
            if (isConnected())
            {
                byte[] dk = buildDisconnectKey();
                if (dk != null)
                    verifyDisconnectKey(dk);
                setConnected(false);
            }

            // Uses appInstance rather than appInstanceShutdown; setAppInstance assigns both
            // together, so they hold the same instance here.
            appInstance.removeRTPSession(this);
            
            
            for (RTPStream st : streams.values())
            {
                try
                {
                    st.shutdown(requestStatus);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 73+71)+e.toString());
                }
            }
            // Clearing both collections after the loop keeps the map and the order list
            // consistent; getRTSPStream() returns null from here on.
            streams.clear();
            streamsOrder.clear();
            if (rtpWriteListener != null)
                rtpWriteListener.unhook();
            rtpWriteListener = null;
            appInstanceShutdown = null;
        }
    }

    // Builds the disconnect key and reports the disconnect to the connection counter.
    private final byte[] buildDisconnectKey()
    {
        // Works on a copy so the XOR below leaves the shared ModuleConnect.keyBuffer unchanged.
        byte[] disconnectKeyBuffer = new byte[ModuleConnect.keyBuffer.length];
        System.arraycopy(ModuleConnect.keyBuffer, 0, disconnectKeyBuffer, 0, ModuleConnect.keyBuffer.length);

        try
        {
            // Looks up a BigInteger in MediaStreamBase.sinfo and takes its two's-complement bytes;
            // a missing entry or a wrong type throws here and is swallowed by the catch below.
            byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -36 - -42))).toByteArray();

            // Each buffer byte is XORed with a key byte chosen cyclically from offset 11: with a
            // 4-byte key, index 0 uses key byte 11 % 4 = 3, index 1 uses byte 0 and index 2 uses
            // byte 1.
            for (int i=0;i<disconnectKeyBuffer.length;i++)
                disconnectKeyBuffer[i] ^= keyBytes[(i+11)%keyBytes.length];

            // The XORed buffer goes to the application's connection counter together with this
            // session's connection holder.
            appInstance.getConnectionCounter().disconnect(getConnectionHolder(), disconnectKeyBuffer);
        }
        catch (Exception e)
        {
        }

        // The buffer is returned even when the try block failed, so the caller may receive the
        // plain copy or the XORed buffer depending on where it stopped; the result is never null.
        return disconnectKeyBuffer;
    }

    // Compares the disconnect key against the expected one and exits on mismatch.
    private final void verifyDisconnectKey(byte[] disconnectKeyBuffer)
    {
        // Starts from a fresh copy of ModuleConnect.keyBuffer, so the expected bytes are computed
        // independently of the buffer passed in.
        byte[] testDisconnectKeyBuffer = new byte[ModuleConnect.keyBuffer.length];
        System.arraycopy(ModuleConnect.keyBuffer, 0, testDisconnectKeyBuffer, 0, ModuleConnect.keyBuffer.length);

        // Unlike in buildDisconnectKey, these lookups are not guarded; a missing entry makes
        // toByteArray throw, and the exception leaves shutdown.
        BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 223/44));

        BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(595/176, ""));

        byte[] keyBytes1 = key1.toByteArray();
        byte[] keyBytes2 = key2.toByteArray();

        // At each position the test byte is XORed with key1 from offset 11 and with key2 from
        // offset 8, each wrapping by its own length, and is then compared with the passed buffer.
        // Example: with 3-byte keys, position 0 uses key1[2] and key2[2].
        for (int i=0;i<ModuleConnect.keyBuffer.length;i++)
        {
            testDisconnectKeyBuffer[i] ^= keyBytes1[(i+11)%keyBytes1.length];
            testDisconnectKeyBuffer[i] ^= keyBytes2[(i+8)%keyBytes2.length];

            // At the first mismatching position both byte values are logged and the JVM terminates
            // with status 1, so no later position is checked and shutdown never returns.
            if (disconnectKeyBuffer[i] != testDisconnectKeyBuffer[i])
            {
                WMSLoggerFactory.getLogger(null).error(Base64.insert("", 26-24)+disconnectKeyBuffer[i]+""+testDisconnectKeyBuffer[i]);
                System.exit(1);
            }
        }

    }

    public boolean isSessionValid()
    {
        return isSessionValid;
    }

    public void setSessionValid(boolean isSessionValid)
    {
        this.isSessionValid = isSessionValid;
    }

    public IAuthenticateRTSP getAuthenticatePublishHandler()
    {
        return authenticatePublishHandler;
    }

    public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
    {
        this.authenticatePublishHandler = authenticatePublishHandler;
    }

    public IAuthenticateRTSP getAuthenticatePlayHandler()
    {
        return authenticatePlayHandler;
    }

    public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
    {
        this.authenticatePlayHandler = authenticatePlayHandler;
    }

    public int getLastAuthenticateMethod()
    {
        return lastAuthenticateMethod;
    }

    public void setLastAuthenticateMethod(int value)
    {
        lastAuthenticateMethod = value;
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    /**
     * Registers the session with the new instance before storing it, and sets appInstanceShutdown
     * to the same value so shutdown has work to do. Passing null clears both fields and leaves
     * idleFrequency as it was. Switching to another instance does not remove the session from the
     * previous one.
     */
    public void setAppInstance(IApplicationInstance appInstance)
    {
        if (appInstance != null)
            appInstance.addRTPSession(this);
        this.appInstance = appInstance;
        this.appInstanceShutdown = appInstance;
        if (appInstance != null)
        {
            this.setIdleFrequency(appInstance.getRTPIdleFrequency());
        }
    }

    public boolean isLoggedConnect()
    {
        return this.loggedConnect;
    }

    public void setLoggedConnect(boolean loggedConnect)
    {
        this.loggedConnect = loggedConnect;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public boolean isDescribe()
    {
        return isDescribe;
    }

    public void setDescribe(boolean isDescribe)
    {
        this.isDescribe = isDescribe;
    }

    public boolean isAnnounce()
    {
        return isAnnounce;
    }

    public void setAnnounce(boolean isAnnounce)
    {
        this.isAnnounce = isAnnounce;
    }

    /**
     * True when either flag is set; the non-short-circuit | gives the same result as || for two
     * plain fields.
     */
    public boolean isAnnounceOrDescribe()
    {
        return isAnnounce | isDescribe;
    }

    public RTPWriteListener getRTPWriteListener()
    {
        return rtpWriteListener;
    }

    /**
     * Does nothing unless the current stream exists and has an underlying stream. Otherwise it
     * clones the session counter, passes the clone and the previous snapshot to ioc.addDifference,
     * and keeps the clone as the next baseline. When skipped, the baseline is not advanced, so the
     * next accepted call measures from the older snapshot.
     */
    public void addIOPerformance(IOPerformanceCounter ioc)
    {
        RTPStream stream = this.getRTSPStream();
        if (stream == null)
            return;

        if (stream.getStream() != null)
        {
            IOPerformanceCounter total = getIOPerformanceCounter().clone();
            ioc.addDifference(total, this.totalIOPerformanceLast);
            totalIOPerformanceLast = total;
        }
    }

    /**
     * Same steps as addIOPerformance but against its own baseline, totalIOPerformance2Last, so
     * calls to one method never move the other's starting point.
     */
    public void addIOPerformance2(IOPerformanceCounter ioc2)
    {
        RTPStream stream = this.getRTSPStream();
        if (stream == null)
            return;

        if (stream.getStream() != null)
        {
            IOPerformanceCounter total2 = getIOPerformanceCounter().clone();
            ioc2.addDifference(total2, this.totalIOPerformance2Last);
            totalIOPerformance2Last = total2;
        }
    }

    public ConnectionHolder getConnectionHolder()
    {
        return connectionHolder;
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public void setConnected(boolean isConnected)
    {
        this.isConnected = isConnected;
    }

    public RTPIdleHandler getIdleHandler()
    {
        return idleHandler;
    }

    public void setIdleHandler(RTPIdleHandler idleHandler)
    {
        this.idleHandler = idleHandler;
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
    
	/**
	 * Requires a numeric session id, an application instance with an application, and a vhost;
	 * otherwise parseInt or a name lookup throws before any later value is written. Each value is
	 * stored under a key produced by a helper call.
	 */
	public void updateLoggingValues()
	{
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 6-12), new java.lang.Integer(java.lang.Integer.parseInt(getSessionId())));
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 78-28), ip);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(106+45, ""), "");
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 30 - -34), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 101+88), appInstance.getName());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(96+90, ""), getVHost().getName());

       	// This local uri shadows the field and gets the query string appended; some keys below
       	// receive host plus this local value, while others receive host plus the unmodified
       	// this.uri.
       	String uri = this.getUri();
       	String qs = this.getQueryStr();
       	if (qs != null && qs.length() > 0)
       		uri += "" + qs;            		

        String referrer = this.getReferrer();
        if (referrer == null)
            referrer = "";
        referrer.replace("", FileChunk.copyValueOf(41 * 15, ""));

        // A host prefix from serverIp and serverPort is built only when a uri exists and its
        // lowercase form lacks the helper-produced text; otherwise host stays empty and the uri is
        // logged alone.
        String host = "";
        if (uri != null && uri.toLowerCase().indexOf(Base64.insert("", 13+89)) < 0)
        {
            host = Base64.insert("", 22 - -55) + serverIp + "" + serverPort;
            if (!uri.startsWith(""))
            	host = "" + host;
        }

        // The stream name comes from the current stream; with no streams its key is removed rather
        // than set.
        String streamName = null;
        
        RTPStream rtspStream = this.getRTSPStream();
        if (rtspStream != null)
        {
        	streamName = rtspStream.getStreamNameLogging();
        }
	
        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-20 - -10, ""), host + uri);
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 35-10), host + this.uri);
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 835/180), host + uri);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(39*39, ""), host + this.uri);
       
        if (streamName != null)
        {
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(724/211, ""), streamName);
	    }
        else
        {
        	WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -62-6));
        }
		
        // A null query string removes its three keys; an empty non-null one is still written,
        // though it was not appended to the uri above.
        if (qs != null)
        {
	        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 38 - -10), qs);
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(767/146, ""), qs);
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(5*17, ""), qs);
	    }
        else 
        {
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-13-56, ""));
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(102-84, ""));
        	WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 57*17));
        }
	        

        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(103+30, ""), this.referrer);

        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -32-43), userAgent);

        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(279/75, ""), serverIp);

        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -9 - -61), serverPort);

        // Byte totals come from the session-wide counter, but only when a current stream exists;
        // otherwise both are logged as 0.
        long bytesOut = 0;
        long bytesIn = 0;
        if (rtspStream != null)
        {
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
        }
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -60-58), java.lang.Long.valueOf(bytesOut));
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 534/110), java.lang.Long.valueOf(bytesIn));
        // The timer value is divided by 1000.0, so a value of 2500 is logged as 2.5.
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 11 * 5), java.lang.Double.valueOf(elapsedTime.getTime() / 1000.0));

        if (rtspStream != null)
        {
	        // Media details are written only for a stream with a media reader, with the duration
	        // divided by 1000.0; without a reader these keys keep whatever an earlier call stored.
	        IMediaReader mediaReader = rtspStream.getMediaReader();
	        if (mediaReader != null)
	        {
	        	WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(402/73, ""), mediaReader.getPath());
	        	WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(52+58, ""), mediaReader.getMediaExtension());
	            WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(2 - -2, ""), new Long(mediaReader.getLength()));
	            WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 106-31), new Double(mediaReader.getDuration() / 1000.0));                	           	
	            WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(147/34, ""), new Long(rtspStream.getVODLastTimeTC()));                	                            
	        }
        }
	}
	
	/**
	 * Removes a fixed set of global log values, each key coming from a helper call; it touches
	 * nothing else in the session.
	 */
	public void clearLoggingValues()
	{
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 195/34));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(28+125, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(31-12, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -38 - -35));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-45 - -57, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 15*5));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 62-50));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 71-55));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 33*25));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -35-29));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(39*29, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(33 - -51, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 120-7));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 17*11));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 2-49));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(17 - -19, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(55*57, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 772/132));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(1530/249, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(1129/174, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-81+99, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 76+23));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 59-36));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 61*55));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(51*57, ""));
	}
	
    /**
     * The listener list is guarded by its own monitor. The same listener can be added more than
     * once and is then notified once per registration, and remove takes out one registration.
     */
    public void addActionListener(IRTSPActionNotify listener)
    {
        synchronized (actionListeners)
        {
            actionListeners.add(listener);
        }
    }

    public void removeActionListener(IRTSPActionNotify listener)
    {
        synchronized (actionListeners)
        {
            actionListeners.remove(listener);
        }
    }

    /**
     * Copies the listeners under the lock and returns null when none are registered, so dispatch
     * allocates nothing in the empty case. The callbacks then run without the lock, so a listener
     * can add or remove listeners during a callback without a ConcurrentModificationException;
     * such changes apply from the next dispatch.
     */
    private final List<IRTSPActionNotify> copyActionListeners()
    {
        List<IRTSPActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            if (actionListeners.size() > 0)
            {
                actionListenersCopy = new ArrayList<IRTSPActionNotify>();
                actionListenersCopy.addAll(actionListeners);
            }
        }
        return actionListenersCopy;
    }

    /**
     * Each on-method dispatches to the snapshot in registration order; an exception from one
     * listener skips the remaining ones and reaches the caller.
     */
    public void onDescribe(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
    	List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for(IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onDescribe(this, requestMessage, responseMessages);
        }
    }

    public void onAnnounce(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onAnnounce(this, requestMessage, responseMessages);
        }
    }

    public void onGetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onGetParameter(this, requestMessage, responseMessages);
        }
    }

    public void onSetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onSetParameter(this, requestMessage, responseMessages);
        }
    }

    public void onOptions(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onOptions(this, requestMessage, responseMessages);
        }
    }

    public void onPause(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onPause(this, requestMessage, responseMessages);
        }
    }

    public void onPlay(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onPlay(this, requestMessage, responseMessages);
        }
    }

    public void onRecord(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onRecord(this, requestMessage, responseMessages);
        }
    }

    public void onRedirect(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onRedirect(this, requestMessage, responseMessages);
        }
    }

    public void onSetup(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onSetup(this, requestMessage, responseMessages);
        }
    }

    public void onTeardown(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
        if (actionListenersCopy != null)
        {
            for (IRTSPActionNotify actionListener : actionListenersCopy)
                actionListener.onTeardown(this, requestMessage, responseMessages);
        }
    }

	public int getIdleFrequency() 
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) 
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId() 
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId) 
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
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
	 * Also read by updateLoggingValues and by both addIOPerformance methods.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Replacing the counter leaves the two baselines alone, and those were cloned from the old
	 * counter.
	 */
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}	

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Checks the session's own override for the track first and asks rtpContext only when none
	 * exists. For example, a putAudioPacketizerItem for track 1 overrides the context's choice for
	 * track 1 only.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
	   	RTPPacketizerItem packetizerItem = null;
    	if (packetizerItem == null)
    	{
    		packetizerItem = audioPacketizers!=null?audioPacketizers.get(new Integer(trackId)):null;
    	}
    	if (packetizerItem == null)
    	{
    		packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, trackId);
    	}    		
    	
    	return packetizerItem;
	}

	/**
	 * Same lookup order as the audio case, against the session's video overrides.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
	   	RTPPacketizerItem packetizerItem = null;
    	if (packetizerItem == null)
    	{
    		packetizerItem = videoPacketizers!=null?videoPacketizers.get(new Integer(trackId)):null;
    	}
    	if (packetizerItem == null)
    	{
    		packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, trackId);
    	}    		
    	
    	return packetizerItem;
	}

	/**
	 * Same lookup order as the audio case, against the session's stream overrides.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
	   	RTPPacketizerItem packetizerItem = null;
    	if (packetizerItem == null)
    	{
    		packetizerItem = streamPacketizers!=null?streamPacketizers.get(new Integer(trackId)):null;
    	}
    	if (packetizerItem == null)
    	{
    		packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, trackId);
    	}    		
    	
    	return packetizerItem;
	}
	
	/**
	 * Creates the map on first use; a second put for the same track id replaces the earlier
	 * packetizer name.
	 */
	public void putAudioPacketizerItem(int trackId, String packetizerName)
	{
    	if (audioPacketizers == null)
    		audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
        audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}

	public void putVideoPacketizerItem(int trackId, String packetizerName)
	{
    	if (videoPacketizers == null)
    		videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
        videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}

	public void putStreamPacketizerItem(int trackId, String packetizerName)
	{
    	if (streamPacketizers == null)
    		streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
        streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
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
	 * Marks the session for redirect and keeps the current code, 302 unless changed.
	 */
	public void redirectSession(String url)
	{
		redirectSession = true;
		redirectSessionURL = url;
	}

	/**
	 * Marks the session for redirect and replaces the code as well as the URL.
	 */
	public void redirectSession(String url, int code)
	{
		redirectSession = true;
		redirectSessionURL = url;
		redirectSessionCode = code;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

}
