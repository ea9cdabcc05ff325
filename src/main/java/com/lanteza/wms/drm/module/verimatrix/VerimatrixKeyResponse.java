/*
 * Result of a key request: a status code, the key bytes and two location strings.
 */
package com.lanteza.wms.drm.module.verimatrix;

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
	 * A key is good only when the code is in the 2xx range and the key is exactly
	 * CUPERTINO_KEYLENGTH bytes long. For example, code 200 with a null key is not good.
	 */
	public boolean isGoodKey()
	{
		return this.code >= 200 && this.code < 300 && this.key != null && this.key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
