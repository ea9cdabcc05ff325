/*
 * Receives parsed stream content: header and metadata maps, AAC codec configuration and frames
 * with timecodes, MP3 frames with their format values and header and trailer bytes, and a trim
 * signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] rawAACFrame, long timecode);
	public void onFrameAAC(AACFrame aacFrame, byte[] rawAACFrame, long timecode);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mp3Frame, byte[] mp3FrameHeader, byte[] mp3FrameTrailer);
	public void onTrim();
}
