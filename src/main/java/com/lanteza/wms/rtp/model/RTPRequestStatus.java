/*
 * Outcome of an RTP request as a numeric code and a message, starting at 200 OK. isGood accepts
 * codes 200 through 299, and toString joins the two with a space, e.g. 404 Not Found.
 */
package com.lanteza.wms.rtp.model;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage = "OK";

	public RTPRequestStatus()
	{
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return this.responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public boolean isGood()
	{
		return this.responseCode >= 200 && this.responseCode < 300;
	}

	@Override
	public String toString()
	{
		return this.responseCode + " " + this.responseMessage;
	}
}
