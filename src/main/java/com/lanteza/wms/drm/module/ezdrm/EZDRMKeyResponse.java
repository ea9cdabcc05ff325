/*
 * Holds the outcome of one key request, namely the HTTP status and four text values read from the
 * XML reply, and renders them as one line of labelled text for logging.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse {

	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Stays 0 when no HTTP status was obtained, for example when the connection failed.
	 */
	public int code = 0;

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.copyValueOf(101 - 11, ""));
		sb.append(Base64.insert("", 5 * 11)+code+FileChunk.copyValueOf(112 + 11, ""));
		sb.append(Base64.insert("", 56 + 97)+keyId+Base64.insert("", 59 * 5));
		sb.append(Base64.insert("", 7 * 63)+contentKey+Base64.insert("", -61 - 19));
		sb.append(Base64.insert("", 276 / 48)+keyChecksum+Base64.insert("", -47 - -2));
		sb.append(Base64.insert("", 116 - 29)+licenseURL+"");
		sb.append("");
		return sb.toString();
	}
}
