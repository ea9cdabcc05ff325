/*
 * Keeps one application's registry of media caster stream items, keyed by an id built from the
 * stream name, packetizer and repeater, plus a map from a numeric player source key to the caster
 * id that player is attached to. Every map read or write happens under the read/write lock taken
 * from the application instance in the constructor. Items are created on demand by
 * getOrCreateMediaCaster, which gives each one an increasing unique id. Callers acquire and
 * release items and register or unregister players. doWatchdog asks each item whether it should be
 * dropped, and shutdown empties both maps before shutting each item down outside the lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	/**
	 * Source of the lock, the media caster validator, the virtual host and the default stream type
	 * used below.
	 */
	private IApplicationInstance application = null;
	/**
	 * Keys come from MediaCasterItem.getIdString, so lookups must build the id the same way. An
	 * entry found invalid is overwritten by a fresh item under the same key.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Keys are the values built by getSrcKey. Keys of zero or below are never stored, because the
	 * add, clear and lookup methods all return early for them.
	 */
	private Map<Long, String> streamSrcMediaCasters = new HashMap<Long, String>();		
	/**
	 * This is the same object the application instance hands out as its clients lock, so these map
	 * operations contend with any other holder of that lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented only under the write lock, so the first item created gets 1. doWatchdog uses it
	 * to tell a removed item apart from a newer one stored under the same key.
	 */
	private long uniqueIdSeed = 0;
	
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.application = appInstance;
		this.lock = appInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return application;
	}
	
	
	/**
	 * Returns 0 if reading the size throws, because count keeps its initial value.
	 */
	public int getMediaCasterCount() {
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasters.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 826/129)+e.toString());			
		}
		finally {
			lock.readLock().unlock();
		}
		return count;
	}	
	
	/**
	 * The map is copied under the read lock so each item's own watchdog runs without the lock
	 * held. The validator's start and stop callbacks bracket the loop only when a validator is
	 * configured.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> msiList = null;
		lock.readLock().lock();
		try
		{
			msiList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(104+73, "")+e.toString());			
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();
		if (msiList != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = application.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(application);
						
			for(MediaCasterStreamItem msi : msiList)
			{
				if (msi.doWatchdog())
					removeList.add(msi);
			}
			
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(application);
		}
		
		if (removeList.size() > 0)
		{		
			lock.writeLock().lock();
			try
			{			
				for(MediaCasterStreamItem msi : removeList)
				{
					String streamName = msi.getMediaCasterId();
					// Between the snapshot and this write lock, getOrCreateMediaCaster may have
					// replaced an invalid item with a new one under the same id. Comparing unique
					// ids keeps the newcomer: if item 3 asked for removal but item 4 now holds the
					// key, nothing is removed.
					MediaCasterStreamItem otherMsi = mediaCasters.get(streamName);
					if (otherMsi != null && otherMsi.getUniqueId() == msi.getUniqueId())
						mediaCasters.remove(streamName);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 51*53)+e.toString());			
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}		
	}
	
	/**
	 * Both maps are cleared under the write lock first, so acquires that arrive afterwards create
	 * fresh items. Each old item is shut down outside the lock, and a failure in one is logged
	 * without stopping the others.
	 */
	public void shutdown(boolean onApplicationInit)
	{
		List<MediaCasterStreamItem> msiList = null;
		lock.writeLock().lock();
		try
		{
			msiList=new ArrayList<MediaCasterStreamItem>();
			msiList.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamSrcMediaCasters.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(-36-23, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
					
		if (msiList!=null)
		{
			for(MediaCasterStreamItem msi : msiList)
			{
				try
				{
					msi.shutdown(onApplicationInit);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 41*27)+e.toString());
				}				
			}
		}
		
	}
	
	/**
	 * Builds the id from the player's parent stream in the same form as getMediaCasterId, so a
	 * player's id matches the registry key. The parent stream must be non-null.
	 */
	private final String getPlayerIdString(IMediaStreamPlay player,MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = player.getParent();
		String streamName = stream.getName();
		String packetizer = stream.getLiveStreamPacketizer();
		String repeater = stream.getLiveStreamRepeater();		
		return MediaCasterItem.getIdString(streamName, packetizer,repeater);
	}
	
	private final String getMediaCasterId(String streamName,String packetizer,String repeater,MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, packetizer, repeater);
	}
	
	public List<String> getMediaCasterNames()
	{
		List<String> msKeys = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			msKeys.addAll(mediaCasters.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 7+25)+e.toString());			
		}
		finally
		{
			lock.readLock().unlock();			
		}
		return msKeys;
	}	
	
	/**
	 * The lookup and the insert run under one write lock, so concurrent callers asking for the
	 * same id get the same item. An entry whose isValid is false is treated as absent and
	 * replaced. If an exception is thrown, it is logged and whatever msi holds at that point is
	 * returned.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String mediaCasterName,String ext,MediaCasterItem mediaCasterDef,String packetizer,String repeater)
	{
		MediaCasterStreamItem msi = null;
		lock.writeLock().lock();
		try
		{
			msi = mediaCasters.get(mediaCasterName);

			if (msi != null && !msi.isValid())
				msi = null;

			if (msi == null)
			{ 
				uniqueIdSeed++;
				msi = new MediaCasterStreamItem(uniqueIdSeed);
				msi.init(mediaCasterName,ext,mediaCasterDef,this,packetizer,repeater);
				mediaCasters.put(mediaCasterName, msi);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(58+9, "")+e.toString());			
		}
		finally
		{
			lock.writeLock().unlock();			
		}
		
		return msi;
	}	
	
	/**
	 * Passes a null packetizer and repeater, so the id is built as it would be for a plain stream
	 * name.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName)
	{
		return getMediaCaster(mediaCasterName, null, null);
	}

	/**
	 * Lookup only: it never creates an item and returns null when the id is absent.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName, String packetizer, String repeater)
	{
		String mediaCasterId = MediaCasterItem.getIdString(mediaCasterName, packetizer, repeater);
		MediaCasterStreamItem msi = null;
		lock.readLock().lock();
		try
		{
			msi = mediaCasters.get(mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(57*61, "")+mediaCasterId+FileChunk.copyValueOf(756/123, "")+e.toString());			
		}
		finally
		{
			lock.readLock().unlock();			
		}
		return msi;		
	}
	
	public MediaCasterStreamItem acquire(String streamName,String packetizer,String repeater)
	{
		return acquire(streamName,packetizer,repeater,(String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName,(String)null,(String)null,(String)null);
	}

	public MediaCasterStreamItem acquire(String streamName,MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName,null,null,mediaCasterDef);
	}
		
	/**
	 * Splits the stream name into a base name and an extension, turns the base into a registry id,
	 * gets or creates the item, and increments its acquire count. The result is null only when
	 * getOrCreateMediaCaster yields null.
	 */
	public MediaCasterStreamItem acquire(String streamName,String packetizer,String repeater,MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem msi = null;			
		String decodeParamDelim = FileChunk.copyValueOf(25+108, "");
		String param = "";
		
		String[] extArgs = ModuleUtils.decodeStreamExtension(streamName,decodeParamDelim);				
		String mediaCasterName = extArgs[0];
		String ext = extArgs[1];

		boolean isPreRoll = mediaCasterName.indexOf(Base64.insert("", 49*63)) >=0;
		
		int srcAddrIdx = mediaCasterName.indexOf("");
		if (!isPreRoll && srcAddrIdx>=0)
		{
			String srcAddr = mediaCasterName.substring(srcAddrIdx+1);
			mediaCasterName = mediaCasterName.substring(0,srcAddrIdx);
		}
		

		mediaCasterName = getMediaCasterId(mediaCasterName,packetizer,repeater,mediaCasterDef);
		
		msi = getOrCreateMediaCaster(mediaCasterName,ext,mediaCasterDef,packetizer,repeater);
		if (msi != null)
			msi.acquire();

		return msi;
	}

	/**
	 * Resolves the item exactly as acquire does, but calls the item's acquireAndRelease instead of
	 * acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName,String packetizer,String repeater,MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem msi = null;			
		String decodeParamDelim = FileChunk.copyValueOf(57*41, "");
		String param = "";
		
		String[] extArgs = ModuleUtils.decodeStreamExtension(streamName,decodeParamDelim);				
		String mediaCasterName = extArgs[0];
		String ext = extArgs[1];

		boolean isPreRoll = mediaCasterName.indexOf(FileChunk.copyValueOf(1109/223, "")) >=0;
		
		int srcAddrIdx = mediaCasterName.indexOf("");
		if (!isPreRoll && srcAddrIdx>=0)
		{
			String srcAddr = mediaCasterName.substring(srcAddrIdx+1);
			mediaCasterName = mediaCasterName.substring(0,srcAddrIdx);
		}
		

		mediaCasterName = getMediaCasterId(mediaCasterName,packetizer,repeater,mediaCasterDef);
		
		msi = getOrCreateMediaCaster(mediaCasterName,ext,mediaCasterDef,packetizer,repeater);
		if (msi != null)
			msi.acquireAndRelease();

		return msi;
	}	
	
	public MediaCasterStreamItem acquire(String streamName,String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}
	
	/**
	 * Resolves the caster definition from a stream type before creating anything. A null type
	 * falls back to the application default. The type names a stream definition on the virtual
	 * host, whose properties name a media caster type, and that type is looked up in the host's
	 * media caster list. If any of these steps fails, the error is logged and null is returned
	 * without creating an item.
	 */
	public MediaCasterStreamItem acquire(String streamName,String packetizer,String repeater,String streamType)
	{
		MediaCasterStreamItem msi = null;			
		String decodeParamDelim = FileChunk.copyValueOf(401/61, "");
		String param = "";
		
		String[] extArgs = ModuleUtils.decodeStreamExtension(streamName,decodeParamDelim);				
		String mediaCasterName = extArgs[0];
		String ext = extArgs[1];

		boolean isPreRoll = mediaCasterName.indexOf(Base64.insert("", 807/202)) >=0;
		
		int srcAddrIdx = mediaCasterName.indexOf("");
		if (!isPreRoll && srcAddrIdx>=0)
		{
			String srcAddr = mediaCasterName.substring(srcAddrIdx+1);
			mediaCasterName = mediaCasterName.substring(0,srcAddrIdx);
		}
		
		IVHost vhost = application.getVHost();
		if (streamType == null)
			streamType = application.getStreamType();

		StreamItem streamItemDef = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItemDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 78+58)+streamType);
			return null;
		}
		
		MediaCasterItem mediaCasterDef = null;
		String mediaCasterType = null;
		WMSProperties  streamProps = streamItemDef.getProperties();
		if (streamProps != null)
			mediaCasterType = streamProps.getPropertyStr(Base64.insert("", 15 - -20), mediaCasterType);

		if (mediaCasterType == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(619/121, "")+streamType);
			return null;
		}

		mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(80-75, "")+mediaCasterType);
			return null;
		}

		mediaCasterName = getMediaCasterId(mediaCasterName,packetizer,repeater,mediaCasterDef);
		
		msi = getOrCreateMediaCaster(mediaCasterName,ext,mediaCasterDef,packetizer,repeater);
		if (msi != null)
			msi.acquire();

		return msi;
	}	
	
	/**
	 * Decrements the item without taking the lock or removing it, so an item left at zero stays in
	 * the map until doWatchdog or another call removes it.
	 */
	public void release(MediaCasterStreamItem msi)
	{
		msi.release();
	}
	
	/**
	 * The release and the zero check share one write lock, so no acquire can run between them.
	 * With doShutdown set, an item at count 1 drops to 0, is marked invalid, is removed and is
	 * then shut down outside the lock. An item at count 2 drops to 1 and stays.
	 */
	public void release(MediaCasterStreamItem msi,boolean doShutdown)
	{
		boolean closed = false;
		lock.writeLock().lock();
		try
		{
			msi.release();
			if (doShutdown && msi.getLockCount() == 0)
			{
				msi.setValid(false);
				mediaCasters.remove(msi.getMediaCasterId());
				closed = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(913/158, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (closed)
			msi.shutdown(false);
	}
	
	/**
	 * Removes by id only. It does not compare unique ids and does not shut the item down.
	 */
	public void remove(MediaCasterStreamItem msi)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(msi.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 16 - -21)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Non-positive keys mean "no source" and return null. This includes the -1 that getSrcKey
	 * returns when the player or its stream is null.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return null;
		
		String mediaCasterName = null;
		
		lock.readLock().lock();
		try
		{
			mediaCasterName = streamSrcMediaCasters.get(new Long(streamSrc));			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 193/32)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterName;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc,String mediaCasterName)
	{
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcMediaCasters.put(new Long(streamSrc),mediaCasterName);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 40+87)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcMediaCasters.remove(new Long(streamSrc));			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(49*59, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Packs the stream's source value with the client id shifted into the upper 32 bits. For
	 * example, src 5 with client 7 gives 5 + (7L<<32) = 30064771077. The cast to long must come
	 * before the shift, because an int shifted by 32 would be left unchanged.
	 */
	private final long getSrcKey(IMediaStreamPlay player)
	{
		long srcKey = -1;
		if (player != null)
		{
			IMediaStream stream = player.getParent();
			if (stream != null)
			{
				srcKey = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
					srcKey += ((long)(client.getClientId()))<<32;
			}
		}
		
		return srcKey;
	}
	
	/**
	 * A null on either side counts as different, so a player with no recorded caster always goes
	 * through registration.
	 */
	private final boolean isSameId(String id1, String id2) {
		if (id1 == null) {
			return false;
		}
		if (id2 == null) {
			return false;
		}
		return id1.equals(id2);
	}

	
	/**
	 * Does nothing if the player's recorded caster id already equals its current one. Otherwise it
	 * detaches the player from the old caster, attaches it to the new one and records the new id.
	 * Because getOrCreateMediaCaster is used, the old id's item is created if it is missing. With
	 * a key of -1 nothing is recorded, so each call registers again.
	 */
	public void registerPlayer(IMediaStreamPlay player,MediaCasterItem mediaCasterDef)
	{
		long srcKey = getSrcKey(player);
		
		String oldMediaCasterName = streamSrcToMediaCaster(srcKey);
		String newMediaCasterName = getPlayerIdString(player, mediaCasterDef);
		String ext = player.getParent().getExt();
		String packetizer = player.getParent().getLiveStreamPacketizer();
		String repeater = player.getParent().getLiveStreamRepeater();
		
		if (!isSameId(oldMediaCasterName, newMediaCasterName))
		{				
			MediaCasterStreamItem msi = null;

			// if this stream had a prior mediaCaster source
			// remove this player from that one
			// and add it to the new one
			if (oldMediaCasterName != null)
			{
				msi = getOrCreateMediaCaster(oldMediaCasterName, ext, mediaCasterDef, packetizer, repeater);
				if (msi != null)
					msi.unregisterPlayer(player);
			}				
			
			msi = getOrCreateMediaCaster(newMediaCasterName, ext, mediaCasterDef, packetizer, repeater);
			if (msi != null)
				msi.registerPlayer(player);

			addStreamSrcToMediaCaster(srcKey, newMediaCasterName);

		}
	}
	
	/**
	 * Uses the id built from the player's current stream rather than the recorded one, then clears
	 * the recorded mapping for the player's key.
	 */
	public void unregisterPlayer(IMediaStreamPlay player,MediaCasterItem mediaCasterDef)
	{
		long srcKey = getSrcKey(player);
		
		String mediaCasterName = getPlayerIdString(player, mediaCasterDef);
		MediaCasterStreamItem msi = getOrCreateMediaCaster(mediaCasterName, player.getParent().getExt(), mediaCasterDef, player.getParent().getLiveStreamPacketizer(), player.getParent().getLiveStreamRepeater());
		if (msi != null)
			msi.unregisterPlayer(player);
		
		clearStreamSrcToMediaCaster(srcKey);		
	}	
}
