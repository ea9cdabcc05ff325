package com.lanteza.wms.rtp.depacketizer;

/**
 * A de-packetizer that hands the packets on to another (wrapped) de-packetizer.
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
