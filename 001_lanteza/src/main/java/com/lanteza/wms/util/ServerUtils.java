package com.lanteza.wms.util;

/**
 * Server-wide utilities; its class names the logger of server start-up messages.
 */
public class ServerUtils
{
}
