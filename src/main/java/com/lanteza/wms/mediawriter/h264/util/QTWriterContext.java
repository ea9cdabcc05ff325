/*
 * Holds the shared state of one file write: the output path and temporary file, the track list, a
 * stack of atom start offsets, the movie timescale and creation time, the file-type brands, and
 * the offsets and duration carried over when appending to an existing file. A track is created the
 * first time its type is requested. Track ids, the duration and flushing all walk the track list
 * in the order the tracks were added.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * Seconds between the 1904 epoch used by QuickTime and MP4 times and the 1970 Unix epoch; time
	 * adds this to the current Unix seconds.
	 */
	public static final long SECONDS_1904_TO_1970 = 2082844800L;

	private String outPath = "";
	private RandomAccessFile tmpOut = null;
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private Stack<Long> startLocs = new Stack<Long>();
	private byte[] workBuffer = new byte[64];
	private long timescale = 1000;
	private long time = System.currentTimeMillis() / 1000 + SECONDS_1904_TO_1970;
	private int highestAtomVersion = 0;

	private String majorBrand = "isom";
	private int majorBrandVersion = 512;
	private String[] compatibleBrands = new String[]{"isom", "iso2", "avc1", "mp41"};

	private long mdatLocation = -1;
	private boolean isAppend = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	/**
	 * Returns the first track of the given type, or creates and appends one if none exists, so the
	 * three getters below never return null.
	 */
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_DATA);
	}

	/**
	 * Returns one more than the number of tracks that hold samples; with video and audio holding
	 * samples and an empty data track, it returns 3.
	 */
	public int getNextTrackId()
	{
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public long getTimescale()
	{
		return timescale;
	}

	/**
	 * Ignores zero or negative values, so the divisions by timescale stay defined.
	 */
	public void setTimescale(long timescale)
	{
		if (timescale > 0)
			this.timescale = timescale;
	}

	public long getTime()
	{
		return time;
	}

	/**
	 * The longest duration among tracks with samples, in this context's timescale, but never less
	 * than appendDuration.
	 */
	public long getDuration()
	{
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() <= 0)
				continue;
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		return Math.max(duration, appendDuration);
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	/**
	 * Offsets come back last in, first out, so nested pushes pop the innermost first; popping an
	 * empty stack gives 0.
	 */
	public void pushStartLoc(long offset)
	{
		startLocs.push(new Long(offset));
	}

	public long popStartLoc()
	{
		if (startLocs.isEmpty())
			return 0;
		return startLocs.pop().longValue();
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	/**
	 * appendDuration is in the context timescale, so 90000 at timescale 90000 gives 1000.
	 */
	public long getAppendDurationMillis()
	{
		return appendDuration * 1000 / timescale;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/**
	 * True only when both append offsets have been set away from their default of -1 and moov
	 * comes before mdat.
	 */
	public boolean isMoovAboveMDat()
	{
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	/**
	 * Flushes each track in the order the tracks were added.
	 */
	public void flush(RandomAccessFile out)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}
}
