/*
 * Rebuilds DVR manifest entries from the binary records that the entry classes write. Each record
 * starts with one byte, which is skipped, and a type int that selects the layout: 0 for metadata,
 * 8, 9 and 18 for media chunks, 998 for a time map and 999 for codecs; any other type gives null.
 * Each variable-length field is an int length followed by that many bytes, and a length of zero or
 * less means the field is absent. Any read error is logged and yields null, so callers must check
 * the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] byteArray)
	{
		// Reading starts at the first byte of the array.
		return deserialize(ByteBuffer.wrap(byteArray));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		try
		{
			DvrChunkArtifact artifact = null;
			MediaCodecInfoAudio audioCodec = null;
			MediaCodecInfoVideo videoCodec = null;

			// The leading byte is discarded unchecked; the writers always put 1 here.
			bb.get();
			int type = bb.getInt();

			int index;
			long start;
			long stop;

			switch (type)
			{
				// onMetaData
				case 0:
				{
					// Metadata records carry no stop field, and the artifact fields follow start
					// directly.
					index = bb.getInt();
					start = bb.getLong();
					int containerLength = bb.getInt();
					String container = null;
					if (containerLength > 0)
					{
						byte[] containerBytes = new byte[containerLength];
						bb.get(containerBytes, 0, containerLength);
						container = new String(containerBytes);
					}

					int artifactLength = bb.getInt();
					String artifactStr = null;
					if (artifactLength > 0)
					{
						byte[] artifactBytes = new byte[artifactLength];
						bb.get(artifactBytes, 0, artifactLength);
						artifactStr = new String(artifactBytes);
					}
					int size = bb.getInt();
					artifact = null;
					// An artifact is built only when both strings are present; if either length
					// was 0, the size just read is dropped.
					if (container != null && artifactStr != null)
						artifact = new DvrChunkArtifact(container, artifactStr, size);

					// Metadata bytes are passed on without parsing, or as null when the length is
					// 0.
					int metaDataLength = bb.getInt();
					byte[] metadataBytes = null;
					if (metaDataLength > 0)
					{
						metadataBytes = new byte[metaDataLength];
						bb.get(metadataBytes, 0, metaDataLength);
					}
					return new DvrManifestOnMetadataEntry(index, start, artifact, metadataBytes);
				}
				// media chunks
				case 8:
				// These three types share the layout of DvrManifestChunkEntry.serialize: index,
				// start, stop, container, artifact, size, then the encryption bytes.
				case 9:
				case 18:
				{
					index = bb.getInt();
					start = bb.getLong();
					stop = bb.getLong();
					int containerLength = bb.getInt();
					String container = null;
					if (containerLength > 0)
					{
						byte[] containerBytes = new byte[containerLength];
						bb.get(containerBytes, 0, containerLength);
						container = new String(containerBytes);
					}

					int artifactLength = bb.getInt();
					String artifactStr = null;
					if (artifactLength > 0)
					{
						byte[] artifactBytes = new byte[artifactLength];
						bb.get(artifactBytes, 0, artifactLength);
						artifactStr = new String(artifactBytes);
					}
					int size = bb.getInt();
					artifact = null;
					if (container != null && artifactStr != null)
						artifact = new DvrChunkArtifact(container, artifactStr, size);

					DvrEncryptionInfoHolder encHolder = null;
					// A length of 0 leaves the holder null, the same as a chunk entry written
					// without encryptions.
					int encLength = bb.getInt();
					if (encLength > 0)
					{
						byte[] encBytes = new byte[encLength];
						bb.get(encBytes, 0, encLength);
						encHolder = new DvrEncryptionInfoHolder();
						encHolder.deserialize(encBytes);
					}

					// The type read from the record is kept, so 8, 9 and 18 each come back with
					// their own type.
					return new DvrManifestChunkEntry(type, index, start, stop, artifact, encHolder);
				}
				// time map
				case 998:
				{
					index = bb.getInt();
					start = bb.getLong();

					int length = bb.getInt();
					TimeMapRecord timeMapRecord = null;
					if (length > 0)
					{
						byte[] tmBytes = new byte[length];
						bb.get(tmBytes, 0, length);

						timeMapRecord = new TimeMapRecord();
						// The time map record parses its own bytes; a length of 0 passes a null
						// record to the entry.
						timeMapRecord.deserialize(tmBytes, 0, length);
					}

					return new DvrManifestTimeMapEntry(index, start, timeMapRecord);
				}
				case 999:
					// Only type 999 leaves the switch, and it falls through to the codec reading
					// below; every other case returns from inside the switch.
					break;
				default:
					return null;
			}

			// codecs
			index = bb.getInt();
			start = bb.getLong();

			// Video is read before audio, matching the write order in
			// DvrManifestCodecEntry.serialize.
			int videoLength = bb.getInt();
			if (videoLength > 0)
			{
				byte[] videoBytes = new byte[videoLength];
				bb.get(videoBytes, 0, videoLength);
				videoCodec = new MediaCodecInfoVideo();
				videoCodec.deserialize(videoBytes, 0, videoLength);
			}

			int audioLength = bb.getInt();
			if (audioLength > 0)
			{
				byte[] audioBytes = new byte[audioLength];
				bb.get(audioBytes, 0, audioLength);
				audioCodec = new MediaCodecInfoAudio();
				audioCodec.deserialize(audioBytes, 0, audioLength);
			}

			return new DvrManifestCodecEntry(index, start, audioCodec, videoCodec);
		}
		catch (Exception e)
		{
			// Errors such as a BufferUnderflowException on a truncated record end here, and
			// control reaches the final return null.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(27 * 5, "") + e.toString());
			e.printStackTrace();
		}

		return null;
	}

}
