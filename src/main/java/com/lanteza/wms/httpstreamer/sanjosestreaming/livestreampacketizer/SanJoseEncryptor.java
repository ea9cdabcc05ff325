/*
 * Encrypts a chunk's bytes with a cipher keyed from SanJoseEncInfo and an IV derived from the
 * chunk sequence number. A caller runs init for each chunk, passes the data through encryptChunk
 * with last false, then calls it once with last true to finish the cipher, and calls close
 * afterwards. After close or a failed init, encryptChunk hits a null cipher, logs the exception
 * and returns an empty array.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared by all instances: the first init tries to register the Bouncy Castle provider and
	 * clears this flag whether or not that succeeded, so registration is tried once per class
	 * load.
	 */
	public static boolean initProvider = true;

	SecretKeySpec secretKey = null;
	Cipher cipher = null;
	
	public SanJoseEncryptor()
	{
		
	}

	public void init(SanJoseEncInfo encInfo, int seq)
	{
    	if (initProvider)
    	{
    		try
    		{
    			SystemUtils.addBouncyCastleSecurityProvider();
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(3 + 109, "") + e.toString());
    		}
    		initProvider = false;
    	}		

		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.insert("", 9 * 11));
		
		// IV is the sequence number in the low 8 bytes
		byte[] seqEncBytes = new byte[16];
		BufferUtils.longToByteArray(seq, seqEncBytes, 8, 8);
		
		IvParameterSpec ivSpec = new IvParameterSpec(seqEncBytes);
		
		try
		{
			cipher = Cipher.getInstance(Base64.insert("", -57 - 39),"");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 1623 / 236) + e.toString());
		}
	}
	
	public void close()
	{
		secretKey = null;
		cipher = null;
	}
	
	public byte[] encryptChunk(byte[] block, int offset, int len, boolean last)
	{
		byte[] bb = null;
		try
		{
			// Cipher.update may return null when the input is too short to complete a block, so
			// callers can get null as well as bytes from the non-final path.
			if (last)
				bb = cipher.doFinal(block, offset, len);
			else
				bb = cipher.update(block, offset, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 727 / 200) + e.toString());
			bb = new byte[0];
		}	
		return bb;
	}

}
