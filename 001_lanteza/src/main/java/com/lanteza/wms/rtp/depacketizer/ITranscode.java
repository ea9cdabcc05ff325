package com.lanteza.wms.rtp.depacketizer;

/**
 * Marker for a transcoder that a de-packetizer may hand its media to.
 */
public interface ITranscode
{
}
