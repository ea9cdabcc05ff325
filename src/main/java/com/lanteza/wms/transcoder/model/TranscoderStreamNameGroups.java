/*
 * Keeps a transcoder stream's name groups keyed by group name and starts them once their
 * renditions are described. init initialises every group, sends those that are already ready, and
 * hands the rest to a daemon DelayStart thread. That thread polls the waiting groups until each is
 * ready or a timeout passes. shutdown stops the thread and shuts each group down. The map is
 * guarded by lock, which addNameGroup also hands to each group it stores.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	/**
	 * Keyed by the name a group reports when it is added; adding another group with the same name
	 * replaces the first.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();

	protected DelayStart delayStart = null;
	
	public TranscoderStreamNameGroups()
	{

	}
	
	/**
	 * Groups are copied under the lock and initialised outside it; a group with no members after
	 * init is neither sent nor queued.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcodeStream)
	{
		List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			groups.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> pendingGroups = new ArrayList<TranscoderStreamNameGroup>();
		for(TranscoderStreamNameGroup group : groups)
		{
			group.init(transcoder, transcodeStream);
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);
			
			if (group.getMemberCount() > 0)
			{
				if (rediness.allReady())
					group.send(transcoder);
				else
					pendingGroups.add(group);
			}
		}
		
		if (pendingGroups.size() > 0)
		{
			// Started as a daemon so it does not keep the JVM alive; its timeout comes from the
			// transcoder and replaces the 5000 ms default in DelayStart.
			delayStart = new DelayStart();
			delayStart.setName(Base64.insert("", -25 - -8)+transcoder.getContextStr()+"");
			delayStart.setDaemon(true);
			
			delayStart.groups = pendingGroups;
			delayStart.timeout = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			
			delayStart.start();
		}
	}

	/**
	 * Only clears running; the thread is not joined, so it may finish its current pass, and send a
	 * group, after this returns.
	 */
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		if (delayStart != null)
			delayStart.running = false;
		
		delayStart = null;

		List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			groups.addAll(members.values());
		}

		for(TranscoderStreamNameGroup group : groups)
			group.shutdown(transcoder);
	}

	public void addNameGroup(TranscoderStreamNameGroup group)
	{
		synchronized(lock)
		{
			members.put(group.getName(), group);
			group.setLock(lock);
		}
	}
	
	/**
	 * Removes by the group's name, so it takes out whatever group is currently stored under that
	 * name.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup group)
	{
		TranscoderStreamNameGroup rc = null;
		synchronized(lock)
		{
			rc = members.remove(group.getName());
		}
		return rc;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup rc = null;
		synchronized(lock)
		{
			rc = members.remove(name);
		}
		return rc;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup rc = null;
		synchronized(lock)
		{
			rc = members.get(name);
		}
		return rc;
	}
	
	/**
	 * Returns a copy, so callers may change it without affecting the map; getNameGroups does the
	 * same for the groups.
	 */
	public java.util.Set<String> getNameGroupNames()
	{
		Set<String> rc = new HashSet<String>();
		synchronized(lock)
		{
			rc.addAll(members.keySet());
		}
		
		return rc;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> rc = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			rc.addAll(members.values());
		}
		
		return rc;
	}

	/**
	 * Holds the pending groups that init assigned before start; after that only this thread
	 * removes from the list.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		int sleepInterval = 75;//ms
		long timeout = 5000;//ms
		
		LiveStreamTranscoder transcoder = null;

		boolean running = true;
		
		@Override
		public void run()
		{
			// Every sleepInterval ms, each waiting group that is ready is sent, as is each one
			// that has its bitrate once timeout has passed; && binds before ||, so the second case
			// needs both. With a timeout of 5000, a group missing only its size is sent on the
			// first pass after 5000 ms, while one still missing its bitrate is logged and dropped.
			long startTime = System.currentTimeMillis();

			do
			{
				long currTime = System.currentTimeMillis();
				// Iterates a copy so that sent groups can be removed from groups inside the loop.
				List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();
				tmpGroups.addAll(groups);

				for(TranscoderStreamNameGroup group2 : tmpGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					group2.checkRediness(rediness);
					if (rediness.allReady() || (currTime - startTime) > timeout && rediness.bitrateReady())
					{
						group2.send(transcoder);
						groups.remove(group2);
					}

					// Leaves only the current pass; the check after the timeout block then ends
					// the thread.
					if (!running)
						break;
				}

				// currTime is taken once per pass, so this decision matches the one used for
				// sending above; the groups left now are logged with their readiness and are never
				// sent by this thread.
				if ((currTime - startTime) > timeout)
				{
					for(TranscoderStreamNameGroup group2 : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group2.checkRediness(rediness);
						
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.copyValueOf(908 / 163, "")+transcoder.getContextStr()+Base64.insert("", 85 + 3)+group2.getName()+FileChunk.copyValueOf(43 + 108, "")+rediness+"");
					}
					
					break;
				}

				if (groups.size() <= 0 || !running)
					break;
				try
				{
					// Interruptions are ignored; only running, an empty list or the timeout end
					// the loop.
					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
				}
			}
			while (running);

			// Clears the outer delayStart field once the thread ends.
			delayStart = null;
		}
	}


}
