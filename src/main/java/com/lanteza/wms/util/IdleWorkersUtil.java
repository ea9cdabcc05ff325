/*
 * Spreads idle clients over a set of IdleWorkerUtil threads. start creates workerCount workers,
 * assigns clients registered earlier, then starts each worker and notifies listeners. halt stops
 * all workers and moves their clients back to pending, so a later start reassigns them.
 * clientWorkers maps each client, by identity, to its worker so unregister can reach it. Worker
 * start and halt and all listener calls run outside the lock.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 250;
	private int minimumWaitTime = 10;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new IdentityHashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private int nextWorker = 0;

	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount > 0 ? workerCount : 1;
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		this.listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		this.listeners.remove(listener);
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		List<IIdleWorkerNotify> notify = null;
		synchronized (this)
		{
			// A second start while workers exist does nothing; changes to count, frequency and
			// wait take effect only on a start after halt.
			if (!this.workers.isEmpty())
				return;
			for (int i = 0; i < this.workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, this.pollFreq, this.minimumWaitTime);
				this.workers.add(worker);
				created.add(worker);
			}
			List<IIdleNotify> pending = new ArrayList<IIdleNotify>(this.pendingClients);
			this.pendingClients.clear();
			for (IIdleNotify client : pending)
				registerIdleClient(client);
			notify = new ArrayList<IIdleWorkerNotify>(this.listeners);
		}
		for (IdleWorkerUtil worker : created)
		{
			worker.start();
			for (IIdleWorkerNotify listener : notify)
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		List<IIdleWorkerNotify> notify = null;
		synchronized (this)
		{
			stopped = new ArrayList<IdleWorkerUtil>(this.workers);
			this.workers.clear();
			this.pendingClients.addAll(this.clientWorkers.keySet());
			this.clientWorkers.clear();
			notify = new ArrayList<IIdleWorkerNotify>(this.listeners);
		}
		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : notify)
				listener.onIdleWorkerDestroy(worker);
		}
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (client == null || this.clientWorkers.containsKey(client))
			return;
		// With no workers (before start or after halt), the client is held in pendingClients, once
		// only.
		if (this.workers.isEmpty())
		{
			if (!this.pendingClients.contains(client))
				this.pendingClients.add(client);
			return;
		}
		// Chooses the worker with the fewest clients, scanning from a rotating offset so ties
		// rotate. E.g. 3 empty workers with nextWorker 1 pick worker 1 and set nextWorker to 2.
		IdleWorkerUtil best = null;
		for (int i = 0; i < this.workers.size(); i++)
		{
			IdleWorkerUtil worker = this.workers.get((this.nextWorker + i) % this.workers.size());
			if (best == null || worker.getClientCount() < best.getClientCount())
				best = worker;
		}
		this.nextWorker = (this.nextWorker + 1) % this.workers.size();
		best.registerIdleClient(client);
		this.clientWorkers.put(client, best);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// The client is removed from both pendingClients and clientWorkers, so it is dropped
		// whether or not workers are running.
		this.pendingClients.remove(client);
		IdleWorkerUtil worker = this.clientWorkers.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}
}
