/*
 * A mutable holder for a chunk header's data as an RTP packet fragment, which is null until set.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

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
