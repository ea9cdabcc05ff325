package com.lanteza.wms.dvr;

/**
 * Encryption key information carried along with DVR chunks
 * (1: HLS AES-128 key, 2: PlayReady key).
 */
public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();

	public int getSerializeSize();

	public byte[] serialize();

	public Object clone() throws CloneNotSupportedException;
}
