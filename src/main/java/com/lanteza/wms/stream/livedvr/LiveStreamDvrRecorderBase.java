/*
 * Base for live DVR recorders: start, reset and packet calls are queued as events and drained in
 * order on the virtual host's handler thread pool through the subclass hooks, with at most one
 * runner at a time. An idle worker registered at init checks at most every checkTimeoutInterval
 * milliseconds whether the stream has gone quiet, and if so asks the application's stream map to
 * remove this recorder. Calls to touch record stream activity and retry finding the DVR stream
 * manager, at most once a second. Three locks split the state: lock for stream and manager,
 * timeoutLock for activity times, runnerLock for the event queue.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap on events one run handles before it gives up the pool thread and reschedules
	 * itself.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected String recordingStreamName = null;
	protected boolean startRecordingOnStartup = true;
	protected String recorderName = null;
	protected WMSProperties properties = new WMSProperties();
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager = null;
	protected Object lock = new Object();
	protected long lastManagerLookup = -1;
	protected int id = -1;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;

	/**
	 * A stream that has been touched is removed after 12000 ms without a touch; one never touched
	 * gets twice that, 24000 ms, counted from the first check.
	 */
	protected int streamTimeout = 12 * 1000;
	protected int streamStartupTimeout = streamTimeout * 2;
	/**
	 * onIdle runs checkTimeout at most once per this many milliseconds.
	 */
	protected int checkTimeoutInterval = 250;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Stays -1 until the first touch, which moves checkTimeout from the startup rule to the stream
	 * rule.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Cleared by shutdown; checkTimeout does nothing once it is false.
	 */
	protected boolean isActive = true;
	protected Object timeoutLock = new Object();

	/**
	 * Pending events in arrival order, guarded by runnerLock; isRunning marks that a run is
	 * submitted or in progress.
	 */
	protected List<RecorderEventHolder> events = new ArrayList<RecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected LicenseHolder licenseHolder = new LicenseHolder();

	public LiveStreamDvrRecorderBase()
	{
	}

	/**
	 * Must run before any event is queued, since scheduling goes through the application
	 * instance's virtual host; with a null instance no idle callbacks are registered.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		if (dvrRecorderItem != null)
			this.properties.putAll(dvrRecorderItem.getProperties());

		if (this.appInstance != null)
			this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Each pass handles the event taken on the previous pass, then under runnerLock takes the next
	 * one, or clears isRunning and ends when the queue is empty. Clearing isRunning in the same
	 * locked step that sees the empty queue lets a concurrent addRecorderEvent start a new run
	 * without an event being stranded.
	 */
	public void run()
	{
		int numElements = 0;
		boolean needsMoreWork = false;
		RecorderEventHolder holder = null;

		while (true)
		{
			if (holder != null)
			{
				switch (holder.type)
				{
				case EVENT_PACKET:
					internalHandlePacket(holder.stream, holder.packet);
					break;
				case EVENT_STARTSTREAM:
					internalStartStream(holder.stream);
					break;
				case EVENT_RESETSTREAM:
					internalResetStream(holder.stream);
					break;
				}
				numElements++;
			}

			synchronized (this.runnerLock)
			{
				// numElements counts handled events, so with the default of 20 a run handles 21
				// before it yields; schedule then submits a fresh run for the rest.
				if (numElements > this.maxEventsPerRun)
				{
					needsMoreWork = true;
					this.isRunning = false;
					break;
				}

				if (this.events.size() > 0)
					holder = this.events.remove(0);
				else
				{
					this.isRunning = false;
					break;
				}
			}
		}

		if (needsMoreWork)
			schedule();
	}

	/**
	 * Submits this object to the pool only when no run is active and work is pending, so events
	 * are never handled by two threads at once.
	 */
	private void schedule()
	{
		synchronized (this.runnerLock)
		{
			if (!this.isRunning && this.events.size() > 0)
			{
				this.isRunning = true;
				this.appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	protected void addRecorderEvent(RecorderEventHolder holder)
	{
		synchronized (this.runnerLock)
		{
			this.events.add(holder);
		}
		schedule();
	}

	/**
	 * Records the stream at once, so touch can begin looking for the manager, and leaves
	 * internalStartStream to the runner thread.
	 */
	public void handleStartStream(IMediaStream stream)
	{
		synchronized (this.lock)
		{
			this.stream = stream;
		}
		addRecorderEvent(new RecorderEventHolder(EVENT_STARTSTREAM, stream, null));
	}

	/**
	 * Unlike handleStartStream, this queues no event; the manager lookup happens only if none is
	 * known yet.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized (this.lock)
		{
			this.stream = stream;
			if (this.dvrManager == null)
				this.dvrManager = findDvrManager(stream);
		}
	}

	/**
	 * Walks the comma-separated packetizer names of the stream, or of the application when the
	 * stream has none, and returns the first packetizer that is also a DVR stream manager. Names
	 * are trimmed and blanks skipped, so "a, ,b" looks up "a" then "b". Lookups use this
	 * recorder's stream name, not the passed stream's name.
	 */
	protected IDvrStreamManager findDvrManager(IMediaStream stream)
	{
		if (stream == null || this.appInstance == null)
			return null;

		String packetizerList = stream.getLiveStreamPacketizerList();
		if (packetizerList == null)
			packetizerList = this.appInstance.getLiveStreamPacketizerList();
		if (packetizerList == null)
			return null;

		String[] names = packetizerList.split(",");
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i].trim();
			if (name.length() == 0)
				continue;
			ILiveStreamPacketizer packetizer = this.appInstance.getStreams().getLiveStreamPacketizer(this.streamName, name, false);
			if (packetizer instanceof IDvrStreamManager)
				return (IDvrStreamManager)packetizer;
		}
		return null;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return this.startRecordingOnStartup;
	}

	public boolean isRecording()
	{
		// Reads the field once into a local so a concurrent change between the null check and the
		// call does not matter.
		IDvrStreamManager manager = this.dvrManager;
		return manager != null && manager.isRecording();
	}

	public void startRecording()
	{
		IDvrStreamManager manager = this.dvrManager;
		if (manager != null)
			manager.startRecording();
	}

	public void resetStream(IMediaStream stream)
	{
		addRecorderEvent(new RecorderEventHolder(EVENT_RESETSTREAM, stream, null));
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addRecorderEvent(new RecorderEventHolder(EVENT_PACKET, stream, packet));
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	public String getContextStr()
	{
		String contextStr = this.streamName == null ? "" : this.streamName;
		if (this.appInstance != null)
			contextStr = this.appInstance.getContextStr() + "/" + contextStr;
		return contextStr;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public boolean canRecordAudio()
	{
		return this.canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return this.canRecordVideo;
	}

	public boolean canRecordData()
	{
		return this.canRecordData;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}

	public void touch(long timeMillis)
	{
		synchronized (this.timeoutLock)
		{
			this.lastStreamUpdate = timeMillis;
		}

		// the DVR stream manager may come up after the recorder started: look for it again now and then
		synchronized (this.lock)
		{
			// With the one-second spacing, touches at 5000, 5400 and 6000 look up at 5000 and 6000
			// only.
			if (this.dvrManager == null && this.stream != null && timeMillis - this.lastManagerLookup >= 1000)
			{
				this.lastManagerLookup = timeMillis;
				this.dvrManager = findDvrManager(this.stream);
			}
		}
	}

	public boolean isActive()
	{
		synchronized (this.timeoutLock)
		{
			return this.isActive;
		}
	}

	/**
	 * With the 250 ms default, a callback at 1000 after a check at 800 is skipped, and one at 1050
	 * runs the check.
	 */
	public void onIdle(long currentTimeMillis)
	{
		if (this.lastCheckTime == -1 || currentTimeMillis - this.lastCheckTime >= this.checkTimeoutInterval)
		{
			this.lastCheckTime = currentTimeMillis;
			checkTimeout(currentTimeMillis);
		}
	}

	/**
	 * The first check with no touch starts the startup clock; later checks compare against the
	 * startup timeout until a touch arrives, then against the stream timeout. Example: last
	 * touched at 10000, a check at 22001 is 12001 ms later, over 12000, so removal is requested.
	 * The removal call is made outside timeoutLock.
	 */
	protected void checkTimeout(long currentTimeMillis)
	{
		boolean needsShutdown = false;
		synchronized (this.timeoutLock)
		{
			if (!this.isActive)
				return;
			if (this.lastStreamUpdate == -1)
			{
				if (this.lastStreamStartTime == -1)
					this.lastStreamStartTime = currentTimeMillis;
				else if (currentTimeMillis - this.lastStreamStartTime > this.streamStartupTimeout)
					needsShutdown = true;
			}
			else if (currentTimeMillis - this.lastStreamUpdate > this.streamTimeout)
				needsShutdown = true;
		}

		if (needsShutdown)
			this.appInstance.getStreams().removeDvrRecorder(this.streamName, this.recorderName);
	}

	/**
	 * Stops timeout checks and idle callbacks; the event queue is left as it is.
	 */
	public void shutdown()
	{
		synchronized (this.timeoutLock)
		{
			this.isActive = false;
		}
		if (this.appInstance != null)
			this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * One queued call; packet is null for start and reset events.
	 */
	protected class RecorderEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public RecorderEventHolder(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
	}
}
