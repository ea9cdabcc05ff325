/*
 * Base class for DVR manifest records. It holds the type, index and start/stop timecodes that
 * every entry kind shares, and it declares the binary and text outputs that each subclass must
 * supply. The no-argument serialize wraps the subclass's stream version and returns a byte array,
 * and getCommonInitialTextRepString supplies the shared start of each text line.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public final static String MANIFESTFILE_KEY_INDEX = "index";
	public final static String MANIFESTFILE_KEY_TYPE = "type";
	public final static String MANIFESTFILE_KEY_START = "start";
	public final static String MANIFESTFILE_KEY_STOP = "stop";
	public final static String MANIFESTFILE_KEY_SIZE = "size";
	public final static String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public final static String MANIFESTFILE_KEY_DVRTIME = "";
	public final static String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public final static String MANIFESTFILE_KEY_PACKETTIME90 = "packetTime90";
	public final static String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public final static String MANIFESTFILE_KEY_NAME = "name";
	public final static String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public final static String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public final static String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public final static String MANIFESTFILE_KEY_METADATA = "metadata";
	/**
	 * Type selects the record kind; the factory maps 0, 8, 9, 18, 998 and 999 to entry classes and
	 * returns null for any other value.
	 */
	protected int type;
	protected int index;
	protected long start;
	protected long stop;

	public DvrManifestEntry(int type, int index, long start, long stop)
	{
		this.type = type;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	public long getStartTimecode()
	{
		return start;
	}

	public long getStopTimecode()
	{
		return stop;
	}

	public long getDuration()
	{
		// stop is not checked against start, so this can be negative; codec entries always return
		// 0.
		return (stop - start);
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream os);

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The shown subclasses catch their own write errors, so this returns whatever bytes were
		// written before any failure.
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		// Formats index, type and start into the prefix that each subclass's text line begins
		// with.
		return String.format(Base64.insert("", 957 / 201),
				Base64.insert("", 52 - 43), index,
				FileChunk.copyValueOf(-37 - -34, ""), type,
				Base64.insert("", -32 - -60), start);
	}

	protected String encodeBytes(byte[] bytes)
	{
		// Null and zero-length input both give an empty string rather than an encoding of nothing.
		if (bytes == null || bytes.length == 0)
			return "";
		return Base64.encodeBytes(bytes);
	}
}
