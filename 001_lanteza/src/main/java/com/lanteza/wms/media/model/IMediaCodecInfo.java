package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getType();

	public int getCodecId();

	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buf, int offset);

	public int deserialize(byte[] buf, int offset, int leng);

	public String toCodecsStr();
}
