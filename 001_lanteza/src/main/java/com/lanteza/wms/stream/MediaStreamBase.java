package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the server product, and the licence information store. The licence information is only ever
 * filled from a valid licence; without one it stays empty, so every check that reads it fails.
 */
public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	public static final String p = productName;
	public static final String serverName = productName;
	public static final String SERVER_NAME = productName;

	public static final Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}
