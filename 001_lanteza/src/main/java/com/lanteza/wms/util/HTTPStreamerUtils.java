package com.lanteza.wms.util;

public class HTTPStreamerUtils extends com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils
{
}
