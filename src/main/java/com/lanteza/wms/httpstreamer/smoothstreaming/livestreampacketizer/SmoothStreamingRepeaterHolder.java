/*
 * Represents one repeater item, chosen by repeaterType: a fragment start, a media packet, a
 * fragment header, a PlayReady key or a text message. serialize writes a header block and a
 * separate data block, and deserialize reads both back from one buffer in which the data follows
 * the header directly. The header block holds a two-byte big-endian body length, a version byte,
 * type, repeaterType, four longs (sequence, fragmentId, startTime, endTime), then fields for that
 * kind. Bulk payload, either packet bytes or header bytes, travels as data. Both methods log
 * exceptions: serialize still returns its partly filled result, and deserialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingRepeaterHolder
{
	/**
	 * These values are written as a single byte, so they must stay within 0..255; deserialize
	 * masks the byte with 0xFF.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_PLAYREADYKEY = 6;
	public static final int REPEATER_MSG = 100;

	private static final int VERSION = 1;

	private long sequence = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}

	/**
	 * Media packet items report the packet's own timecode; every other kind falls back to
	 * startTime.
	 */
	public long getTimecode()
	{
		if (mediaPacket != null)
			return mediaPacket.getTimecode();
		return startTime;
	}

	/**
	 * A length of -1 marks null, so null and an empty array (length 0) stay distinct when read
	 * back.
	 */
	private static void writeBytes(DataOutputStream out, byte[] data) throws Exception
	{
		if (data == null)
		{
			out.writeInt(-1);
			return;
		}
		out.writeInt(data.length);
		out.write(data);
	}

	/**
	 * Any negative length yields null, matching the -1 that writeBytes writes for null.
	 */
	private static byte[] readBytes(DataInputStream in) throws Exception
	{
		int len = in.readInt();
		if (len < 0)
			return null;
		byte[] data = new byte[len];
		in.readFully(data);
		return data;
	}

	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized ret = new SmoothStreamingRepeaterHolderSerialized();
		// The timecode is divided by LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT using
		// integer division, which truncates toward zero.
		ret.setTimecode(getTimecode() / LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
		ret.setType(9);
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// A two-byte placeholder for the body length, patched below once the full header size
			// is known.
			out.writeShort(0);
			out.writeByte(VERSION);
			// The type is written as one byte and read back without masking, so only values from
			// -128 to 127 survive the round trip unchanged.
			out.writeByte(type);
			out.writeByte(repeaterType);
			out.writeLong(sequence);
			out.writeLong(fragmentId);
			out.writeLong(startTime);
			out.writeLong(endTime);

			byte[] data = null;
			switch (repeaterType)
			{
				// The packet fields go into the header, and the fragment bytes go into the data
				// block. mediaPacket must be set here; a null packet throws, and the exception is
				// only logged.
				case REPEATER_MEDIAPACKET:
					out.writeByte(mediaPacket.getType());
					out.writeLong(mediaPacket.getTimecode());
					out.writeInt(mediaPacket.getCTTS());
					out.writeInt(mediaPacket.getFrameType());
					data = mediaPacket.getFragmentList().toByteArray();
					break;
				// Audio and video info are each written with a length prefix, or -1 when absent.
				// The header bytes are copied out of the fragment's buffer starting at its offset,
				// so the data array holds only those bytes.
				case REPEATER_HEADER:
					writeBytes(out, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
					writeBytes(out, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
					if (fragmentHeader != null && fragmentHeader.getHeaderData() != null)
					{
						RTPPacketFragment headerData = fragmentHeader.getHeaderData();
						data = new byte[headerData.getLen()];
						System.arraycopy(headerData.getBuffer(), headerData.getOffset(), data, 0, headerData.getLen());
					}
					break;
				// Each of the four key arrays has a length prefix. A null license URL is written
				// as an empty string, and deserialize turns an empty string back into null.
				// writeUTF throws once the encoded string exceeds 65535 bytes.
				case REPEATER_PLAYREADYKEY:
					writeBytes(out, playReadyKeyInfo == null ? null : playReadyKeyInfo.getKeyId());
					writeBytes(out, playReadyKeyInfo == null ? null : playReadyKeyInfo.getSeed());
					writeBytes(out, playReadyKeyInfo == null ? null : playReadyKeyInfo.getContentKey());
					writeBytes(out, playReadyKeyInfo == null ? null : playReadyKeyInfo.getChecksum());
					out.writeUTF(playReadyKeyInfo == null || playReadyKeyInfo.getLicenseURL() == null ? "" : playReadyKeyInfo.getLicenseURL());
					out.writeInt(playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getIvLen());
					out.writeInt(playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getAlgorithmId());
					break;
				// A null message is written as an empty string and reads back as "", not null.
				case REPEATER_MSG:
					out.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
				// REPEATER_START and unknown kinds carry only the common fields. With no extra
				// fields the header is 37 bytes: 2 + 1 + 1 + 1 + 4×8.
				default:
					break;
			}
			out.flush();

			byte[] header = bos.toByteArray();
			// The stored length excludes the two prefix bytes. For a 37-byte start item the body
			// is 35, so the bytes are 0x00 and 0x23. Only 16 bits are kept, so a body above 65535
			// bytes would not fit.
			int headerBodyLen = header.length - 2;
			header[0] = (byte)((headerBodyLen >> 8) & 0xFF);
			header[1] = (byte)(headerBodyLen & 0xFF);
			ret.setHeader(header);
			ret.setHoffset(0);
			ret.setHlen(header.length);
			// When there is no payload, the data fields of the result are left unset.
			if (data != null)
			{
				ret.setData(data);
				ret.setDoffset(0);
				ret.setDlen(data.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: " + e.toString());
		}
		return ret;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		try
		{
			// Rebuilds the big-endian body length. The data block starts right after the header
			// body and runs to the end of len; for example len 100 with body 35 gives dataLen 63.
			int headerBodyLen = ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
			int dataOffset = offset + 2 + headerBodyLen;
			int dataLen = len - 2 - headerBodyLen;

			// The stream is bounded to the header body, so header reads stop there; reading too
			// far raises EOFException, which is caught, and null is returned.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset + 2, headerBodyLen));
			// The version byte is read past and not checked.
			in.readByte();
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.type = in.readByte();
			holder.repeaterType = in.readByte() & 0xFF;
			holder.sequence = in.readLong();
			holder.fragmentId = in.readLong();
			holder.startTime = in.readLong();
			holder.endTime = in.readLong();

			switch (holder.repeaterType)
			{
				case REPEATER_MEDIAPACKET:
				{
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(in.readByte());
					packet.setTimecode(in.readLong());
					packet.setCTTS(in.readInt());
					packet.setFrameType(in.readInt());
					// When dataLen is 0 the packet keeps an empty fragment list. The bytes are
					// copied, so the holder does not share the caller's buffer.
					if (dataLen > 0)
					{
						byte[] data = new byte[dataLen];
						System.arraycopy(buffer, dataOffset, data, 0, dataLen);
						packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, dataLen));
					}
					holder.mediaPacket = packet;
					break;
				}
				case REPEATER_HEADER:
				{
					byte[] audioInfo = readBytes(in);
					if (audioInfo != null)
						holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioInfo, 0, audioInfo.length);
					byte[] videoInfo = readBytes(in);
					if (videoInfo != null)
						holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoInfo, 0, videoInfo.length);
					// A fragment header object is always created, even with no data, although
					// serialize only writes data when the header and its header data are present.
					SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
					if (dataLen > 0)
					{
						byte[] data = new byte[dataLen];
						System.arraycopy(buffer, dataOffset, data, 0, dataLen);
						fragmentHeader.setHeaderData(new RTPPacketFragment(data, 0, dataLen));
					}
					holder.fragmentHeader = fragmentHeader;
					break;
				}
				case REPEATER_PLAYREADYKEY:
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					keyInfo.setKeyId(readBytes(in));
					keyInfo.setSeed(readBytes(in));
					keyInfo.setContentKey(readBytes(in));
					keyInfo.setChecksum(readBytes(in));
					String licenseURL = in.readUTF();
					// An empty license URL becomes null again, undoing the mapping applied in
					// serialize.
					keyInfo.setLicenseURL(licenseURL.length() == 0 ? null : licenseURL);
					keyInfo.setIvLen(in.readInt());
					keyInfo.setAlgorithmId(in.readInt());
					holder.playReadyKeyInfo = keyInfo;
					break;
				}
				case REPEATER_MSG:
					holder.repeaterMessage = in.readUTF();
					break;
				default:
					break;
			}
			return holder;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
		}
		// Reached on any read failure, including a buffer shorter than the header claims.
		return null;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
