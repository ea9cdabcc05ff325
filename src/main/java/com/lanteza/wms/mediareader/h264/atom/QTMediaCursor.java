/*
 * Walks the samples of one track using its sample table and keeps, for the current sample, its
 * decode time, chunk, file position, sample description and composition offset. The constructor
 * reads the table sizes once and then seeks to sample 0. setSample recomputes every part of the
 * position from the start of each table, next advances each part by one sample, and prev steps
 * back through setSample. The remaining methods convert between sample numbers, timecodes and
 * milliseconds, and look up key frames in the one-based sync table.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

public class QTMediaCursor implements Cloneable
{
	public static final int FINDKEY_NEXT = 2;
	public static final int FINDKEY_NEAREST = 3;

	private QTAtomtrak track = null;
	private QTAtomstbl stbl = null;
	/**
	 * Stays 1000 unless the media timescale is positive, so the divisions by timescale below never
	 * divide by zero.
	 */
	private long timescale = 1000;
	private int sampleCount = 0;
	private int chunkCount = 0;
	private int sttsCount = 0;
	private int stscCount = 0;
	private int syncCount = 0;
	private int cttsCount = 0;

	private int sample = 0;
	private boolean atEnd = true;

	private int sttsIdx = 0;
	/**
	 * Counts the samples left in run sttsIdx, including the current one; next moves to the
	 * following run when this reaches zero.
	 */
	private int sttsRemain = 0;
	private long dts = 0;

	private int stscIdx = 0;
	private int chunk = 0;
	private int samplesPerChunk = 0;
	private int sampleInChunk = 0;
	private int sampleDesc = 0;
	private long fileLoc = 0;

	/**
	 * Starts at 1 because slot 0 of the ctts block is its header.
	 */
	private int cttsIdx = 1;
	private int cttsRemain = 0;
	private int cttsOffset = 0;

	public QTMediaCursor(QTAtomtrak track)
	{
		this.track = track;
		if (track != null && track.getMdiaAtom() != null)
		{
			QTAtommdia mdia = track.getMdiaAtom();
			if (mdia.getTimescale() > 0)
				this.timescale = mdia.getTimescale();
			if (mdia.getMinfAtom() != null)
				this.stbl = mdia.getMinfAtom().getStblAtom();
		}
		if (this.stbl != null)
		{
			IFastIntBuffer stts = this.stbl.getTimeToSample();
			this.sttsCount = stts == null ? 0 : stts.getEntryCount();
			this.stscCount = this.stbl.getSampleToChunk() == null ? 0 : this.stbl.getSampleToChunk().getEntryCount();
			this.chunkCount = this.stbl.getChunkOffsets() == null ? 0 : this.stbl.getChunkOffsets().getEntryCount();
			this.syncCount = this.stbl.getSyncSamples() == null ? 0 : this.stbl.getSyncSamples().getEntryCount();
			IFastIntBuffer ctts = this.stbl.getCttsValues();
			// the ctts block starts with its version/flags and count, and may hold fewer entries than that count
			if (ctts != null && ctts.getEntryCount() > 1)
				this.cttsCount = Math.min(ctts.get(0, 1), ctts.getEntryCount() - 1);
			// Without a sample-size table, the count is the sum of all time-to-sample run counts;
			// stts is only read when sttsCount is above zero, so a missing table gives zero
			// samples.
			if (this.stbl.getSampleSizes() != null)
				this.sampleCount = this.stbl.getSampleSizes().getEntryCount();
			else
			{
				for (int i = 0; i < this.sttsCount; i++)
					this.sampleCount += stts.get(i, 0);
			}
		}
		setSample(0);
	}

	/**
	 * Object.clone copies fields shallowly, so the clone shares the track and table objects but
	 * keeps its own position.
	 */
	public QTMediaCursor clone()
	{
		try
		{
			return (QTMediaCursor)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	/**
	 * Copies only position fields, so the result is meaningful only when other walks the same
	 * track's tables.
	 */
	public void copyPosition(QTMediaCursor other)
	{
		this.sample = other.sample;
		this.atEnd = other.atEnd;
		this.sttsIdx = other.sttsIdx;
		this.sttsRemain = other.sttsRemain;
		this.dts = other.dts;
		this.stscIdx = other.stscIdx;
		this.chunk = other.chunk;
		this.samplesPerChunk = other.samplesPerChunk;
		this.sampleInChunk = other.sampleInChunk;
		this.sampleDesc = other.sampleDesc;
		this.fileLoc = other.fileLoc;
		this.cttsIdx = other.cttsIdx;
		this.cttsRemain = other.cttsRemain;
		this.cttsOffset = other.cttsOffset;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public boolean isSampleValid(long sampleNumber)
	{
		return sampleNumber >= 0 && sampleNumber < sampleCount;
	}

	public int getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return atEnd;
	}

	public void setAtEnd()
	{
		this.atEnd = true;
	}

	public void resetAtEnd()
	{
		this.atEnd = (sample >= sampleCount);
	}

	private int getChunkFirst(int stscEntry)
	{
		// Converts the table's one-based first-chunk number into a zero-based chunk index.
		return stbl.getSampleToChunk().get(stscEntry, 0) - 1;
	}

	private void loadStscEntry(int stscEntry)
	{
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		this.stscIdx = stscEntry;
		this.samplesPerChunk = stsc.get(stscEntry, 1);
		this.sampleDesc = Math.max(stsc.get(stscEntry, 2) - 1, 0);
	}

	private long getChunkOffset(int chunkIndex)
	{
		IFastLongBuffer offsets = stbl.getChunkOffsets();
		if (offsets == null || chunkIndex < 0 || chunkIndex >= chunkCount)
			return 0;
		return offsets.get(chunkIndex);
	}

	public boolean moveToSample(int sampleNumber)
	{
		return setSample(sampleNumber - 1);
	}

	public boolean setSample(long sampleNumber)
	{
		// Input out of range clamps sample into 0 to sampleCount, marks the end and returns false;
		// for example, 12 with ten samples leaves sample at 10.
		if (stbl == null || sampleNumber < 0 || sampleNumber >= sampleCount)
		{
			this.sample = (int)Math.max(Math.min(sampleNumber, sampleCount), 0);
			this.atEnd = true;
			return false;
		}

		int target = (int)sampleNumber;
		this.sample = target;
		this.atEnd = false;

		this.dts = 0;
		this.sttsIdx = 0;
		this.sttsRemain = 0;
		IFastIntBuffer stts = stbl.getTimeToSample();
		int start = 0;
		// Adds whole runs until it reaches the run holding target. With runs (3, 100) and (2, 50),
		// target 4 gives sttsIdx 1, sttsRemain 1 and dts 300 + 50 = 350.
		for (int i = 0; i < sttsCount; i++)
		{
			int count = stts.get(i, 0);
			int delta = stts.get(i, 1);
			if (target < start + count)
			{
				this.sttsIdx = i;
				this.sttsRemain = start + count - target;
				this.dts += (long)(target - start) * delta;
				break;
			}
			this.dts += (long)count * delta;
			start += count;
			this.sttsIdx = i + 1;
		}

		this.chunk = 0;
		this.sampleInChunk = 0;
		this.samplesPerChunk = 0;
		this.sampleDesc = 0;
		this.stscIdx = 0;
		if (stscCount > 0)
		{
			int chunkSample = 0;
			// Counts the samples covered by each entry's chunks. With entries (first 1, 4 per
			// chunk) and (first 3, 2 per chunk) over 5 chunks, target 9 skips 8 samples and lands
			// in chunk 2 as its second sample.
			for (int i = 0; i < stscCount; i++)
			{
				loadStscEntry(i);
				int firstChunk = getChunkFirst(i);
				int lastChunk = (i + 1 < stscCount) ? getChunkFirst(i + 1) : chunkCount;
				int chunks = Math.max(lastChunk - firstChunk, 0);
				long samples = (long)chunks * samplesPerChunk;
				// The last entry is used even past its range, and entries with zero samples per
				// chunk are passed over.
				if (samplesPerChunk > 0 && (target < chunkSample + samples || i + 1 >= stscCount))
				{
					int offsetInEntry = target - chunkSample;
					this.chunk = firstChunk + offsetInEntry / samplesPerChunk;
					this.sampleInChunk = offsetInEntry % samplesPerChunk;
					break;
				}
				chunkSample += samples;
			}
		}
		long loc = getChunkOffset(this.chunk);
		// The file position is the chunk offset plus the sizes of the earlier samples in that
		// chunk.
		for (int i = target - this.sampleInChunk; i < target; i++)
			loc += stbl.getSampleSize(i);
		this.fileLoc = loc;

		this.cttsIdx = 1;
		this.cttsRemain = 0;
		this.cttsOffset = 0;
		if (cttsCount > 0)
		{
			IFastIntBuffer ctts = stbl.getCttsValues();
			start = 0;
			// The run index starts at 1 to skip the header slot; a target beyond all runs leaves
			// the offset at 0.
			for (int i = 1; i <= cttsCount; i++)
			{
				int count = ctts.get(i, 0);
				if (target < start + count)
				{
					this.cttsIdx = i;
					this.cttsRemain = start + count - target;
					this.cttsOffset = ctts.get(i, 1);
					break;
				}
				start += count;
			}
		}
		return true;
	}

	public boolean next()
	{
		if (atEnd)
			return false;
		// next only steps onto a sample that exists; from the last sample it moves to sampleCount
		// and reports the end.
		if (sample + 1 >= sampleCount)
		{
			sample = sampleCount;
			atEnd = true;
			return false;
		}

		// The size is read before sample is incremented, because within a chunk it is the distance
		// from the old sample to the new one.
		int size = stbl.getSampleSize(sample);
		sample++;

		IFastIntBuffer stts = stbl.getTimeToSample();
		if (stts != null && sttsIdx < sttsCount)
		{
			dts += stts.get(sttsIdx, 1);
			sttsRemain--;
			if (sttsRemain <= 0)
			{
				sttsIdx++;
				sttsRemain = sttsIdx < sttsCount ? stts.get(sttsIdx, 0) : 0;
			}
		}

		sampleInChunk++;
		// After the last sample of a chunk, the position jumps to the next chunk's offset, and the
		// next stsc entry is loaded once the chunk reaches that entry's first chunk.
		if (sampleInChunk >= samplesPerChunk)
		{
			chunk++;
			sampleInChunk = 0;
			if (stscIdx + 1 < stscCount && chunk >= getChunkFirst(stscIdx + 1))
				loadStscEntry(stscIdx + 1);
			fileLoc = getChunkOffset(chunk);
		}
		else
			fileLoc += size;

		if (cttsCount > 0 && cttsIdx <= cttsCount)
		{
			cttsRemain--;
			if (cttsRemain <= 0)
			{
				cttsIdx++;
				if (cttsIdx <= cttsCount)
				{
					cttsRemain = stbl.getCttsValues().get(cttsIdx, 0);
					cttsOffset = stbl.getCttsValues().get(cttsIdx, 1);
				}
				else
					cttsOffset = 0;
			}
		}
		return true;
	}

	public boolean prev()
	{
		// Rebuilds the position from the tables through setSample, since the counters only step
		// forward.
		if (sample <= 0)
			return false;
		return setSample(sample - 1);
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		if (stbl == null || sample >= sampleCount)
			return 0;
		return stbl.getSampleSize(sample);
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(dts);
	}

	public long getTimeScaled(long targetTimescale)
	{
		return dts * targetTimescale / timescale;
	}

	public int getCTTSMillis()
	{
		// Converts the composition offset to milliseconds; 3000 at timescale 90000 gives 33.
		return (int)(cttsOffset * 1000L / timescale);
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame(sample);
	}

	public boolean isKeyFrame(long sampleNumber)
	{
		// With no sync table, every sample counts as a key frame.
		if (stbl == null || stbl.getSyncSamples() == null)
			return true;
		IFastLongBuffer sync = stbl.getSyncSamples();
		int lo = 0;
		int hi = syncCount - 1;
		// A binary search for the one-based number, which needs the sync table in ascending order.
		long target = sampleNumber + 1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			long value = sync.get(mid);
			if (value == target)
				return true;
			if (value < target)
				lo = mid + 1;
			else
				hi = mid - 1;
		}
		return false;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return timeMillis * timescale / 1000;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return timecode * 1000 / timescale;
	}

	public long sampleToTimecode(long sampleNumber)
	{
		if (stbl == null || stbl.getTimeToSample() == null)
			return 0;
		IFastIntBuffer stts = stbl.getTimeToSample();
		long timecode = 0;
		long start = 0;
		for (int i = 0; i < sttsCount; i++)
		{
			int count = stts.get(i, 0);
			int delta = stts.get(i, 1);
			if (sampleNumber < start + count)
				return timecode + (sampleNumber - start) * delta;
			timecode += (long)count * delta;
			start += count;
		}
		return timecode;
	}

	public long timecodeToSample(long timecode)
	{
		if (stbl == null || sampleCount <= 0)
			return -1;
		IFastIntBuffer stts = stbl.getTimeToSample();
		long time = 0;
		long start = 0;
		for (int i = 0; i < sttsCount; i++)
		{
			int count = stts.get(i, 0);
			int delta = stts.get(i, 1);
			long duration = (long)count * delta;
			// Finds the run holding timecode, divides by its delta and clamps to a valid sample; a
			// timecode past the end returns the last sample.
			if (timecode < time + duration)
			{
				long sampleNumber = start + (delta > 0 ? (timecode - time) / delta : 0);
				return Math.max(Math.min(sampleNumber, sampleCount - 1), 0);
			}
			time += duration;
			start += count;
		}
		return sampleCount - 1;
	}

	public int getKeyFrameCount()
	{
		if (stbl == null || stbl.getSyncSamples() == null)
			return sampleCount;
		return syncCount;
	}

	public long getKeyFrameSample(int index)
	{
		if (stbl == null || stbl.getSyncSamples() == null)
			return (index >= 0 && index < sampleCount) ? index : -1;
		if (index < 0 || index >= syncCount)
			return -1;
		return stbl.getSyncSamples().get(index) - 1;
	}

	/**
	 * Returns a zero-based key sample. FINDKEY_NEXT takes the first at or after the sample,
	 * FINDKEY_NEAREST takes the closer one with ties going earlier, and any other mode takes the
	 * last at or before it; each falls back to the other side when its own side has none.
	 */
	public long findKeySample(long sampleNumber, int mode)
	{
		if (stbl == null || sampleCount <= 0)
			return -1;
		if (stbl.getSyncSamples() == null)
			return Math.max(Math.min(sampleNumber, sampleCount - 1), 0);

		int count = syncCount;
		if (count <= 0)
			return 0;
		IFastLongBuffer sync = stbl.getSyncSamples();
		long target = sampleNumber + 1;

		int lo = 0;
		int hi = count - 1;
		int prevIdx = -1;
		// Finds prevIdx, the last entry not above target; next is target itself when target is a
		// sync sample, otherwise the entry after prevIdx.
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			if (sync.get(mid) <= target)
			{
				prevIdx = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		long prev = prevIdx >= 0 ? sync.get(prevIdx) : -1;
		long next = (prevIdx >= 0 && prev == target) ? prev : (prevIdx + 1 < count ? sync.get(prevIdx + 1) : -1);

		long result;
		switch (mode)
		{
			case FINDKEY_NEXT:
				result = next >= 0 ? next : prev;
				break;
			// With sync entries 1, 31 and 61 and sampleNumber 40, target 41 lies 10 after 31 and
			// 20 before 61, so 31 is chosen and 30 is returned.
			case FINDKEY_NEAREST:
				if (prev < 0)
					result = next;
				else if (next < 0)
					result = prev;
				else
					result = (target - prev <= next - target) ? prev : next;
				break;
			default:
				result = prev >= 0 ? prev : next;
				break;
		}
		// Converts back to zero-based, and a result of 0 or less becomes 0.
		return result > 0 ? result - 1 : 0;
	}

	public long getTotalTrackSize()
	{
		if (stbl == null)
			return 0;
		if (stbl.getSampleSizes() == null)
			return (long)stbl.getSampleSize() * sampleCount;
		long total = 0;
		for (int i = 0; i < sampleCount; i++)
			total += stbl.getSampleSize(i);
		return total;
	}
}
