/*
 * Keeps a named, versioned map of slots shared by connected clients, and encodes slot changes,
 * errors and handler calls into byte packets queued on each client's response list. Two read-write
 * locks split the state: lock guards the slots, version, persistence and version log, while
 * clientLock guards the client map and reference count and is either this object's own lock or the
 * parent's lock after setParent. Each slot set or delete bumps version and stamps that number onto
 * the slot, and getClientUpdates compares those stamps with the version a client last received to
 * choose what to send. Deleted slots stay in the map, marked with operation 10, until purge
 * removes them. When the reference count reaches zero through removeClient or release, a
 * persistent object is written by flush to a file under storageDir, and the parent is told to drop
 * it; load reads that file back as XML.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes of the read and write flags in the array returned by getAccess.
	 */
	static public final int READACCESS = 0;
	static public final int WRITEACCESS = 1;

	/**
	 * Slot name to ISharedObjectSlot; deleted slots remain here with last operation 10, so readers
	 * that want live values filter on operation 3.
	 */
	private java.util.Map slots = new java.util.HashMap();// part of lock
	/**
	 * Raised once per slot set or delete and once more at the end of clear; the new value is
	 * stamped onto the changed slot as its so-version.
	 */
	private int version = 0;// part of lock
	private boolean persistent = false;// part of lock
	private String name;
	private java.util.List listeners = new java.util.ArrayList();// part of lock
	/**
	 * clear appends its final version here; getClientUpdates reads only the last entry to decide
	 * whether a client's older view must be skipped past.
	 */
	private java.util.List versionLog = new java.util.ArrayList();// part of lock
	private String storageDir = null;// part of lock
	/**
	 * setSlotValue and deleteSlot call getSlot and putSlot, which take this lock again while the
	 * write lock is held, so the lock must allow that nesting.
	 */
	private edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock lock = new edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;

	/**
	 * Keyed by Integer client id, holding one SharedObjectClient per attached client.
	 */
	private java.util.Map clients = new java.util.HashMap();// part of clientLock
	/**
	 * Counts added clients plus acquire calls, minus removals and releases; reaching zero triggers
	 * the flush and removal from the parent.
	 */
	private int refCount = 0;// part of clientLock
	/**
	 * The one-argument constructor and setParent assign this; methods copy it to a local first, so
	 * their lock and unlock hit the same object even if setParent swaps it meanwhile.
	 */
	private edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock clientLock = null;

	/**
	 * Non-persistent, no storage directory, and client bookkeeping shares this object's own lock.
	 */
	public SharedObject(String name)
	{
		initialize(name, false, null);
		clientLock = lock;
	}

	/**
	 * load runs during initialize when persistent is true; clientLock is only assigned later by
	 * setParent, so that call must precede any client method.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		initialize(name, persistent, storageDir);
	}
	
	/**
	 * Holds the write lock while setting fields and loading; load takes the write lock again.
	 * Failures are logged, not thrown, so an unreadable file leaves the object empty but usable.
	 */
	private void initialize(String name, boolean persistent, String storageDir)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -10 - -61) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Counts only slots whose last operation is 3; for example three slots with one deleted gives
	 * 2.
	 */
	public int size()
	{
		int size = 0;
		lock.readLock().lock();
		try
		{
			java.util.Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (!(slot.getLastOperation() == 3))
					continue;
				size++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(31 * 21, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return size;
	}

	/**
	 * Removes deleted slots stamped below the given version and returns how many went. Keys are
	 * collected first and removed in a second pass so the key set is not changed while it is being
	 * iterated. Example: purge(5) drops a deleted slot with so-version 4 but keeps one with 5 and
	 * any live slot.
	 */
	public int purge(int version)
	{
		int size = 0;
		lock.writeLock().lock();
		try
		{
			java.util.List keysToDelete = new java.util.ArrayList();
			java.util.Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (!(slot.getSoVersion() < version && slot.getLastOperation() == 10))
					continue;
				keysToDelete.add(key);
			}
			if (keysToDelete.size() > 0)
			{
				i = keysToDelete.iterator();
				while (i.hasNext())
				{
					String key = (String) i.next();
					slots.remove(key);
					size++;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 701 / 156) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return size;
	}

	/**
	 * Marks every live slot deleted, each with its own version bump and listener call, then bumps
	 * once more and logs that version. Example: at version 7 with two live slots, they are stamped
	 * 8 and 9, version ends at 10 and 10 is logged.
	 */
	public void clear()
	{
		lock.writeLock().lock();
		try
		{
			java.util.Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					// update slots and notify listeners
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[]) null);
					notifySlotDelete(slot);
				}
			}
			// The extra bump makes the logged version higher than every stamp this clear gave, so
			// getClientUpdates can skip these deletions for a lagging client and send its reset
			// marker instead.
			version++;
			versionLog.add(new Integer(version));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 38 - 28) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list holding the live slot objects themselves, so changes made to a returned
	 * slot affect this object.
	 */
	public java.util.List<ISharedObjectSlot> getSlots()
	{
		java.util.List set = new java.util.ArrayList();
		lock.readLock().lock();
		try
		{
			java.util.Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (!(slot.getLastOperation() == 3))
					continue;
				set.add(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(125 - 4, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return set;
	}

	/**
	 * Same filter as getSlots, returning the map keys of live slots.
	 */
	public java.util.List<String> getSlotNames()
	{
		java.util.List set = new java.util.ArrayList();
		lock.readLock().lock();
		try
		{
			java.util.Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (!(slot.getLastOperation() == 3))
					continue;
				set.add(key);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 57 * 43) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return set;
	}

	/**
	 * Returns deleted slots too; callers such as containsSlot check the last operation themselves.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;
		lock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot) slots.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 42 - -43) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return slot;
	}

	/**
	 * Replaces any slot with that name without bumping version or notifying listeners.
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		lock.writeLock().lock();
		try
		{
			slots.put(name, slot);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(201 / 42, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Copies the client entries under clientLock, so callers can iterate without holding it.
	 */
	public java.util.List<SharedObjectClient> getClients()
	{
		java.util.List result = new java.util.ArrayList();
		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.readLock().lock();
		try
		{
			result.addAll(clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 7 - 35) + e.toString());
		}
		finally
		{
			clientLock.readLock().unlock();
		}

		return result;
	}

	public boolean isClient(IClient client)
	{
		boolean result = false;
		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.readLock().lock();
		try
		{
			result = clients.containsKey(new Integer(client.getClientId()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(10 - 3, "") + e.toString());
		}
		finally
		{
			clientLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * A second add with the same client id changes nothing. For a new entry, refCount rises and
	 * the client and parent callbacks run only after clientLock is released; the casts require a
	 * Client and a SharedObjects parent.
	 */
	public void addClient(IClient client)
	{
		boolean notify = false;
		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (!clients.containsKey(key))
			{
				clients.put(key, new SharedObjectClient(client));
				notify = true;
				refCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(45 * 15, "") + e.toString());
		}
		finally
		{
			clientLock.writeLock().unlock();
		}

		if (notify)
			((Client) client).registerSharedObject(this);

		if (notify && parent != null)
			((SharedObjects) parent).notifySharedObjectConnect(this, client);
	}

	/**
	 * Unknown ids change nothing. When the last reference leaves, flush and removeInternal run
	 * while clientLock is held; the unregister, disconnect and destroy callbacks follow in that
	 * order after it is released.
	 */
	public void removeClient(IClient client)
	{
		boolean notify = false;
		boolean notifyDestroy = false;
		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (clients.containsKey(key))
			{
				clients.remove(new Integer(client.getClientId()));
				notify = true;
				refCount--;
				if (refCount == 0)
				{
					if (persistent)
						flush();
				}
				if (refCount == 0)
				{
					notifyDestroy = true;
					if (parent != null)
						((SharedObjects) parent).removeInternal(getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(-24 + 58, "") + e.toString());
		}
		finally
		{
			clientLock.writeLock().unlock();
		}

		if (notify)
			((Client) client).unregisterSharedObject(this);

		if (notify && parent != null)
			((SharedObjects) parent).notifySharedObjectDisconnect(this, client);

		if (notifyDestroy && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Raises refCount without a client, keeping the object alive with no clients until a matching
	 * release.
	 */
	public void acquire()
	{
		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 308 / 101) + e.toString());
		}
		finally
		{
			clientLock.writeLock().unlock();
		}
	}

	/**
	 * Each call should pair with an earlier acquire; when the count reaches zero it flushes a
	 * persistent object, removes it from the parent, then sends the destroy notice after
	 * unlocking.
	 */
	public void release()
	{
		boolean notifyDestroy = false;
		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.writeLock().lock();
		try
		{
			refCount--;
			if (refCount == 0)
			{
				if (persistent)
					flush();
			}
			if (refCount == 0)
			{
				notifyDestroy = true;
				if (parent != null)
					((SharedObjects) parent).removeInternal(getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(63 * 39, "") + e.toString());
		}
		finally
		{
			clientLock.writeLock().unlock();
		}

		if (notifyDestroy && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Read under clientLock, which may be the parent's lock.
	 */
	public int getRefCount()
	{
		int refCount = 0;
		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.readLock().lock();
		try
		{
			refCount = this.refCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(123 + 54, "") + e.toString());
		}
		finally
		{
			clientLock.readLock().unlock();
		}

		return refCount;
	}

	public boolean isPersistent()
	{
		boolean persistent = false;
		lock.readLock().lock();
		try
		{
			persistent = this.persistent;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(114 / 32, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return persistent;
	}

	/**
	 * Only affects later flushes and the persistence flag written into outgoing packets; nothing
	 * is written here.
	 */
	public void setPersistent(boolean persistent)
	{
		lock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(11 * 59, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

	}

	public int getVersion()
	{
		int result = 0;
		lock.readLock().lock();
		try
		{
			result = version;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(47 * 55, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Sets the counter directly without touching slot stamps; load uses it to restore the saved
	 * version.
	 */
	public void setVersion(int version)
	{

		lock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 1245 / 233) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * A server-side delete, recorded with client id 0.
	 */
	public void deleteSlot(String name)
	{
		deleteSlot((IClient) null, name);
	}

	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	/**
	 * False both for names never set and for slots whose last operation was a delete.
	 */
	public boolean containsSlot(String name)
	{
		boolean result = false;
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
			if (slot != null && slot.getLastOperation() == 3)
				result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(13 * 41, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Keeps the slot as a marker with null data and a fresh stamp so getClientUpdates can announce
	 * the deletion; an unknown name leaves version unchanged. Listeners run while the write lock
	 * is held.
	 */
	public void deleteSlot(IClient client, String name)
	{
		lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				// update slots and notify listeners
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);
				notifySlotDelete(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 1028 / 163) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns null for an absent slot and for a deleted one, whose data was set to null.
	 */
	public AMFData getProperty(String name)
	{
		AMFData data = null;
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
				data = slot.getData();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(95 + 8, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return data;
	}

	/**
	 * Each typed overload wraps the value in an AMFDataItem and records it with client id 0.
	 */
	public void setProperty(String name, boolean value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, Date value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, double value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, long value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, int value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, String value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, AMFData value)
	{
		setSlotValue(null, name, value);
	}

	/**
	 * Each shorter overload passes null for whatever it lacks to the five-argument form.
	 */
	public void setSlotValue(IClient client, String name, AMFData data)
	{
		setSlotValue(client, name, null, data, null);
	}

	public void setSlotValue(IClient client, String name, byte[] packet)
	{
		setSlotValue(client, name, packet, null, null);
	}

	public void setSlotValue(IClient client, String name, byte[] packet, AMFDataContextDeserialize ctx)
	{
		setSlotValue(client, name, packet, null, ctx);
	}

	public void setSlotValue(IClient client, String name, byte[] packet, AMFData data)
	{
		setSlotValue(client, name, packet, data, null);
	}

	/**
	 * Creates the slot on its first write. A non-null packet takes precedence over data and is the
	 * only case that uses ctx. Example: at version 4, setting "score" makes version 5, stamps the
	 * slot 5, raises its slot version and marks operation 3. Listeners run while the write lock is
	 * held.
	 */
	public void setSlotValue(IClient client, String name, byte[] packet, AMFData data, AMFDataContextDeserialize ctx)
	{
		lock.writeLock().lock();
		try
		{
			// lookup slot
			ISharedObjectSlot slot = getSlot(name);
			if (slot == null)
			{
				slot = new SharedObjectSlot(name);
				putSlot(name, slot);
			}

			if (slot != null)
			{
				// update slots and notify listeners
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (packet != null)
					slot.setData(packet, ctx);
				else
					slot.setData(data);
				notifySlotSetValue(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(28 - 16, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Static, so it needs no attached client state; the header carries version 0. A leading zero
	 * byte is written when the client's object encoding is above 0, then name, version, flags and
	 * a zero int, then event 7 carrying the message and a class string. Flags add 0x14 on success
	 * and 0x02 when persistent, so both give 0x16.
	 */
	static public void writeError(IClient client, String name, boolean isPersistent, String message, boolean isSuccess)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream dos = new java.io.DataOutputStream(out);
		String so_class = Base64.insert("", 49 - -36);

		int encoding = client.getObjectEncoding();
		try
		{
			if (encoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(0);
			int flags = 0;
			if (isSuccess)
				flags += 0x14;
			if (isPersistent)
				flags += 0x02;
			dos.writeInt(flags);

			dos.writeInt(0);

			int dataLength = 2 + so_class.length() + 2 + message.length();
			dos.writeByte(7);
			dos.writeInt(dataLength);
			dos.writeUTF(message);
			dos.writeUTF(so_class);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 37 * 49) + message);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(-29 - 28, "") + e.toString());
		}

		byte[] packet = out.toByteArray();
		ResponseFunction response = new ResponseFunction(client);
		response.createSOMessage(packet, encoding);
		((Client) client).getRespFunctions().add(response);
	}

	/**
	 * Same layout as writeError but uses this object's current version and persistence, read under
	 * the read lock, and inserts an event 9 holding only the slot name before the error event.
	 */
	public void writeSetValueError(IClient client, String name, boolean isPersistent, String slotName, String message)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream dos = new java.io.DataOutputStream(out);
		String so_class = FileChunk.copyValueOf(127 - 29, "");

		int encoding = client.getObjectEncoding();

		lock.readLock().lock();
		try
		{
			if (encoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(version);

			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			dos.writeInt(0);

			// utfLength includes the two-byte prefix writeUTF adds, so the length matches the
			// bytes writeUTF produces for the name.
			int dataLength = utfLength(slotName);
			dos.writeByte(9);
			dos.writeInt(dataLength);
			dos.writeUTF(slotName);

			dataLength = 2 + so_class.length() + 2 + message.length();
			dos.writeByte(7);
			dos.writeInt(dataLength);
			dos.writeUTF(message);
			dos.writeUTF(so_class);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 1276 / 206) + message);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 27 * 11) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		byte[] packet = out.toByteArray();
		ResponseFunction response = new ResponseFunction(client);
		response.createSOMessage(packet, encoding);
		((Client) client).getRespFunctions().add(response);
	}
	
	/**
	 * Like writeSetValueError, but when the slot exists it sends an event 4 with the slot name and
	 * its current serialized value; an absent slot yields only the error event.
	 */
	public void writeDeleteError(IClient client, String name, boolean isPersistent, String slotName, String message)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream dos = new java.io.DataOutputStream(out);
		String so_class = Base64.insert("", 23 * 7);

		int encoding = client.getObjectEncoding();

		lock.readLock().lock();
		try
		{
			if (encoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(version);

			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			dos.writeInt(0);

			int dataLength = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if(slot != null)
			{
				AMFData slotData = null;
				
				slotData = slot.getData();
				
				byte[] slotBuffer = null;
				if(slotData != null)
					slotBuffer = serializeData(slotData, encoding);
				
				dataLength += (utfLength(slotName) + (slotBuffer!=null?slotBuffer.length:0));
				dos.writeByte(4);
				dos.writeInt(dataLength);
				dos.writeUTF(slotName);
				if(slotBuffer != null)
					dos.write(slotBuffer);
			}

			dataLength = 2 + so_class.length() + 2 + message.length();
			dos.writeByte(7);
			dos.writeInt(dataLength);
			dos.writeUTF(message);
			dos.writeUTF(so_class);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 39 * 63) + message);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -43 - -8) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		byte[] packet = out.toByteArray();
		ResponseFunction response = new ResponseFunction(client);
		response.createSOMessage(packet, encoding);
		((Client) client).getRespFunctions().add(response);
	}

	/**
	 * Looks up the client's entry under clientLock, then under lock builds a packet only if the
	 * client may read this name and its stored version differs from the current one. After the
	 * read lock is released, the client's stored version is set to the version sent, under the
	 * write lock, and the packet is queued.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean hasUpdate = false;
		int updateVersion = 0;
		SharedObjectClient soClient = null;
		java.io.ByteArrayOutputStream out = null;
		java.io.DataOutputStream sos = null;
		int encoding = client.getObjectEncoding();
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(encoding);

		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.readLock().lock();
		try
		{
			soClient = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(3 + 50, "") + e.toString());
		}
		finally
		{
			clientLock.readLock().unlock();
		}
		
		lock.readLock().lock();
		try
		{
			boolean[] access = getAccess(client, name);
			int clientVersion;

			// access[0] is the read flag from getAccess.
			if (access[0] && version != soClient.getVersion())
			{
				// send changes back to the client
				clientVersion = soClient.getVersion();
				int clientId = client.getClientId();
				boolean hasVersion = false;
				int clientVersioLog = -1;
				int size = versionLog.size();
				if(size > 0)
					clientVersioLog = ((Integer)versionLog.get(size-1)).intValue();

				boolean fullUpdate = false;
				// A stored client version of -1 asks for every live slot with no deletions.
				if (clientVersion == -1)
					fullUpdate = true;

				// If a clear was logged after the client's version, the cutoff jumps to that
				// logged version and an event 8 marker precedes the slots. Example: client at 3,
				// clear logged 10, slot set at 11: marker plus the slot at 11, while deletions
				// stamped 4 to 9 are skipped.
				if(!fullUpdate && clientVersioLog > clientVersion)
				{
					clientVersion = clientVersioLog;
					hasVersion = true;
				}

				out = new java.io.ByteArrayOutputStream();
				sos = new java.io.DataOutputStream(out);

				if (!hasUpdate)
				{
					if (encoding > 0)
						sos.write(0);
					sos.writeUTF(name);
					updateVersion = version;
					sos.writeInt(updateVersion);

					// full update
					if (fullUpdate)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 15 * 21));
						// Full updates use flags 32, plus 2 when persistent, then an empty event
						// 11, and for non-persistent objects also an empty event 8.
						int flags = (32);
						if (persistent)
							flags = flags + 2;
						sos.writeInt(flags);
						sos.writeInt(0);
						sos.writeByte(11);
						sos.writeInt(0);
						if (!persistent)
						{
	                        sos.writeByte(8);
	                        sos.writeInt(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 711 / 214));
						if (persistent)
							sos.writeInt(2);
						else
							sos.writeInt(0);
						sos.writeInt(0);
					}

					hasUpdate = true;
				}

				if (hasVersion)
				{
					sos.writeByte(8);
					sos.writeInt(0);
				}

				// process list of slots
				java.util.Iterator i = slots.keySet().iterator();
				while (i.hasNext())
				{
					String key = (String) i.next();
					ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);

					// slot was modified since last update
					if (slot.getSoVersion() > clientVersion)
					{
						// slot not modified by this client
						int operation = 4;

						switch (slot.getLastOperation())
						{
							case 10 : 
								operation = 9;
								break;
							case 3 : 
								if (slot.getLastClientId() == clientId)
									operation = 5;
								break;
						}

						byte[] slotBuffer = null;

						// calculate size of slot changes
						int dataLen = utfLength(key);
						AMFData slotData = null;

						if (operation == 4)
						{
							slotData = slot.getData();
							if (slotData != null)
								slotBuffer = serializeData(slotData, encoding, ctx);
							dataLen += (slotBuffer != null ? slotBuffer.length : 0);
						}
						// deletions are not sent with a full update
						if(fullUpdate && operation == 9)
						{
							continue;
						}

						sos.writeByte(operation);
						sos.writeInt(dataLen);
						sos.writeUTF(key);
						if (slotBuffer != null)
							sos.write(slotBuffer);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(5 * 23, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		// Storing the sent version means the next call lists only slots stamped after it.
		if(out != null && hasUpdate)
		{
			if(soClient != null)
			{
				lock.writeLock().lock();
				try
				{
					soClient.setVersion(updateVersion);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(969 / 167, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}
	
			byte[] packet = out.toByteArray();
			ResponseFunction response = new ResponseFunction(client);
			response.createSOMessage(packet, encoding);
			((Client) client).getRespFunctions().add(response);
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String name = null;
		lock.readLock().lock();
		try
		{
			name = this.name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 61 * 17) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return name;
	}

	public void setName(String name)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 45 + 38) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Converts the arguments to AMF and sends them to every client at the lowest object encoding
	 * among them.
	 */
	public void send(String handlerName, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		sendInternal(handlerName, amfParams);
	}

	/**
	 * Sends the handler name with no argument bytes at encoding 0.
	 */
	public void send(String handlerName)
	{
		broadcast(handlerName, null, 0);
	}

	private void broadcast(String name, byte[] packet, int encoding)
	{
		broadcast(name, packet, encoding, null);
	}

	/**
	 * Builds one packet and queues the same bytes to a snapshot of the clients taken under
	 * clientLock. The body is event 6 holding a byte 2, the handler name and the argument bytes;
	 * its length is 1 plus utfLength(name) plus the argument length, so "ping" with no arguments
	 * gives 1 + 6 = 7.
	 */
	private void broadcast(String name, byte[] packet, int encoding, AMFDataContextDeserialize ctx)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(64 + name.length() + (packet == null ? 0 : packet.length));
		java.io.DataOutputStream dos = new java.io.DataOutputStream(out);

		java.util.List<SharedObjectClient> clientSet = new java.util.ArrayList();
		WMSReadWriteLock clientLock = this.clientLock;
		clientLock.readLock().lock();
		try
		{
			clientSet.addAll(clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 161 / 52) + e.toString());
		}
		finally
		{
			clientLock.readLock().unlock();
		}
		
		try
		{
			if (encoding > 0)
				dos.write(0);
			dos.writeUTF(this.name);
			dos.writeInt(version);

			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			dos.writeInt(0);

			dos.writeByte(6);
			dos.writeInt(1 + utfLength(name) + (packet == null ? 0 : packet.length));
			dos.writeByte(2);
			dos.writeUTF(name);

			if (packet != null)
				dos.write(packet);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(-52 - -11, "") + e.toString());
		}

		if (clientSet != null)
		{
			byte[] allPackets = out.toByteArray();
			for (Object client1 : clientSet)
			{
				SharedObjectClient soClient = (SharedObjectClient) client1;
				ResponseFunction response = new ResponseFunction(soClient.getClient());
				// Every client gets the caller's encoding, which also decided the leading zero
				// byte above.
				response.createSOMessage(allPackets, encoding);
				soClient.getClient().getRespFunctions().add(response);
			}
		}
	}

	// bytes written by DataOutputStream.writeUTF, with its length prefix
	private static int utfLength(String s)
	{
		// Counts bytes as writeUTF does, starting with its two-byte prefix. Example: "aé€" gives 2
		// + 1 + 2 + 3 = 8; the NUL character counts 2 because it falls outside the one-byte range.
		int len = 2;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			len += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
		}
		return len;
	}

	/**
	 * Lowest object encoding among current clients, or 0 when there are none. Example: clients at
	 * 3 and 0 give 0.
	 */
	private int getMinObjectEncoding()
	{
		int encoding = -1;
		for (Object soClient1 : getClients())
		{
			SharedObjectClient soClient = (SharedObjectClient) soClient1;
			int soClientEncoding = soClient.getClient().getObjectEncoding();
			if (encoding == -1)
				encoding = soClientEncoding;
			else if (soClientEncoding < encoding)
				encoding = soClientEncoding;
		}
		if (encoding == -1)
			encoding = 0;

		return encoding;
	}

	private byte[] serializeData(AMFData data, int encoding) 
	{
		return serializeData(data,encoding,null);
	}
	/**
	 * When the target encoding is above 0 and the value needs the switch, a byte 17 is written and
	 * the context moves to object encoding 3 for this value only. The encoding is reset to 0
	 * afterwards so a shared context starts the next value from 0. Failures are logged and return
	 * null, which callers treat as no data.
	 */
	private byte[] serializeData(AMFData data, int encoding, AMFDataContextSerialize ctx) 
	{
		byte[] bytes = null;
		try
		{
			if(ctx == null)
			{
				ctx = AMFData.createContextSerialize(0);
				ctx.setTargetEncoding(encoding);
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream dos = new java.io.DataOutputStream(out);
			if(ctx.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				dos.write(17);
				ctx.setObjectEncoding(3);
			}
			data.serialize(dos, ctx);
			ctx.setObjectEncoding(0);
			bytes = out.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 3 * 13) + e.toString());
		}
		return bytes;
	}
	
	public void sendInternal(String handlerName, AMFData args[])
	{
		// A null args array yields an empty list, which still serializes as a value.
		AMFDataList aList = new AMFDataList();
		if(args != null)
		{
			for(int i=0;i<args.length;i++)
			{
				aList.add(args[i]);
			}
		}
		int encoding = getMinObjectEncoding();
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(encoding);
		broadcast(handlerName, serializeData(aList,encoding,ctx), encoding);
	}

	public void sendInternal(IClient client, String handlerName, byte[] packet)
	{
		sendInternal(client, handlerName, packet, null);
	}

	/**
	 * Forwards the sender's bytes unchanged to every client, using the sender's object encoding
	 * for all of them.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] packet, AMFDataContextDeserialize ctx)
	{
		broadcast(handlerName, packet, client.getObjectEncoding(), ctx);
	}

	/**
	 * Listeners are guarded by their own monitor, not by lock, so they can be changed while a slot
	 * operation holds the write lock.
	 */
	public void addSlotListener(ISharedObjectSlotNotify slotNotify)
	{
		synchronized (listeners)
		{
			listeners.add(slotNotify);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify slotNotify)
	{
		synchronized (listeners)
		{
			listeners.remove(slotNotify);
		}
	}

	/**
	 * The list is copied under the monitor and the callbacks run on the copy, so a listener may
	 * add or remove listeners during its callback.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList safeListeners = null;
		synchronized (listeners)
		{
			safeListeners = new ArrayList(listeners);
		}

		for (Object listener : safeListeners)
		{
			((ISharedObjectSlotNotify) listener).onSlotSetValue(this, slot);
		}
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList safeListeners = null;
		synchronized (listeners)
		{
			safeListeners = new ArrayList(listeners);
		}

		for (Object listener : safeListeners)
		{
			((ISharedObjectSlotNotify) listener).onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String s = null;
		lock.readLock().lock();
		try
		{
			s = storageDir;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(13 * 39, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return s;
	}

	public void setStorageDir(String storageDir)
	{
		lock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 9 * 63) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage path from storageDir and the name, and refuses names whose canonical path
	 * falls outside the storage directory. For a name that splits into several levels, each
	 * leading level is created as a directory one step at a time, skipping any that would land
	 * outside the base.
	 */
	private String getFilePath()
	{
		String path = getName().replace("", "");
		String[] levels = path.split(Base64.insert("", 105 + 123));

		String filePath = storageDir == null ? getName() + FileChunk.copyValueOf(90 + 24, "") : storageDir + File.separatorChar + getName() + Base64.insert("", 23 * 41);
		// With no storageDir, the relative empty path resolves to the working directory; an empty
		// storageDir means the filesystem root.
		File base = new File(storageDir == null ? "" : (storageDir.length() == 0 ? File.separator : storageDir));
		if (!isWithin(base, new File(filePath)))
			throw new IllegalArgumentException("Shared object path is outside the storage directory: " + getName());

		if (levels != null && levels.length > 1)
		{
			String dirs = storageDir == null ? "" : storageDir;
			for (int i = 0; i < levels.length - 1; i++)
			{
				dirs = dirs + File.separatorChar + levels[i];
				File dir = new File(dirs);
				if (!isWithin(base, dir))
					continue;
				if (!dir.exists())
				{
					try
					{
						dir.mkdir();
					}
					catch(Exception e)
					{
					}
				}
			}
		}

		return filePath;
	}

	/**
	 * Canonical paths resolve dot segments and symbolic links. The prefix ends in a separator so
	 * "/data/so2" is not treated as inside "/data/so"; a path that cannot be resolved counts as
	 * outside.
	 */
	private static boolean isWithin(File base, File target)
	{
		try
		{
			String basePath = base.getAbsoluteFile().getCanonicalPath();
			String targetPath = target.getAbsoluteFile().getCanonicalPath();
			if (targetPath.equals(basePath))
				return true;
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Rewrites the whole file on each call, delegating each slot's part to SharedObjectSlot.flush,
	 * so every slot must be a SharedObjectSlot. Only the read lock is taken because in-memory
	 * state is just read; errors are logged.
	 */
	public void flush()
	{
		lock.readLock().lock();
		try
		{
			if (persistent)
			{
				PrintWriter writer = new PrintWriter(getFilePath());
				writer.println(Base64.insert("", 35 * 39));
				writer.println(FileChunk.copyValueOf(45 * 13, ""));
				writer.println(FileChunk.copyValueOf(58 - 18, ""));
				writer.println(FileChunk.copyValueOf(-45 + 91, "") + getName() + Base64.insert("", 19 + 54));
				writer.println(FileChunk.copyValueOf(355 / 99, "") + version + Base64.insert("", 11 - 10));
				writer.println(Base64.insert("", 15 * 51));
				Iterator iter = slots.keySet().iterator();
				while (iter.hasNext())
				{
					writer.println(FileChunk.copyValueOf(-8 - 13, ""));
					String key = (String) iter.next();
					SharedObjectSlot slot = (SharedObjectSlot) slots.get(key);
					slot.flush(writer, FileChunk.copyValueOf(15 * 55, ""));
					writer.println(Base64.insert("", 22 - 42));
				}
				writer.println(FileChunk.copyValueOf(-10 - -32, ""));
				writer.println(Base64.insert("", 35 * 11));
				writer.println(FileChunk.copyValueOf(12 - 19, ""));
				writer.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 3 - 54) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * A missing file leaves the state as it is. External entities are disabled before parsing. The
	 * three header nodes must all exist before name and version are restored; each slot element
	 * then goes through SharedObjectSlot.load, null results are skipped, and loaded slots replace
	 * same-named ones. setName and setVersion take the write lock again inside this one.
	 */
	public void load()
	{
		lock.writeLock().lock();
		try
		{
			File file = new File(getFilePath());
			if(file.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(file);
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();
				if(doc != null)
				{
					Element root = doc.getDocumentElement();
					
					FileChunk.copyValueOf(606 / 138, "");
					Node firstNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 795 / 217));
					Node nameNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 113 - 63));
					Node versionNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 19 * 29));
					if(firstNode != null && nameNode != null && versionNode != null)
					{
						String ignore = XMLUtils.getNodeValue(firstNode);
						String nameValue = XMLUtils.getNodeValue(nameNode);
						String versionValue = XMLUtils.getNodeValue(versionNode);
						setName(nameValue);
						setVersion(Integer.parseInt(versionValue));
			    		NodeList nodes = (NodeList) xpath.compile(FileChunk.copyValueOf(105 + 29, "")).evaluate(root, XPathConstants.NODESET);
			    		if(nodes != null)
			    		{
							for(int i=0;i<nodes.getLength();i++)
							{
								SharedObjectSlot slot = SharedObjectSlot.load((Element)nodes.item(i));
								if(slot != null)
								{
									slots.put(slot.getName(), slot);
								}
							}
			    		}
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(-42 - -11, "") + file + Base64.insert("", 32 - -7));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 11 + 7) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Does nothing; persistence happens through flush when the reference count reaches zero.
	 */
	public void close()
	{
	}

	/**
	 * Exposes the write lock so a caller can group several operations; each call needs a matching
	 * unlock on the same thread.
	 */
	public void lock()
	{
		lock.writeLock().lock();
	}
	public void unlock()
	{
		lock.writeLock().unlock();
	}
	
	/**
	 * A parent's lock makes this object's client bookkeeping share locking with the parent; null
	 * returns to the object's own lock. Methods that already copied the old lock keep using it
	 * until they finish.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if(this.parent != null)
			clientLock = ((SharedObjects)this.parent).getLock();
		else
			clientLock = lock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * For read and for write separately, an empty access string grants access; otherwise the
	 * string is split into tokens and access is granted if the name starts with any non-empty
	 * trimmed token. Example: token "game" grants "game/room1" and "gameX" but not "chat".
	 */
	static public boolean[] getAccess(IClient client, String name)
	{
		boolean[] access = new boolean[2];
		
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		
		if(readAccess.equals(""))
			access[0] = true;
		else if(!readAccess.equals(""))
		{
			access[0] = false;
			String[] readTokens = readAccess.split(FileChunk.copyValueOf(37 * 15, ""));
			for(int i=0;i<readTokens.length;i++)
			{
				String rt = readTokens[i].trim();
				if(rt.length() > 0 && name.startsWith(rt))
				{
					access[0] = true;
					break;
				}
			}
		}
		else
			access[0] = false;
			
		if(writeAccess.equals(""))
			access[1] = true;
		else if(!writeAccess.equals(""))
		{
			access[1] = false;
			String[] writeTokens = writeAccess.split(Base64.insert("", 42 - -50));
			for(int i=0;i<writeTokens.length;i++)
			{
				String wt = writeTokens[i].trim();
				if(wt.length() > 0 && name.startsWith(wt))
				{
					access[1] = true;
					break;
				}
			}
		}
		else
			access[1] = false;
		
		return access;
	}
}
