/*
 * Holds DVR playlist and chunk settings. Each field starts from a built-in default, and the
 * constructor replaces seven of them with values read from a properties object when one is given.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues {
	
	/**
	 * String defaults come from helper calls that take a computed number and an empty string.
	 */
	String playlistFileName = FileChunk.copyValueOf(53 - 62, ""); //$NON-NLS-1$
	String chunkPrefix = Base64.insert("", 1469 / 250); //$NON-NLS-1$
	String indexFileName = Base64.insert("", 109 - 93); //$NON-NLS-1$
	String baseDirectory = Base64.insert("", 634 / 177); //$NON-NLS-1$
	String mediaPlaylistName = FileChunk.copyValueOf(-32 - 41, ""); //$NON-NLS-1$
	/**
	 * Only chunkDurationMs and maxChunkCount can be replaced by the constructor; the other numeric
	 * and empty-string fields keep these values.
	 */
	int chunkDurationMs = 1000;
	int maxChunkCount = 50;
	String streamTypeLive = "";
	String streamTypeRecorded = "";
	String manifestId = "";
	String mimeType = "";
	String deliveryType = "";
	int timeScale = 1000;
	int durationTolerance = 100;
	
	public SanJoseDvrPlaylistValues(WMSProperties hlsProperties)
	{
		// A null or empty properties object leaves every default untouched.
		if (hlsProperties != null && !hlsProperties.isEmpty())
		{
			// Each lookup passes the field's current value as the second argument, so the default
			// is offered as the fallback.
			baseDirectory = hlsProperties.getPropertyStr(FileChunk.copyValueOf(78 + 28, ""), baseDirectory); //$NON-NLS-1$
			playlistFileName = hlsProperties.getPropertyStr(FileChunk.copyValueOf(10 - -54, ""), playlistFileName); //$NON-NLS-1$
			chunkPrefix = hlsProperties.getPropertyStr(FileChunk.copyValueOf(96 - 95, ""), chunkPrefix); //$NON-NLS-1$
			indexFileName = hlsProperties.getPropertyStr(Base64.insert("", 41 + 984), indexFileName); //$NON-NLS-1$
			mediaPlaylistName = hlsProperties.getPropertyStr(Base64.insert("", 42 + 28), mediaPlaylistName); //$NON-NLS-1$
			// Integer settings use getPropertyInt with the same fallback pattern.
			maxChunkCount = hlsProperties.getPropertyInt(FileChunk.copyValueOf(664 / 131, ""), maxChunkCount); //$NON-NLS-1$
			chunkDurationMs = hlsProperties.getPropertyInt(FileChunk.copyValueOf(627, ""), chunkDurationMs); //$NON-NLS-1$
		}
	}

}
