package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the key server to a request: the HTTP status code, the key bytes of the body, and for
 * key requests the key URL (location) and the server's base URL (locationBase) from its location header.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	public VerimatrixKeyResponse()
	{
	}

	/**
	 * true if the request succeeded and gave an AES-128 key
	 */
	public boolean isGoodKey()
	{
		return this.code >= 200 && this.code < 300 && this.key != null && this.key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
