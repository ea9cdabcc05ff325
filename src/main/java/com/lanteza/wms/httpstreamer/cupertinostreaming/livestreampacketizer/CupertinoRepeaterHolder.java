/*
 * One message in a repeater stream of Cupertino chunk events, with a binary form for sending or
 * storing it. Each message has a type, a sequence number, a chunk id and a timecode, plus fields
 * that depend on the type. Chunk starts carry stream mode, codecs and encryption data, and TS
 * holder messages carry one packet's slice. Codec messages carry serialized codec info, and
 * message types carry text. serialize writes a common header and then the fields for the type
 * through DataOutputStream, and deserialize reads them back in the same order, so both switches
 * must change together. Either side logs the error and returns null on failure.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CupertinoRepeaterHolder
{
	/**
	 * Type codes, written as the first int of the serialized form. The audio variants 11 and 13
	 * use the same layouts as 1 and 3.
	 */
	public static final int TYPE_STARTCHUNK = 1;
	public static final int TYPE_ENDCHUNK = 2;
	public static final int TYPE_TSHOLDER = 3;
	public static final int TYPE_RESET = 4;
	public static final int TYPE_CODECINFOVIDEO = 5;
	public static final int TYPE_CODECINFOAUDIO = 6;
	public static final int TYPE_STARTCHUNKAUDIO = 11;
	public static final int TYPE_TSHOLDERAUDIO = 13;
	public static final int TYPE_MESSAGE = 100;

	/**
	 * Holders built from only a sequence start as TYPE_RESET. Like TYPE_ENDCHUNK, that type
	 * serializes to the common header alone.
	 */
	private int repeaterType = TYPE_RESET;
	private long sequence = 0;
	private int chunkId = -1;
	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private String encUrl = null;
	private long timecode = 0;
	private byte[] encRepeaterBytes = null;
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.repeaterType = TYPE_STARTCHUNK;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.repeaterType = TYPE_ENDCHUNK;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.repeaterType = TYPE_TSHOLDER;
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		if (holder != null)
			this.timecode = holder.getTimecode();
	}

	/**
	 * The encoding is the 24-byte common header (int type, long sequence, int chunk id, long
	 * timecode) followed by the type's fields.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(repeaterType);
			out.writeLong(sequence);
			out.writeInt(chunkId);
			out.writeLong(timecode);
			switch (repeaterType)
			{
				case TYPE_STARTCHUNK:
				case TYPE_STARTCHUNKAUDIO:
					out.writeInt(streamMode);
					out.writeInt(videoCodec);
					out.writeInt(audioCodec);
					// writeUTF cannot take null, so a missing value is written as empty and reads
					// back as "", not null.
					out.writeUTF(encUrl == null ? "" : encUrl);
					// Null bytes are written as length -1, so deserialize can restore null as
					// distinct from an empty array.
					writeBytes(out, encRepeaterBytes, 0, encRepeaterBytes == null ? 0 : encRepeaterBytes.length);
					break;
				case TYPE_TSHOLDER:
				case TYPE_TSHOLDERAUDIO:
					out.writeInt(holder.getType());
					out.writeInt(holder.getCodec());
					out.writeBoolean(holder.isKey());
					out.writeInt(holder.getDataLen());
					out.writeLong(holder.getTimecode90());
					// Only the holder's offset..len slice of its block is written. It comes back
					// as a new array starting at 0.
					writeBytes(out, holder.getBlock(), holder.getOffset(), holder.getLen());
					break;
				case TYPE_CODECINFOVIDEO:
					// The length written is getSerializeSize, which must match the length of the
					// array that serialize returns.
					writeBytes(out, codecInfoVideo == null ? null : codecInfoVideo.serialize(), 0, codecInfoVideo == null ? 0 : codecInfoVideo.getSerializeSize());
					break;
				case TYPE_CODECINFOAUDIO:
					writeBytes(out, codecInfoAudio == null ? null : codecInfoAudio.serialize(), 0, codecInfoAudio == null ? 0 : codecInfoAudio.getSerializeSize());
					break;
				case TYPE_MESSAGE:
					out.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
				default:
					break;
			}
			out.flush();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
		}
		return null;
	}

	private static void writeBytes(DataOutputStream out, byte[] data, int offset, int len) throws Exception
	{
		if (data == null)
		{
			// -1 marks null, and readBytes turns any negative length back into null.
			out.writeInt(-1);
			return;
		}
		out.writeInt(len);
		out.write(data, offset, len);
	}

	private static byte[] readBytes(DataInputStream in) throws Exception
	{
		int len = in.readInt();
		if (len < 0)
			return null;
		byte[] data = new byte[len];
		// readFully throws when the buffer ends early, and deserialize turns that into a null
		// result.
		in.readFully(data);
		return data;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		try
		{
			// Only buffer[offset, offset+len) is read.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			int type = in.readInt();
			// The sequence is read inside the constructor call, right after the type, which keeps
			// the header order.
			CupertinoRepeaterHolder ret = new CupertinoRepeaterHolder(in.readLong());
			ret.repeaterType = type;
			ret.chunkId = in.readInt();
			ret.timecode = in.readLong();
			switch (type)
			{
				case TYPE_STARTCHUNK:
				case TYPE_STARTCHUNKAUDIO:
					ret.streamMode = in.readInt();
					ret.videoCodec = in.readInt();
					ret.audioCodec = in.readInt();
					ret.encUrl = in.readUTF();
					ret.encRepeaterBytes = readBytes(in);
					break;
				case TYPE_TSHOLDER:
				case TYPE_TSHOLDERAUDIO:
				{
					int holderType = in.readInt();
					int codec = in.readInt();
					boolean key = in.readBoolean();
					int dataLen = in.readInt();
					long timecode90 = in.readLong();
					byte[] block = readBytes(in);
					// The TS holder is rebuilt around the whole read block at offset 0, using the
					// header timecode. The key flag and data length are restored right after.
					ret.holder = new CupertinoTSHolder(holderType, codec, block, 0, block == null ? 0 : block.length, ret.timecode, timecode90);
					ret.holder.setKey(key);
					ret.holder.setDataLen(dataLen);
					break;
				}
				case TYPE_CODECINFOVIDEO:
				{
					byte[] data = readBytes(in);
					if (data != null)
					{
						ret.codecInfoVideo = new MediaCodecInfoVideo();
						ret.codecInfoVideo.deserialize(data, 0, data.length);
					}
					break;
				}
				case TYPE_CODECINFOAUDIO:
				{
					byte[] data = readBytes(in);
					if (data != null)
					{
						ret.codecInfoAudio = new MediaCodecInfoAudio();
						ret.codecInfoAudio.deserialize(data, 0, data.length);
					}
					break;
				}
				case TYPE_MESSAGE:
					ret.repeaterMessage = in.readUTF();
					break;
				// Other types carry nothing past the header.
				default:
					break;
			}
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * The type decides which fields serialize writes. For example, setting TYPE_CODECINFOVIDEO and
	 * calling setCodecInfoVideo produces a codec info message.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

}
