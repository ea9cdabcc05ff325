/*
 * Holds five string fields (virtual host, application, application instance, IP address and
 * referrer) as a serializable value with plain getters and setters, and joins them into one string
 * in toString.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{

	/**
	 * Every field starts as null until its setter runs, and toString then appends it as the text
	 * "null" rather than failing.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
    String referrer = null;
	
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
    public String getReferrer()
    {
        return referrer;
    }
    public void setReferrer(String referrer)
    {
        this.referrer = referrer;
    }
	
	@Override
	public String toString()
	{
		// The output follows a fixed order (vhost, application, instance, IP address, referrer),
		// with each value preceded by a fragment returned by a Base64.insert or
		// FileChunk.copyValueOf call.
		StringBuffer strb = new StringBuffer();
		
		strb.append(Base64.insert("",25*17));strb.append(FileChunk.copyValueOf(33*43,""));strb.append(vhostName);
		strb.append(FileChunk.copyValueOf(21 - -38,""));strb.append(applicationName);
		strb.append(Base64.insert("",996/217));strb.append(applicationInstanceName);
		strb.append(Base64.insert("", 45*9));strb.append(ipAddress);
        strb.append(Base64.insert("", 13+60));strb.append(referrer);
		strb.append("");
		
		return strb.toString();
	}
}
