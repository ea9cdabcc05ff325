/*
 * Forwards data packets for one output destination to its publisher, in arrival order. init
 * replaces the worker lock with the session data lock, so the queue and run flags share that lock,
 * and init must precede handlePacket. A run handles at most maxCycleCount+1 packets (e.g. 11 when
 * the limit is 10). It then re-checks through runIfNeeded, so a long queue is split over several
 * runs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderSessionDestination sessionDestination = null;
	private List<AMFPacket> packetQueue = new LinkedList<AMFPacket>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination)
	{
		super.init(liveStreamTranscoder);
		this.sessionDestination = sessionDestination;
		this.destinationName = sessionDestination.getName();
		TranscoderSessionData sessionData = this.transcodingSession.getSessionData();
		this.lock = sessionData.getLock();
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (this.lock)
		{
			this.packetQueue.add(packet);
			this.runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		handlePacket(packet);
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			return this.active && this.packetQueue.size() > 0;
		}
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			AMFPacket packet = null;
			synchronized (this.lock)
			{
				if (!this.active || cycleCount > this.maxCycleCount || this.packetQueue.size() <= 0)
				{
					this.isRunning = false;
					this.runIfNeeded();
					break;
				}
				packet = this.packetQueue.remove(0);
				cycleCount++;
			}

			try
			{
				// Publishing happens outside the queue lock, under the destination's own lock. A
				// missing publisher or an empty packet drops the packet, and an exception is
				// logged without stopping the run.
				synchronized (this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null && packet.getSize() > 0)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerDataEncoder.class).error("TranscoderWorkerDataEncoder.run[" + this.destinationName + "]: " + e.toString());
			}
		}
	}
}
