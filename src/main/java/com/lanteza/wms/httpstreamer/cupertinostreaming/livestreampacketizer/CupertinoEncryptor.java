/*
 * Encrypts chunk data with a symmetric cipher whose key comes from CupertinoEncInfo and whose IV
 * comes from the chunk sequence number. init must be called for each chunk before encryptChunk. It
 * registers a security provider once, then builds the key spec and the IV and starts the cipher in
 * encrypt mode. encryptChunk passes bytes through update and finishes with doFinal when lastBlock
 * is true; close drops the key and the cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	/**
	 * Static, so it is shared by every instance. It is cleared even when registration throws, so
	 * registration is tried only once.
	 */
	public static boolean initProvider = true;
	
	public CupertinoEncryptor()
	{
	}
	
	public void init(CupertinoEncInfo encInfo, int chunkSeqNum)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(-54 - 24, "") + e.toString());
			}
			initProvider = false;
		}

		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.copyValueOf(541 / 86, ""));

		// IV is the chunk sequence number in the low 8 bytes
    	byte[] initVector = new byte[16];
    	// For chunkSeqNum 5, bytes 8 to 15 hold the long 5 and bytes 0 to 7 stay zero.
    	BufferUtils.longToByteArray(chunkSeqNum, initVector, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(initVector);	
		
		try
		{
			cipher = Cipher.getInstance(FileChunk.copyValueOf(-54 - 58, ""),"");
	        cipher.init(Cipher.ENCRYPT_MODE,keySpec,ivSpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", -22 + 104) + e.toString());		
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	public byte[] encryptChunk(byte[] input, int offset, int len, boolean lastBlock)
	{
		byte[] encryptedbytes = null;
		try
		{
			// On any failure, including a cipher left null because init failed, the caller gets an
			// empty array rather than null.
			encryptedbytes = lastBlock ? cipher.doFinal(input, offset, len) : cipher.update(input, offset, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(921 / 162, "") + e.toString());
			encryptedbytes = new byte[0];
		}
		
		return encryptedbytes;
	}
}
