/*
 * Wraps one packet for TranscoderPacketSorterSession: its type, its timecode, the sender that
 * receives it when released, and its data as a list of fragments.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int type = 0;
	public long packetTimecode = 0;
	/**
	 * Stamped at construction. The sorter releases the holder once its age reaches sortBufferSize
	 * milliseconds.
	 */
	public long arrivalTime = System.currentTimeMillis();
	public RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTimecode)
	{
		this.sender = sender;
		this.type = type;
		this.packetTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		this.fragmentList.addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}
}
