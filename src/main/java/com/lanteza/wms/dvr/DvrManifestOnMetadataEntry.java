/*
 * Represents a metadata event in a DVR manifest, carrying an optional chunk artifact and a raw
 * data payload. The base constructor receives a zero first argument and the given time twice. The
 * entry can write itself as a binary record through serialize, or as one text line through
 * getManifestRepresentation. The binary layout has a fixed order: version byte, type, index,
 * start, artifact fields, then length-prefixed data. A reader must consume the fields in exactly
 * that order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int duration, long time, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, duration, time, time);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1); // version
			out.writeInt(this.type); // type:int
			out.writeInt(this.index); // index:int
			out.writeLong(this.start);
			// A missing artifact still writes three zero ints in place of container length,
			// artifact length and size, so the record keeps the same field count.
			if (this.artifact != null)
			{
				// Each string is written as an int char count followed by writeBytes, which emits
				// only the low byte of each char, so the count equals the bytes written.
				out.writeInt(this.artifact.container.length());
				out.writeBytes(this.artifact.container);
				out.writeInt(this.artifact.artifact.length());
				out.writeBytes(this.artifact.artifact);
				out.writeInt(this.artifact.size);
			}
			else
			{
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
			// Null data and an empty array both serialize as a single zero length, so a reader
			// cannot tell them apart.
			if (this.data != null && this.data.length > 0)
			{
				out.writeInt(this.data.length);
				out.write(this.data);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Write failures are logged and printed, not rethrown, so the caller gets no exception
			// and the stream may hold a partial record.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 96 + 51) + e.toString());
			e.printStackTrace();
		}
	}

	public String getManifestRepresentation()
	{
		String text = String.format(FileChunk.copyValueOf(27 - -37, ""), FileChunk.copyValueOf(1075 / 167, ""), this.stop);
		String artifactsText = this.getArtifactsTextRepresentation();
		String dataText = String.format(Base64.insert("", 40 + 45), Base64.insert("", 242 / 61), encodeBytes(this.data));
		// The text line is the base class's common prefix, then the formatted stop time, the
		// artifact text, the encoded data and a closing fragment, in that order.
		String ret = this.getCommonInitialTextRepString() + text + artifactsText + dataText + FileChunk.copyValueOf(-12 - -24, "");
		return ret;
	}

	protected String getArtifactsTextRepresentation()
	{
		String ret = "";
		// With no artifact this section is an empty string, so the line simply omits it.
		if (this.artifact != null)
			ret = String.format(Base64.insert("", 239 / 75), FileChunk.copyValueOf(24 - -33, ""), this.artifact.size, Base64.insert("", -13 - -57), this.artifact.artifact);
		return ret;
	}

	public String toString()
	{
		return String.format(Base64.insert("", 123 - 107), Base64.insert("", 690 / 133), this.type, this.index, DebugUtils.formatMilliseconds(this.start), this.artifact, this.data != null ? this.data.length : 0);
	}

}
