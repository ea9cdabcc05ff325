package com.lanteza.wms.plugin.test.serverlistener;

/**
 * Server listener of the WebM demo publisher; its class names the logger of the transcoder's demo publishing messages.
 */
public class ServerListenerWebMDemoPublisher
{
}
