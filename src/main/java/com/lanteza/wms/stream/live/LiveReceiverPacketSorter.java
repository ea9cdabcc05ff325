/*
 * Buffers incoming packets in timecode order and releases them only after they have waited a sort
 * window. addPacket inserts each packet into a list kept sorted by absolute timecode. getPackets
 * finds the latest timecode among packets that have waited long enough, then drains every packet
 * up to that timecode. Both methods synchronize on the sorter, so producers and the consumer may
 * use different threads.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class LiveReceiverPacketSorter
{
	/**
	 * Sorted by ascending absolute timecode; packets with equal timecodes stay in arrival order.
	 */
	private LinkedList<Holder> packets = new LinkedList<Holder>();

	public LiveReceiverPacketSorter()
	{
	}

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		if (packet == null)
			return;

		Holder holder = new Holder(packet, arrivalTime);
		long timecode = packet.getAbsTimecode();

		// insert after the last packet whose timecode is not later (keeps arrival order for equal timecodes)
		ListIterator<Holder> iter = this.packets.listIterator(this.packets.size());
		// Walking back from the tail stops after one step whenever the new packet is not earlier
		// than the current last packet.
		while (iter.hasPrevious())
		{
			Holder prev = iter.previous();
			if (prev.packet.getAbsTimecode() <= timecode)
			{
				// previous() moved past the match, so next() steps back over it and the add lands
				// just after it. If no packet matches, the iterator ends at the head and the new
				// packet becomes first.
				iter.next();
				break;
			}
		}
		iter.add(holder);
	}

	/**
	 * The audio, video and data adders all feed the same sorted list.
	 */
	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public synchronized List<AMFPacket> getPackets(long now, int sortWindow)
	{
		List<AMFPacket> result = new ArrayList<AMFPacket>();

		long maxDueTimecode = Long.MIN_VALUE;
		boolean found = false;
		for (Holder holder : this.packets)
		{
			// A packet is due once it has waited at least sortWindow; e.g. arrival 1000, now 1250
			// and window 200 make it due.
			if (now - holder.arrivalTime >= sortWindow)
			{
				found = true;
				if (holder.packet.getAbsTimecode() > maxDueTimecode)
					maxDueTimecode = holder.packet.getAbsTimecode();
			}
		}
		// No packet has waited long enough, so the method returns an empty list and keeps every
		// packet buffered.
		if (!found)
			return result;

		// Drains from the head up to the latest due timecode, including packets that have not
		// waited the full window, so the output stays in timecode order. For example, with
		// timecodes 10, 40 and 45 and a latest due timecode of 40, packets 10 and 40 are released.
		while (this.packets.size() > 0 && this.packets.getFirst().packet.getAbsTimecode() <= maxDueTimecode)
			result.add(this.packets.removeFirst().packet);

		return result;
	}

	class Holder
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		Holder(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}
}
