/*
 * Holds a time-mapping record in a DVR manifest, linking the record's dvrTime to its
 * packetTimecode, packetTimecode90 and utcTimecode values. The base constructor receives 998 as
 * its first argument and the given time twice. serialize writes the same header as the other entry
 * types, then the record as a length-prefixed block. getManifestRepresentation renders the same
 * values as text.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;

	public DvrManifestTimeMapEntry(int duration, long time, TimeMapRecord timeMapRecord)
	{
		super(998, duration, time, time);
		this.timeMapRecord = timeMapRecord;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}

	public String getManifestRepresentation()
	{
		// Reads timeMapRecord fields directly, so this method requires a non-null record, whereas
		// serialize writes a zero length for null.
		String timeText = String.format(Base64.insert("", 470 / 72), Base64.insert("", 262 / 43), timeMapRecord.dvrTime, Base64.insert("", 57 * 43),
				timeMapRecord.packetTimecode, FileChunk.copyValueOf(312 / 48, ""), timeMapRecord.packetTimecode90, FileChunk.copyValueOf(-5 - -46, ""),
				timeMapRecord.utcTimecode);
		String nameText = "";
		// The name section is appended only when the record's name is non-empty.
		if (!StringUtils.isEmpty(this.timeMapRecord.name))
		{
			nameText = String.format(Base64.insert("", 1280 / 249), FileChunk.copyValueOf(-13 - -58, ""), timeMapRecord.name);
		}
		return this.getCommonInitialTextRepString() + timeText + nameText + FileChunk.copyValueOf(63 - -46, "");
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1); // version
			out.writeInt(this.type); // type:int
			out.writeInt(this.index); // index:int
			out.writeLong(this.start);
			// A null record writes just a zero length, so a reader can skip the block without
			// knowing its layout.
			if (this.timeMapRecord == null)
			{
				out.writeInt(0);
			}
			else
			{
				// The buffer is sized by getSerializeSize and filled before the length is written,
				// so the prefix is the sized length and exactly that many bytes follow.
				int recordSize = this.timeMapRecord.getSerializeSize();
				byte[] buf = new byte[recordSize];
				this.timeMapRecord.serialize(buf, 0);
				out.writeInt(recordSize);
				out.write(buf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(673 / 112, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{

		return String.format(Base64.insert("", 53 * 63), Base64.insert("", 255 / 54), this.type, this.index, DebugUtils.formatMilliseconds(this.start), this.timeMapRecord);
	}

}
