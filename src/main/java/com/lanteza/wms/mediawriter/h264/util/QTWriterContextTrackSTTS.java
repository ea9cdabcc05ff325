/*
 * Run-length encodes sample durations into 8-byte rows of sample count then duration, flushing
 * full 4096-row blocks through the inherited flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	private boolean firstSample = true;
	private long sampleDuration = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * Writes the run still being counted, so it must follow the last addDuration; it then resets
	 * so the next duration starts a new run.
	 */
	@Override
	public void flush()
	{
		BufferUtils.longToByteArray(sampleCount, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(sampleDuration, block, currRow * bytesPerRow + 4, 4);

		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block,FileChunk.copyValueOf(86+16,"53<:"),currRow * bytesPerRow);
			currRow = 0;
		}
		firstSample = true;
	}

	/**
	 * Durations 10, 10, 20 produce a row of count 2 and duration 10 on the third call, leaving a
	 * run of 1 at 20 for the next change or flush.
	 */
	public void addDuration(long duration)
	{
		if (firstSample)
		{
			sampleDuration = duration;
			sampleCount = 1;

			firstSample = false;
		}
		else if (duration != sampleDuration)
		{
			// add current entry
			BufferUtils.longToByteArray(sampleCount, block, currRow * bytesPerRow + 0, 4);
			BufferUtils.longToByteArray(sampleDuration, block, currRow * bytesPerRow + 4, 4);

			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block,FileChunk.copyValueOf(258/75,"ppqu"),currRow * bytesPerRow);
				currRow = 0;
			}

			// restart with new duration
			sampleDuration = duration;
			sampleCount = 1;
		}
		else
		{
			sampleCount++;
		}
	}
}
