/*
 * File-play variant whose play hands all sending to an RTP player made for the stream at init,
 * ignoring the AMF objects and send counts. The target-sequence setters are passed on to that
 * player.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;

import java.io.OutputStream;

public class MediaStreamRTPPlay extends MediaStreamFilePlay
{
	private RTPPlayer rtpPlayer = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.rtpPlayer = new RTPPlayer(stream);
	}

	public RTPPlayer getInternalPlayer()
	{
		return this.rtpPlayer;
	}

	@Override
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return this.rtpPlayer.play(out);
	}

	/**
	 * Does nothing before init has created the player.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		if (this.rtpPlayer != null)
			this.rtpPlayer.setTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		if (this.rtpPlayer != null)
			this.rtpPlayer.setTargetVideoPacketSeq(seq);
	}
}
