/*
 * Contract for a keyed cipher that transforms a byte range in place, as RC4 does.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] data, int offset, int len);
}
