/*
 * Holds what a provider returns for one request: the session description text and the port flags.
 * openRTPSession skips its own port validation and acquisition when portsNegotiated is true.
 */
package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;
	
	public RTPSessionDescriptionData()
	{
	}
	
	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}
		
	/**
	 * Data with null text is not used: the Reconnector opens a session only when this returns
	 * true.
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
