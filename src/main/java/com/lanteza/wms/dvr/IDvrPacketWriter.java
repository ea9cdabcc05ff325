/*
 * Contract for a chunk writer with per-medium recording checks and a startChunk, addToChunk,
 * endChunk sequence that takes a chunk index, codecs and timecodes. It also has setters for
 * onMetaData and for audio and video codec info.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long timecode);

	public void addToChunk(DvrPacketHolder holder);

	public void endChunk(long audioTimecode, long videoTimecode);

	public void sendOnMetadata(long timecode, AMFPacket metadataPacket);

	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
}
