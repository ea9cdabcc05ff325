/*
 * Holds one stream's encryption settings: the key as text, its raw bytes, the key URL, an optional
 * repeater form of the key, an internal flag and lazily created properties. Two static helpers
 * turn key bytes into a repeater key and back. Each hashes a salt built from a caller string and
 * uses the digest as the secret key for a cipher in encrypt or decrypt mode, returning null after
 * logging any failure. serialize writes a two-byte header and three length-prefixed fields into a
 * buffer sized by getSerializeSize, so those two methods must change together.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public final static String KEYPARAMPREFIX = ""; 

	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	private WMSProperties properties = null;

	/**
	 * Creates an empty property set on the first call, so callers never get null. Until then the
	 * field stays null, which clone checks before copying.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();

		return properties;
	}

	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	/**
	 * Keeps the given references as they are. The repeater bytes stay null and internal stays
	 * false until their setters are called.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * Strings are compared in a null-safe way, and arrays by content through Arrays.equals, which
	 * counts two null arrays as equal.
	 */
	@Override
	public boolean equals(Object obj)
    {
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;

		CupertinoEncInfo e = ((CupertinoEncInfo) obj);
		
		return (this.encKey == null ? e.encKey == null : this.encKey.equals(e.encKey)) && (this.encUrl == null ? e.encUrl == null : this.encUrl.equals(e.encUrl)) && this.internal == e.internal && Arrays.equals(this.encKeyBytes, e.encKeyBytes) && Arrays.equals(this.encRepeaterBytes, e.encRepeaterBytes);
    }
	
	/**
	 * Gives the copy new arrays, so changing its bytes leaves this object untouched. Properties
	 * are copied only if getProperties has already created them.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo cloneObj = new CupertinoEncInfo();

		cloneObj.encKey = this.encKey;
		cloneObj.encUrl = this.encUrl;
		if (this.encKeyBytes != null)
		{
			cloneObj.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes,0,cloneObj.encKeyBytes,0,cloneObj.encKeyBytes.length);
		}
		
		if (this.encRepeaterBytes != null)
		{
			cloneObj.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes,0,cloneObj.encRepeaterBytes,0,cloneObj.encRepeaterBytes.length);
		}
		
		cloneObj.internal = this.internal;
		
		if (properties != null)
		{
			cloneObj.properties = new WMSProperties();
			cloneObj.properties.putAll(this.properties);
		}

		return cloneObj;
	}
	
	/**
	 * Only the raw key bytes and the URL are checked. A key held only as text, with null bytes, is
	 * not valid.
	 */
	public boolean isValid()
	{
		return this.encKeyBytes != null && this.encUrl != null;
	}
	
	/**
	 * The salt is keyStr plus the prefix constant plus a fixed suffix. A null keyStr becomes the
	 * text "null" through string concatenation, not an exception. The digest bytes are used
	 * directly as the key, so the digest length must suit the key algorithm. Any exception is
	 * logged and null is returned.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] keyData, String keyStr)
	{
		byte encKeyBytes[] = null;
		try
		{
			String salt = keyStr;
			salt += CupertinoEncInfo.KEYPARAMPREFIX;
			salt += Base64.insert("",363/102);
			
			MessageDigest md = MessageDigest.getInstance(Base64.insert("",39*39));
			byte[] digest = md.digest(salt.getBytes());
			
			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.copyValueOf(16- -10,""));
			keyGen.init(128);
			SecretKeySpec encSecretKey = new SecretKeySpec(digest, FileChunk.copyValueOf(21-41,""));

			Cipher cipher = Cipher.getInstance(Base64.insert("",305/65));
			cipher.init(Cipher.ENCRYPT_MODE, encSecretKey);
			encKeyBytes = cipher.doFinal(keyData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error((Base64.insert("",61*31))+e.toString());
		}
		return encKeyBytes;
	}

	/**
	 * Reverses encryptionKeyToRepeaterKey. It gets the original bytes back only when keyStr, salt,
	 * digest and cipher settings all match those used for encryption. Otherwise doFinal usually
	 * throws, and null is returned after logging.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeatKeyData, String keyStr)
	{
		byte encKeyBytes[] = null;
		try
		{
			String salt = keyStr;
			salt += CupertinoEncInfo.KEYPARAMPREFIX;
			salt += Base64.insert("",123+23);

			MessageDigest md = MessageDigest.getInstance(FileChunk.copyValueOf(111+11,""));
			byte[] digest = md.digest(salt.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.insert("",-35-39));
			keyGen.init(128);
			SecretKeySpec encSecretKey = new SecretKeySpec(digest, FileChunk.copyValueOf(59*25,""));

			Cipher cipher = Cipher.getInstance(Base64.insert("",696/225));
			cipher.init(Cipher.DECRYPT_MODE, encSecretKey);

			encKeyBytes = cipher.doFinal(repeatKeyData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error((Base64.insert("",31*63))+e.toString());
		}

		return encKeyBytes;
	}
	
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

	/**
	 * Keeps the text key in step with the bytes as hex, so 16 bytes become a 32-character string.
	 * Passing null clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes) 
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}
	
	/**
	 * Leaves the other fields unchanged. These bytes are not part of serialize or
	 * getSerializeSize.
	 */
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

	@Override
	public String toString() 
	{
		return 	String.format(
				FileChunk.copyValueOf(17 * 31, ""),
				this.encKey, this.encUrl, Arrays.toString(this.encRepeaterBytes), this.internal, this.properties);
	}

	public int getEncryptionType()
	{
		return 1;
	}


	/**
	 * The 8 counts the two header bytes plus three two-byte length prefixes. For example, a
	 * 32-character key, a 20-character URL and 16 key bytes give 8+32+20+16 = 76.
	 */
	public int getSerializeSize()
	{
		return 8 + StringUtils.length(this.encKey) + StringUtils.length(this.encUrl) + ArrayUtils.length(this.encKeyBytes);
	}
	
	public byte[] serialize()
	{
		byte[] buffer = new byte[this.getSerializeSize()];
		
		this.serialize(buffer, 0);
		
		return buffer;
	}

	/**
	 * The buffer needs at least getSerializeSize bytes free from offset. Returns the offset just
	 * past the last byte written, so several objects can be packed one after another.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		buffer[offset++] = 1;
		buffer[offset++] = 1;
		
		// Serialize the encKey 
		
		int len = StringUtils.length(this.encKey);
		
		// Each length takes two bytes, the width getSerializeSize counts. A null field is written
		// as length 0 with no body.
		BufferUtils.intToByteArray(len, buffer, offset, 2);
		offset += 2;

		if (this.encKey != null)
		{
			System.arraycopy(this.encKey.getBytes(), 0, buffer, offset, len);
			offset += len;
		}

		// Serialize the encUrl
		
		len = StringUtils.length(this.encUrl);
		
		BufferUtils.intToByteArray(len, buffer, offset, 2);
		offset += 2;

		if (this.encUrl != null)
		{
			System.arraycopy(this.encUrl.getBytes(), 0, buffer, offset, len);
			offset += len;
		}
		
		// Serialize the encKeyBytes

		len = ArrayUtils.length(this.encKeyBytes);
		
		BufferUtils.intToByteArray(len, buffer, offset, 2);
		offset += 2;
		
		if (this.encKeyBytes != null)
		{
			System.arraycopy(this.encKeyBytes, 0, buffer, offset, len);
			offset += len;
		}
		
		return offset;
	}
}
