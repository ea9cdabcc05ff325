/*
 * Rebuilds one encryption entry from its binary form. A version byte is skipped, then a type byte
 * selects the layout. Type 1 gives a CupertinoEncInfo built from three short-length-prefixed
 * fields. Type 2 gives a PlayReadyKeyInfo built from two ints and five short-length-prefixed
 * fields. Any other type gives null, and so does any failure, which is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
	
	public DvrEncryptionInfoFactory()
	{}
	
	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Lengths are signed shorts, so a field holds at most 32767 bytes, and a length of zero or
	 * less leaves that field null. Strings are decoded with the platform default charset.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer bi)
	{
		IDvrEncryptionInfo result = null;
		try
		{
			bi.get(); // version
			byte type = bi.get();
			switch (type)
			{
				case 0x01:
				{
					short len = bi.getShort();
					String parent = null;
					if (len > 0)
					{
						byte[] buffer = new byte [len];
						bi.get(buffer, 0, len);
						parent = new String(buffer);
					}
					
					// Fields are read in the order parent, media, key but passed to the
					// constructor as parent, key, media.
					len = bi.getShort();
					String media = null;
					if (len > 0)
					{
						byte[] buffer = new byte [len];
						bi.get(buffer, 0, len);
						media = new String(buffer);
					}

					len = bi.getShort();
					byte[] kbytes = null;
					if (len > 0)
					{
						kbytes = new byte [len];
						bi.get(kbytes, 0, len);
					}
					
					// For example, lengths 0, 0 and 16 give a null parent and media and a 16-byte
					// key.
					result = new CupertinoEncInfo(parent, kbytes, media);
					break;
				}
				case 0x02:
				{
					// algorithmId and ivLen are plain 4-byte ints with no length prefix, read
					// ahead of the five prefixed fields.
					int algorithmId = bi.getInt();
					int ivLen = bi.getInt();

					short len = bi.getShort();
					byte[] keyId = null;
					if (len > 0)
					{
						keyId = new byte [len];
						bi.get(keyId, 0, len);
					}
					
					len = bi.getShort();
					byte[] seed = null;
					if (len > 0)
					{
						seed = new byte [len];
						bi.get(seed, 0, len);
					}
					
					len = bi.getShort();
					byte[] contentKey = null;
					if (len > 0)
					{
						contentKey = new byte [len];
						bi.get(contentKey, 0, len);
					}
					
					len = bi.getShort();
					byte[] checksum = null;
					if (len > 0)
					{
						checksum = new byte [len];
						bi.get(checksum, 0, len);
					}
					
					len = bi.getShort();
					String url = null;
					if (len > 0)
					{
						byte[] buffer = new byte [len];
						bi.get(buffer, 0, len);
						url = new String(buffer);
					}

					PlayReadyKeyInfo prki = new PlayReadyKeyInfo();
					prki.setAlgorithmId(algorithmId);
					prki.setIvLen(ivLen);
					prki.setKeyId(keyId);
					prki.setSeed(seed);
					prki.setContentKey(contentKey);
					prki.setChecksum(checksum);
					prki.setLicenseURL(url);

					result = prki;
					break;
				}
				default:
					result = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(47 + 105, "") + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
}
