/*
 * Run-length encodes composition offsets as rows of sample count and offset, four bytes each, in
 * the base class's blocks. Consecutive equal offsets share one row; the current run lives in
 * fields and is written when the offset changes or flush is called.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "ctts";

	private boolean firstSample = true;
	/**
	 * True until any non-zero offset arrives; flush does not reset it.
	 */
	private boolean allZero = true;
	private long sampleOffset = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllZero()
	{
		return allZero;
	}

	private void addRow()
	{
		BufferUtils.longToByteArray(sampleCount, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(sampleOffset, block, currRow * bytesPerRow + 4, 4);

		currRow++;
		count++;
		// A full block of 4096 rows, 32768 bytes, moves to the temporary file and the buffer is
		// reused.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow * bytesPerRow);
			currRow = 0;
		}
	}

	@Override
	public void flush()
	{
		// Writes the pending run; resetting firstSample makes the next offset start a fresh run.
		if (!firstSample)
			addRow();
		firstSample = true;
	}

	public void addOffset(long offset)
	{
		if (offset != 0)
			allZero = false;

		// Offsets 0, 0, 40, 40, 40 write row (2, 0) when the first 40 arrives and keep (3, 40)
		// pending until flush.
		if (firstSample)
		{
			sampleOffset = offset;
			sampleCount = 1;
			firstSample = false;
		}
		else if (offset != sampleOffset)
		{
			addRow();
			sampleOffset = offset;
			sampleCount = 1;
		}
		else
			sampleCount++;
	}
}
