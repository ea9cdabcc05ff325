package com.lanteza.wms.util;

/**
 * The HTTP streamer utilities under their com.lanteza.wms.util name (VHost loads the HTTP streamer definitions
 * through it): the methods are those of com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils.
 */
public class HTTPStreamerUtils extends com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils
{
}
