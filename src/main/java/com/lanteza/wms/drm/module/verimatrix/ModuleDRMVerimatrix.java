/*
 * Supplies encryption data for HTTP chunk streaming of VOD and live streams, taking each key URL
 * and its key bytes from an external key server. On app start the module reads its settings, picks
 * a stream-to-resource mapper and starts a background pinger. Per-stream session objects live in
 * the index or packetizer properties and carry the need-key and key-sent flags from one callback
 * to the next. fillInResource completes each mapped resource by turning its rotate interval into a
 * chunk count, which decides which chunks start a new key and which key position they use. Keys
 * are read through a pre-fetch cache, and when rotation is on the next position is queued after
 * each successful fetch.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Instances can be built only when the license check in the constructor passes, and all other
 * setup waits for onAppStart.
 */
public class ModuleDRMVerimatrix extends ModuleBase {
	
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	
	/**
	 * Length in bytes of every placeholder and random fallback key array made in this class.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	
	// config
	protected boolean debugLog = false;
	/**
	 * loadProperties copies this into the static utility flag only when it is true, so a false
	 * value never clears that flag.
	 */
	protected boolean useBackdoorURL = false;
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	/**
	 * When true, a chunk that cannot get a real key gets failLicenseURL and random bytes instead
	 * of no key data.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.copyValueOf(-31-31, "");
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Default for resources whose mapper leaves the rotate interval negative; zero means one fixed
	 * key at position 0. It also sets the pre-fetch trim timeout.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Used for resources whose mapper reports a negative position count. Key positions are always
	 * taken modulo this count.
	 */
	protected int defaultPositionCount = 1;
	/**
	 * When true, VOD keys stop rotating by chunk, and each HTTP session gets a position derived
	 * from its numeric session id.
	 */
	protected boolean vodPerSessionKeys = false;
	/**
	 * When true, a key-info callback first asks the server to create positionCount keys for the
	 * resource and session.
	 */
	protected boolean callCreate = false;
	protected String streamToResourceMapperPath = Base64.insert("", 325/61);
	protected String cupertinoLiveStreamPacketizer = Base64.insert("", 633/97);
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Written by ping from the server reply and read together with serverIpAddress under lock.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress, serverAvailable, and the fetched flag and key bytes handed between
	 * the VOD key callbacks.
	 */
	protected Object lock = new Object();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * fillInResource divides both chunk duration targets into the rotate interval, so they must be
	 * in the same unit as that interval.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	/**
	 * Created in loadProperties and shared across callback threads, so every use synchronizes on
	 * it.
	 */
	protected Random rnd = null;
    
   
    public ModuleDRMVerimatrix()
    	throws LicensingException
    {
		// Looks up values in MediaStreamBase.sinfo, passes them to RTMPRequestAdapter.fS and
		// requires the returned string to contain two values built from other sinfo entries. Any
		// failure, including a missing entry or a bad cast, is rethrown as the same
		// LicensingException, so the caller cannot tell a failed check from a failed lookup.
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String lic = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (lic.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.insert("", -31-57))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (lic.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(21*17, "")) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    	catch(Exception e)
    	{
    		// throw for no license issues or for any exception
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	} 
    }    
	
	/**
	 * loadProperties must run before startPinger, because it reads pingInterval from the
	 * application properties.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.insert("", 85-69)+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		loadProperties();
        startPinger();
	}
	
	/**
	 * The pre-fetch cache is stopped before the pinger, since ping also trims that cache.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.copyValueOf(38+3, "")+appInstance.getContextStr()+"");
		preFetchCache.deactivate();
		stopPinger();
	}

	/*
	 * Cuppertino
	 */
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNumber, int keyType)
	{
		// get the session object
		VerimatrixSession session = (VerimatrixSession)index.getProperties().get(FileChunk.copyValueOf(341/49, ""));
    	// On the first callback for an index, the session object is created, stored in the index
    	// properties, and a license use is registered for the stream.
    	if (session == null)
    	{
    		session = new VerimatrixSession();
    		session.sessionId = Base64.insert("", 53*63);
    		index.getProperties().put(Base64.insert("", 781/142), session);
    		
    		IMediaStream stream = httpSession.getStream();
     		if (stream != null)
     			stream.getStreams().addLicense(stream, 7);
    	}
		
		// The mapper is asked on every callback, and fillInResource fills in defaults and chunk
		// counts. A null result means the stream is unmapped.
		VerimatrixResourceToStream resourceToStream = streamToResource(index.getStreamName(), httpSession);
		String streamName = httpSession.getStreamName();
		
		// keyType 1 sets up the session, 2 assigns a key URL to a chunk, and 3 supplies that
		// chunk's key bytes; any other value does nothing.
		switch(keyType)
		{
    		case 1: // key info
    			if (resourceToStream != null)
    			{
    				if (callCreate)
    				{
    					if (debugLog)
    					{
	    					getLogger().info(Base64.insert("", 38+119)+appInstance.getContextStr()+""+streamName+""+chunkNumber+
	    						FileChunk.copyValueOf(751/248, "")+resourceToStream.resourceId+Base64.insert("", -35-17)+resourceToStream.positionCount+
	    						Base64.insert("", 63*61)+session.sessionId
	    					);
    					}
    					
    					// request key creation
    					createKey(resourceToStream.resourceId, resourceToStream.positionCount, session.sessionId);
    				}
    				
    				// get key info
    				int position = 0;
    				// Position 0 is fetched here only to learn the server's base URL. Case 2 needs
    				// that URL and does nothing else until it is set.
    				VerimatrixResource keyInfo = getKey(resourceToStream.resourceId, position, session.sessionId);
    				if (keyInfo != null)
    				{
    					session.baseUrl = keyInfo.url;
    					
    					getLogger().info(Base64.insert("", -14-49)+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(35- -27, "")+keyInfo.url);
    				}
    				else
    				{
    					getLogger().warn(Base64.insert("", 83+101)+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(937/177, "")+position+Base64.insert("", -53-32));
    				}
    			}
    			else
    			{
					getLogger().warn(FileChunk.copyValueOf(-31- -19, "")+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(1511/219, ""));
    			}
    			
    			break;
    			
    		case 2: // chunk encryption
    			// Both a mapped resource and a base URL from an earlier key-info call are
    			// required; otherwise the chunk gets the fallback key, if enabled.
    			if (resourceToStream != null && session.baseUrl != null)
    			{
    				int position = 0;
    				boolean isNeedKey = false;
    				if (vodPerSessionKeys)
    				{
    					// change key for each session
    					isNeedKey = session.needKey;
    				}
    				else
    				{
	    				// With rotation on, a new key starts at chunk 1 and every vodChunkCount
	    				// chunks after it; with vodChunkCount 6 that is chunks 1, 7 and 13.
	    				// needKey still forces the session's first key.
	    				if (resourceToStream.rotateInterval > 0)
	    				{
	    					if ((((long)chunkNumber-(long)1) % (long)resourceToStream.vodChunkCount) == 0 || session.needKey)
	    						isNeedKey = true;
	    				}
	    				else
	    				{
	    					isNeedKey = session.needKey;
	    				}
    				}
    				
    		     	// A chunk that needs no new key gets no URL or key from this callback.
    		     	if (isNeedKey)
    		     	{
    		     		long keyPosition = 0;
    		     		if (vodPerSessionKeys)
        				{
    		     			// A non-numeric session id leaves 0, so such sessions use position 0.
    		     			// For example, id 17 with positionCount 5 gives position 2.
    		     			int sessionId = 0;
				     	    try {sessionId = Integer.parseInt(httpSession.getSessionId());} catch(Exception e) {}
				     	    keyPosition = sessionId % (long)resourceToStream.positionCount;
        				}
        				else
        				{
        					// The position advances once per vodChunkCount chunks and wraps. With
        					// vodChunkCount 6 and positionCount 4, chunk 25 gives (24/6)%4 = 0.
        					if (resourceToStream.rotateInterval > 0)
        						keyPosition = (((long)chunkNumber-(long)1)/(long)resourceToStream.vodChunkCount) % (long)resourceToStream.positionCount;
        					else
        						keyPosition = 0;
        				}
    		     			
    					// The URL goes out now, but the bytes are a zeroed placeholder that case 3
    					// replaces with the fetched key.
    					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
    					// The key URL joins the base URL, resource id, session id and key
    					// position, so each rotation step gets its own URL.
    					String keyUrl = session.baseUrl + FileChunk.copyValueOf(14-13, "") + (resourceToStream.resourceId + FileChunk.copyValueOf(589/177, "") + session.sessionId + Base64.insert("", 51-3)+keyPosition);
    					// Stored in the chunk's encryption properties so the later key request in
    					// case 3 knows which resource, session and position to fetch.
    					VerimatrixKey keyInfo = new VerimatrixKey();
    					keyInfo.fetched = false;
    					keyInfo.resourceId = resourceToStream.resourceId;
    					keyInfo.sessionId = session.sessionId;
    					keyInfo.position = keyPosition;
    					encInfo.setEncUrl(keyUrl);
    					encInfo.setEncKeyBytes(keyBytes);
    					encInfo.getProperties().setProperty(FileChunk.copyValueOf(-17- -6, ""), keyInfo);
    					// Clearing needKey means that, without rotation, only the session's first
    					// chunk receives a key URL here.
    					session.needKey = false;
    					session.keySent = true;
    					if (debugLog)
    						getLogger().info(Base64.insert("", 57*17)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(480/70, "")+resourceToStream.resourceId+Base64.insert("", 79-43)+keyPosition+FileChunk.copyValueOf(228/52, "")+keyUrl);
    		     	}
    			}
    			else
    			{
    				getLogger().warn(FileChunk.copyValueOf(110+15, "")+appInstance.getContextStr()+""+streamName+Base64.insert("", -38+64));
    				
     				// return an invalid url and key if we didn't fetch one
    				if (ifFailFakeKey)
    				{
    					// Random bytes from the shared SecureRandom, unrelated to any server key,
    					// are paired with failLicenseURL.
    					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
    					synchronized (rnd)
    					{
    						rnd.nextBytes(keyBytes);
    					}
    					
    					encInfo.setEncUrl(failLicenseURL);
    					encInfo.setEncKeyBytes(keyBytes);
    					
    					getLogger().warn(Base64.insert("", 54-45)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(77-64, "")+failLicenseURL);
    				}
    			}
    			break;
    			
    		case 3: // key request
    			if (resourceToStream != null)
    			{
    				// Only chunks that case 2 tagged with a key record are handled here; others
    				// pass through unchanged.
    				VerimatrixKey vmKey = (VerimatrixKey)encInfo.getProperties().getProperty(Base64.insert("", 3-17));
    				if (vmKey != null)
    				{
    					boolean fetched = false;
    					// The fetched flag is read under the same lock that sets it together with
    					// the key bytes.
    					synchronized(lock)
    					{
    						// check if already fetched
    						fetched = vmKey.fetched;
    					}
    					if (!fetched)
    					{
		    				// fetch the key data here
    						boolean success = false;
		    				// Reads through the pre-fetch cache.
		    				VerimatrixResource keyInfo = getKey(vmKey.resourceId, vmKey.position, vmKey.sessionId);
		    				if (keyInfo == null)
		    				{
		    					getLogger().warn(FileChunk.copyValueOf(38-53, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(124-81, "")+vmKey.position+Base64.insert("", 17*23));
		    				}
		    				else if (keyInfo.keyBytes == null)
		    				{
		    					getLogger().warn(Base64.insert("", 58- -40)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 86+12)+vmKey.position+Base64.insert("", 51*33));
		    				}
		    				else
		    				{
			    				// The key bytes and the fetched flag are set together under lock,
			    				// so a reader never sees fetched as true without the bytes.
			    				synchronized(lock)
			    				{
			    					encInfo.setEncKeyBytes(keyInfo.keyBytes);
			    					vmKey.fetched = true;
			    				}
			    				// With rotation on, the next position is queued for pre-fetch and
			    				// wraps to 0 after the last one; position 3 of 4 queues position
			    				// 0.
			    				success = true;
			    				if (debugLog)
			    					getLogger().info(FileChunk.copyValueOf(34- -54, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", -27-35)+vmKey.resourceId+Base64.insert("", 55*43)+vmKey.position+FileChunk.copyValueOf(-36-8, "")+BufferUtils.encodeHexString(keyInfo.keyBytes));
			    				
			    				// pre-fetch next key
	    						if (resourceToStream.rotateInterval > 0)
	    							preFetchKey(resourceToStream.resourceId, ((long)vmKey.position+(long)1)%(long)resourceToStream.positionCount, session.sessionId);
		    				}
		    					
		    				// return an invalid url and key if we didn't fetch one
		    				if (!success && ifFailFakeKey)
		    				{
		    					// A failed fetch still marks the key as fetched once the fallback
		    					// is set, so later requests for this chunk do not retry the
		    					// server.
		    					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
		    					synchronized (rnd)
		    					{
		    						rnd.nextBytes(keyBytes);
		    					}
		    					
		    					synchronized(lock)
			    				{
			    					encInfo.setEncUrl(failLicenseURL);
			    					encInfo.setEncKeyBytes(keyBytes);
			    					vmKey.fetched = true;
			    				}
		    					
		    					getLogger().warn(Base64.insert("", 60- -35)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 49- -3)+failLicenseURL);
		    				}
    					}
    				}
    			}
    			break;
		}
	}

	/**
	 * The live counterpart of the VOD callback: here case 3 both decides whether a chunk starts a
	 * new key and fetches it, and key type 2 is not handled.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int keyType)
	{
		// get the session object
		VerimatrixSession session = (VerimatrixSession)streamPacketizer.getProperties().get(FileChunk.copyValueOf(-80+84, ""));
    	// Created once per packetizer, with the license use registered against the packetizer
    	// through the application's streams.
    	if (session == null)
    	{
    		session = new VerimatrixSession();
    		session.sessionId = Base64.insert("", 19*13);
    		streamPacketizer.getProperties().put(Base64.insert("", -19- -5), session);
    		appInstance.getStreams().addLicense(streamPacketizer, 6);
    	}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, streamPacketizer);
		
		switch(keyType)
		{
    		// For live streams, key info only optionally asks the server to create keys. No base
    		// URL is fetched, because the key reply itself carries encUrl.
    		case 1: // key info
    			if (resourceToStream != null)
    			{
    				if (callCreate)
    				{
    					if (debugLog)
    					{
	    					getLogger().info(FileChunk.copyValueOf(-16-33, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+
								Base64.insert("", 777/253)+resourceToStream.resourceId+Base64.insert("", 72-10)+resourceToStream.positionCount+
								FileChunk.copyValueOf(47*45, "")+session.sessionId
							);
    					}
    					
    					// request key creation
    					createKey(resourceToStream.resourceId, resourceToStream.positionCount, session.sessionId);
    				}
    			}
    			else
    			{
    				getLogger().warn(FileChunk.copyValueOf(41- -15, "")+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(63*57, ""));
    			}
    			break;
    			
    		case 3: // key request
    			{
 				    // isNeedKey stays false for unmapped streams, so they skip the fetch and can
 				    // get only the fallback key.
 				    boolean isNeedKey = false;
    				if (resourceToStream != null)
    				{
	    				if (resourceToStream.rotateInterval > 0)
	    				{
	    					// Same rule as VOD but counted in live chunks; with liveChunkCount 3,
	    					// keys start at chunks 1, 4 and 7.
	    					if ((((long)chunkNumber-(long)1) % (long)resourceToStream.liveChunkCount) == 0 || session.needKey)
	    						isNeedKey = true;
	    				}
	    				else
	    				{
	    					isNeedKey = session.needKey;
	    				}
    				}
    					
    				boolean success = false;
    		     	if (isNeedKey)
    		     	{
    		     		long keyPosition = 0;
    					// Example: liveChunkCount 3, positionCount 2 and chunk 10 give (9/3)%2 =
    					// 1.
    					if (resourceToStream.rotateInterval > 0)
    						keyPosition = (((long)chunkNumber-(long)1)/(long)resourceToStream.liveChunkCount) % (long)resourceToStream.positionCount;
    					else
    						keyPosition = 0;
    				    		     			
    					// fetch the key data here
		    			VerimatrixResource keyInfo = getKey(resourceToStream.resourceId, keyPosition, session.sessionId);
    					// The fetch runs inline on the callback thread. A failure sets needKey, so
    					// the next chunk tries again even between rotation boundaries.
    					if (keyInfo == null)
    					{
		    				getLogger().warn(FileChunk.copyValueOf(-27- -14, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(91+112, "")+keyPosition+Base64.insert("", -13- -23));
		    				session.needKey = true;		
    					}
    					else if (keyInfo.encUrl == null || keyInfo.keyBytes == null)
    					{
		    				getLogger().warn(Base64.insert("", 30-42)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(35- -30, "")+keyPosition+FileChunk.copyValueOf(3- -43, "")+keyInfo.encUrl+""+keyInfo.keyBytes);
		    				session.needKey = true;		
    					}
    					else
    					{
	    					// Unlike VOD, the live URL and bytes both come from the server reply,
	    					// so both must be non-null.
	    					encInfo.setEncUrl(keyInfo.encUrl);
	    					encInfo.setEncKeyBytes(keyInfo.keyBytes);
	    				    session.needKey = false;
	    				    session.keySent = true;
	    				    success = true;
	    				    
	    				    // Queues the next position, wrapping modulo positionCount, for
	    				    // pre-fetch.
	    				    if (resourceToStream.rotateInterval > 0)
	    				    	preFetchKey(resourceToStream.resourceId, ((long)keyPosition+(long)1)%(long)resourceToStream.positionCount, session.sessionId);
	    				    
							if (debugLog)
								getLogger().info(Base64.insert("", -22-42)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(285/59, "")+resourceToStream.resourceId+FileChunk.copyValueOf(60-56, "")+keyPosition+Base64.insert("", 4-51)+keyInfo.encUrl+FileChunk.copyValueOf(604/143, "")+BufferUtils.encodeHexString(keyInfo.keyBytes));
    					}
    		     	}
    		     		
    		    	// return an invalid url and key if we didn't fetch one
    				if (!success && !session.keySent && ifFailFakeKey)
    				{
    					// The fallback applies only before any real key has been sent. Once a key
    					// has gone out, later failures leave encInfo unset rather than switching
    					// to a fake key.
    					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
    					synchronized (rnd)
    					{
    						rnd.nextBytes(keyBytes);
    					}
    					
    					encInfo.setEncUrl(failLicenseURL);
    					encInfo.setEncKeyBytes(keyBytes);
    					
    					getLogger().warn(FileChunk.copyValueOf(-15-30, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 45*59)+failLicenseURL);
    				}
    			}
    			break;
		}
	}
	
	/*
	 * Verimatrix API
	 */
	
    private final boolean hasServerAddress()
    {
   		synchronized(lock)
   		{
   	    		return (serverIpAddress != null);
   		}
    }
    
    /**
     * True only when an address is configured and the last completed ping returned a 2xx code. A
     * ping that threw leaves the previous value.
     */
    public boolean isServerAvailable()
    {
    	synchronized(lock)
    	{
    		return (serverIpAddress != null && serverAvailable);
    	}
    }
	
	/**
	 * Must run before any chunk callback, because it creates rnd, the mapper and the pre-fetch
	 * setup that the callbacks use.
	 */
	private final void loadProperties()
	{
		// initialize the random source for getting bytes for fake keys
		rnd = new SecureRandom();
		
		// load configuration settings
		WMSProperties properties = appInstance.getProperties();
		// A missing server address is only logged; ping then skips the server check.
		serverIpAddress = properties.getPropertyStr(Base64.insert("", 284/65), serverIpAddress);
		serverPort = properties.getPropertyInt(FileChunk.copyValueOf(45*41, ""), serverPort);
		serverSecure = properties.getPropertyBoolean(Base64.insert("", 52+108), serverSecure);
		if (serverIpAddress == null)
		{
			getLogger().warn(FileChunk.copyValueOf(41*45, "")+appInstance.getContextStr()+FileChunk.copyValueOf(8- -21, ""));
		}
		requestTimeout = properties.getPropertyInt(Base64.insert("", 396/82), requestTimeout);
		pingTimeout = properties.getPropertyInt(Base64.insert("", 29*55), pingTimeout);
		pingInterval = properties.getPropertyInt(Base64.insert("", 29*25), pingInterval);
		ifFailFakeKey = properties.getPropertyBoolean(FileChunk.copyValueOf(264/45, ""), ifFailFakeKey);
		failLicenseURL = properties.getPropertyStr(FileChunk.copyValueOf(-13-57, ""), failLicenseURL);
		callCreate = properties.getPropertyBoolean(FileChunk.copyValueOf(-55- -57, ""), callCreate);
		keyRotateInterval = properties.getPropertyInt(FileChunk.copyValueOf(11*31, ""), keyRotateInterval);
		defaultPositionCount = properties.getPropertyInt(Base64.insert("", 23+20), defaultPositionCount);
		vodPerSessionKeys = properties.getPropertyBoolean(FileChunk.copyValueOf(45*39, ""), vodPerSessionKeys);
		cupertinoLiveStreamPacketizer = properties.getPropertyStr(FileChunk.copyValueOf(405/125, ""), cupertinoLiveStreamPacketizer);
		// The chunk duration targets come from the packetizer and streamer settings, not from this
		// module's own properties; the live one uses the configured packetizer name.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = properties.getPropertyBoolean(Base64.insert("", 9-10), debugLog);
		useBackdoorURL = properties.getPropertyBoolean(FileChunk.copyValueOf(63- -40, ""), useBackdoorURL);
		// The static utility flags are only ever set true here, so one application enabling them
		// turns them on for every user of that class in the process.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// check if custom stream name to resource id mapper configured
		String streamToResourceMapperClass = properties.getPropertyStr(FileChunk.copyValueOf(1436/222, ""), null);
		// A custom mapper is created by reflection through its no-argument constructor and must
		// implement the mapper interface. Any failure is logged, and the built-in mapper is used
		// instead.
		if (streamToResourceMapperClass != null)
		{
			try
			{
				@SuppressWarnings("rawtypes")
				Class classDef = Class.forName(streamToResourceMapperClass);
				if (classDef != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)classDef.newInstance();
				else
					getLogger().warn(Base64.insert("", 623/136)+appInstance.getContextStr()+Base64.insert("", -26-40)+streamToResourceMapperClass);
			}
			catch(Exception e)
			{
				getLogger().error(Base64.insert("", 71+77)+appInstance.getContextStr()+Base64.insert("", -30+54)+e.toString());
			}
		}
		
		// The built-in mapper reads its table from a path whose variables are replaced with the
		// virtual host name and home path, the application name and the instance name.
		if (streamToResourceMapper == null)
		{
			// use built in mapper
			VerimatrixStreamToResourceMapper defaultStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath= properties.getPropertyStr(Base64.insert("", 540/78), streamToResourceMapperPath);
			Map<String, String> vmap = new HashMap<String, String>();
			vmap.put(Base64.insert("", 29-17), appInstance.getVHost().getName());
			vmap.put(FileChunk.copyValueOf(16- -34, ""), appInstance.getVHost().getHomePath());
			vmap.put(Base64.insert("", 44-36), appInstance.getApplication().getName());
			vmap.put(Base64.insert("", 64+106), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, vmap);
			defaultStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			
			streamToResourceMapper = defaultStreamToResourceMapper;
		}
		
		// init the pre-fetch cache
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Cache entries are trimmed after one and a half rotate intervals; 60000 gives 90000, and
		// with rotation off the timeout is 0.
		preFetchCache.setTrimTimeout((keyRotateInterval*3)/2);
		
		// streamToResourceMapper is never null at this point, so init runs for custom and built-in
		// mappers alike.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
    /**
     * Starts a daemon thread, which does not keep the process alive, and hands it this module and
     * the interval. A pingInterval of 0 or less disables it, and serverAvailable then stays at its
     * last value.
     */
    public void startPinger()
    {
        if (pingInterval > 0)
        {
			pinger = new VerimatrixPinger();
            pinger.setName(Base64.insert("", 23*29));
            pinger.setDaemon(true);
            pinger.setModule(this);
            pinger.setInterval(pingInterval);
            pinger.start();
        }
    }

	public void stopPinger()
	{
       // Nulling the field lets startPinger create a new thread later.
       if (pinger != null)
           pinger.doStop();
       pinger = null;
	}

	/**
	 * Check if the verimatrix server is there and set the availability flag
	 */
	public void ping()
	{
		// Without an address no request is made, and serverAvailable keeps its last value.
		if (hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse ret = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					// Any 2xx reply counts as available. A request that throws is ignored and
					// leaves the flag unchanged.
					serverAvailable = (ret.code >= 200 && ret.code < 300);
				}
			}
			catch(Exception e) {}
		}
		
		// Trimming runs on every ping even without a server address, so with pinging disabled the
		// cache is never trimmed here.
		try
		{
			// trim old key data
			preFetchCache.trim();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Create a set of keys
	 * @param resourceId The resource the keys belong to
	 * @param numKeys The number of keys to create
	 * @param sessionId The session the keys are created for
	 * @return the server response, or null if the request failed
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long numKeys, String sessionId)
	{
		// Network and server errors are swallowed and turn into a null return; the callers in this
		// class ignore the result.
		VerimatrixKeyResponse ret = null;
		try
		{
			ret = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, numKeys);
		}
		catch(Exception e) {}
		return ret;
	}
	
	/**
	 * Queue a specific key for pre-fetching
	 * @param resourceId The resource the key belongs to
	 * @param position The position of the key in the moving key window
	 * @param sessionId The session the key belongs to
	 */
	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	/**
	 * Retrieve a specific key
	 * @param resourceId The resource the key belongs to
	 * @param position The position of the key in the moving key window
	 * @param sessionId The session the key belongs to
	 * @return the key data
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return preFetchCache.getKey(resourceId, position, sessionId);
	}
	
    /**
     * Both overloads ask the mapper for their kind of stream and complete a found resource with
     * fillInResource; null means unmapped.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
    {
    	VerimatrixResourceToStream vm = null;
    	vm = streamToResourceMapper.streamToResource(streamName, httpSession);
    	if (vm != null)
    		fillInResource(vm);
    	return vm;
    }
    
    public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer streamPacketizer)
    {
    	VerimatrixResourceToStream vm = null;
    	vm = streamToResourceMapper.streamToResource(streamName, streamPacketizer);
    	if (vm != null)
    		fillInResource(vm);
    	return vm;
    }
    
    /**
     * A negative position count or rotate interval means the module default is used.
     */
    public void fillInResource(VerimatrixResourceToStream vm)
    {
       	if (vm.positionCount < 0)
    		vm.positionCount = defaultPositionCount;
    	if (vm.rotateInterval < 0)
    		vm.rotateInterval = keyRotateInterval;
    	// The counts are reset first so a resource without rotation always has zero counts. With
    	// rotation on they are floored at 1; a rotateInterval of 5000 against a 10000 target gives
    	// 0, raised to 1, so every chunk starts a key, while 60000 gives 6.
    	vm.liveChunkCount = 0;
    	vm.vodChunkCount = 0;
    	if (vm.rotateInterval > 0)
    	{
	    	vm.liveChunkCount = vm.rotateInterval/liveChunkDurationTarget;
	    	if (vm.liveChunkCount <= 0)
	    		vm.liveChunkCount = 1;
	    	vm.vodChunkCount = vm.rotateInterval/vodChunkDurationTarget;
	    	if (vm.vodChunkCount <= 0)
	    		vm.vodChunkCount = 1;
    	}
    }
    
    /**
     * State for one stream, shared by its key callbacks through the index or packetizer
     * properties.
     */
    class VerimatrixSession
    {
    	/**
    	 * Set by a VOD key-info call; VOD chunks get no key URL while it is null.
    	 */
    	String baseUrl = null;
    	String sessionId = null;
    	/**
    	 * Starts true so the first chunk gets a key; live fetch failures set it true again.
    	 */
    	boolean needKey = true;
    	/**
    	 * Once true, live fallback keys are no longer used.
    	 */
    	boolean keySent = false;
    }
    
    /**
     * Written onto a chunk's encryption data by VOD case 2 and read back by case 3 for the same
     * chunk.
     */
    class VerimatrixKey
    {
    	/**
    	 * Guarded by lock; once true, no further key fetch is made for this chunk.
    	 */
    	boolean fetched = false;
    	long resourceId = -1L;
    	long position = 0L;
    	String sessionId = null;
    }
}
