package com.lanteza.wms.transcoder.model;

/**
 * An encoded packet handed back by the native transcoder library (the library fills the fields):
 * the data, its length, its timecode (milliseconds for video, samples for audio) and the FLV frame type.
 */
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
