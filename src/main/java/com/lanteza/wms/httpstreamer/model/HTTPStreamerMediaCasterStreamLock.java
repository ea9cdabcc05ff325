/*
 * Keeps media caster stream items acquired for one owner so their streams stay in use until
 * released. lockRepeaterStreams acquires and unlockRepeaterStreams releases; the locked flag makes
 * each act once per cycle, so a second lock before an unlock, or an unlock without a lock, does
 * nothing. Both take this object's monitor before the map's write lock, in that order.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	private Object lock = new Object();
	private boolean locked = false;
	private List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();

	/**
	 * Wraps the single name in a list and delegates.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizer, String repeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, packetizer, repeater, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String packetizer, String repeater, String streamType)
	{
		if (appInstance == null || streamNames == null)
			return;

		synchronized (this.lock)
		{
			if (this.locked)
				return;
			// Set before acquiring, so if acquisition throws partway the items already collected
			// are still released by the next unlock.
			this.locked = true;

			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = mediaCasterMap.getLock();
			mapLock.writeLock().lock();
			try
			{
				for (String streamName : streamNames)
				{
					MediaCasterStreamItem item = mediaCasterMap.acquire(streamName, packetizer, repeater, streamType);
					if (item != null)
						this.streamItems.add(item);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams: " + e.toString());
			}
			finally
			{
				mapLock.writeLock().unlock();
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (this.lock)
		{
			if (!this.locked)
				return;
			this.locked = false;

			// With nothing held there is nothing to release, so the map's write lock is not taken.
			if (this.streamItems.size() <= 0 || appInstance == null)
			{
				this.streamItems.clear();
				return;
			}

			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = mediaCasterMap.getLock();
			mapLock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : this.streamItems)
				{
					if (item != null)
						mediaCasterMap.release(item);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams: " + e.toString());
			}
			finally
			{
				mapLock.writeLock().unlock();
				this.streamItems.clear();
			}
		}
	}

}
