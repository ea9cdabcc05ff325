/*
 * Records one track's samples for a movie file: each packet's bytes go straight to the output file
 * while the track builds its STTS, CTTS, STSC, STSZ, STCO and STSS sample tables. addPacket feeds
 * every table per sample and groups samples that sit next to each other in the file into chunks,
 * whose run lengths reach STSC when a chunk closes. A sample's duration is known only when the
 * next sample arrives, so flush settles the last one. flush must run after the final addPacket and
 * before the tables are read. The append counters shift sample numbers, chunk numbers and duration
 * by amounts set from outside.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	/**
	 * Track kinds; only TRACKTYPE_VIDEO changes behaviour here, through isVideo and the fallback
	 * last-sample duration in flush.
	 */
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	/**
	 * Units per second for every timecode and duration in this track; stays 1000 unless a positive
	 * value is set.
	 */
	private long timescale = 1000;
	private int width = 0;
	private int height = 0;

	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	private QTWriterContextTrackSTTS sttsAtom = null;
	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;

	private long totalSampleCount = 0;
	/**
	 * -1 means no sample yet, so the first packet adds no duration.
	 */
	private long lastTimecode = -1;
	/**
	 * Step between the two most recent timecodes; stands in for the final sample's duration until
	 * flush.
	 */
	private long lastDuration = 0;
	private long sumDuration = 0;
	private long totalBytes = 0;
	private int maxSampleSize = 0;

	private long chunkCount = 0;
	/**
	 * File offset just past the open chunk's last sample; -1 forces the first packet to start a
	 * chunk.
	 */
	private long chunkEndOffset = -1;
	private int chunkSampleCount = 0;
	private int chunkSampleDesc = 1;
	/**
	 * Both -1 so the first closed chunk always writes an STSC row.
	 */
	private long lastSamplesPerChunk = -1;
	private int lastSampleDesc = -1;

	/**
	 * Added to this track's own sample numbers, STSC chunk numbers and duration.
	 */
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	private long appendDuration = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	/**
	 * Set by flush; makes flush run once and stops getDuration and getDurationSeconds from adding
	 * lastDuration.
	 */
	private boolean flushed = false;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		this.sttsAtom = new QTWriterContextTrackSTTS(this);
		this.cttsAtom = new QTWriterContextTrackCTTS(this);
		this.stscAtom = new QTWriterContextTrackSTSC(this);
		this.stszAtom = new QTWriterContextTrackSTSZ(this);
		this.stcoAtom = new QTWriterContextTrackSTCO(this);
		this.stssAtom = new QTWriterContextTrackSTSS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		// Zero or negative values are ignored, so the divisions by timescale in the duration
		// methods never divide by zero.
		if (timescale > 0)
			this.timescale = timescale;
	}

	public void setTimescale(int timescale)
	{
		setTimescale((long)timescale);
	}

	public long millisToTimecode(long millis)
	{
		// Multiplies before dividing and truncates: 1500 ms at timescale 90000 gives 1500 * 90000
		// / 1000 = 135000.
		return millis * timescale / 1000;
	}

	public long millisToTimecode(int millis)
	{
		return millisToTimecode((long)millis);
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}

	public long getTotalSampleCount()
	{
		// Includes appended samples; the own counter totalSampleCount alone drives the checks in
		// flush and the rate methods.
		return appendSampleCount + totalSampleCount;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getDuration()
	{
		// Before flush the last sample's duration is estimated by lastDuration: timecodes 0, 40,
		// 80 give sumDuration 80 plus 40 = 120. After flush that 40 is already in sumDuration.
		long duration = sumDuration;
		if (totalSampleCount > 0 && !flushed)
			duration += lastDuration;
		return appendDuration + duration;
	}

	public long getDuration(long toTimescale)
	{
		// Integer rescale: 120 units at timescale 1000 into 90000 gives 120 * 90000 / 1000 =
		// 10800.
		return getDuration() * toTimescale / timescale;
	}

	public void addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean isKeyFrame, long timecode)
	{
		addPacket(out, data, offset, len, isKeyFrame, timecode, 0);
	}

	public void addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long compositionOffset)
	{
		// Negative length is ignored; a zero-length packet still becomes a sample.
		if (len < 0)
			return;
		try
		{
			// The offset is taken before writing so STCO can point at the sample's first byte.
			long sampleOffset = out.getFilePointer();
			out.write(data, offset, len);

			if (lastTimecode >= 0)
			{
				// A timecode that goes backwards gives duration 0, so STTS never gets a negative
				// value.
				long duration = timecode - lastTimecode;
				if (duration < 0)
					duration = 0;
				sttsAtom.addDuration(duration);
				sumDuration += duration;
				lastDuration = duration;
			}
			lastTimecode = timecode;

			// Index is the number of codec configs so far, at least 1, so adding a config after
			// samples exist forces a new chunk.
			int sampleDesc = Math.max(codecConfigs.size(), 1);
			// A new chunk starts when the sample does not directly follow the open chunk in the
			// file, for example because another writer wrote in between, or when the description
			// index changed. closeChunk runs before chunkCount++ so it records the number of the
			// chunk being closed.
			if (chunkEndOffset != sampleOffset || sampleDesc != chunkSampleDesc)
			{
				closeChunk();
				chunkCount++;
				chunkSampleDesc = sampleDesc;
				stcoAtom.addOffset(sampleOffset);
			}
			chunkSampleCount++;
			chunkEndOffset = sampleOffset + len;

			stszAtom.addSize(len);
			cttsAtom.addOffset(compositionOffset);

			totalSampleCount++;
			if (isKeyFrame)
				stssAtom.addSyncSample(appendSampleCount + totalSampleCount);

			totalBytes += len;
			if (len > maxSampleSize)
				maxSampleSize = len;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("QTWriterContextTrack.addPacket[" + context.getOutPath() + "]: " + e.toString());
		}
	}

	private void closeChunk()
	{
		// No open chunk, such as before the first packet, records nothing.
		if (chunkSampleCount <= 0)
			return;
		// Run-length rows: one is written only when samples per chunk or description index differ
		// from the previous row. Chunks of 5, 5 and 3 samples give rows (1, 5, 1) and (3, 3, 1).
		if (chunkSampleCount != lastSamplesPerChunk || chunkSampleDesc != lastSampleDesc)
		{
			stscAtom.addChunk(appendChunkCount + chunkCount, chunkSampleCount, chunkSampleDesc);
			lastSamplesPerChunk = chunkSampleCount;
			lastSampleDesc = chunkSampleDesc;
		}
		chunkSampleCount = 0;
	}

	public void flush()
	{
		// A second run would add the final duration again.
		if (flushed)
			return;
		closeChunk();
		if (totalSampleCount > 0)
		{
			long duration = lastDuration;
			// One sample, or equal timecodes, leaves no usable step; video then gets timescale /
			// 30 (3000 at 90000, never below 1), other tracks 0.
			if (duration <= 0)
				duration = (trackType == TRACKTYPE_VIDEO) ? Math.max(timescale / 30, 1) : 0;
			sttsAtom.addDuration(duration);
			sumDuration += duration;
			// STTS and CTTS are flushed only when samples exist; the other four tables always are.
			sttsAtom.flush();
			cttsAtom.flush();
		}
		stscAtom.flush();
		stszAtom.flush();
		stcoAtom.flush();
		stssAtom.flush();
		flushed = true;
	}

	private long getDurationSeconds()
	{
		long duration = sumDuration + (flushed ? 0 : lastDuration);
		// Whole seconds by integer division; under one second gives 0.
		return duration / timescale;
	}

	public long getAudESDSBufferSize()
	{
		// Largest single sample written, in bytes.
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		if (totalSampleCount <= 0 || lastDuration <= 0)
			return getAudESDSAvgRate();
		// Bits per second if the largest sample lasted lastDuration: 400 bytes, timescale 44100,
		// lastDuration 1024 gives 400 * 8 * 44100 / 1024 = 137812.
		return (long)maxSampleSize * 8 * timescale / lastDuration;
	}

	public long getAudESDSAvgRate()
	{
		long seconds = getDurationSeconds();
		// Under one second of media the total bit count is returned unchanged, which also avoids
		// dividing by zero.
		if (seconds <= 0)
			return totalBytes * 8;
		return totalBytes * 8 / seconds;
	}

	public byte[] getOnTimeCoordInfoPacket(double timeOffset)
	{
		// Builds and serializes the AMF list of the name onTimeCoordInfo followed by an object
		// holding timeOffset.
		AMFDataList dataList = new AMFDataList();
		dataList.add("onTimeCoordInfo");
		AMFDataObj info = new AMFDataObj();
		info.put("timeOffset", timeOffset);
		dataList.add(info);
		return dataList.serialize();
	}
}
