package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The header bytes (fragment atoms) written in front of the media data of a DVR chunk.
 */
public class DvrChunkHeader
{
	private RTPPacketFragment headerData = null;

	public DvrChunkHeader()
	{
	}

	public RTPPacketFragment getHeaderData()
	{
		return this.headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
