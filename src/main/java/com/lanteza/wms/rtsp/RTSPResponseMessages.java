/*
 * Collects RTSP responses for one RtmpResponseMessage and writes them back to back into its output
 * stream with sendHeader set to false, so the stream carries the RTSP text as serialized.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		this.messages.add(message);
	}

	public int getMessageCount()
	{
		return this.messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		if (this.response != null)
			this.response.setDidClose(didClose);
	}

	/**
	 * Does nothing without a wrapped response; a write error is logged and skips the remaining
	 * messages.
	 */
	public void serialize()
	{
		if (this.response == null)
			return;
		try
		{
			this.response.setSendHeader(false);
			for (RTSPResponseMessage message : this.messages)
				this.response.getOutputStream().write(message.serialize());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessages.class).error("RTSPResponseMessages.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		// Concatenates each message's serialized text in the order added.
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : this.messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
