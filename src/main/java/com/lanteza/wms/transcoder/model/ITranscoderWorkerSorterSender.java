package com.lanteza.wms.transcoder.model;

/**
 * Named sender that passes sorter holders on and reports each outcome as a boolean.
 */
public interface ITranscoderWorkerSorterSender
{
	public String getName();
	public void setName(String name);
	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder);
}
