/*
 * Keeps shared objects by name in a map that is locked while in use, and keeps the listener list
 * locked the same way. getOrCreate makes a missing object, persistent with the storage directory
 * when this registry is, links it back as its parent, and tells listeners only after the map lock
 * is released. Sending events to listeners and removing a client both work on copies taken under
 * the lock, so callbacks and per-object calls run without holding it and don't see later changes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	private boolean persistent = false;
	private String storageDir = null;
	private Map<String, ISharedObject> sharedObjects = new HashMap<String, ISharedObject>();
	private List<ISharedObjectNotify> listeners = new ArrayList<ISharedObjectNotify>();
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return this.lock;
	}

	public ISharedObject get(String name)
	{
		synchronized(this.sharedObjects)
		{
			return this.sharedObjects.get(name);
		}
	}

	/**
	 * Only the thread that inserts the new object has created set, so a race between two threads
	 * on one name sends just one create event.
	 */
	public ISharedObject getOrCreate(String name)
	{
		SharedObject created = null;
		ISharedObject ret = null;
		synchronized(this.sharedObjects)
		{
			ret = this.sharedObjects.get(name);
			if (ret == null)
			{
				created = this.persistent ? new SharedObject(name, true, this.storageDir) : new SharedObject(name);
				created.setParent(this);
				this.sharedObjects.put(name, created);
				ret = created;
			}
		}
		// Listeners run outside the map lock, so other threads can look up or create objects
		// meanwhile.
		if (created != null)
			notifySharedObjectCreate(created);
		return ret;
	}

	/**
	 * Removes the object and gives it back, or gives null if the name is absent; no destroy event
	 * is sent here.
	 */
	public ISharedObject removeInternal(String name)
	{
		synchronized(this.sharedObjects)
		{
			return this.sharedObjects.remove(name);
		}
	}

	private List<ISharedObject> getSharedObjectList()
	{
		synchronized(this.sharedObjects)
		{
			return new ArrayList<ISharedObject>(this.sharedObjects.values());
		}
	}

	/**
	 * Works on a copy, so the map lock is not held during each object's removeClient, and objects
	 * added meanwhile are skipped.
	 */
	public void removeClient(IClient client)
	{
		for (Iterator<ISharedObject> i = getSharedObjectList().iterator(); i.hasNext();)
		{
			ISharedObject so = i.next();
			if (so.isClient(client))
				so.removeClient(client);
		}
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	/**
	 * Does nothing unless the registry is persistent and has a non-empty directory; in that case
	 * it only makes sure the directory exists.
	 */
	public void load()
	{
		if (!this.persistent || this.storageDir == null || this.storageDir.length() == 0)
			return;
		try
		{
			File dir = new File(this.storageDir);
			if (!dir.exists())
				dir.mkdirs();
		}
		catch (Exception e)
		{
			// Errors from making the directory are logged, not thrown, and the mkdirs result isn't
			// checked.
			WMSLoggerFactory.getLogger(SharedObjects.class).error("SharedObjects.load: " + e.toString());
		}
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(this.listeners)
		{
			// A listener already in the list, by equals, is not added twice.
			if (!this.listeners.contains(listener))
				this.listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(this.listeners)
		{
			// Removing a listener that isn't registered has no effect.
			this.listeners.remove(listener);
		}
	}

	private List<ISharedObjectNotify> getListeners()
	{
		synchronized(this.listeners)
		{
			return new ArrayList<ISharedObjectNotify>(this.listeners);
		}
	}

	public void notifySharedObjectCreate(ISharedObject so)
	{
		// Each listener has its own try block, so one that throws is logged and the rest are still
		// called; the connect, disconnect and destroy events below work the same way.
		for (ISharedObjectNotify listener : getListeners())
		{
			try
			{
				listener.onSharedObjectCreate(so);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObjects.class).error("SharedObjects.notifySharedObjectCreate: " + e.toString());
			}
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		for (ISharedObjectNotify listener : getListeners())
		{
			try
			{
				listener.onSharedObjectConnect(so, client);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObjects.class).error("SharedObjects.notifySharedObjectConnect: " + e.toString());
			}
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		for (ISharedObjectNotify listener : getListeners())
		{
			try
			{
				listener.onSharedObjectDisconnect(so, client);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObjects.class).error("SharedObjects.notifySharedObjectDisconnect: " + e.toString());
			}
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		for (ISharedObjectNotify listener : getListeners())
		{
			try
			{
				listener.onSharedObjectDestroy(so);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObjects.class).error("SharedObjects.notifySharedObjectDestroy: " + e.toString());
			}
		}
	}
}
