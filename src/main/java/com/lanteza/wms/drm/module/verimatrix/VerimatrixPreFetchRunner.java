/*
 * Caches decryption keys per position, under the position id string built from program id,
 * position id and stream name. getKey serves a cached key or fetches it synchronously from the key
 * server. preFetchKey queues misses, and runIfNeeded hands this object to the thread pool, whose
 * run drains the queue one request at a time and stores good keys. The lock guards the map, the
 * queue and both flags. trim evicts entries untouched for longer than trimTimeout, and deactivate
 * stops trimming and further draining.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable {
	/**
	 * True from the moment a drain is submitted until run finds no more work and clears it under
	 * the lock.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;

	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();

	/**
	 * Compared against currTime - lastAccess in trim, so an entry last touched 600001 ms ago is
	 * removed and one touched 600000 ms ago is kept.
	 */
	protected int trimTimeout = 10 * 60 * 1000; //10 minutes

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module) {
		this.threadPool = threadPool;
		this.module=module;
	}

	/**
	 * Checks the cache first. On a miss, if the module reports the server available, it requests
	 * the key on the caller's thread and caches it only when the response is a good key. Returns
	 * null when nothing good is found, and also on any exception, which is logged rather than
	 * thrown. A cache hit here does not refresh lastAccess.
	 */
	public VerimatrixResource getKey(long programId, long positionId, String streamName) {
		VerimatrixResource resource = null;

		String positionKey = VerimatrixResource.getPositionId(programId, positionId, streamName);

		if (resource == null) {
			synchronized(lock)
			{
				resource = resourceList.get(positionKey);
			}
			if (resource != null)
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.copyValueOf(59 - 51, "")+positionKey);
		}

		if (resource == null) {
			try {
				if (module.isServerAvailable()) {
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, programId, streamName, positionId);
					if (response.isGoodKey()) {
						resource = new VerimatrixResource(programId, positionId, streamName);
						resource.keyBytes = response.key;
						resource.encUrl = response.location;
						resource.url = response.locationBase;
						resource.lastAccess = System.currentTimeMillis();
						synchronized(lock)
						{
							resourceList.put(positionKey, resource);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.insert("", 45 * 23)+e.toString());
			}

			if (resource != null)
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 76 + 80)+positionKey);
		}

		if (resource == null)
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.copyValueOf(-18 - 30, "")+positionKey);

		return resource;
	}

	public void preFetchKey(long programId, long positionId, String streamName) {
		preFetchKey(new VerimatrixResource(programId, positionId, streamName));
	}
	
	/**
	 * On a hit, this only refreshes lastAccess so trim keeps the entry. On a miss, it queues the
	 * resource unless an equal one (per equals) is already waiting, then starts a drain if none is
	 * running.
	 */
	public void preFetchKey(VerimatrixResource resource) {
		String positionKey = resource.getPositionId();
		long currTime = System.currentTimeMillis();

		synchronized(lock)
		{
			VerimatrixResource cached = resourceList.get(positionKey);
			if (cached != null) {
				cached.lastAccess = currTime; //making sure that this resource does not get trimmed.
			}
			else
			{
				if (!fetchQueue.contains(resource))
					fetchQueue.add(resource);
			}
			// runIfNeeded takes the same lock again; Java monitors are reentrant, so the nested
			// acquisition does not block.
			runIfNeeded();
		}
	}


	public void clearCache() {
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout() {
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout) {
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning() {
		synchronized(lock)
		{
			return isRunning;
		}
	}

	/**
	 * Submits only when active, not already running and the queue is non-empty. isRunning is set
	 * before execute, so a concurrent caller cannot submit a second drain.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active==true && isRunning==false && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			boolean result = false;
			if (fetchQueue.size()>0)
				result = true;
			return result;
		}
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}

	/**
	 * Copies the values under the lock, then tests each entry, re-taking the lock per entry so
	 * preFetchKey can interleave. currTime is read once, so an entry refreshed after that read has
	 * a negative age and stays. Example: with trimTimeout 600000, an entry touched 700000 ms
	 * before currTime is removed.
	 */
	public void trim() {
		List<VerimatrixResource> keyValues = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (active==false)
				return;

			keyValues.addAll(resourceList.values());
		}

		long currTime = System.currentTimeMillis();
		for(VerimatrixResource resource:keyValues) {
			String positionKey = resource.getPositionId();
			boolean delKey = false;
			synchronized(lock)
			{
				if ((currTime - resource.lastAccess) > trimTimeout) {
					delKey = true;
					resourceList.remove(positionKey);
				}
				// Checks whether deactivate ran mid-pass; break leaves the for loop, not just the
				// synchronized block.
				if (active==false)
					break;
			}
			
			if (delKey)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.copyValueOf(39 * 49, "")+positionKey);
			}
		}
	}

	/**
	 * The first pass has no resource, so it only takes work from the queue. Each later pass
	 * fetches outside the lock, then under the lock takes the next item or, if the queue is empty
	 * or the runner is inactive, clears isRunning. Doing the empty check and the clear in one
	 * critical section means a preFetchKey queued after it sees isRunning false and starts a new
	 * drain. Failed or rejected fetches are dropped, not re-queued.
	 */
	@Override
	public void run() {
		VerimatrixResource resource = null;

		do
		{
			try {
				if (resource != null) {
					if (module.isServerAvailable()) {
						// resourceId, sessionId and position fill the program id, stream name and
						// position argument slots that getKey passes directly.
						VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resource.resourceId, resource.sessionId, resource.position);
						if (response.isGoodKey()) {
							String positionKey = resource.getPositionId();
							resource.keyBytes = response.key;
							resource.encUrl = response.location;
							resource.url = response.locationBase;
							resource.lastAccess = System.currentTimeMillis();
							synchronized(lock)
							{
								resourceList.put(positionKey, resource);
							}
						}
					}
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.copyValueOf(1154 / 191, "")+e.toString());
			}

			// Cleared first so that a finished resource ends the loop when nothing else is taken.
			resource = null;
			synchronized(lock)
			{
				if (active==true && fetchQueue.size()>0)
					resource = fetchQueue.remove(0);

				if (resource == null)
					isRunning = false;
			}
		}while(resource!=null);
	}
}
