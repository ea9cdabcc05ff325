package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;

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

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		if (this.rtpPlayer != null)
			this.rtpPlayer.setNextAudioSequence((int)seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		if (this.rtpPlayer != null)
			this.rtpPlayer.setNextVideoSequence((int)seq);
	}
}
