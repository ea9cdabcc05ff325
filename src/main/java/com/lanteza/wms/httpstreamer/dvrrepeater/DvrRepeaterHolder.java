/*
 * Packs DVR repeater control messages into a framed byte form and parses them back. The message
 * kinds are start, end, reset, manifest snapshot, added entries, removed entry ranges and free
 * text. serialize writes a common body of type, timecode, sequence and stream name, then a
 * type-specific payload. It optionally passes the body through CupertinoEncInfo with a key and
 * prefixes a 4-byte header of payload length, version and flags. deserialize reverses this, using
 * bit 0 of the flags byte to decide whether to decrypt, and sniffForEncryption reads that same bit
 * without parsing; addEntriesToRepeaterHolders splits long entry lists across several holders
 * before serialization.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Type codes written as the first body byte; both serialize and deserialize switch on them,
	 * and a code not handled there carries no payload beyond the common body.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_MSG = 100;
	
	/**
	 * Serves both as the default versionedStreamName and as the key the three-argument deserialize
	 * passes on.
	 */
	public static final String PING_MSG = "";
	
	/**
	 * No setter exists, so a locally built holder serializes 0 here unless it came from
	 * deserialize.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Only the payload field matching repeaterType is written by serialize; when that field is
	 * null, a zero length is written instead.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = PING_MSG;

	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	
	public DvrRepeaterHolder()
	{
	}
	
	/**
	 * Meant for REPEATER_INITIAL_MANIFEST; serialize ignores the manifest for any other type.
	 */
	public DvrRepeaterHolder(int repeaterType,long sequence,String versionedStreamName,IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
		
	}
	
	/**
	 * Meant for REPEATER_ADD_MANIFEST_ENTRIES; the list is kept by reference and read again when
	 * serialize runs.
	 */
	public DvrRepeaterHolder(int repeaterType,long sequence,String versionedStreamName,List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		
	}
	
	/**
	 * Meant for REPEATER_REMOVE_MANIFEST_ENTRIES; the range group is serialized as one
	 * length-prefixed block.
	 */
	public DvrRepeaterHolder(int repeaterType,long sequence,String versionedStreamName,DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
		
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads bit 0 of the fourth byte, where serialize puts the flags after the 2-byte length and
	 * the version byte, so it answers without decoding the body; fewer than 4 bytes or an
	 * out-of-range offset give false.
	 */
	public static boolean sniffForEncryption(byte[] buffer,int offset,int length)
	{
		boolean isEncryption = false;
		try
		{
			if (length >= 4)
			{
				int flags = buffer[offset+3] & 0x01;
				isEncryption = flags == 1;
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 33 * 47) + e.toString());
			e.printStackTrace();
			isEncryption = false;
		}		
		
		return isEncryption;
	}
	

	/**
	 * Parses one framed message at offset: a 2-byte payload length, a version byte, a flags byte,
	 * then the body, which is decrypted with repeaterKey when flag bit 0 is set. Any exception
	 * makes it return null. When the declared length exceeds the bytes after the length field, it
	 * only logs and returns an empty holder whose repeaterType is 0.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buffer,int offset,int length,String repeaterKey)
	{
		DvrRepeaterHolder m = new DvrRepeaterHolder();
		try
		{
			// Fewer than 4 bytes cannot hold the header, so the empty holder comes back unchanged.
			if (length >= 4)
			{
				int idx = 0;
									
				int dlen = BufferUtils.byteArrayToInt(buffer,offset+idx,2);idx += 2;
				if (dlen > length-idx)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -4 + 14) + dlen+""+length);
				}
				else
				{
					// The version byte is read only to move past it; its value does not change the
					// parse.
					int version = (int)BufferUtils.byteArrayToInt(buffer,offset+idx,1);idx++;
		
					byte encInfo = buffer[offset+idx];idx++;
					boolean isEncryption = (encInfo & 0x01) == 1;
					
					byte[] dataBuffer = new byte[dlen];
					// Copies just the payload, so decryption and the DataInputStream start at the
					// body's type byte; if dlen runs past the array, arraycopy throws and the
					// catch turns that into null.
					System.arraycopy(buffer, offset+idx, dataBuffer, 0, dlen);
					if (isEncryption)
						dataBuffer = decryptPayload(dataBuffer,repeaterKey);
					ByteArrayInputStream bais = new ByteArrayInputStream(dataBuffer);
					DataInputStream ds = new DataInputStream(bais);
					
					// Field order must match serialize: type byte, timecode, sequence, then the
					// modified-UTF-8 stream name.
					m.repeaterType = ds.readByte();
					m.timecode = ds.readLong();
					m.sequence = ds.readLong();
					m.versionedStreamName = ds.readUTF();
					
					int bufferLen = 0;
					switch(m.repeaterType)
					{
						case REPEATER_MSG:
							
							m.repeaterMessage = ds.readUTF();
							break;

						case REPEATER_INITIAL_MANIFEST:
							
							// This int is the byte length of the serialized manifest; zero leaves
							// manifest null.
							bufferLen = ds.readInt();
							if (bufferLen > 0)
							{
								byte[] manifestBuffer = readBuffer(ds, bufferLen);
								m.manifest = new DvrInternalManifest();
								m.manifest.deserialize(manifestBuffer);
							}
							break;
							
						case REPEATER_ADD_MANIFEST_ENTRIES:

							// Here the int is an entry count, not a byte length. Each entry
							// follows as its own int length and bytes, and entries whose length is
							// 0 or less are skipped, so the list can be shorter than the count;
							// for example, count 2 with lengths 40 and 0 yields one entry.
							bufferLen = ds.readInt();
							if (bufferLen > 0)
							{
								List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
								
								for(int i=0;i<bufferLen;i++)
								{
									int meLen = ds.readInt();
									if (meLen > 0)
									{
										byte[] manifestEntry = readBuffer(ds, meLen);
										
								    	DvrManifestEntry me = DvrManifestEntryFactory.deserialize(manifestEntry);
								    	manifestEntries.add(me);
									}
								}
								
								m.manifestEntries = manifestEntries;
							}

							
							break;
							
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							// Byte length of the serialized range group; zero leaves entryRanges
							// null.
							bufferLen = ds.readInt();
							if (bufferLen > 0)
							{
								byte[] entryBuffer = readBuffer(ds, bufferLen);
								m.entryRanges = new DvrManifestEntryRangeGroup();
								m.entryRanges.deserialize(entryBuffer);
							}

							break;

						case REPEATER_START:
						case REPEATER_END:
						case REPEATER_RESET:
						default:
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(48 + 36, "") + e.toString());
			m = null;
		}		
		
		return m;
	}
	  
	/**
	 * Throws EOFException for a length larger than what is left in the stream, before allocating.
	 * Over the byte-array stream used here, available() is the exact remainder, so the single read
	 * fills the whole buffer.
	 */
	private static byte[] readBuffer(DataInputStream ds, int len) throws IOException
	{
		if (len > ds.available())
			throw new EOFException();
		byte[] buf = new byte[len];
		ds.read(buf);
		return buf;
	}

	/**
	 * Delegates with PING_MSG as the key; flag bit 0 still decides whether decryptPayload is
	 * called.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buffer,int offset,int length)
	{
		return deserialize(buffer, offset, length,PING_MSG);
	}

	/**
	 * Builds a free-text holder; sequence stays 0 and the stream name stays PING_MSG, and
	 * serialize still writes both.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder m = new DvrRepeaterHolder();
		m.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		m.setRepeaterMessage(msg);
		return m;
	}
	
	/**
	 * Appends one REPEATER_ADD_MANIFEST_ENTRIES holder per batch of at most 100 entries, all
	 * sharing the same name and sequence; a null or empty list adds nothing. For example, 250
	 * entries give batches [0,100), [100,200) and [200,250).
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName,long sequence,List<DvrRepeaterHolder> repeaterHolders,List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;
		
		final int fragmentsPerMessage = 100;
		int msize = manifestEntries.size();

		int sidx = 0;
		int eidx = 0;

		while(true)
		{
			eidx = Math.min(sidx+fragmentsPerMessage, msize);
			// subList returns a view backed by manifestEntries, so the source list must not be
			// structurally changed before these holders are serialized.
			List<DvrManifestEntry> manifestEntryBatch = manifestEntries.subList(sidx, eidx);
			repeaterHolders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES,sequence,versionedStreamName,manifestEntryBatch));
			
			if (eidx >= msize)
				break;
			
			sidx += fragmentsPerMessage;
		}
	}
	
	/**
	 * Returns the framed bytes in header, with offset 0 and length hlen; the data fields stay
	 * unset. m.type becomes 9 for every listed type except REPEATER_RESET, which, like an unknown
	 * type, keeps repeaterType. If writing fails, for example writeUTF on a null name or message,
	 * the error is logged and m comes back with header null and hlen 0.
	 */
	public DvrRepeaterHolderSerialized serialize(String gcmRepeaterKey)
	{
		DvrRepeaterHolderSerialized m = new DvrRepeaterHolderSerialized();
		
		m.timecode = timecode;
		m.type = repeaterType;
		try
		{
			byte flags = 0;
			byte encryptionType = 0;
			byte encryptionVersion = 1;
			flags |= encryptionType;
			// Bit 0 of flags is set only when a key is given, which is the bit deserialize and
			// sniffForEncryption test; encryptionType is 0 and adds no bits.
			flags |= (StringUtils.isEmpty(gcmRepeaterKey) ? 0 : encryptionVersion);

			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(baos);

			
			// This layout must stay in step with the reads in deserialize; the trailing numbers
			// give each field's size in bytes.
			dOut.writeByte(repeaterType);					//	1
			dOut.writeLong(timecode);						//	8
			dOut.writeLong(sequence);						//	8
			dOut.writeUTF(versionedStreamName);				//	N
			
			switch(repeaterType)
			{
				case REPEATER_START:				
					m.type = 9;
					break;
					
				case REPEATER_END:
					m.type = 9;
					break;
					
				case REPEATER_INITIAL_MANIFEST:

					m.type = 9;
					if (manifest == null)
						dOut.writeInt(0);
					else
					{
						byte[] mbuff = manifest.serialize(true);
						dOut.writeInt(mbuff.length);
						dOut.write(mbuff);
					}
					break;
										
				case REPEATER_ADD_MANIFEST_ENTRIES:
					
					m.type = 9;
				
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						dOut.writeInt(0);
					}
					else
					{
						dOut.writeInt(manifestEntries.size());
						for(DvrManifestEntry me : manifestEntries)
						{
							byte[] mbuff = me.serialize();
							dOut.writeInt(mbuff.length);
							dOut.write(mbuff);
						}
					}
					break;
			
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					m.type = 9;
				
					if (entryRanges == null)
					{
						dOut.writeInt(0);
					}
					else
					{
						byte[] mbuff = entryRanges.serialize();
						dOut.writeInt(mbuff.length);
						dOut.write(mbuff);
					}
					break;
					
				case REPEATER_MSG:
					
					m.type = 9;
					dOut.writeUTF(repeaterMessage);					// N
					break;
					
				case REPEATER_RESET:
					break;
			}
			
			// Only the body is encrypted; the 4-byte header written next stays readable, so a
			// reader can find the length and the flag.
			byte[] payload = encryptPayload(baos,gcmRepeaterKey);
		
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			DataOutputStream dOut2 = new DataOutputStream(baos2);
			// writeShort keeps only the low 16 bits of the length, so the payload must stay below
			// 65536 bytes for the length to round-trip.
			dOut2.writeShort(payload.length);				//	2
			// The version byte written is 1 whether or not a key was given.
			dOut2.writeByte(encryptionVersion);				//	1
			dOut2.writeByte(flags);							//	1
			dOut2.write(payload);							//	N
			
			byte[] respBuff = baos2.toByteArray();
			int mlen = respBuff.length;
			
			m.header = respBuff;
			m.hoffset = 0;
			m.hlen = mlen;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 475 / 105) + e.toString());
			e.printStackTrace();
		}		


		return m;
	}

	/**
	 * Runs the body bytes through CupertinoEncInfo.encryptionKeyToRepeaterKey when the key is
	 * non-empty; otherwise it returns the raw body bytes.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream dOut,String key)
	{
		byte[] payloadBuff = null;
		if (!StringUtils.isEmpty(key))
		{
			payloadBuff = CupertinoEncInfo.encryptionKeyToRepeaterKey(dOut.toByteArray(),key);
		}
		else
			payloadBuff = dOut.toByteArray();
		return payloadBuff;
	}
	
	/**
	 * Mirror of encryptPayload using repeaterKeyToEncryptionKey; with an empty key, the buffer is
	 * returned as it is.
	 */
	private static byte[] decryptPayload(byte[] buffer,String key)
	{
		byte[] payloadBuff = null;
		if (!StringUtils.isEmpty(key))
		{
			payloadBuff = CupertinoEncInfo.repeaterKeyToEncryptionKey(buffer,key);
		}
		else
			payloadBuff = buffer;
		
		return payloadBuff;
	}
	
	public long getSequence()
	{
		return sequence;
	}
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	public int getRepeaterType()
	{
		return repeaterType;
	}
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	/**
	 * Maps each type constant to a log label; a code not listed keeps the initial default label.
	 */
	public static String repeaterTypeToString(int type)
	{
		String typeStr = Base64.insert("", -29 - -49);
		switch(type)
		{
			case REPEATER_START:
				typeStr = Base64.insert("", 563 / 92);;
				break;
			case REPEATER_END:
				typeStr = Base64.insert("", -53 - 9);;
				break;
			case REPEATER_INITIAL_MANIFEST:
				typeStr = Base64.insert("", 812 / 211);;
				break;
			case REPEATER_RESET:
				typeStr = Base64.insert("", 1334 / 196);;
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				typeStr = Base64.insert("", 881 / 245);;
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				typeStr = FileChunk.copyValueOf(85 - 69, "");;
				break;
			case REPEATER_MSG:
				typeStr = FileChunk.copyValueOf(722 / 193, "");;
				break;
		}
			
		return typeStr;
	}
	
	/**
	 * Formats sequence, timecode, type label, message, name and entry count, using 0 for the count
	 * when manifestEntries is null.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(-21 - 10, ""),
				sequence,timecode,
				repeaterTypeToString(repeaterType),repeaterMessage,versionedStreamName,manifestEntries == null ? 0 : manifestEntries.size());
		
	}
}
