/*
 * Declares no methods and serves only as a marker type.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.IoSession;

public interface IMediaCasterNetConnection
{
}
