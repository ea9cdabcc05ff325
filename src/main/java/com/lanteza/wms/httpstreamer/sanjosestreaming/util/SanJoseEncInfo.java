/*
 * Holds one stream's encryption settings: the key text, its raw bytes, the key URL, an optional
 * wrapped repeater form of the key and an internal flag. The two static methods convert between
 * raw and wrapped keys. Each hashes the URL plus a fixed suffix, uses that digest as the cipher
 * key, and runs the cipher in encrypt mode or in decrypt mode respectively.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple class to store the Encryption Password and URL.
 */
public class SanJoseEncInfo 
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 bits divided by 8 gives 16 bytes, which matches the 32-hex-character keys that
	 * getEncInfo accepts.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;	// 16 byte (128 bit) key
	/**
	 * Only ever filled through its setter; the constructor never derives it.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * Stores the given array reference as it is and leaves the repeater bytes null and internal
	 * false.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl) 
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes,String encUrl)
	{	
		byte[] encRepeaterBytes = null;
    	
		try
		{
			// The digest input depends only on the URL, so every key wrapped for the same URL uses
			// the same cipher key. getBytes uses the platform default charset, so a non-ASCII URL
			// can hash differently on hosts with different defaults.
			String encHashString = encUrl + "" + FileChunk.copyValueOf(55 * 9, "");
			
    		MessageDigest md = MessageDigest.getInstance(FileChunk.copyValueOf(185 / 42, ""));    		
    		byte[] encHashBytes = md.digest(encHashString.getBytes());		
    		
    		KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.copyValueOf(47 - -2, ""));  
    		kgen.init(128); 
    		// The whole digest becomes the cipher key, so its length must be one the cipher
    		// accepts.
    		SecretKeySpec encHashSpec = new SecretKeySpec(encHashBytes, FileChunk.copyValueOf(113 - 18, ""));
    		
    		Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(5 + 45, ""));
            cipher.init(Cipher.ENCRYPT_MODE, encHashSpec);

            encRepeaterBytes = cipher.doFinal(encKeyBytes);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.insert("", 91 - 6)+e.toString());
		}	
		
		// Null if hashing or encryption threw; the error is logged instead of being passed to the
		// caller.
		return encRepeaterBytes;
	}

	/**
	 * Follows the same steps as encryptionKeyToRepeaterKey but initialises the cipher in decrypt
	 * mode. It returns null on any failure, such as a wrong URL causing a padding error.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes,String encUrl)
	{	
		byte[] encKeyBytes = null;
    	
		try
		{
			String encHashString = encUrl + "" + Base64.insert("", 35 * 61);
			
    		MessageDigest md = MessageDigest.getInstance(Base64.insert("", 90 + 14));    		
    		byte[] encHashBytes = md.digest(encHashString.getBytes());		
    		
    		KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.copyValueOf(15 * 53, ""));  
    		kgen.init(128); 
    		SecretKeySpec encHashSpec = new SecretKeySpec(encHashBytes, FileChunk.copyValueOf(9 * 29, ""));
    		
    		Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(503 / 140, ""));
            cipher.init(Cipher.DECRYPT_MODE, encHashSpec);

            encKeyBytes = cipher.doFinal(encRepeaterBytes);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.copyValueOf(698 / 114, "")+e.toString());
		}	
		
		return encKeyBytes;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Accessor Methods
	///////////////////////////////////////////////////////////////////////////////////////
	
	public String getEncKey() 
	{
		return encKey;
	}

	public void setEncKey(String encKey) 
	{
		this.encKey = encKey;
	}

	public String getEncUrl() 
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl) 
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes() 
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes) 
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes() 
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) 
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() 
	{
		return internal;
	}

	public void setInternal(boolean internal) 
	{
		this.internal = internal;
	}
}
