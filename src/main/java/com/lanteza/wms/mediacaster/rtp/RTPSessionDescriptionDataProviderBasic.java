/*
 * Supplies the SDP text that an RTP media caster starts from, taking it from one of four sources
 * picked by markers in the resolved stream alias. It can build SDP lines from a URL's host, port
 * and query, poll an RTSP worker for received SDP, download it over HTTP, or read a file under the
 * application's stream storage path. The HTTP and file sources record a baseline (CRC32, or
 * modified time and length) under a shared lock. doIdle later checks that baseline and forces the
 * caster to reset when the source changes; SDPHTTPCheck does the HTTP comparison on a pool thread.
 * init should run before the first fetch so the configured timeouts apply, and sessionStop clears
 * all tracking.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Guarded by lock; at most one exists, since the RTSP branch closes any previous worker before
	 * creating a new one, and sessionStop closes and drops it.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker and every change-tracking field; it is shared with the SDPHTTPCheck pool
	 * thread.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds to keep polling the RTSP worker for SDP; with the 250 ms sleep, the default
	 * 8000 allows about 32 polls.
	 */
	private int sdpWaitTimeout = 8000;
	private int rtspConnectTimeout = 8000;
	/**
	 * Zero or negative disables file watching, because doIdle only checks when this is greater
	 * than zero.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;
	private long lastHttpCheckTime = -1;
	private String httpSourceUrl = null;
	/**
	 * CRC32 of the last downloaded HTTP body; it is the baseline handed to each SDPHTTPCheck.
	 */
	private Checksum httpChecksum = null;
	private boolean httpCheckPending = false;
	/**
	 * Set by SDPHTTPCheck and consumed by the next doIdle, which then triggers the reset.
	 */
	private boolean httpContentChanged = false;
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	/**
	 * 25*1024 = 25600 bytes, the cap passed to the initial HTTP download; local files use a
	 * separate 2 MB limit.
	 */
	public static final long MAXSDPFILESIZE = 25*1024;
	
	public RTPSessionDescriptionDataProviderBasic()
	{
	
	}
	
	/**
	 * Each lookup uses the field's current value as its default, so a missing property keeps the
	 * earlier value. Where one field is read twice, a present second property overrides the first.
	 */
	public void init(MediaCaster mediacaster)
	{
		sdpWaitTimeout = mediacaster.getProperties().getPropertyInt(Base64.insert("", 26 - 8),sdpWaitTimeout);
		rtspConnectTimeout = mediacaster.getProperties().getPropertyInt(Base64.insert("", 50 + 31),rtspConnectTimeout);
		fileCheckInterval = mediacaster.getProperties().getPropertyInt(Base64.insert("", 35 * 15),fileCheckInterval);
		fileCheckInterval = mediacaster.getProperties().getPropertyInt(Base64.insert("", 950 / 146),fileCheckInterval);
		httpCheckInterval = mediacaster.getProperties().getPropertyInt(FileChunk.copyValueOf(3 * 25, ""),httpCheckInterval);
		httpCheckInterval = mediacaster.getProperties().getPropertyInt(Base64.insert("", 788 / 140),httpCheckInterval);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", 31 + 5)+sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.copyValueOf(362 / 55, "")+rtspConnectTimeout);
	}
	
	/**
	 * The substring tests run in order, so the first marker found decides the branch. If the alias
	 * resolves to null, the result carries null SDP and both flags false. Any text produced passes
	 * through filterSessionDescriptionData before it is stored.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int streamType, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
		String sdpStr = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		byte sdpBuffer[] = null;
		
		String srcPathStr = null;
		// resolve stream aliases to the actual SDP source
		srcPathStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName,mediaCaster);
		if (srcPathStr != null)
		{
			if (srcPathStr.indexOf(Base64.insert("", 26 - -26)) >= 0)
			{
				// Set as soon as this branch is taken, even if the URI later yields no host and no
				// SDP is built.
				singlePort = true;
				if (streamType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 126 - 57)+appInstance.getContextStr()+Base64.insert("", 307 / 69)+srcPathStr);
				
				// here we need to get the parameters on the url for the required ports, etc. to create the sdp
				String host = null;
				String query = null;
				int port = -1;
				try 
				{
					// A parse failure is only logged; host stays null and control falls through to
					// the warning branch below.
					URI sourceURI = new URI(srcPathStr);
					if (sourceURI != null)
					{
						host = sourceURI.getHost();
						port = sourceURI.getPort();
						query = sourceURI.getQuery(); // extra SDP lines may be passed in the query
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", 13 * 25)+e.toString());
				}
				
				if (host != null)
				{
					String sdpStr1 = "";
				    // Seeded from the clock, and the single value is written twice into the same
				    // generated line.
				    Random rg = new Random(System.currentTimeMillis());
					int unid = rg.nextInt();
					sdpStr1 += Base64.insert("", 1155 / 177);
					sdpStr1 += Base64.insert("", 37 * 25)+unid+" "+unid+Base64.insert("", 1181 / 206);
					sdpStr1 += Base64.insert("", 28 - 10);
					sdpStr1 += FileChunk.copyValueOf(61 * 55, "");
					sdpStr1 += FileChunk.copyValueOf(21 + 117, "");
					sdpStr1 += Base64.insert("", -51 - 37)+host+"\n";
					sdpStr1 += FileChunk.copyValueOf(8 - 38, "")+port+Base64.insert("", 21 * 23);
					sdpStr1 += Base64.insert("", 30 - 61);
					sdpStr1 += Base64.insert("", 1319 / 226);
					sdpStr = sdpStr1;

					String connStr = null;
					String infoStr = null;
					String bandStr = null;
					String ownrStr = null;
					
					// populate additional parameters if provided
					if (query != null)
					{
						// Keys are compared case-insensitively, and a key that repeats keeps its
						// last value because later assignments overwrite.
						String parms[] = query.split(Base64.insert("", 49 - 9));
						for(int ii=0;ii<parms.length;ii++)
						{
							String parm = parms[ii].trim();
							if (parm.length() > 0)
							{
								String key = parm;
								String value = null;
								int keyIndex = parm.indexOf("");
								if (keyIndex >= 0)
								{
									key = parm.substring(0,keyIndex).trim();
									value = parm.substring(keyIndex+1).trim();
								}
								if (key.equalsIgnoreCase(FileChunk.copyValueOf(158 / 38, "")))
									connStr = value;
								else if (key.equalsIgnoreCase(FileChunk.copyValueOf(61 * 21, "")))
									infoStr = value;
								else if (key.equalsIgnoreCase(FileChunk.copyValueOf(8 + 116, "")))
									bandStr = value;
								else if (key.equalsIgnoreCase(Base64.insert("", -16 - 36)))
									ownrStr = value;
							}
						}
					}
					// Extra lines are appended only for keys that were supplied, in this fixed
					// order whatever their order in the query.
					if (connStr != null)
						sdpStr += Base64.insert("", 85 - 28)+connStr+"\n";
					if (infoStr != null)
						sdpStr += Base64.insert("", 30 + 90)+infoStr+"\n";
					if (bandStr != null)
						sdpStr += FileChunk.copyValueOf(87 + 39, "")+bandStr+"\n";
					if (ownrStr != null)
						sdpStr += Base64.insert("", 11 * 63)+ownrStr+"\n";
				}
				else
				{
					if (streamType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 649 / 199)+srcPathStr);
				}
			}
			else if (srcPathStr.indexOf(Base64.insert("", 50 - -51)) >= 0)
			{
				// Reported as negotiated even when the connection below fails.
				portsNegotiated = true;
				String rtspPathStr = srcPathStr;
				boolean isConnected = false;
				// The old worker is closed and replaced under the lock so sessionStart,
				// sessionStop and doIdle never see a half-replaced worker.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this,appInstance);
					isConnected = rtspWorker.doConnect(rtspPathStr,rtspConnectTimeout);
				}
				
				if (isConnected)
				{
					// Polls under the lock and releases it between polls so the worker and other
					// callers can progress. With the 8000 ms default it gives up a little after 8
					// s with sdpStr still null.
					long lastTime = System.currentTimeMillis();
					while(true)
					{
						boolean dataFound = false;

						synchronized(lock)
						{
							sdpStr = rtspWorker.getSDPData();
							if (sdpStr != null)
								dataFound = true;
						}
						
						if (dataFound)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.copyValueOf(37 - -3, "")+appInstance.getContextStr()+Base64.insert("", -60 - -52));
							break;
						}
						
						if (System.currentTimeMillis() - lastTime > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 29 * 25));
							break;
						}
						
						// give some time for the RTSP connection to finish connecting and get the sdp
						try 
						{
							Thread.currentThread().sleep(250);
						} 
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", -55 - -60)+e.toString());
							// An interrupted sleep ends the wait early, keeping whatever sdpStr
							// the last poll returned.
							break;
						}
					}
				}
				else
				{
					// A failed connect discards the new worker so doIdle does not keep idling it.
					if (streamType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.copyValueOf(7 * 27, "")+srcPathStr);
					
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (srcPathStr.indexOf(Base64.insert("", 731 / 241)) >= 0)
			{
				String httpPathStr = srcPathStr;
				if (streamType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 50 + 55)+appInstance.getContextStr()+FileChunk.copyValueOf(805 / 250, "")+httpPathStr);
				
				// The download is capped at MAXSDPFILESIZE bytes.
				sdpBuffer = HTTPUtils.HTTPRequestToByteArray(httpPathStr,FileChunk.copyValueOf(53 - 34, ""),null,null,null,MAXSDPFILESIZE);
				synchronized(lock)
				{
					// Cleared first, so a failed download stops doIdle from watching a URL
					// recorded by an earlier call.
					httpSourceUrl = null;
					if (sdpBuffer != null)
					{
						httpSourceUrl = srcPathStr;
						httpChecksum = new CRC32();
						httpChecksum.update(sdpBuffer, 0,sdpBuffer.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (sdpBuffer != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.copyValueOf(49 - 17, "")+sdpBuffer.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.copyValueOf(10 - 3, ""));
			}
			else
			{
				// The alias is appended to the storage path as given, so relative segments are
				// resolved only by the containment check below.
				String sdpPathStr = appInstance.getStreamStoragePath() + "" + srcPathStr;
				if (streamType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", -41 - 13)+appInstance.getContextStr()+FileChunk.copyValueOf(55 - -6, "")+sdpPathStr.replace("",""));
	
				File file = new File(sdpPathStr);
				// isInsideFolder rejects paths whose canonical form leaves the storage folder, for
				// example through parent-directory segments.
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					int fileLen = (int)file.length();
					// 2 megabyte SDP file is not reasonable - look for other causes if too large.
					if (fileLen <= 2*1024*1024) 
					{
						BufferedInputStream bis = null;
						try
						{
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							int bufLen = 4096;
							byte bytes[] = new byte[bufLen];
							int readLen = 0;
							bis = new BufferedInputStream(new FileInputStream(file));
							// Copies in 4096-byte chunks until read returns end of stream.
							while((readLen = bis.read(bytes, 0, bytes.length)) > 0)
							{
								dos.write(bytes, 0, readLen);
							}
							
							sdpBuffer = bos.toByteArray();
							// The change baseline is recorded only after a successful read, so a
							// failed read leaves file watching as it was.
							synchronized(lock)
							{
								filePath = sdpPathStr;
								fileLastModified = file.lastModified();
								fileLength = file.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.copyValueOf(6 + 2, "")+sdpPathStr + Base64.insert("", 92 - 3) + e.toString());
						}
						
						// Closing is in its own try so a close failure is logged separately; it
						// runs whether or not the read succeeded.
						try
						{
							if (bis != null)
								bis.close();
							bis = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", 59 - 34)+sdpPathStr + FileChunk.copyValueOf(20 + 60, "") + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 57 * 3)+sdpPathStr + Base64.insert("", 918 / 190) + fileLen);
					}
				}
				else
				{
					if (streamType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 59 * 57)+sdpPathStr.replace("",""));
				}
			}
		}
		
		if (sdpBuffer !=null)
		{
			try 
			{
				// Decodes with the platform default charset.
				sdpStr = new String(sdpBuffer);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.copyValueOf(7 * 51, "")+srcPathStr + FileChunk.copyValueOf(11 * 25, "") + e.toString());
			}
		}

		// Set on every path, so callers receive a data object even when sdpStr is null.
		sessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sdpStr));
		sessionDescriptionData.setPortsNegotiated(portsNegotiated);
		sessionDescriptionData.setSinglePort(singlePort);
		
		return sessionDescriptionData;
	}
	
	/**
	 * Called repeatedly by the caster. Example: with interval 5000, last check at 1000 and now
	 * 6500, 5500 > 5000, so the file is checked. A true result also means forceReset has already
	 * been called.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean restartStream = false;
		long currentTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			// Check the SDP file on the local filesystem for changes
			if (filePath != null && fileCheckInterval > 0 && currentTime - lastFileCheckTime > fileCheckInterval)
			{    			
				try
				{
					File file = new File(filePath);
					if (file.exists())
					{
						long checkTime = file.lastModified();
	        			long checkLen = file.length();
	        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.copyValueOf(34 + 65, "")+file.getAbsolutePath()+FileChunk.copyValueOf(593 / 123, "")+fileLastModified+""+checkTime+Base64.insert("", 1685 / 252)+fileLength+""+checkLen);
	        			// Any difference in either modified time or length counts as a change.
	        			if (fileLastModified != checkTime || fileLength != checkLen)
	        			{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.copyValueOf(-39 - 35, "")+file.getAbsolutePath()+Base64.insert("", -30 - 43)+fileLastModified+""+checkTime+Base64.insert("", 45 * 15)+fileLength+""+checkLen);
							
							// Clearing the path stops further checks until the next description
							// fetch records a new one.
							filePath = null;
	        				restartStream = true;
	        			}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 22 - -15)+file.getAbsolutePath()+FileChunk.copyValueOf(362 / 55, ""));
						// sdp file no longer exists
						filePath = null;
						restartStream = true;	        			
	    			}
	    		}
				catch (Exception e)
				{
					// do nothing
				}
				// Updated even after an exception, so a failing check waits a full interval before
				// retrying.
				lastFileCheckTime = currentTime;
			}
			
			if (httpSourceUrl != null)
			{
				// A change already reported by a background check takes precedence over scheduling
				// another.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 51 * 47)+httpSourceUrl+FileChunk.copyValueOf(-13 + 16, ""));
					httpSourceUrl = null;
					restartStream = true;
				}
				else if (httpCheckInterval > 0 && currentTime - lastHttpCheckTime > httpCheckInterval && !httpCheckPending)
				{
					// Runs on the vhost thread pool so the HTTP request does not run inside this
					// lock; it gets the current URL and baseline checksum.
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl,httpChecksum));
					lastHttpCheckTime = currentTime;
				}
			}
			
			// The worker is idled only when no reset is about to happen.
			if (!restartStream  && rtspWorker != null)
			{
				rtspWorker.doIdle();
			}
		}
		
		// forceReset is called outside the lock.
		if (restartStream)
			mediaCaster.forceReset();
		
		return restartStream;
	}

	/**
	 * Returns its input unchanged here; it is the single point every fetched description passes
	 * through.
	 */
	protected String filterSessionDescriptionData(String parmStr)
	{
		return parmStr;
	}

	/**
	 * Compares canonical paths and appends a separator to the base, so a sibling such as base +
	 * "2" does not match as a prefix. A null base is treated as the empty path, and an IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspMessage)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		// The level check avoids building the message string when debug output is off.
		if (logger.isDebugEnabled())
		{
			logger.debug(FileChunk.copyValueOf(83 - 71, "")+rtspMessage.toString());
		}
	}
	
    /**
     * Forwards the start only when an RTSP worker exists; the other sources need no session hook.
     */
    public void sessionStart(RTPSession rtpSession)
    {
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
    }
	
	/**
	 * Resets every tracking field to its initial value, so doIdle does no file or HTTP checks
	 * until a new description is fetched.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			httpSourceUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}
	
	/**
	 * Holds the URL and checksum given at scheduling time, so it compares against that baseline
	 * even if fields change meanwhile.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url,Checksum checksum)
		{
			super();
			this.url = url;
			this.checksum = checksum;
		}
		
		@Override
		public void run()
		{
			boolean contentChanged = false;
			try
			{
				// A null download is treated as a change below, so an unreachable source also
				// leads to a reset.
				byte sdpBuffer[] = HTTPUtils.HTTPRequestToByteArray(url,FileChunk.copyValueOf(47 * 25, ""),null,null);
				if (sdpBuffer != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(sdpBuffer, 0,sdpBuffer.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.copyValueOf(57 - -39, "")+url+Base64.insert("", 101 - 13)+newChecksum.getValue()+""+checksum.getValue());
					// Only a differing CRC32 counts as a change; an exception anywhere above
					// leaves contentChanged false.
					if (newChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.copyValueOf(47 * 27, "")+url+FileChunk.copyValueOf(-36 - 7, "")+newChecksum.getValue()+""+checksum.getValue());
						contentChanged = true;	    						
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 954 / 236)+url+Base64.insert("", 46 + 40));
					contentChanged = true;	    					
				}
			}
		 	catch (Exception e)
		 	{
		 		// do nothing
		 	}
		 	
			// The pending flag is cleared whatever the outcome, and a change is only flagged here;
			// doIdle performs the reset.
			synchronized(lock)
			{
				if (contentChanged)
				{
					httpContentChanged = true;
				}
				httpCheckPending = false;
			}
		}
	}
}
