/*
 * String constants for log categories (server, vhost, application, session, stream) and for log
 * event names, with one array for each group.
 */
package com.lanteza.wms.logging;

public class WMSLoggerIDs
{
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";

	/**
	 * Lists all five categories, from server down to stream.
	 */
	public static final String[] CAT_ALL = {CAT_server, CAT_vhost, CAT_application, CAT_session, CAT_stream};

	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_start = "start";
	public static final String EVT_stop = "stop";
	public static final String EVT_connect = "connect";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_seek = "seek";
	public static final String EVT_comment = "comment";

	/**
	 * Lists all twelve event constants, in the order they are declared above.
	 */
	public static final String[] EVT_ALL = {EVT_create, EVT_destroy, EVT_start, EVT_stop, EVT_connect, EVT_disconnect, EVT_publish, EVT_unpublish, EVT_play, EVT_pause, EVT_seek, EVT_comment};
}
