/*
 * Describes where outgoing RTP goes: a shared host with optional audio and video overrides,
 * separate audio, video and stream ports, a time-to-live and a wrapping flag. Ports start at -1,
 * and isStream is true only for a stream port above zero.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String host = null;
	private String audioHost = null;
	private String videoHost = null;
	private int audioPort = -1;
	private int videoPort = -1;
	private int streamPort = -1;
	private int ttl = 63;
	private boolean rtpWrapped = true;

	public RTPDestination()
	{
	}

	public String getHost()
	{
		return this.host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getAudioHost()
	{
		// A null audio host falls back to the shared host; getVideoHost does the same for video.
		return this.audioHost == null ? this.host : this.audioHost;
	}

	public String getVideoHost()
	{
		return this.videoHost == null ? this.host : this.videoHost;
	}

	public int getAudioPort()
	{
		return this.audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getVideoPort()
	{
		return this.videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getStreamPort()
	{
		return this.streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public boolean isStream()
	{
		return this.streamPort > 0;
	}

	public int getTTL()
	{
		return this.ttl;
	}

	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public boolean isMulticast()
	{
		// Checks the shared host first, then the video host, then the audio host. With no host at
		// all, the destination is not multicast.
		String checkHost = this.host != null ? this.host : getVideoHost() != null ? getVideoHost() : getAudioHost();
		return checkHost != null && NetworkUtils.isAddressMulticast(checkHost);
	}

	public String getHostType()
	{
		String checkHost = this.host != null ? this.host : getVideoHost() != null ? getVideoHost() : getAudioHost();
		return (checkHost != null && checkHost.indexOf(':') >= 0) ? "IP6" : "IP4";
	}
}
