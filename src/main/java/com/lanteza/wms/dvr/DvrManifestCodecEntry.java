/*
 * Records the audio and video codec settings in effect from a given time in a DVR manifest, always
 * with type 999 and stop equal to start. serialize writes a binary record that
 * DvrManifestEntryFactory reads back in its type 999 branch, video first and then audio, even
 * though the constructor takes audio first. The text line puts the Base64 encoded codec data after
 * the base class's common prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long start, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Type 999 marks a codec record, and stop is set to start, so getDuration returns 0.
		super(999, index, start, start);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return this.videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return this.audioCodec;
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		try
		{
			os.writeByte(1);
			os.writeInt(this.type);
			os.writeInt(this.index);
			// Unlike chunk entries, no stop value is written; for this type the reader takes only
			// index and start.
			os.writeLong(this.start);

			// Each codec is written as its serialized size followed by its bytes; a missing codec
			// is written as size 0, so the reader leaves it null.
			if (this.videoCodec == null)
				os.writeInt(0);
			else
			{
				int length = this.videoCodec.getSerializeSize();
				byte[] videoBytes = new byte[length];
				this.videoCodec.serialize(videoBytes, 0);
				os.writeInt(length);
				os.write(videoBytes);
			}

			if (this.audioCodec == null)
				os.writeInt(0);
			else
			{
				int length = this.audioCodec.getSerializeSize();
				byte[] audioBytes = new byte[length];
				this.audioCodec.serialize(audioBytes, 0);
				os.writeInt(length);
				os.write(audioBytes);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(116 + 40, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String ret = String.format(FileChunk.copyValueOf(-19 - -18, ""),
				FileChunk.copyValueOf(-35 - 31, ""), encodeBytes(this.audioCodec == null ? null : this.audioCodec.serialize()),
				Base64.insert("", 26 - -33), encodeBytes(this.videoCodec == null ? null : this.videoCodec.serialize()));

		ret = getCommonInitialTextRepString() + ret + Base64.insert("", 805 / 175);
		return ret;
	}

	@Override
	public String toString()
	{
		String ret = String.format(FileChunk.copyValueOf(986 / 189, ""),
				FileChunk.copyValueOf(25 * 9, ""), this.type,
				this.index,
				DebugUtils.formatMilliseconds(this.start),
				DebugUtils.formatMilliseconds(this.stop),
				this.videoCodec,
				this.audioCodec);
		return ret;
	}
}
