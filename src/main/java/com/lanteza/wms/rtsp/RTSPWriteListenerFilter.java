/*
 * Reports each outbound write on a session to an RTPWriteListener. filterWrite records the request
 * under its message object and reports it as queued, then passes it down the chain. messageSent
 * later finds the same message object again, reports its byte count and its completion, and then
 * forwards the event. addWriteListener puts at most one such filter at the head of a session's
 * chain.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.rtp.model.RTPWriteListener;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class RTSPWriteListenerFilter extends IoFilterAdapter
{
	public static final String NAME = "rtspWriteListener";

	private RTPWriteListener writeListener = null;
	/**
	 * Keys are compared by identity, so two equal but distinct buffers stay separate entries,
	 * while writing the same object again before it is sent replaces the earlier request.
	 */
	private Map<Object, WriteRequest> pending = new IdentityHashMap<Object, WriteRequest>();

	public RTSPWriteListenerFilter(RTPWriteListener writeListener)
	{
		this.writeListener = writeListener;
	}

	public static void addWriteListener(IoSession ioSession, RTPWriteListener writeListener)
	{
		if (ioSession == null || writeListener == null)
			return;
		// Locking on the session makes the contains/addFirst pair atomic, so concurrent callers
		// add only one filter and any later listener is not installed.
		synchronized (ioSession)
		{
			if (!ioSession.getFilterChain().contains(NAME))
				ioSession.getFilterChain().addFirst(NAME, new RTSPWriteListenerFilter(writeListener));
		}
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		synchronized (this.pending)
		{
			this.pending.put(writeRequest.getMessage(), writeRequest);
		}
		this.writeListener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		WriteRequest writeRequest = null;
		synchronized (this.pending)
		{
			writeRequest = this.pending.remove(message);
		}
		// Messages that never passed through filterWrite here, such as those written before the
		// filter was added, are not in the map and produce no callbacks.
		if (writeRequest != null)
		{
			// limit() gives the full written length whatever the position is; a 1400-byte buffer
			// reports 1400, and non-buffer messages report 0.
			long size = (message instanceof ByteBuffer) ? ((ByteBuffer)message).limit() : 0;
			this.writeListener.onWriteWriteRequest(writeRequest, size);
			this.writeListener.onCompleteWriteRequest(writeRequest);
		}
		nextFilter.messageSent(session, message);
	}
}
