/*
 * Base for live stream packetizers: packets and start or reset requests from a stream are queued
 * as events and handled one at a time on the virtual host's handler thread pool by the subclass's
 * internal methods. Under runnerLock, at most one run task is active, and each task handles a
 * bounded batch before it queues a new task. A separate idle-worker callback checks for timeouts:
 * if no packet touches the packetizer within the configured limits, it asks the application's
 * stream set to remove it. Call init before any events are added, because it sets the application
 * instance that supplies the thread pool.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable {
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Timeouts are in milliseconds: 12000 for a running stream, and twice that (24000) for a
	 * stream that has not yet been touched.
	 */
	protected int streamTimeout = 12* 1000;
	protected int streamStartupTimeout = streamTimeout * 2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * The value -1 means the packetizer has not been touched yet; checkTimeout then uses the
	 * startup timeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;

	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	/**
	 * FIFO queue of pending events, guarded by runnerLock together with isRunning.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True while a run task is queued or executing, so addPacketizerEvent does not start a second
	 * concurrent runner.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	protected IMediaStream startStream = null;

	public LiveStreamPacketizerBase() {
	}

	/**
	 * Application instance properties are merged after the item's properties, so on a duplicate
	 * key the application-level value overrides the item's.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem) {
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		isRepeater = liveStreamPacketizerItem.isRepeater();

		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		streamTimeout = properties.getPropertyInt(Base64.insert("",28 + 92), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.insert("",15 * 39), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.copyValueOf(45 + 124,""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.copyValueOf(11 * 33,""), maxEventsPerRun);

		// Registration makes the idle workers call onIdle, which drives the timeout checks until
		// shutdown unregisters it.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Each loop pass handles the previously dequeued event, then takes the next one under the
	 * lock. Because the count is checked with > before dequeuing, a run handles up to
	 * maxEventsPerRun + 1 events (21 with the default of 20) before it yields.
	 */
	public void run() {
		int numElements = 0;
		boolean needsMoreWork = false;

		PacketizerEventHolder holder = null;

		while (true) {
			if (holder != null) {
				switch (holder.type) {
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

			// Clearing isRunning while still holding the lock means an event added after this
			// point starts a new task, so it is not left sitting in the queue.
			synchronized (runnerLock) {
				if (numElements > maxEventsPerRun) {
					needsMoreWork = true;
					isRunning = false;
					break;
				}

				if (events.size() > 0)
					holder = events.remove(0);
				else {
					needsMoreWork = false;
					isRunning = false;
					break;
				}
			}
		}

		// too many events for one run: hand the rest to a new pool task
		if (needsMoreWork) {
			// While the lock was released, addPacketizerEvent may already have started a runner;
			// checking again avoids submitting a second one.
			synchronized (runnerLock) {
				if (!isRunning) {
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	/**
	 * Events from any thread are serialized here, and only the first event after the queue goes
	 * idle submits a pool task.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder holder) {
		synchronized (runnerLock) {
			events.add(holder);
			if (!isRunning) {
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, amfPacket));
	}

	public IMediaStream getStartStream() {
		return startStream;
	}

	public void startStream(IMediaStream stream) {
		// startStream is updated right away on the caller's thread, before the queued event
		// reaches internalStartStream.
		this.startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream) {
		this.startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	/**
	 * When no application instance is set, this returns the stream name, or an empty string if
	 * that is null; otherwise it joins the application name, instance name and stream name.
	 */
	public String getContextStr() {
		String contextStr = streamName == null ? "" : streamName;

		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		return contextStr;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Limits timeout checks to one per checkTimeoutInterval: with 250 ms and a last check at 1000,
	 * a call at 1200 is skipped and one at 1250 runs. The first call always checks.
	 */
	public void onIdle(long currentTimeMillis) {
		if (lastCheckTime == -1 || currentTimeMillis - lastCheckTime >= checkTimeoutInterval) {
			lastCheckTime = currentTimeMillis;
			checkTimeout(currentTimeMillis);
		}
	}

	public void shutdown() {
		synchronized (timeoutLock) {
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive() {
		synchronized (timeoutLock) {
			return isActive;
		}
	}

	public void touch(long timeMillis) {
		synchronized (timeoutLock) {
			lastStreamUpdate = timeMillis;
		}
	}

	/**
	 * Repeater and repeater-edge packetizers never time out here.
	 */
	protected void checkTimeout(long currentTimeMillis) {
		boolean needsShutdown = false;

		if (isRepeater) {
			return;
		}
		if (isRepeaterEdge) {
			return;
		}

		synchronized (timeoutLock) {
			// Before the first touch, the first check records a start time, and a later check
			// shuts down once more than streamStartupTimeout has passed: starting at 5000 with
			// 24000, a check at 29001 triggers it.
			if (lastStreamUpdate == -1) {
				if (lastStreamStartTime == -1)
					lastStreamStartTime = currentTimeMillis;
				else if (currentTimeMillis - lastStreamStartTime > streamStartupTimeout) {
					needsShutdown = true;
				}
			} else if (currentTimeMillis - lastStreamUpdate > streamTimeout) {
				needsShutdown = true;
			}
		}

		if (needsShutdown) {
			// Removal is requested outside timeoutLock, after the decision has been made under it.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public int getStreamTimeout() {
		synchronized (timeoutLock) {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout) {
		synchronized (timeoutLock) {
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout() {
		synchronized (timeoutLock) {
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout) {
		synchronized (timeoutLock) {
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);

	/**
	 * These repeater hooks do nothing by default and leave the list unchanged.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> cacheItemList, long lastSequenceNumber) {

	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> cacheItemList, long lastSequenceNumber) {

	}

	/**
	 * One queued unit of work; type selects which internal method run calls.
	 */
	class PacketizerEventHolder {
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet) {
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		/**
		 * Used for start and reset events, which leave packet null.
		 */
		public PacketizerEventHolder(int type, IMediaStream stream) {
			this.type = type;
			this.stream = stream;
		}
	}

	/**
	 * Always -1 here.
	 */
	public long getRepeaterLastSeqence() {
		return -1;
	}

	/**
	 * Stays -1 until setLiveStreamPacketizerId is called.
	 */
	public int getLiveStreamPacketizerId() {
		return id;
	}

	public void setLiveStreamPacketizerId(int id) {
		this.id = id;
	}

	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge) {
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean record) {
		packetizeAudio = record;
	}

	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean record) {
		packetizeVideo = record;
	}

	public boolean isPacketizeData() {
		return packetizeData;
	}

	public void setPacketizeData(boolean record) {
		packetizeData = record;
	}
}
