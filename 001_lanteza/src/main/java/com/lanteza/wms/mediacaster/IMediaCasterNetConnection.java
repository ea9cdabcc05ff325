package com.lanteza.wms.mediacaster;

import org.apache.mina.common.IoSession;

/**
 * A media caster that pulls over a server-to-server net connection.
 */
public interface IMediaCasterNetConnection
{
}
