/*
 * Shared storage for one sample table: fixed-size rows fill an in-memory block, and each full
 * block is appended to the context's temporary file and recorded as a QTWriterTmpItem, so whole
 * tables need not stay in memory. getBlockCount and getBlock return the spilled blocks in order,
 * then the partly filled block.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	/**
	 * Holds rowsPerBlock rows; currRow counts the rows now in it, count every row ever added.
	 */
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	/**
	 * Spilled blocks in table order, each with its type, position and length in the temporary
	 * file.
	 */
	protected List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();
	protected int appendCount = 0;
	protected int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	public void flush()
	{
	}

	protected void flushBlock(byte[] buf, String typeStr, int len)
	{
		// Without a temporary output nothing is written or recorded.
		RandomAccessFile tmp = track == null ? null : track.getContext().getTmpOut();
		if (tmp == null)
			return;
		try
		{
			// Seeks to the end first, so blocks are always appended whatever the current pointer.
			long pos = tmp.length();
			tmp.seek(pos);
			tmp.write(buf, 0, len);
			blocks.add(new QTWriterTmpItem(typeStr, pos, len));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.flushBlock: " + e.toString());
		}
	}

	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, size);
		// An index outside 0..size appends at the end instead of throwing.
		if (index < 0 || index > blocks.size())
			blocks.add(item);
		else
			blocks.add(index, item);
	}

	public int getBlockCount()
	{
		// The in-memory block counts as one more block once it holds any rows.
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		if (index < 0)
			return null;
		if (index < blocks.size())
		{
			QTWriterTmpItem item = blocks.get(index);
			RandomAccessFile tmp = track == null ? null : track.getContext().getTmpOut();
			if (tmp == null)
				return null;
			try
			{
				// The pointer is saved and restored so the read leaves the temporary file's
				// position unchanged.
				long pos = tmp.getFilePointer();
				byte[] buf = new byte[item.getSize()];
				tmp.seek(item.getOffset());
				tmp.readFully(buf);
				tmp.seek(pos);
				return buf;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.getBlock: " + e.toString());
				return null;
			}
		}
		// The index just past the spilled blocks returns a copy of the filled rows only: 3 rows of
		// 8 bytes give 24 bytes.
		if (index == blocks.size() && currRow > 0)
		{
			byte[] buf = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, buf, 0, buf.length);
			return buf;
		}
		return null;
	}

	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
