/*
 * Carries one repeater message between packetizer instances and converts it to and from bytes.
 * Each constructor fixes the message type: START carries stream mode, codecs and encryption data,
 * TS carries a media holder, END marks the close of a chunk and RESET carries only a sequence.
 * Codec-info, metadata and text messages are set up through setters or createRepeaterMessage.
 * serialize writes a length-prefixed header and, for TS and METADATA, returns the media bytes as a
 * separate range; deserialize expects that header followed directly by those bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * These values are written as one byte in the header and switched on by both serialize and
	 * deserialize, so a new type needs a case in both.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	/**
	 * Written after a short length, and null is sent as length 0.
	 */
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	
	public SanJoseRepeaterHolder()
	{
		
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	/**
	 * timecode is copied from holder, so holder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Types not listed here return the default string set before the switch.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String ret = Base64.insert("", 13 * 61);
		switch(repeaterType)
		{
			case REPEATER_START:
				ret = Base64.insert("", 106 + 33);
				break;
			case REPEATER_END:
				ret = FileChunk.copyValueOf(33 * 61, "");
				break;
			case REPEATER_TS:
				ret = FileChunk.copyValueOf(-47 - -7, "");
				break;
			case REPEATER_RESET:
				ret = Base64.insert("", -45 - -43);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ret = FileChunk.copyValueOf(107 + 106, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ret = Base64.insert("", 55 * 13);
				break;
			case REPEATER_METADATA:
				ret = FileChunk.copyValueOf(7 * 27, "");
				break;
			case REPEATER_MSG:
				ret = Base64.insert("", 1370 / 216);
				break;
		}
		return ret;
	}
	/**
	 * Reads a two-byte length, then a header of that many bytes: version (ignored), type,
	 * timecode, sequence and chunkId, followed by type-specific fields. For TS and METADATA the
	 * media bytes start right after the header and run to offset + len. With fewer than 4 bytes,
	 * or a stated header longer than the rest, it returns an object with type 0 and no fields set;
	 * a read error returns null.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] bb, int offset, int len)
	{
		SanJoseRepeaterHolder obj = new SanJoseRepeaterHolder();		
		try
		{
			if(len >= 4)
			{
				int bbOffset = 0;
				int headerLen = BufferUtils.byteArrayToInt(bb, offset+bbOffset, 2);
				bbOffset += 2;
				// With len 20 the header may be at most 18 bytes.
				if(headerLen > (len-bbOffset))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 26 + 109)+headerLen+""+len);
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(bb, offset+bbOffset, headerLen);
					DataInputStream in = new DataInputStream(bais);
					bbOffset += headerLen;

					@SuppressWarnings("unused")
					int protocolVersion = in.readByte();
					// readByte is signed, so type bytes above 127 would read negative; all defined
					// types fit.
					obj.repeaterType = in.readByte();
					obj.timecode = in.readLong();
					obj.sequence = in.readLong();
					obj.chunkId = in.readInt();
					
					switch(obj.repeaterType)
					{
						case REPEATER_START:
						{
							obj.streamMode = in.readInt();
							obj.videoCodec = in.readInt();
							obj.audioCodec = in.readInt();
							obj.encUrl = in.readUTF();
							// Read as a signed short, so only lengths 1 to 32767 produce bytes;
							// zero or negative leaves encRepeaterBytes null.
							short encRepeaterLen = in.readShort();
							if (encRepeaterLen > 0)
							{
								obj.encRepeaterBytes = new byte[encRepeaterLen];					
								in.read(obj.encRepeaterBytes);
							}							
							break;
						}
						case REPEATER_TS:
						case REPEATER_METADATA:
						{
							byte type = in.readByte();
							int duration = in.readInt();
							byte codec = in.readByte();
							boolean key = in.readByte() != 0 ? true : false;
							// bbOffset now equals 2 + headerLen, so the holder gets the array
							// range holding everything after the header. A TS header is 29 bytes,
							// so its payload starts at offset + 31.
							obj.holder = new SanJoseTSHolder(type, codec, bb, offset+bbOffset, len-bbOffset,obj.timecode);
							obj.holder.setKey(key);
							obj.holder.setDuration(duration);
							break;
						}
						case REPEATER_SETCODECINFOVIDEO:
						{
							obj.codecInfoVideo = new MediaCodecInfoVideo();
							int codecInfoLen = in.readInt();
							// A stated length larger than the remaining header bytes throws
							// EOFException, which the outer catch turns into a null result.
							if (codecInfoLen > in.available())
								throw new EOFException();
							if (codecInfoLen > 0)
							{
								byte[] tmpbb = new byte[codecInfoLen];
								in.read(tmpbb);
								obj.codecInfoVideo.deserialize(tmpbb, 0, codecInfoLen);
							}							
							
							break;
						}
						case REPEATER_SETCODECINFOAUDIO:
						{
							obj.codecInfoAudio = new MediaCodecInfoAudio();
							int codecInfoLen = in.readInt();
							if (codecInfoLen > in.available())
								throw new EOFException();
							if (codecInfoLen > 0)
							{
								byte[] tmpbb = new byte[codecInfoLen];
								in.read(tmpbb);
								obj.codecInfoAudio.deserialize(tmpbb, 0, codecInfoLen);
							}							
							break;
						}
						case REPEATER_END:
						case REPEATER_RESET:
							break;
						case REPEATER_MSG:
						{
							obj.repeaterMessage = in.readUTF();
							break;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(461 / 99, "") + ex.toString());
			obj = null;
		}
		
		return obj;
	}


	/**
	 * sequence, chunkId and timecode stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder bb = new SanJoseRepeaterHolder();		
		bb.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		bb.setRepeaterMessage(msg);		
		return bb;
	}

	/**
	 * Writes a zero length placeholder first and overwrites it with the byte count minus 2 once
	 * the body is known. The common part is 22 bytes, so END gives a 24-byte header whose prefix
	 * reads 22. bb.type becomes 9 for START, TS, METADATA, both codec-info types and END, while
	 * RESET and MSG keep repeaterType.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized bb = new SanJoseRepeaterHolderSerialized();		
		bb.timecode = timecode;		
		bb.type = repeaterType;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			
			out.writeShort(0);
			out.writeByte(1); // version	
			out.writeByte(repeaterType);
			out.writeLong(timecode);
			out.writeLong(sequence);
			out.writeInt(chunkId);
			
			// RESET has no case here, so it serializes only the common fields, which matches
			// deserialize.
			switch(repeaterType)
			{
				case REPEATER_START:
				{
					bb.type = 9;					
					out.writeInt(streamMode);
					out.writeInt(videoCodec);
					out.writeInt(audioCodec);
					// writeUTF throws for strings over 65535 encoded bytes; the exception is
					// logged and the header fields of the result are not assigned.
					out.writeUTF(encUrl);
					if (encRepeaterBytes != null)
					{
						out.writeShort(encRepeaterBytes.length);
						out.write(encRepeaterBytes);						
					}
					else
						out.writeShort(0);
					
					break;
				}
				case REPEATER_TS:
				case REPEATER_METADATA:
				{
					bb.type = 9;					
					out.writeByte(holder.getType());
					out.writeInt(holder.getDuration());
					out.writeByte(holder.getCodec());
					out.writeByte(holder.isKey() ? 1 : 0);

					// The media bytes are not written into the header. The holder's array range is
					// returned as data, doffset and dlen, to be sent right after the header.
					bb.data = holder.getBlock();
					bb.doffset = holder.getOffset();
					bb.dlen = holder.getLen();
					break;
				}
				case REPEATER_SETCODECINFOVIDEO:
				{
					bb.type = 9;					
					// A null codec info writes length 0, and deserialize still creates an empty
					// codec info object for it.
					if (codecInfoVideo != null)
					{
						int len = codecInfoVideo.getSerializeSize();
						out.writeInt(len);
						byte[] bb2 = new byte[len];
						codecInfoVideo.serialize(bb2, 0);
						out.write(bb2);
					}
					else
						out.writeInt(0);						
					
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					bb.type = 9;					
					if (codecInfoAudio != null)
					{
						int len = codecInfoAudio.getSerializeSize();
						out.writeInt(len);
						byte[] bb2 = new byte[len];
						codecInfoAudio.serialize(bb2, 0);
						out.write(bb2);
					}
					else
						out.writeInt(0);						
					
					break;
				}

				case REPEATER_END:
					bb.type = 9;					
					break;
				case REPEATER_MSG:
				{
					// A null repeaterMessage makes writeUTF throw, leaving the header fields
					// unassigned.
					out.writeUTF(repeaterMessage);
					break;
				}
			}
			
			
			byte[] tmpbb = baos.toByteArray();
			int tmpbblen = tmpbb.length;
			// The prefix excludes its own two bytes.
			BufferUtils.intToByteArray((int)(tmpbblen-2), tmpbb, 0, 2);

			bb.header = tmpbb;
			bb.hoffset = 0;
			bb.hlen = tmpbblen;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(63 * 9, "") + ex.toString());
		}

		return bb;
	}
	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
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

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	
}
