package com.lanteza.wms.transcoder.model;

/**
 * An encoder worker whose packets go through the packet sorter: the sorter hands each packet back
 * to it, in timecode order, to be sent.
 */
public interface ITranscoderWorkerSorterSender
{
	public String getName();
	public void setName(String name);
	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder);
}
