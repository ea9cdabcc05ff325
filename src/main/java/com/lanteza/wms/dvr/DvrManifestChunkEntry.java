/*
 * Holds one media chunk record of a DVR manifest (type, index, start and stop times, an optional
 * artifact and optional encryption data) and produces either a binary record or a text line from
 * it. serialize writes its fields in a fixed order, and DvrManifestEntryFactory.deserialize reads
 * that order back for types 8, 9 and 18, so the two must change together. The text line is the
 * base class's common prefix, then the stop time, the artifact part, the encryption part and a
 * closing string.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact;
	/**
	 * Optional; null means no encryption data, and both the binary and the text output treat null
	 * as absent.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long start, long stop, DvrChunkArtifact artifact)
	{
		this(type, index, start, stop, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long start, long stop, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, start, stop);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		try
		{
			// Leading byte is always 1; the factory reads it and discards it without checking its
			// value.
			os.writeByte(1);
			os.writeInt(this.type);
			os.writeInt(this.index);
			os.writeLong(this.start);
			os.writeLong(this.stop);

			if (this.artifact != null)
			{
				// writeBytes writes one byte per char and drops each char's high byte, so the char
				// count written first matches the byte count that follows.
				os.writeInt(this.artifact.container.length());
				os.writeBytes(this.artifact.container);
				os.writeInt(this.artifact.artifact.length());
				os.writeBytes(this.artifact.artifact);
				os.writeInt(this.artifact.size);
			}
			else
			{
				// With no artifact, three zero ints keep the layout the reader expects: container
				// length 0, artifact length 0 and size 0, which makes the reader leave the
				// artifact null.
				os.writeInt(0);
				os.writeInt(0);
				os.writeInt(0);
			}

			// Encryption data is written as an int length plus its bytes; a length of 0 makes the
			// reader leave the holder null.
			if (this.encryptions != null)
			{
				byte[] encBytes = this.encryptions.serialize();
				os.writeInt(encBytes.length);
				os.write(encBytes);
			}
			else
				os.writeInt(0);

		}
		catch (Exception e)
		{
			// Write errors are logged and swallowed, so the caller gets no exception and keeps
			// whatever bytes were written before the failure.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(53 * 49, "") + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public String getManifestRepresentation()
	{
		String ret = getCommonInitialTextRepString()
				+ String.format(FileChunk.copyValueOf(103 + 29, ""), FileChunk.copyValueOf(180 / 54, ""), stop)
				+ getArtifactsTextRepresentation()
				+ getEncryptionsTextRepresentation()
				+ FileChunk.copyValueOf(49 * 23, "");
		return ret;
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encryptText = "";
		// A null or empty holder gives an empty string; otherwise the holder's serialized bytes
		// are Base64 encoded into the line.
		if (this.encryptions != null && !this.encryptions.isEmpty())
		{
			byte[] encBytes = this.encryptions.serialize();
			encryptText = String.format(Base64.insert("", 506 / 110), Base64.insert("", 1209 / 242),
					Base64.encodeBytes(encBytes));
		}
		return encryptText;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactText = "";
		if (this.artifact != null)
		{
			// Formats the artifact's size and its artifact name into the text, or leaves an empty
			// string when there is no artifact.
			artifactText = String.format(Base64.insert("", 56 - -25),
					FileChunk.copyValueOf(125 - 78, ""), artifact.size, Base64.insert("", 51 * 17), artifact.artifact);
		}
		return artifactText;
	}

	@Override
	public String toString()
	{
		// The last value is the duration, stop minus start; for example start 10000 and stop 12000
		// pass 2000 ms to formatMilliseconds.
		String ret = String.format(Base64.insert("", 9 * 59),
				FileChunk.copyValueOf(-45 - 6, ""), this.type,
				this.index,
				DebugUtils.formatMilliseconds(this.start),
				DebugUtils.formatMilliseconds(this.stop),
				DebugUtils.formatMilliseconds(this.stop - this.start));
		return ret;
	}
}
