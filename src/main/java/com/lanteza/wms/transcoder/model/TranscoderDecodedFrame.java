package com.lanteza.wms.transcoder.model;

/**
 * Timing data for a decoded frame: timecode, frame type, and next-frame markers for decoder and
 * encoder, which start at -1.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;

	public TranscoderDecodedFrame()
	{
	}

	/**
	 * Every field is a primitive, so the copy is fully independent and changes to one frame never
	 * show in the other.
	 */
	public TranscoderDecodedFrame copy()
	{
		TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
		frame.timecode = this.timecode;
		frame.frameType = this.frameType;
		frame.decoderNextFrame = this.decoderNextFrame;
		frame.encoderNextFrame = this.encoderNextFrame;
		return frame;
	}
}
