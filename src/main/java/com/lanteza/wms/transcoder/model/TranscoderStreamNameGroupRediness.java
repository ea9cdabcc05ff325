/*
 * Collects which parts of a name group's description are still unknown, as four flags that the
 * readiness checks only ever raise.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	@Override
	public String toString()
	{
		return FileChunk.copyValueOf(43 * 39, "")+bitrateMissing+Base64.insert("", 3 * 29)+videoCodecIdMissing+FileChunk.copyValueOf(8 + 124, "")+audioCodecIdMissing+FileChunk.copyValueOf(121 - 95, "")+sizeMissing;
	}

	final boolean allReady()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	/**
	 * DelayStart uses this test on its own once its timeout has passed, so a group can then be
	 * sent with a codec id or size missing, but never without a bitrate.
	 */
	final boolean bitrateReady()
	{
		return !bitrateMissing;
	}
}
