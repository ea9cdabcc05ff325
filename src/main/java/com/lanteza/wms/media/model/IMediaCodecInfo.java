/*
 * Declares codec config bytes plus sizing, serializing and deserializing with byte arrays.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{

	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buf, int offset);

	public int deserialize(byte[] buf, int offset, int leng);

}
