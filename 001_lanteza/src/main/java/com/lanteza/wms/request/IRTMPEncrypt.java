package com.lanteza.wms.request;

/**
 * Stream cipher of an encrypted RTMP (RTMPE) connection; encrypt and decrypt are the same operation.
 */
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] data, int offset, int len);
}
