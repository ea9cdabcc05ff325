/*
 * Marker interface with no methods; implementing it only tags a type.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
