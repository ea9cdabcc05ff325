package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

/**
 * Listener called once per SDES chunk with its SSRC and a map of item names to values.
 */
public interface IRTCPEventNotify
{
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems);
}
