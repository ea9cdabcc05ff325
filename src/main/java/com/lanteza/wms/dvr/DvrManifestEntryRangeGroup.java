/*
 * Collects DvrManifestEntryRange objects and reports whether a given type and index falls inside
 * any of them. The binary form is a leading byte, the range count, then each range as an int
 * length followed by that range's own serialized bytes. readFrom reverses this by passing each
 * slice to DvrManifestEntryRange.deserialize. The public ranges list is the shared state that
 * addRange, readFrom and the queries all work on.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private final static Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	/**
	 * Public and mutable; it keeps ranges in the order they were added or read and allows
	 * duplicates.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public DvrManifestEntryRangeGroup()
	{
	}

	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	public boolean isInRange(int type, int index)
	{
		// Linear scan that returns true at the first range matching both type and index; an empty
		// list gives false.
		for (DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == type && range.isInRange(index))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty()
	{
		// The group counts as empty when the list is empty or when every range in it reports
		// empty.
		if (ranges.isEmpty())
		{
			return true;
		}
		for (DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
			{
				return false;
			}
		}

		return true;
	}

	private final void writeTo(DataOutputStream os)
	{
		try
		{
			os.writeByte(1);
			// The count goes first so readFrom knows how many length-prefixed ranges follow; for
			// example, two ranges give 1 + 4 + 2 × (4 + 13) = 39 bytes.
			os.writeInt(this.ranges.size());

			for (DvrManifestEntryRange range : this.ranges)
			{
				byte[] rangeArray = range.serialize();
				os.writeInt(rangeArray.length);
				os.write(rangeArray);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-32 - -4, "") + e.toString());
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
			int rangeSize = bb.getInt();

			if (rangeSize > 0)
			{
				for (int i = 0; i < rangeSize; i++)
				{
					int arraylength = bb.getInt();
					// A zero length is skipped without adding a range, so the list can end up
					// shorter than the count read.
					if (arraylength > 0)
					{
						byte[] rangeArray = new byte[arraylength];
						bb.get(rangeArray, 0, arraylength);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(rangeArray);
						// Ranges are appended to the existing list, so deserializing into a
						// non-empty group keeps its earlier ranges.
						this.ranges.add(range);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -59 + 68) + bb.capacity() + "" + bb.position() + Base64.insert("", 69 + 26) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String rangeTxt = "";

		for (DvrManifestEntryRange range : this.ranges)
		{
			// Adds one formatted piece per range with its type, start and end index, in list
			// order.
			rangeTxt += String.format(Base64.insert("", 78 + 71), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		rangeTxt += "";

		return String.format(FileChunk.copyValueOf(9 - -6, ""), rangeTxt);
	}
}
