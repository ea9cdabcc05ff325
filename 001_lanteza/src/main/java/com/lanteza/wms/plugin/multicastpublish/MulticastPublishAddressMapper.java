package com.lanteza.wms.plugin.multicastpublish;

/**
 * Maps published stream names to multicast addresses; its class names the logger of stream-to-resource mapping messages.
 */
public class MulticastPublishAddressMapper
{
}
