/*
 * Sink for building chunks: startChunk opens one at a timecode with audio, video and data start
 * positions, addToChunk appends packets and endChunk closes it; setters pass metadata and codec
 * info, and the isPacketize flags report which kinds are taken.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int audioStart, int videoStart, int dataStart, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(SanJosePacketHolder packetHolder);

	public void setMetaData(SanJosePacketHolder dataHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
