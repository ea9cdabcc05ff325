/*
 * loadConfigFile has an empty body, so calling it has no effect.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.vhost.IVHost;

public class HTTPStreamerUtils
{
	public static void loadConfigFile(IVHost vhost, String configPath)
	{
	}
}
