/*
 * Holds the timing, bitrate and encryption fields of a uuid DVR header as decoded by
 * AtomDetailParser.parseUUIDDvrHeader; each field is public and set by the constructor.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData {
	
	public long dvrStart = 0;
	/**
	 * Filled from the value the parser reads as dvrRealStart, the second 8-byte field.
	 */
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90= 0;
	public int duration = 0;
	public int bitrate = 0;
	/**
	 * The parser passes a holder that stays empty when the header type is 0 or 1 or no encryption
	 * bytes follow.
	 */
	public DvrEncryptionInfoHolder encrypts = null;
	
	public UUIDDvrHeaderData(long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.copyValueOf(-63 - 9, ""), dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

}
