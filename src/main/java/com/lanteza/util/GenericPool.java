/*
 * Hands out reusable objects made by a factory and caps how many are lent at once. Callers acquire
 * an item, use it, and give it back with release. One private lock guards both queues and maxSize.
 * Every acquire variant first polls an idle item, then creates one only while fewer than maxSize
 * are active, and otherwise waits on the lock until release notifies it.
 */
package com.lanteza.util;

import java.util.LinkedList;
import java.util.Queue;

public class GenericPool<T>
{
	private Object lock = new Object();
	private IGenericPoolFactory<T> factory = null;
	private int maxSize = 1;
	private Queue<T> idleItems = new LinkedList<T>();
	private Queue<T> activeItems = new LinkedList<T>();
	
	public GenericPool(IGenericPoolFactory<T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public GenericPool(IGenericPoolFactory<T> factory)
	{
		this.factory = factory;
	}

	/**
	 * Blocks without limit until an item is idle or can be created.
	 */
	public T acquire() throws InterruptedException
	{
		return acquire(true);
	}

	/**
	 * Waits about timeout milliseconds in total. A timeout of zero or less returns null at once
	 * when nothing is idle and the cap is reached.
	 */
	public T acquire(long timeout) throws InterruptedException
	{
		T item = null;
		long endTime = System.currentTimeMillis() + timeout;
		synchronized(lock)
		{
			while(true)
			{
				if ((item = idleItems.poll()) != null)
					break;
				
				if (activeItems.size() < maxSize)
					item = factory.createInstance();
				
				// A null from createInstance is handled like having no capacity, so the caller
				// waits or gets null.
				if (item != null || timeout <= 0)
					break;
				
				lock.wait(timeout);
				// The remaining time is recomputed after each wake, so early wakeups do not
				// lengthen the total wait. Once it drops to zero or below, the next pass breaks
				// instead of waiting.
				timeout = endTime - System.currentTimeMillis();
			}
			if (item != null)
				activeItems.add(item);
			return item;
		}
	}

	public T acquire(boolean waitForResource) throws InterruptedException
	{
		T item = null;
		synchronized(lock)
		{
			while(true)
			{
				if ((item = idleItems.poll()) != null)
					break;
				
				if (activeItems.size() < maxSize)
					item = factory.createInstance();
				
				if (item != null || !waitForResource)
					break;
				
				lock.wait();
			}
			if (item != null)
				activeItems.add(item);
			return item;
		}
	}

	public void release(T instance)
	{
		synchronized(lock)
		{
			// The total is taken before removal. With maxSize 2, two active and one idle, the
			// total is 3, so the returned item is destroyed rather than queued, which shrinks the
			// pool after setMaxSize lowers the cap.
			int totalSize = activeItems.size() + idleItems.size();
			activeItems.remove(instance);
			if (totalSize <= maxSize)
			{
				idleItems.add(instance);
				// notify wakes a single waiter, matching the single item just made idle.
				lock.notify();
			}
			else
				factory.destroyInstance(instance);
		}
	}

	public int getActiveCount()
	{
		int count = 0;
		synchronized(lock)
		{
			count = activeItems.size();
		}
		return count;
	}

	public int getWaitingCount()
	{
		int count = 0;
		synchronized(lock)
		{
			count = idleItems.size();
		}
		return count;
	}

	public int size()
	{
		int count = 0;
		synchronized(lock)
		{
			count = idleItems.size() + activeItems.size();
		}
		return count;
	}
	
	public int getMaxSize()
	{
		synchronized(lock)
		{
			return maxSize;
		}
	}
	
	/**
	 * A lower cap does not reclaim lent items; they are destroyed as they come back through
	 * release.
	 */
	public void setMaxSize(int maxSize)
	{
		synchronized(lock)
		{
			this.maxSize = maxSize;
		}
	}
}
