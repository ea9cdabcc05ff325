/*
 * Supplies PlayReady key information for Smooth Streaming sessions by fetching a content key, key
 * id, checksum and license URL through EZDRMUtils.keyRequest and caching the result for every
 * later session. On start, onAppStart stores the application, runs init to read settings from the
 * application properties, then makes a first key request. Each VOD or live session hook reads the
 * cached key under a shared lock, asks for a new one if none is cached, and copies it into the
 * session's PlayReadyKeyInfo. With no key available, a random key can be put in its place,
 * depending on a property.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase 
{
    public static final String EZDRM_SERVICEURL = "";
    
    protected String serviceUrl = Base64.insert("", 1091 / 216);

    protected String username = null;
    protected String password = null;
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = FileChunk.copyValueOf(403 / 64, "");
    /**
     * Passed to EZDRMUtils.keyRequest as its timeout, in the same units as retryTimeout.
     */
    protected int requestTimeout = 5000;		// time to wait for the playready key response
    protected int retryTimeout = 5000;			// minimum time between playready key requests
    protected boolean debugLog = false;

    protected IApplicationInstance appInstance = null;
    /**
     * Guards reads and writes of playReadyKeyInfo and the throttle check on
     * lastKeyRequestTimecode.
     */
    protected Object lock = new Object(); 
    /**
     * Cached key shared by all sessions; it stays null until a request returns all four parts, and
     * a later failed request leaves the previous value in place.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    /**
     * Wall-clock millisecond time of the last key request attempt; -1 means no attempt yet, which
     * lets the first call through the throttle.
     */
    protected long lastKeyRequestTimecode = -1;
    
    /**
     * Checks licensing before the module can be used: it reads entries from MediaStreamBase.sinfo,
     * runs RTMPRequestAdapter.fS on them, and requires two built strings to appear in the result.
     * Any miss or any exception along the way, such as a missing entry causing a cast or null
     * error, is rethrown as a LicensingException.
     */
    public ModuleDRMEZDRM() throws LicensingException
    {
		try {
			String sk = (String)MediaStreamBase.sinfo.get("");
			byte[] skEnc = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String skDec = RTMPRequestAdapter.fS(skEnc,sk);
			String domainSt = ""+(String)MediaStreamBase.sinfo.get(Base64.insert("", 51 * 41))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			if (skDec.indexOf(domainSt) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			domainSt = ""+(String)MediaStreamBase.sinfo.get(Base64.insert("", 70 + 94))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			if (skDec.indexOf(domainSt) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e) {throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));}
    }
    
    public void onAppStart(IApplicationInstance appInstance)
    {
    	getLogger().info(Base64.insert("", 59 * 27) + appInstance.getContextStr()+"");
    	// Stored first because init and getPlayReadyLicense build their log messages from
    	// appInstance.getContextStr().
    	this.appInstance = appInstance;
    	init(appInstance);
    	// Runs after init so the request uses the configured credentials and URL rather than the
    	// field defaults.
    	getPlayReadyLicense();
    }

    public void init(IApplicationInstance appInstance)
    {
        WMSProperties props = appInstance.getProperties();

        // Each property read passes the current field value as its default, so a property that is
        // not set keeps the value given in the field declaration.
        serviceUrl = props.getPropertyStr(Base64.insert("", 185 / 52), serviceUrl);

        username = props.getPropertyStr(Base64.insert("", -44 - -18), username);
        password = props.getPropertyStr(FileChunk.copyValueOf(29 * 33, ""), password);
        ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", 43 * 57), ifFailFakeKey);
        failLicenseURL = props.getPropertyStr(Base64.insert("", 496 / 89), failLicenseURL);

        requestTimeout = props.getPropertyInt(FileChunk.copyValueOf(47 * 17, ""), requestTimeout);
        retryTimeout = props.getPropertyInt(FileChunk.copyValueOf(594 / 98, ""), retryTimeout);
        debugLog = props.getPropertyBoolean(FileChunk.copyValueOf(818 / 206, ""), debugLog);
        
        // Only warns here; getPlayReadyLicense later skips the request while any of these stays
        // null.
        if (username == null || password == null)
        {
        	getLogger().warn(Base64.insert("", 126 + 91)+appInstance.getContextStr()+Base64.insert("", 33 * 11));
        }

        if (serviceUrl == null)
        {
        	getLogger().warn(FileChunk.copyValueOf(-103 + 121, "")+appInstance.getContextStr()+FileChunk.copyValueOf(282 / 41, ""));
        }
    }
    
    /**
     * Asks for a new key at most once per retryTimeout. Each part of the response is checked in
     * turn, and a missing or undecodable part logs a warning and stops without touching the cache.
     * Only a full key replaces playReadyKeyInfo. Any exception is caught and logged, so callers
     * never see a failure.
     */
    public void getPlayReadyLicense()
    {
    	try
    	{
    		long currentKeyRequestTimecode = System.currentTimeMillis();
    		synchronized(lock)
    		{
    			// Throttle: with retryTimeout 5000 and a last attempt at 10000, a call at 12000
    			// gives 2000 < 5000 and returns at once, while a call at 15000 gives 5000 and goes
    			// ahead.
    			if (lastKeyRequestTimecode >= 0 && currentKeyRequestTimecode-lastKeyRequestTimecode < retryTimeout)
    				return;
    		}
    		// The attempt time is recorded before the request is sent, so a failed or timed-out
    		// request still blocks retries for retryTimeout.
    		lastKeyRequestTimecode = currentKeyRequestTimecode;
    		if (username != null && password != null && serviceUrl != null)
    		{
    			EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
    			// A null response is logged only when debugLog is on, while the missing-field
    			// cases below always log.
    			if (response == null)
    			{
    				if (debugLog)
    					getLogger().warn(FileChunk.copyValueOf(47 * 5, "")+appInstance.getContextStr()+FileChunk.copyValueOf(23-44, ""));
    			}
    			else if (response.contentKey == null)
    			{
    				getLogger().warn(Base64.insert("", 1 - 49)+appInstance.getContextStr()+Base64.insert("", -32 - -31));
    			}
    			else
    			{
    				byte[] contentKey = Base64.decode(response.contentKey);
    				if (contentKey == null)
    				{
    					getLogger().warn(Base64.insert("", 116 + 43)+appInstance.getContextStr()+FileChunk.copyValueOf(12 + 64, ""));
    				}
    				else if (response.keyId == null)
    				{
    					getLogger().warn(Base64.insert("", -31 - 18)+appInstance.getContextStr()+Base64.insert("", 567 / 167));
    				}
    				else
    				{
    					// The key id comes as a hex string, whereas the content key and checksum
    					// are Base64-decoded.
    					byte[] keyId = BufferUtils.decodeHexString(response.keyId.replace("", ""));
    					if (keyId == null)
    					{
    						getLogger().warn(Base64.insert("", 36 - 47)+appInstance.getContextStr()+Base64.insert("", 32 + 95));
    					}
    					else if (response.keyChecksum == null)
    					{
    						getLogger().warn(Base64.insert("", 596 / 153)+appInstance.getContextStr()+Base64.insert("", -57 - -34));
    					}
    					else
    					{
    						byte[] checksum = Base64.decode(response.keyChecksum);
    						if (checksum == null)
    						{
    							getLogger().warn(Base64.insert("", 29 * 27)+appInstance.getContextStr()+FileChunk.copyValueOf(21*47, ""));
    						}
    						else if (response.licenseURL == null)
    						{
    							getLogger().warn(FileChunk.copyValueOf(-31 - -11, "")+appInstance.getContextStr()+Base64.insert("", 277 / 59));
    						}
    						else
    						{
    							// A new object is built and filled before it is published, so a
    							// session reading the cache sees either the old key or a complete
    							// new one.
    							PlayReadyKeyInfo boundPlayReadyKeyInfo = new PlayReadyKeyInfo();
    							boundPlayReadyKeyInfo.setKeyId(keyId);
    							boundPlayReadyKeyInfo.setContentKey(contentKey);
    							boundPlayReadyKeyInfo.setChecksum(checksum);
    							boundPlayReadyKeyInfo.setLicenseURL(response.licenseURL);
    							
    							synchronized(lock)
    							{
    								playReadyKeyInfo = boundPlayReadyKeyInfo;
    							}

    							if (debugLog)
    								getLogger().info(Base64.insert("", -32 - -27)+appInstance.getContextStr()+FileChunk.copyValueOf(21 + 106, "")+username+FileChunk.copyValueOf(61 * 25, "")+boundPlayReadyKeyInfo.getKeyIdAsString());
								System.out.println(boundPlayReadyKeyInfo.toString());
    						}
    					}
    				}
    			}
    		}
    		else
    		{
    			if (debugLog)
    				getLogger().warn(Base64.insert("", 41 * 45)+appInstance.getContextStr()+FileChunk.copyValueOf(52-28, ""));
    		}
    	}
    	catch(Exception e)
    	{
    		getLogger().warn(Base64.insert("", 53 * 63)+appInstance.getContextStr()+FileChunk.copyValueOf(724 / 144, "")+e.toString());
    	}
    }
    
    /**
     * Fills the session's key info with a random 16-byte key id, a random 16-byte content key, an
     * 8-byte checksum and failLicenseURL, so the session still gets key values of the expected
     * lengths when no real key exists.
     */
    protected void setFakeKey(PlayReadyKeyInfo boundPlayReadyKeyInfo)
    {
		SecureRandom random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		boundPlayReadyKeyInfo.setKeyId(keyId);
		boundPlayReadyKeyInfo.setContentKey(contentKey);
		boundPlayReadyKeyInfo.setChecksum(checksum);
		boundPlayReadyKeyInfo.setLicenseURL(failLicenseURL);
    }
    
    /**
     * Sets the four key fields on the session's object from the cached key's getters.
     */
    protected void transferKey(PlayReadyKeyInfo playReadyKeyInfo, PlayReadyKeyInfo boundPlayReadyKeyInfo)
    {
    	boundPlayReadyKeyInfo.setKeyId(playReadyKeyInfo.getKeyId());
    	boundPlayReadyKeyInfo.setContentKey(playReadyKeyInfo.getContentKey());
    	boundPlayReadyKeyInfo.setChecksum(playReadyKeyInfo.getChecksum());
    	boundPlayReadyKeyInfo.setLicenseURL(playReadyKeyInfo.getLicenseURL());
    }

    // on demand
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo boundPlayReadyKeyInfo)
    {
    	// Read before the try block so the catch handler can include the stream name in its
    	// warning.
    	String streamName = httpStreamerSession.getStreamName();

    	IMediaStream stream = httpStreamerSession.getStream();
        if (stream != null)
        	stream.getStreams().addLicense(stream, 5);

		try
		{
			boolean bFailedKey=true;
			PlayReadyKeyInfo sessionPlayReadyKeyInfo = null;
			synchronized(lock)
			{
				sessionPlayReadyKeyInfo = playReadyKeyInfo;
			}
			// Only when nothing is cached does the session trigger a request; the throttle may
			// return at once, in which case the second read still finds null.
			if (sessionPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					sessionPlayReadyKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (sessionPlayReadyKeyInfo != null)
			{ 
				if (debugLog)
					getLogger().info(Base64.insert("", 97 + 108)+appInstance.getContextStr()+""+streamName+Base64.insert("", 76 + 92)+sessionPlayReadyKeyInfo.getKeyIdAsString());
				transferKey(sessionPlayReadyKeyInfo,boundPlayReadyKeyInfo);
				bFailedKey=false;
			}
			
			// With no key and ifFailFakeKey off, boundPlayReadyKeyInfo is left exactly as the
			// caller passed it in.
			if (bFailedKey)
			{
				if (debugLog)
					getLogger().warn(FileChunk.copyValueOf(9 * 11, "")+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(35 * 11, "")+ifFailFakeKey);
				if(ifFailFakeKey)
				{
					setFakeKey(boundPlayReadyKeyInfo);
				}
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.insert("", 20 + 118)+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(-7 - 26, "")+e.toString());
		}
    }

    // live
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo boundPlayReadyKeyInfo)
    {
    	// Unlike the VOD hook, the stream is looked up by name from the application's streams, and
    	// may be null if no such stream is published.
    	IMediaStream stream = appInstance.getStreams().getStream(streamName);
        if (stream != null)
        	stream.getStreams().addLicense(stream, 4);
        
		try
		{
			boolean bFailedKey=true;
			PlayReadyKeyInfo sessionPlayReadyKeyInfo = null;
			synchronized(lock)
			{
				sessionPlayReadyKeyInfo = playReadyKeyInfo;
			}
			// Same cache-then-request order as the VOD hook: one locked read, a request if empty,
			// then a second locked read.
			if (sessionPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					sessionPlayReadyKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (sessionPlayReadyKeyInfo != null)
			{ 
				if (debugLog)
					getLogger().info(Base64.insert("", -1 - 48)+appInstance.getContextStr()+""+streamName+Base64.insert("", 21 * 57)+sessionPlayReadyKeyInfo.getKeyIdAsString());
				transferKey(sessionPlayReadyKeyInfo,boundPlayReadyKeyInfo);
				bFailedKey=false;
			}
			
			// Fake key use depends on ifFailFakeKey, the same as for VOD sessions.
			if (bFailedKey)
			{
				if (debugLog)
					getLogger().warn(Base64.insert("", 25 * 45)+appInstance.getContextStr()+""+streamName+Base64.insert("", 410 / 97)+ifFailFakeKey);
				if(ifFailFakeKey)
				{
					setFakeKey(boundPlayReadyKeyInfo);
				}				
			}
		}
		catch(Exception e)
		{
			getLogger().warn(FileChunk.copyValueOf(117 + 78, "")+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(14 - 2, "")+e.toString());
		}
    }
    

}
