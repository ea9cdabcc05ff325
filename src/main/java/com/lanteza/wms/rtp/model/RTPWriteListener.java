/*
 * Tracks how each response is written out: an RTPResponseTracker tallies the bytes and packets of
 * one response as its writes are queued, written and completed. A caller first gets the tracker
 * with getPendingTracker, and every write queued after that is charged to it until
 * onResponseWriteStop clears it. Writes queued while no tracker is pending are not tracked. Each
 * queued write is keyed by its identity hash, so the later write and completion callbacks find the
 * same tracker. Every public method locks the listener, so the map and the tracker fields change
 * under one monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Each entry lasts from queueing until the completion callback removes it; unhook empties the
	 * whole map.
	 */
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		this.trackersByWriteId.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (this.pendingTracker != null)
		{
			boolean hold = true;

			int size = 0;
			// Only ByteBuffer messages add bytes; any other message logs a warning and still
			// counts as one packet of size 0.
			Object holdObj = writeRequest.getMessage();
			if (holdObj instanceof ByteBuffer)
			{
				ByteBuffer byteBuffer = (ByteBuffer) holdObj;
				size = byteBuffer.limit();
			}
			else
				WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(-6 - 60, ""));

			if (hold)
			{
				long remainSize = this.pendingTracker.incTotalSize(size);
				this.pendingTracker.incPacketCount();
				// first packet of the response: record when sending started
				if (remainSize == size)
					this.pendingTracker.setSendTime(System.currentTimeMillis());
				this.trackersByWriteId.put(new Long(System.identityHashCode(writeRequest)), this.pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long size)
	{
		long writeId = System.identityHashCode(writeRequest);
		// A write whose identity hash is negative is ignored.
		if (writeId < 0)
			return;
		RTPResponseTracker tracker = this.trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(size);
			// lastTracker is the tracker that most recently had bytes written, and getLastTracker
			// reports it.
			this.lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = System.identityHashCode(writeRequest);
		if (writeId < 0)
			return;
		RTPResponseTracker tracker = this.trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet completes, any bytes not yet counted as written are drained so
			// remaining ends at 0; with 3 packets queued the counts go 2, 1, 0, and only the third
			// completion stamps the complete time.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);

				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		this.pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return this.lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (this.pendingTracker == null)
			this.pendingTracker = newResponseTracker();
		return this.pendingTracker;
	}

	protected RTPResponseTracker newResponseTracker()
	{
		return new RTPResponseTracker();
	}

}
