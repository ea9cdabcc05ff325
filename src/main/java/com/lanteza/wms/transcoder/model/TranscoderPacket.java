/*
 * Plain holder for a packet's bytes, declared length, timecode and frame type.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;

	public TranscoderPacket()
	{
	}
}
