/*
 * Encrypts media data with a content key in one of two modes, chosen by the key info's algorithm
 * id. Id 1 builds its own counter-mode keystream by running the cipher over a 16-byte counter
 * block. Id 2 uses the cipher in CBC mode with the per-sample IV. Callers run init once, then
 * startEncrypt for each sample to get its IV, then encryptChunk for that sample's data. In counter
 * mode the block index carries across chunks until the next startEncrypt. The IV counter starts at
 * a random 64-bit value and grows by one per sample.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * The flag is static, so the security provider is registered by the first init in the process.
	 * It is cleared even after a failed attempt, so registration is not retried.
	 */
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL			= 8;
	public static final int CTR_IVSIZELARGE			= 16;
	
	private SecretKeySpec keySpec 				= null;
	private Cipher cipher 						= null;
	private PlayReadyKeyInfo keyInfo 			= null;
	private long counter 						= 0;
	private int blockIndex 						= 0;
	private byte[] iv 							= null;
	// 1: counter mode, 2: CBC mode
	private int algorithmId 					= 1;
	private int blockSize 						= 16;
	private byte[] counterBlock 				= new byte[16];
	private byte[] keystream 					= new byte[16];
	
	private final void ensureProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.copyValueOf(33*21, "") + e.toString());
			}
			initProvider = false;
		}
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();

		ensureProvider();
		
		SecureRandom rand = new SecureRandom();
		byte[] counterBytes = new byte[8];
		rand.nextBytes(counterBytes);
		counter = BufferUtils.byteArrayToLong(counterBytes);

		byte[] keyData = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(keyData, FileChunk.copyValueOf(45-(-1), ""));
		try
		{
			switch(algorithmId)
			{
				// Counter mode initializes the cipher once, without an IV, because encryptCtr only
				// uses it to turn each counter block into 16 keystream bytes. CBC mode is
				// initialized per chunk in encryptCbc with the current IV.
				case 1:
					cipher = Cipher.getInstance(Base64.insert("", 522/126), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2:
					cipher = Cipher.getInstance(Base64.insert("", 275/52), "");
					break;
				// Only ids 1 and 2 are usable. For any other id the cipher stays null and buildIv
				// returns null.
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 25*21) + algorithmId);
				break;		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 87-24) + e.toString());
		}
	}
	
	private final byte[] buildIv(long _counter)
	{
		byte[] result = null;
		switch(algorithmId)
		{
			case 1:
				result = new byte[CTR_IVSIZESMALL];
				// Counter mode uses an 8-byte IV holding the counter. CBC writes the counter twice
				// to fill 16 bytes.
				BufferUtils.longToByteArray(_counter, result, 0, CTR_IVSIZESMALL);
				break;
			case 2:
				result = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(_counter, result, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(_counter, result, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
				break;
			default:
				break;
		}
		
		return result;
	}
	
	public byte[] startEncrypt()
	{
		iv = buildIv(counter);
		// Only the first 8 bytes of the counter block take the IV. Bytes 13 to 15 hold the block
		// index, and bytes 8 to 12 are never written, so they stay zero.
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		counter++;
		// Each sample restarts the block index at zero under its new IV.
		blockIndex = 0;
		return iv;
	}
	
	public void stopEncrypt()
	{
	}

	private final byte[] encryptCbc(byte[] data, int offset, int size)
	{
		byte[] encData = new byte[size];
		System.arraycopy(data, offset, encData, 0, encData.length);
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			// only whole 16-byte blocks are encrypted, the trailing remainder stays clear
			int outlen = size - size%16;
			cipher.doFinal(data, offset, outlen, encData, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 237/40) + e.toString());
		}
		
		return encData;
	}
	
	public void startSegment()
	{
	}
	
	private final byte[] encryptCtr(byte[] data, int offset, int size)
	{
		byte[] encData = new byte[size];
		System.arraycopy(data, offset, encData, 0, size);

		try
		{
			// The block index is stored big-endian in the last three bytes, so index 0x010203
			// gives bytes 01 02 03.
			counterBlock[13] = (byte)((blockIndex >> 16)&0xFF);
			counterBlock[14] = (byte)((blockIndex >> 8)&0xFF);
			counterBlock[15] = (byte)(blockIndex&0xFF);
			
			int encDataPos = 0;
			int dataPos = offset;
			// Because this is a do-while, a zero size still runs the loop once, consuming one
			// keystream block and advancing blockIndex.
			do
			{
				int blockSize = this.blockSize;
				// The last block may be short. For size 40 and blockSize 16 the loop runs 16, 16,
				// then 8 bytes and advances blockIndex by 3. The unused keystream tail is dropped,
				// so the next chunk starts on a fresh block.
				if ((encDataPos + blockSize) > size)
					blockSize = size - encDataPos;
				
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);
				
				for(int i = 0; i < blockSize; i++)
					encData[encDataPos + i] = (byte)(keystream[i] ^ data[dataPos + i]);
				
				blockIndex++;

				counterBlock[13] = (byte)((blockIndex >> 16)&0xFF);
				counterBlock[14] = (byte)((blockIndex >> 8)&0xFF);
				counterBlock[15] = (byte)(blockIndex&0xFF);
				
				encDataPos += blockSize;
				dataPos += blockSize;
			}
			while(encDataPos < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 585/156) + e.toString());
			e.printStackTrace();
		}
		
		return encData;
	}
	
	public byte[] encryptChunk(byte[] data, int offset, int size)
	{
		// Ids other than 1 and 2 return null.
		switch(algorithmId)
		{
			case 1:
			{
				return encryptCtr(data, offset, size);
			}
			case 2:
			{
				return encryptCbc(data, offset, size);
			}
		}
		return null;
	}
	
	public PlayReadyKeyInfo getKeyInfo()		{ return keyInfo; }
	public int getAlgorithmId()					{ return algorithmId; }
	public void setAlgorithmId(int id)			{ algorithmId = id; }
	public boolean isBlockAligned()				{ return true; }
	public int getBlockSize()					{ return blockSize; }
	public void setBlockSize(int size)			{ blockSize = size; }
}
