/*
 * One time map record linking a DVR time to two packet timecodes, a UTC timecode and an optional
 * name, in a fixed binary layout. serialize writes a leading byte of 1, four 8-byte longs, a
 * 4-byte name length and the UTF-8 name bytes, and deserialize reads the same layout back. Callers
 * size the buffer with getSerializeSize before calling serialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long packetTimecode90 = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long packetTimecode90, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long packetTimecode90, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, packetTimecode90, utcTimecode);
		this.name = name;
	}

	private byte[] nameBytes()
	{
		// A null name is written as zero name bytes.
		return this.name == null ? new byte[0] : this.name.getBytes(StandardCharsets.UTF_8);
	}

	public int getSerializeSize()
	{
		// The size is 1 marker byte, 32 bytes of longs, 4 length bytes and the name bytes, so a
		// name of "cam" gives 40.
		return 1 + 4 * 8 + 4 + nameBytes().length;
	}

	/**
	 * Writes at offset and returns the offset just past the record; buf needs getSerializeSize()
	 * free bytes from offset.
	 */
	public int serialize(byte[] buf, int offset)
	{
		buf[offset] = 1;
		offset++;
		BufferUtils.longToByteArray(this.dvrTime, buf, offset, 8); offset += 8;
		BufferUtils.longToByteArray(this.packetTimecode, buf, offset, 8); offset += 8;
		BufferUtils.longToByteArray(this.packetTimecode90, buf, offset, 8); offset += 8;
		BufferUtils.longToByteArray(this.utcTimecode, buf, offset, 8); offset += 8;
		byte[] nameData = nameBytes();
		BufferUtils.intToByteArray(nameData.length, buf, offset, 4); offset += 4;
		System.arraycopy(nameData, 0, buf, offset, nameData.length);
		offset += nameData.length;
		return offset;
	}

	public int deserialize(byte[] buf, int offset, int length)
	{
		// The leading byte written by serialize is skipped, not read.
		offset++;
		this.dvrTime = BufferUtils.byteArrayToLong(buf, offset, 8); offset += 8;
		this.packetTimecode = BufferUtils.byteArrayToLong(buf, offset, 8); offset += 8;
		this.packetTimecode90 = BufferUtils.byteArrayToLong(buf, offset, 8); offset += 8;
		this.utcTimecode = BufferUtils.byteArrayToLong(buf, offset, 8); offset += 8;
		int nameLen = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		// A zero name length restores null, matching how serialize writes a null name.
		this.name = nameLen > 0 ? new String(buf, offset, nameLen, StandardCharsets.UTF_8) : null;
		offset += nameLen;
		return offset;
	}

	@Override
	public String toString()
	{
		return "{dvrTime:" + this.dvrTime + " packetTimecode:" + this.packetTimecode + " packetTimecode90:" + this.packetTimecode90 + " utcTimecode:" + this.utcTimecode + (this.name != null ? " name:" + this.name : "") + "}";
	}
}
