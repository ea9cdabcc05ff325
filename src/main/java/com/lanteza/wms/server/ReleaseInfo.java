/*
 * Gives static access to the fixed project name, version and build-number strings, each getter
 * returning its constant.
 */
package com.lanteza.wms.server;

public class ReleaseInfo
{
	private static final String PROJECT = "Lanteza Media Server";
	private static final String VERSION = "1.0-SNAPSHOT";
	private static final String BUILDNUMBER = "0";

	public static String getProject()
	{
		return PROJECT;
	}

	public static String getVersion()
	{
		return VERSION;
	}

	public static String getBuildNumber()
	{
		return BUILDNUMBER;
	}
}
