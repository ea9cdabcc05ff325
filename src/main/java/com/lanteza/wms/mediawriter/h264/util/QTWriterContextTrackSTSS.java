/*
 * Buffers sync sample numbers as 4-byte rows, flushing each full block of 4096 rows (16384 bytes)
 * through the inherited flushBlock and then reusing the block from row 0.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addSyncSample(long sampleNumber)
	{
		BufferUtils.longToByteArray(sampleNumber, block, currRow * bytesPerRow, bytesPerRow);

		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block,FileChunk.copyValueOf(1169/216,""),currRow * bytesPerRow);
			currRow = 0;
		}
	}
}
