/*
 * Describes a span of entry indexes for one record type, backed by an IndexRange. It converts to
 * and from a fixed binary record: a leading byte, the type, then the start and end index as ints,
 * which is 13 bytes. DvrManifestEntryRangeGroup stores lists of these and rebuilds them by calling
 * the no-argument constructor and then deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private final static Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;

	/**
	 * Stays -1 until a constructor or deserialize sets it.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange() // used only for deserializer; only internal use
	{
	}

	DvrManifestEntryRange(int recType)
	{
		// Both indexes are -1 here.
		this(recType, -1, -1);
	}

	DvrManifestEntryRange(int recType, int startIndex, int endIndex)
	{
		this.type = recType;

		// An end before the start is raised to the start; for example (5, 3) becomes the range 5
		// to 5.
		if (endIndex < startIndex)
			endIndex = startIndex;
		range = new IndexRange(startIndex, endIndex);
	}

	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}

	private final void writeTo(DataOutputStream os)
	{
		try
		{
			// Leading byte 1, which readFrom skips.
			os.writeByte(1);
			os.writeInt(this.type);
			os.writeInt(this.range.getStartIndex());
			os.writeInt(this.range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 57 * 19) + e.toString());
			e.printStackTrace();
		}

	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public void deserialize(byte[] byteArray)
	{
		readFrom(ByteBuffer.wrap(byteArray));
	}

	private final void readFrom(ByteBuffer bb)
	{
		try
		{
			bb.get();
			this.type = bb.getInt();
			int startIndex = bb.getInt();
			int endIndex = bb.getInt();
			// Stored indexes are used exactly as read; the constructor's end-before-start
			// adjustment is not applied here.
			this.range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			// If reading fails partway, type may already hold the new value while range keeps its
			// earlier one; the buffer's capacity and position are logged.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1099 / 244) + bb.capacity() + "" + bb.position() + FileChunk.copyValueOf(115 - 45, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(834 / 217, ""),
				Base64.insert("", 7 - -61),
				this.type,
				this.range.getStartIndex(),
				this.range.getEndIndex());
	}
}
