/*
 * Declares a chunk writer: a chunk is opened by startChunk with a stream mode, video and audio
 * codec ids and a segment time, fed packet holders through addToChunk, and closed by endChunk.
 * Codec info setters and three boolean queries complete the contract.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int codecIdVideo, int codecIdAudio, long segmentTime);

	public void endChunk(long segmentTime);

	public void addToChunk(CupertinoPacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
