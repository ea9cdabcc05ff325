/*
 * Holds one recorded chunk of a stream and turns it to and from a versioned binary record. The
 * chunk carries timing values, optional audio and video codec info, encryption entries and raw AV
 * bytes. serialize writes the fixed timing fields and then four length-prefixed blocks, and
 * deserialize reads them back in that same order, so the two must always change together. deepCopy
 * builds fresh nested objects and a fresh byte array. equals and hashCode cover every field,
 * bitrate included. Setters store the references they are given.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;
	
	/**
	 * All four start fields default to -1 until set, and serialize writes that -1 as is for any
	 * start never set.
	 */
	private long dvrStart = -1;					// playable dvr start
	private long realStart = -1;					// real start
	private long packetStart = -1;				// packet timecode
	private long packetStart90 = -1;				// packet timecode in 90khz
	private int duration = 0;
	/**
	 * Not written by serialize, so a chunk filled by deserialize keeps its earlier bitrate (0 for
	 * a new chunk), though equals and hashCode still compare it.
	 */
	private int bitrate = 0;						// chunk bitrate
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private byte[] bytes = null;					// content bytes (AV)
	/**
	 * Starts as an empty holder rather than null, but setEncrypts can replace it with null;
	 * serialize, equals and hashCode all handle that null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	public DvrChunk()
	{}

	public long getDvrStart()
	{
		return dvrStart;
	}
	
	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}
	
	public long getRealStart()
	{
		return realStart;
	}
	
	public void setRealStart(long realStart)
	{
		this.realStart = realStart;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public long getPacketStart()
	{
		return packetStart;
	}
	
	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}
	
	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
	{
		this.encryptionHolder = encryptionHolder;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * Writes version byte 1, then dvrStart, duration, realStart, packetStart and packetStart90,
	 * then four blocks, each an int length followed by its bytes: audio info, video info,
	 * encryption info and AV bytes. A missing block is written as length 0, so a chunk holding
	 * only defaults takes 1+8+4+8+8+8 = 37 bytes plus 16 bytes of lengths, 53 in all. Any
	 * exception is logged and swallowed, and whatever was written before it stays in the stream.
	 */
	public void serialize(DataOutputStream out, boolean isDrmMode)
	{
		try
		{
			out.writeByte(1);
			out.writeLong(dvrStart);
			out.writeInt(duration);
			out.writeLong(realStart);
			out.writeLong(packetStart);
			out.writeLong(packetStart90);
			
			// serialize audio/video containers
			byte audioBuffer[] = null;
			if (mediaInfoAudio != null)
				audioBuffer = mediaInfoAudio.serialize();
			// A codec info whose serialize returns null is written the same way as a missing one,
			// as length 0.
			if (audioBuffer != null)
			{
				out.writeInt(audioBuffer.length);
				out.write(audioBuffer);
			}
			else 
			{
				out.writeInt(0);
			}

			byte videoBuffer[] = null;
			if (mediaInfoVideo != null)
				videoBuffer = mediaInfoVideo.serialize();

			if (videoBuffer != null)
			{
				out.writeInt(videoBuffer.length);
				out.write(videoBuffer);
			}
			else
			{
				out.writeInt(0);
			}
			
			// write DRM info
			byte[] encBuffer = null;
			// Encryption data is written only in DRM mode; otherwise this block is length 0 even
			// when the holder has entries.
			if (isDrmMode && encryptionHolder != null)
			{
				encBuffer = encryptionHolder.serialize();
			}
			// A holder that serializes to zero bytes is also written as length 0.
			if (encBuffer != null && encBuffer.length > 0)
			{
				out.writeInt(encBuffer.length);
				out.write(encBuffer);
			}
			else
			{
				out.writeInt(0);
			}
			
			if (encBuffer != null)
			{
				encBuffer = null;
			}
			
			// write AV
			if (bytes != null)
			{
				out.writeInt(bytes.length);
				out.write(bytes);
			}
			else
			{
				out.writeInt(0);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1596 / 251) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Gathers the record in memory through the stream overload; since that overload swallows
	 * errors, a failure gives a shortened array rather than an exception.
	 */
	public byte[] serialize(boolean isDrmMode)
	{
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		DataOutputStream dis = new DataOutputStream(bis);
		serialize(dis, isDrmMode);
		return bis.toByteArray();
	}
	
	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads the fields in the order serialize writes them, and ByteBuffer's default big-endian
	 * order matches DataOutputStream. A block whose length is 0 or less is skipped and leaves its
	 * field as it was, so reusing a chunk can keep older codec info, encryption or bytes. Errors,
	 * such as a buffer shorter than its length fields claim, are logged with the buffer's capacity
	 * and position, and fields read before the error stay set.
	 */
	public void deserialize(ByteBuffer bi)
	{
		try
		{
			// The version value is read only to move past it and is not checked.
			bi.get(); // version
			dvrStart = bi.getLong();
			duration = bi.getInt();
			realStart = bi.getLong();
			packetStart = bi.getLong();
			packetStart90 = bi.getLong();
			
			int audioBufferSize = bi.getInt();
			if (audioBufferSize > 0)
			{
				byte[] buffer = new byte [audioBufferSize];
				bi.get(buffer, 0, audioBufferSize);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(buffer, 0, buffer.length);
			}
			
			int videoBufferSize = bi.getInt();
			if (videoBufferSize > 0)
			{
				byte[] buffer = new byte [videoBufferSize];
				bi.get(buffer, 0, videoBufferSize);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(buffer, 0, buffer.length);
			}
			
			// read DRM info
			int encBufferSize = bi.getInt();
			if (encBufferSize > 0)
			{
				byte[] buffer = new byte [encBufferSize];
				bi.get(buffer, 0, encBufferSize);
				
				// A new holder replaces the old one, so earlier entries are dropped.
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(buffer);
			}
			
			// read AV
			int bufferSize = bi.getInt();
			if (bufferSize > 0)
			{
				byte[] buffer = new byte [bufferSize];
				bi.get(buffer, 0, bufferSize);
				bytes = buffer;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 3 + 48) + bi.capacity() + "" + bi.position() + Base64.insert("", 951 / 214) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every field of chunk into this one, giving the codec infos and the byte array new
	 * instances and cloning each encryption entry. When a source field is null the target keeps
	 * its own value, so the result equals the source only when this chunk starts blank. A null
	 * chunk changes nothing.
	 */
	public void deepCopy(DvrChunk chunk)
	{
		if (chunk == null)
		{
			return;
		}
		
		dvrStart = chunk.dvrStart;
		realStart = chunk.realStart;
		packetStart = chunk.packetStart;
		packetStart90 = chunk.packetStart90;
		
		duration = chunk.duration;
		bitrate = chunk.bitrate;

		if (chunk.mediaInfoVideo != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		
		if (chunk.mediaInfoAudio != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder holder = chunk.getEncryptionHolder();
		// A non-null holder always gives a new holder here, even when its entry list is empty.
		if (holder != null)
		{
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encs = holder.getEncrypts();
			if (!CollectionUtils.isEmpty(encs) )
			{
				for (IDvrEncryptionInfo idvr : encs)
				{
					try {
						// An entry whose clone fails is left out of the copy; only its stack trace
						// is printed.
						encryptionHolder.addEncryption((IDvrEncryptionInfo) idvr.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (chunk.bytes != null)
		{
			bytes = new byte [chunk.bytes.length];
			System.arraycopy(chunk.bytes, 0, bytes, 0, bytes.length);
		}
	}
	
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null || !(obj instanceof DvrChunk))
		{
			return false;
		}

		final DvrChunk chunk = (DvrChunk) obj;

		// Byte arrays are compared by content, nested objects through their own equals, and two
		// nulls count as equal.
		final boolean result = dvrStart == chunk.dvrStart 
				&& duration == chunk.duration 
				&& packetStart == chunk.packetStart
				&& packetStart90 == chunk.packetStart90 
				&& realStart == chunk.realStart
				&& bitrate == chunk.bitrate 
				&& (mediaInfoAudio == null ? chunk.mediaInfoAudio == null : mediaInfoAudio.equals(chunk.mediaInfoAudio))
				&& (mediaInfoVideo == null ? chunk.mediaInfoVideo == null : mediaInfoVideo.equals(chunk.mediaInfoVideo))
				&& (encryptionHolder == null ? chunk.encryptionHolder == null : encryptionHolder.equals(chunk.encryptionHolder))
				&& Arrays.equals(bytes, chunk.bytes);
		return result;
	}
	
	@Override
	public int hashCode()
	{
		// Mixes the same fields that equals compares, so equal chunks give equal hashes; each long
		// is added before the int cast, which keeps the low 32 bits of the sum.
		final int prime = 31;
		int result = 1;
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + realStart);
		result = prime * result + bitrate;
		result = prime * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(bytes);
		return result;
	}

	@Override
	public String toString() {
		// The AV data shows up only as its length, which is 0 when there are no bytes.
		return String.format(
				FileChunk.copyValueOf(-40 - 53, ""),
				dvrStart, duration, packetStart, packetStart90, realStart, bitrate, bytes == null ? 0 : bytes.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder);
	}
	
}
