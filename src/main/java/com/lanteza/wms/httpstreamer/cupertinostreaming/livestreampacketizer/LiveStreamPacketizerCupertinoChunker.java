/*
 * Fills one chunk from a list of packet holders through a shared CupertinoTSPacketizer. It writes
 * a stream header (PAT/PMT for TS, an ID3 timestamp tag otherwise), optional ID3 header frames,
 * each packet in order, then optional footer frames. Audio is batched into groups and flushed when
 * a group fills, before any video or data block, and at the end, so block order follows packet
 * order. Because the packetizer persists, its continuity counters, cached SPS/PPS and AAC values
 * carry over from chunk to chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Audio frames per PES or raw block; the setter turns zero or negative values into 1.
	 */
	private int audioGroupCount = 3;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount <= 0 ? 1 : audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean isReset,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		int streamMode = chunk.getStreamMode();
		// Any mode other than MP3 or AAC is treated as TS and stored back on the chunk.
		if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_MP3 && streamMode != LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		chunk.setStreamMode(streamMode);

		// Time of the first holder that has a packet, or 0 when none does; it times the audio ID3
		// header tag and the header and footer frames.
		long firstTimecode90 = 0;
		for (CupertinoPacketHolder holder : packets)
		{
			if (holder.getPacket() != null)
			{
				firstTimecode90 = holder.getTimecode90();
				break;
			}
		}

		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec));
		else
			addBlock(chunk, tsPacketizer.getAudioID3TagHeader(firstTimecode90));

		if (id3FramesHeader != null && !id3FramesHeader.isEmpty())
			addBlock(chunk, dataToBytes(streamMode, id3FramesHeader, firstTimecode90));

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;

			// The holder's type wins over the packet's: 8 is audio, 9 is video, and 15 and 18 are
			// data.
			int type = holder.getType() != 0 ? holder.getType() : packet.getType();
			switch (type)
			{
				case 8:
				{
					audioGroup.add(holder);
					chunk.incAudioCount();
					// Audio is counted when it is queued, even if its group later yields no bytes.
					chunk.incDataSize(packet.getSize());
					if (audioGroup.size() >= audioGroupCount)
						flushAudio(chunk, streamMode, audioGroup);
					break;
				}
				case 9:
				{
					// Audio-only modes drop video.
					if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
						break;
					// Queued audio is written first, so it stays ahead of this video in the chunk.
					flushAudio(chunk, streamMode, audioGroup);
					byte[] data = packet.getData();
					if (data == null || packet.getSize() < 2)
						break;
					// Sequence headers only refresh the cached SPS/PPS and produce no block.
					if ((data[1] & 0xFF) == 0 || holder.isCodecConfig())
					{
						tsPacketizer.videoCodecConfigIngest(packet);
						break;
					}
					// The key flag comes from the frame type nibble; videoPacketToTS also reads it
					// from the holder.
					boolean isKey = ((data[0] >> 4) & 0x0F) == 1;
					holder.setKey(isKey);
					byte[] bytes = tsPacketizer.videoPacketToTS(holder);
					// Counts and dataSize change only when the frame produced TS bytes.
					if (bytes != null)
					{
						addBlock(chunk, bytes);
						chunk.incVideoCount();
						if (isKey)
							chunk.incVideoKeyCount();
						chunk.incDataSize(packet.getSize());
					}
					break;
				}
				case 15:
				case 18:
				{
					// Data packets need appContext: its listener fills id3Frames, and only a
					// non-empty result flushes audio and adds a block timed at this packet.
					if (appContext == null)
						break;
					ID3Frames id3Frames = new ID3Frames();
					appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, isReset, packet, id3Frames);
					if (!id3Frames.isEmpty())
					{
						flushAudio(chunk, streamMode, audioGroup);
						addBlock(chunk, dataToBytes(streamMode, id3Frames, holder.getTimecode90()));
					}
					break;
				}
				default:
					break;
			}
		}
		// Audio left over from a group that never filled is written here.
		flushAudio(chunk, streamMode, audioGroup);

		if (id3FramesFooter != null && !id3FramesFooter.isEmpty())
			addBlock(chunk, dataToBytes(streamMode, id3FramesFooter, firstTimecode90));
	}

	/**
	 * AAC and MP3 modes get the bare ID3 tag; TS mode gets it as a PES on PID_ID3.
	 */
	private byte[] dataToBytes(int streamMode, ID3Frames frames, long timecode90)
	{
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				return tsPacketizer.dataPacketsToMP3(frames);
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				return tsPacketizer.dataPacketsToAAC(frames);
			default:
				return tsPacketizer.dataPacketsToTS(frames, timecode90);
		}
	}

	/**
	 * Converts and appends the queued group according to the mode, then clears it even if no bytes
	 * resulted; an empty group does nothing.
	 */
	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, List<CupertinoPacketHolder> audioGroup)
	{
		if (audioGroup.size() == 0)
			return;
		byte[] bytes = null;
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				bytes = tsPacketizer.audioPacketsToMP3(audioGroup);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				bytes = tsPacketizer.audioPacketsToAAC(audioGroup);
				break;
			default:
				bytes = tsPacketizer.audioPacketsToTS(audioGroup);
				break;
		}
		addBlock(chunk, bytes);
		audioGroup.clear();
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] bytes)
	{
		if (bytes != null && bytes.length > 0)
			chunk.addBlock(bytes, 0, bytes.length);
	}
}
