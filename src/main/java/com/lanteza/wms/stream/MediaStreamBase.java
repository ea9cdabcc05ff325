/*
 * Four constants that alias one product-name string, plus a shared synchronized map; iterating
 * that map still requires a synchronized block on it.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	public static final String p = productName;
	public static final String serverName = productName;
	public static final String SERVER_NAME = productName;

	public static final Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}
