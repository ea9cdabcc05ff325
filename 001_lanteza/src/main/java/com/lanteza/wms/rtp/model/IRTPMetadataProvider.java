package com.lanteza.wms.rtp.model;

/**
 * Builds the onMetaData packet (serialized AMF data) sent into the stream of an RTP publish.
 */
public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
