/*
 * Sends a stream's packets out over RTP for one player, from a live stream's packet buffer or from
 * an on-demand media reader. Each play call gathers new packets under the lock, passes each audio
 * or video packet to its track's packetizer, then flushes every track that got data and returns
 * the summed sizes. Live play resumes after the last sequence seen; on-demand play is paced to
 * wall-clock time plus the buffer time. setLock lets the caller share one lock with other code.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RTPPlayer
{
	private IMediaStream parent = null;
	private Object lock = new Object();
	/**
	 * Live packets below the target for their type are skipped; -1 lets every packet through.
	 */
	private long targetVideoPacketSeq = -1;
	private long targetAudioPacketSeq = -1;
	/**
	 * Sequence of the last live packet looked at; -1 before the first one or after a reset.
	 */
	private long lastSeq = -1;
	/**
	 * On-demand pacing anchor: the timecode play started from and the wall-clock time it started;
	 * a vodStartTime of -1 means a new anchor is taken on the next play.
	 */
	private long vodStartTimecode = 0;
	private long vodStartTime = -1;
	private PlaylistCursor cursor = new PlaylistCursor();

	public RTPPlayer(IMediaStream parent)
	{
		this.parent = parent;
	}

	/**
	 * A null lock is ignored, keeping the current one.
	 */
	public void setLock(Object lock)
	{
		if (lock != null)
			this.lock = lock;
	}

	/**
	 * Type 9 is video and 8 audio, as in FLV; a missing track or packetizer gives 1.
	 */
	public int getNextVideoSequence()
	{
		return getNextSequence(getTrack(this.parent.getRTPStream(), 9));
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(getTrack(this.parent.getRTPStream(), 8));
	}

	public void setTargetVideoPacketSeq(long seq)
	{
		synchronized (this.lock)
		{
			this.targetVideoPacketSeq = seq;
		}
	}

	public void setTargetAudioPacketSeq(long seq)
	{
		synchronized (this.lock)
		{
			this.targetAudioPacketSeq = seq;
		}
	}

	/**
	 * Re-anchors on-demand pacing so the given timecode counts as due now.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized (this.lock)
		{
			this.vodStartTimecode = timecode;
			this.vodStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Reads the packets up to duration past the last sent timecode without moving the reader: the
	 * position is saved, a separate cursor does the reading, and the position is put back. An
	 * empty list comes back when there is no reader.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return packets;

		synchronized (this.lock)
		{
			IMediaReaderStreamPosition position = mediaReader.getStreamPosition();
			PlaylistCursor peekCursor = new PlaylistCursor();
			peekCursor.getWriteControl().setMaxTC(rtpStream.getVODLastTimeTC() + duration);
			mediaReader.writePackets(packets, peekCursor, peekCursor.getWriteControl(), peekCursor.getWriteResults(), new long[8], null);
			mediaReader.setStreamPosition(position);
		}
		return packets;
	}

	public int play(OutputStream out)
	{
		RTPStream rtpStream = this.parent.getRTPStream();
		// Returns 0 without sending while there is no RTP stream or it is paused.
		if (rtpStream == null || rtpStream.isPaused())
			return 0;

		int size = 0;
		synchronized (this.lock)
		{
			// A pending reset drops the live position, the pacing anchor and the cursor, so the
			// next packets start afresh.
			if (rtpStream.isResetPlayStream())
			{
				rtpStream.setResetPlayStream(false);
				this.lastSeq = -1;
				this.vodStartTime = -1;
				this.cursor = new PlaylistCursor();
			}

			IMediaStream stream = this.parent;
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			if (rtpStream.isLive())
			{
				// Live packets come from the stream the RTP stream names, and that stream is also
				// what the packetizers receive.
				stream = this.parent.getStreams().getStream(rtpStream.getStreamName());
				List<AMFPacket> playPackets = stream == null ? null : stream.getPlayPackets();
				if (playPackets == null || playPackets.size() == 0)
					return 0;

				// as LivePlayer: on after the last packet sent, from the first if the stream started over
				int index = this.lastSeq == -1 ? 0 : (int)(this.lastSeq - playPackets.get(0).getSeq() + 1);
				// Example: last seen 105 with the buffer starting at 100 gives index 6, the packet
				// after 105. If the buffer now starts at 120 the index is negative and the loop
				// starts at 0; if it exceeds the buffer size the stream is taken as started over
				// and the targets are cleared.
				if (index > playPackets.size())
				{
					index = 0;
					this.targetVideoPacketSeq = -1;
					this.targetAudioPacketSeq = -1;
				}
				for (int i = Math.max(index, 0); i < playPackets.size(); i++)
				{
					AMFPacket packet = playPackets.get(i);
					// lastSeq also moves past packets the target skips, so they are not looked at
					// again.
					this.lastSeq = packet.getSeq();
					// the RTP-Info of the PLAY reply gave the time of the packets that play starts at, until the stream starts over
					if (packet.getSeq() >= (packet.getType() == 9 ? this.targetVideoPacketSeq : this.targetAudioPacketSeq))
						packets.add(packet);
				}
			}
			else
			{
				IMediaReader mediaReader = rtpStream.getMediaReader();
				if (mediaReader == null)
					return 0;

				long now = System.currentTimeMillis();
				// The first on-demand play after a reset anchors at the RTP stream's start
				// timecode.
				if (this.vodStartTime < 0)
				{
					this.vodStartTimecode = rtpStream.getVODStartTimeTC();
					this.vodStartTime = now;
				}

				// on-demand packets go out in real time from the start of play, the buffer time ahead
				long maxTC = this.vodStartTimecode + (now - this.vodStartTime) + this.parent.getBufferTime();
				// Example: anchored at timecode 0 four seconds ago with buffer 3000, maxTC is
				// 7000, and nothing is read unless the last sent timecode is below that.
				if (maxTC <= rtpStream.getVODLastTimeTC())
					return 0;

				this.cursor.getWriteControl().setMaxTC(maxTC);
				// The same cursor is reused across calls until a reset replaces it.
				mediaReader.writePackets(packets, this.cursor, this.cursor.getWriteControl(), this.cursor.getWriteResults(), new long[8], null);
			}

			// Insertion-ordered set, so each track that got packets is flushed once, in the order
			// it was first used.
			Set<RTPTrack> sentTracks = new LinkedHashSet<RTPTrack>();
			for (AMFPacket packet : packets)
			{
				int type = packet.getType();
				// Only audio (8) and video (9) packets are sent; other types, and types with no
				// track or packetizer, are skipped.
				RTPTrack track = (type == 8 || type == 9) ? getTrack(rtpStream, type) : null;
				IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
				if (packetizer == null)
					continue;

				size += packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
				sentTracks.add(track);
				// The last sent timecode advances with each on-demand packet, and the pacing check
				// and peekVODPackets read it.
				if (!rtpStream.isLive())
					rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
			}

			for (RTPTrack track : sentTracks)
				size += track.getRTPPacketizer().flushPackets(out, stream, track);
		}
		return size;
	}

	private static RTPTrack getTrack(RTPStream rtpStream, int type)
	{
		// A null RTP stream gives null; otherwise the typed track is tried first.
		if (rtpStream == null)
			return null;
		RTPTrack track = type == 9 ? rtpStream.getVideoTrack() : rtpStream.getAudioTrack();
		// MPEG-TS sends audio and video on its one stream track
		return track != null ? track : rtpStream.getStreamTrack();
	}

	private static int getNextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}
}
