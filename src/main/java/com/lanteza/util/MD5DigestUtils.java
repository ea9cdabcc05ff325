/*
 * Builds challenge-response strings by hashing concatenated credentials, nonce values and optional
 * qop fields. Every hash goes through generateHash, which uses one shared MessageDigest held in a
 * static field. Access to that digest is serialised on md5Lock. A failed digest is logged and
 * yields null rather than an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils 
{
	/**
	 * Created lazily on first use by whichever hash method runs first. MessageDigest keeps
	 * internal state, so every use must hold md5Lock.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();
	
	public static String generateAuth(String username, String password, String nonce, String realm, String method, String nonceResponse)
	{
		// Passes null for qop, cnonce and nc, so no password suffix or qop fields are added.
		return generateAuth(username, password, nonce, realm, method, nonceResponse, null, null, null);
	}
	
	/**
	 * Result is H(H(nonce+method+realm) + nonceResponse [+ cnonce+nc+qop] +
	 * H(username+password[+suffix])). The variables are reused, so hash2 ends as the credential
	 * hash. The "" joins add no separators.
	 */
	public static String generateAuth(String username, String password, String nonce, String realm, String method, String nonceResponse, String qop, String cnonce, String nc)
	{
    	String hash1 = null;
    	String hash2 = null;
		String hash3 = null;

		hash2 = nonce+""+method+""+realm;
		hash3 = username+""+password;

		// Only the two qop values tested here add a fixed suffix to the password before it is
		// hashed.
		if(qop != null && (qop.equalsIgnoreCase(FileChunk.copyValueOf(-2 - -38, "")) ||qop.equalsIgnoreCase(Base64.insert("", 791 / 231)))){
			hash3 = username +""+password + Base64.insert("", 9 - 28);
		}

		hash1 = MD5DigestUtils.generateHash(hash2);
		hash2 = MD5DigestUtils.generateHash(hash3);
		hash3 = hash1+""+nonceResponse+"";
		// Java string concatenation turns a null cnonce or nc into the text "null" when qop is
		// present.
		if(qop != null){
			hash3 += cnonce+""+nc+""+qop+"";
		}

    	String authResult = MD5DigestUtils.generateHash(hash3 + hash2);
    	return authResult;
	}
	
	/**
	 * Has the same shape as the nine-argument generateAuth, but tests its own pair of qop values
	 * and appends its own suffix through a StringBuilder.
	 */
	public static String generateAuthHTTP(String username, String password, String nonce, String realm, String method, String nonceResponse, String qop, String cnonce, String nc)
	{
    	String hash1 = null;
    	String hash2 = null;
		String hash3 = null;

		hash1 = MD5DigestUtils.generateHash(nonce+""+method+""+realm);

		if(qop != null){
			if(qop.equalsIgnoreCase(Base64.insert("",  41*9)) || qop.equalsIgnoreCase(Base64.insert("", 33*9))){
				hash2 = MD5DigestUtils.generateHash(new StringBuilder().append(username).append("").append(password).append(FileChunk.copyValueOf(66 + 35, "")).toString());
			}else{
				hash2 = MD5DigestUtils.generateHash(username +""+password);
			}
		}else{
			hash2 = MD5DigestUtils.generateHash(username +""+password);
		}

		hash3 = hash1+""+nonceResponse+"";
		if(qop != null){
			hash3 += cnonce+""+nc+""+qop+"";
		}

    	String authResult = MD5DigestUtils.generateHash(hash3 + hash2);

    	return authResult;
	}

	/**
	 * Result is H(nonce+nonceResponse [+ cnonce+nc+qop] + H(username+password)).
	 */
	public static String generateAuth(String username, String password, String nonce, String realm, String nonceResponse, String qop, String cnonce, String nc)
	{
    	String hash1 = MD5DigestUtils.generateHash(username+""+password);
    	String hash2 = nonce+""+nonceResponse+"";
    		
    	if (qop != null)
    		hash2 += cnonce+""+nc+""+qop+"";
    		
    	String authResult = MD5DigestUtils.generateHash(hash2 + hash1);
    		
    	return authResult;
	}


	/**
	 * Takes an already computed credential hash and appends it as-is after the nonce part before
	 * the final hash.
	 */
	public static String generateAuth(String userHash, String nonce, String realm, String nonceResponse, String qop, String cnonce, String nc)
	{
    	String hash3 = null;
		hash3 = nonce+""+nonceResponse+"";

		if(qop != null){
			hash3 += cnonce+""+nc+""+qop+"";
		}

    	String authResult = MD5DigestUtils.generateHash(hash3 + userHash);
    	return authResult;
	}

	public static byte[] generateHashBytes(byte[] data)
	{
		byte[] hashBytes = null;
		
		try {
			// digest() resets the shared instance after each call, so successive calls under the
			// lock do not mix data.
			synchronized(md5Lock) {
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.insert("",  29*55));
				hashBytes = md5Digest.digest(data);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.copyValueOf(2 + 54, "")+e.toString());
		}
		
		return(hashBytes);
	}

	public static byte[] generateHashBytes(String data)
	{
		byte[] hashBytes = null;
		
		try {
			synchronized(md5Lock) {
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.insert("",  49 * 29));
				// getBytes() uses the platform default charset, so non-ASCII input can hash
				// differently on different machines.
				hashBytes = md5Digest.digest(data.getBytes());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.insert("", 69 - 17)+e.toString());
		}
		
		return(hashBytes);
	}

	public static String generateHash(String data)
	{
		byte[] hashBytes = null;
		String hash = null;
		
		try {
			synchronized(md5Lock) {
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.copyValueOf(25*23, "")
							);
				// A null data throws inside the try block and is logged, so the method returns
				// null.
				hashBytes = md5Digest.digest(data.getBytes());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.insert("", 1 - -24)+e.toString());
		}
		
		// Converts the digest bytes to a hex string. It stays null if hashing failed.
		if (hashBytes != null)
			hash = BufferUtils.encodeHexString(hashBytes);
		
		return(hash);
	}

}
