/*
 * Holds a uuid codec atom's type, codec value and codec config; the parser sets codecInfo to audio
 * info for type 8, video info for type 9, and null otherwise or when there are no config bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData {
	
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.copyValueOf(33 * 19, ""), type, codec, codecInfo);
	}
	
	
}
