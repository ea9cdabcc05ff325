/*
 * Wraps one live media caster together with its usage bookkeeping for a stream map. init creates
 * the caster reflectively from the definition's base class, notifies the application instance and
 * runs a first caster watchdog pass. Callers hold the item with acquire and release and attach
 * players with registerPlayer and unregisterPlayer, and each of these refreshes the last-use time.
 * doWatchdog shuts the item down once it has no locks and no players and has been unused for
 * longer than the keep-alive time; otherwise it hands off to the caster's own watchdog. The
 * counters and the player list are guarded by one private lock, while calls into the caster and
 * the application instance run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private IMediaCaster mediaCaster = null;
	/**
	 * Number of outstanding acquire calls; it never drops below zero because release ignores calls
	 * made at zero.
	 */
	private int lockCount = 0;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Cleared by the watchdog or by shutdown, or changed through setValid; while it is false,
	 * doWatchdog returns true at once.
	 */
	private boolean valid = true;
	/**
	 * Starts at construction time, so a fresh item gets the full keep-alive time before it can
	 * expire.
	 */
	private long lastUseTime = System.currentTimeMillis();
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap mediaCasterStreamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterStreamMap = mediaCasterStreamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;

		// Without a definition or base class no caster is created, and the item only tracks locks
		// and players.
		if (mediaCasterDef == null || mediaCasterDef.getBaseClass() == null)
			return;

		IApplicationInstance appInstance = mediaCasterStreamMap.getApplicationInstance();
		try
		{
			// The class must have a public no-argument constructor and implement IMediaCaster. A
			// failed lookup or construction leaves the field null.
			IMediaCaster newMediaCaster = (IMediaCaster)Class.forName(mediaCasterDef.getBaseClass()).newInstance();
			// Assigned before init runs, so if init or the create notification throws, the field
			// still holds the instance; the exception is only logged.
			this.mediaCaster = newMediaCaster;
			newMediaCaster.init(this, mediaCasterDef, appInstance, mediaCasterId, streamExt);
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterCreate(newMediaCaster);
			newMediaCaster.doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.init[" + mediaCasterId + "]: " + e.toString());
		}
	}

	private void touch()
	{
		this.lastUseTime = System.currentTimeMillis();
	}

	public void acquire()
	{
		synchronized (this.lock)
		{
			this.lockCount++;
			touch();
		}
	}

	public void release()
	{
		synchronized (this.lock)
		{
			if (this.lockCount > 0)
				this.lockCount--;
			touch();
		}
	}

	/**
	 * Only refreshes the last-use time, which keeps the item alive without changing the lock
	 * count.
	 */
	public void acquireAndRelease()
	{
		synchronized (this.lock)
		{
			touch();
		}
	}

	public int getLockCount()
	{
		synchronized (this.lock)
		{
			return this.lockCount;
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized (this.lock)
		{
			// A duplicate registration stays in the list once, but the caster and the application
			// are still told again below.
			if (!this.players.contains(player))
				this.players.add(player);
			touch();
		}
		// Read into a local once, so a concurrent shutdown that nulls the field cannot break the
		// calls below, which run outside the lock.
		IMediaCaster mediaCaster = this.mediaCaster;
		if (mediaCaster != null)
		{
			mediaCaster.registerPlayer(player);
			IApplicationInstance appInstance = this.mediaCasterStreamMap.getApplicationInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterRegisterPlayer(mediaCaster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		boolean removed = false;
		synchronized (this.lock)
		{
			removed = this.players.remove(player);
			touch();
		}
		IMediaCaster mediaCaster = this.mediaCaster;
		// The caster is told only when the player was actually in the list, so a repeated
		// unregister notifies once.
		if (removed && mediaCaster != null)
		{
			mediaCaster.unregisterPlayer(player);
			IApplicationInstance appInstance = this.mediaCasterStreamMap.getApplicationInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
		}
	}

	public int getPlayerCount()
	{
		synchronized (this.lock)
		{
			return this.players.size();
		}
	}

	/**
	 * Returns true when the item is invalid and can be dropped, and false while it stays in use.
	 */
	public boolean doWatchdog()
	{
		boolean remove = false;
		synchronized (this.lock)
		{
			if (!this.valid)
				return true;
			// Without a definition the keep-alive time is 0, so the item expires as soon as it is
			// idle with no locks or players.
			int keepAliveTime = this.mediaCasterDef == null ? 0 : this.mediaCasterDef.getKeepAliveTime();
			// Example with keep-alive 15000: lock count 0, no players and last use 16000 ms ago
			// gives 16000 > 15000, so the item expires; at exactly 15000 ms it survives this pass.
			if (this.lockCount <= 0 && this.players.isEmpty() && (System.currentTimeMillis() - this.lastUseTime) > keepAliveTime)
			{
				// Marked invalid inside the lock, so only one caller goes on to the shutdown;
				// later callers see the flag and return true.
				this.valid = false;
				remove = true;
			}
		}

		if (remove)
		{
			// The shutdown runs outside the lock because it calls into the caster and the
			// application instance.
			shutdown(false);
			return true;
		}

		IMediaCaster mediaCaster = this.mediaCaster;
		if (mediaCaster != null)
		{
			try
			{
				// A caster watchdog error is logged and the item still reports itself alive.
				mediaCaster.doWatchdog();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.doWatchdog[" + this.mediaCasterId + "]: " + e.toString());
			}
		}
		return false;
	}

	public void reset()
	{
		IMediaCaster mediaCaster = this.mediaCaster;
		if (mediaCaster != null)
			mediaCaster.forceReset();
	}

	public void shutdown(boolean restart)
	{
		// The caster is swapped out under the lock, so only the first call shuts it down and sends
		// the destroy notification; restart is passed straight to the caster.
		IMediaCaster mediaCaster = null;
		synchronized (this.lock)
		{
			this.valid = false;
			mediaCaster = this.mediaCaster;
			this.mediaCaster = null;
			// Players are dropped without being unregistered from the caster or reported to the
			// application.
			this.players.clear();
		}
		if (mediaCaster == null)
			return;
		try
		{
			mediaCaster.shutdown(restart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.shutdown[" + this.mediaCasterId + "]: " + e.toString());
		}
		IApplicationInstance appInstance = this.mediaCasterStreamMap == null ? null : this.mediaCasterStreamMap.getApplicationInstance();
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterDestroy(mediaCaster);
	}

	public boolean isValid()
	{
		synchronized (this.lock)
		{
			return this.valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized (this.lock)
		{
			this.valid = valid;
		}
	}

	public IMediaCaster getMediaCaster()
	{
		return this.mediaCaster;
	}

	public String getMediaCasterId()
	{
		return this.mediaCasterId;
	}

	public String getStreamExt()
	{
		return this.streamExt;
	}

	public long getUniqueId()
	{
		return this.uniqueId;
	}

	public String getLiveStreamPacketizer()
	{
		return this.liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return this.liveStreamRepeater;
	}
}
