/*
 * Gathers one track's sample tables while fragments are read, then writes them into its
 * QTAtomstbl. The add methods append durations, sizes, composition offsets, sync samples, chunks
 * and chunk offsets to arrays that double when full, each with a count of filled slots.
 * fillMissingChunkOffsets gives positions to chunks that were added without an offset. flush then
 * packs every array into a byte block for the matching setter, so it reflects only what was added
 * before the call.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.Arrays;

public class QTFragmentTrakData
{
	private int trakId = 0;
	private long currentSample = 0;

	private int[] durations = new int[256];
	private int durationCount = 0;
	private int[] sizes = new int[256];
	private int sizeCount = 0;
	private int[] ctts = new int[256];
	private int cttsCount = 0;
	private boolean hasCTTS = false;
	private long[] syncSamples = new long[64];
	private int syncSampleCount = 0;
	private int[] chunkSampleCounts = new int[64];
	private int[] chunkSampleDescs = new int[64];
	private int chunkCount = 0;
	private long[] chunkOffsets = new long[64];
	private int chunkOffsetCount = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	/**
	 * Returns values unchanged while count is below its length; otherwise it returns a copy twice
	 * as long that keeps the first count values, so adding the 257th duration turns 256 slots into
	 * 512.
	 */
	private static int[] grow(int[] values, int count)
	{
		if (count < values.length)
			return values;
		int[] tmp = new int[values.length * 2];
		System.arraycopy(values, 0, tmp, 0, count);
		return tmp;
	}

	private static long[] grow(long[] values, int count)
	{
		if (count < values.length)
			return values;
		long[] tmp = new long[values.length * 2];
		System.arraycopy(values, 0, tmp, 0, count);
		return tmp;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		this.currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations = grow(durations, durationCount);
		durations[durationCount++] = duration;
	}

	public void addSampleSize(int size)
	{
		sizes = grow(sizes, sizeCount);
		sizes[sizeCount++] = size;
	}

	public void addCTTS(int offset)
	{
		ctts = grow(ctts, cttsCount);
		ctts[cttsCount++] = offset;
		// hasCTTS stays false while every offset is zero, and in that case flush writes no
		// composition table.
		if (offset != 0)
			hasCTTS = true;
	}

	public void addSyncSample(long sample)
	{
		syncSamples = grow(syncSamples, syncSampleCount);
		syncSamples[syncSampleCount++] = sample;
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunkSampleCounts = grow(chunkSampleCounts, chunkCount);
		chunkSampleDescs = grow(chunkSampleDescs, chunkCount);
		chunkSampleCounts[chunkCount] = sampleCount;
		// A description index of zero or below is stored as 1.
		chunkSampleDescs[chunkCount] = sampleDescriptionIndex > 0 ? sampleDescriptionIndex : 1;
		chunkCount++;
	}

	public void addChunkFileOffset(long offset)
	{
		chunkOffsets = grow(chunkOffsets, chunkOffsetCount);
		chunkOffsets[chunkOffsetCount++] = offset;
	}

	/**
	 * Gives each chunk that lacks an offset the running position, then moves that position past
	 * the chunk's samples. With chunk counts 2 and 3, sizes 10, 20, 30, 40 and 50, and pos 1000,
	 * chunk 0 gets 1000 and chunk 1 gets 1030, and the method returns 1150.
	 */
	public long fillMissingChunkOffsets(long pos)
	{
		while (chunkOffsetCount < chunkCount)
		{
			int chunk = chunkOffsetCount;
			addChunkFileOffset(pos);
			int firstSample = 0;
			for (int i = 0; i < chunk; i++)
				firstSample += chunkSampleCounts[i];
			// Stops at sizeCount, so only samples whose sizes were added move pos.
			for (int i = 0; i < chunkSampleCounts[chunk] && firstSample + i < sizeCount; i++)
				pos += sizes[firstSample + i];
		}
		return pos;
	}

	public void flush(QTAtomstbl stbl)
	{
		// With no table or no sample sizes, stbl is left as it was.
		if (stbl == null || sizeCount <= 0)
			return;

		int entries = 0;
		byte[] block = new byte[durationCount * 8];
		// Merges runs of equal durations into count and duration pairs: 10, 10, 10, 20 give (3,
		// 10) and (1, 20), and the block is then cut to the entries used.
		for (int i = 0; i < durationCount; )
		{
			int j = i;
			while (j < durationCount && durations[j] == durations[i])
				j++;
			BufferUtils.intToByteArray(j - i, block, entries * 8, 4);
			BufferUtils.intToByteArray(durations[i], block, entries * 8 + 4, 4);
			entries++;
			i = j;
		}
		IFastIntBuffer timeToSample = new FastIntDirect();
		timeToSample.setEntrySize(8);
		timeToSample.setDataSize(4);
		timeToSample.setData(Arrays.copyOf(block, entries * 8));
		stbl.setTimeToSample(timeToSample);

		block = new byte[sizeCount * 4];
		for (int i = 0; i < sizeCount; i++)
			BufferUtils.intToByteArray(sizes[i], block, i * 4, 4);
		IFastIntBuffer sampleSizes = new FastIntDirect();
		sampleSizes.setEntrySize(4);
		sampleSizes.setDataSize(4);
		sampleSizes.setData(block);
		// A common size of zero, as in the MP4 sample-size box, means that sizes come from the
		// per-sample table.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(sampleSizes);

		block = new byte[chunkCount * 12];
		for (int i = 0; i < chunkCount; i++)
		{
			BufferUtils.intToByteArray(i + 1, block, i * 12, 4);
			BufferUtils.intToByteArray(chunkSampleCounts[i], block, i * 12 + 4, 4);
			BufferUtils.intToByteArray(chunkSampleDescs[i], block, i * 12 + 8, 4);
		}
		IFastIntBuffer sampleToChunk = new FastIntDirect();
		sampleToChunk.setEntrySize(12);
		sampleToChunk.setDataSize(4);
		sampleToChunk.setData(block);
		stbl.setSampleToChunk(sampleToChunk);

		block = new byte[chunkOffsetCount * 8];
		for (int i = 0; i < chunkOffsetCount; i++)
			BufferUtils.longToByteArray(chunkOffsets[i], block, i * 8, 8);
		IFastLongBuffer offsets = new FastLongDirect();
		offsets.setEntrySize(8);
		offsets.setDataSize(8);
		offsets.setData(block);
		stbl.setChunkOffsets(offsets);

		if (syncSampleCount > 0)
		{
			block = new byte[syncSampleCount * 4];
			for (int i = 0; i < syncSampleCount; i++)
				BufferUtils.longToByteArray(syncSamples[i] + 1, block, i * 4, 4);
			IFastLongBuffer sync = new FastLongDirect();
			sync.setEntrySize(4);
			sync.setDataSize(4);
			sync.setData(block);
			stbl.setSyncSamples(sync);
		}

		if (hasCTTS)
		{
			entries = 0;
			// Slot 0 is a header whose second int holds the run count, so runs start at slot 1.
			// QTMediaCursor reads no more runs than that count, even though the block keeps its
			// full size.
			block = new byte[(cttsCount + 1) * 8];
			for (int i = 0; i < cttsCount; )
			{
				int j = i;
				while (j < cttsCount && ctts[j] == ctts[i])
					j++;
				entries++;
				BufferUtils.intToByteArray(j - i, block, entries * 8, 4);
				BufferUtils.intToByteArray(ctts[i], block, entries * 8 + 4, 4);
				i = j;
			}
			BufferUtils.intToByteArray(entries, block, 4, 4);
			IFastIntBuffer cttsValues = new FastIntDirect();
			cttsValues.setEntrySize(8);
			cttsValues.setDataSize(4);
			cttsValues.setData(block);
			stbl.setCttsValues(cttsValues);
		}
	}
}
