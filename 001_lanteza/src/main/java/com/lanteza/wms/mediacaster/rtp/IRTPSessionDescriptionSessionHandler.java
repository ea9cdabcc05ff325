package com.lanteza.wms.mediacaster.rtp;

/**
 * Told when the connection a session description came over goes away.
 */
public interface IRTPSessionDescriptionSessionHandler
{
}
