/*
 * Merges up to three per-track sample cursors (video, audio and data) into one sequence ordered by
 * time. Positioning methods re-pick as current the unfinished track whose sample has the smallest
 * time, breaking ties by file offset, and the sample accessors read from that track. Stepping back
 * rewinds the track whose previous sample is latest. Positions can be saved and restored through
 * H264CursorPosition. The per-track conversions between milliseconds, timecodes and samples
 * delegate to the track cursors, with fixed fallbacks when a track is absent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{
	/**
	 * Type codes reported by getCurrentType; 0 means there is no current sample.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	private QTMediaCursor video = null;
	private QTMediaCursor audio = null;
	private QTMediaCursor data = null;
	private QTMediaCursor current = null;
	private int currentType = 0;
	private int id = 0;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, 0);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int id)
	{
		this.id = id;
		if (videoTrack != null)
			this.video = new QTMediaCursor(videoTrack);
		if (audioTrack != null)
			this.audio = new QTMediaCursor(audioTrack);
		if (dataTrack != null)
			this.data = new QTMediaCursor(dataTrack);
		selectCurrent();
	}

	/**
	 * Orders two cursors by their current sample time, then by file offset; for example, audio at
	 * 40 ms offset 5000 and video at 40 ms offset 3000 puts video first.
	 */
	private static boolean isBefore(QTMediaCursor a, QTMediaCursor b)
	{
		long ta = a.getTimeMillis();
		long tb = b.getTimeMillis();
		if (ta != tb)
			return ta < tb;
		return a.getFileLoc() < b.getFileLoc();
	}

	private void selectCurrent()
	{
		QTMediaCursor best = null;
		int bestType = 0;
		if (video != null && !video.isAtEnd())
		{
			best = video;
			bestType = TYPE_VIDEO;
		}
		// Audio and data replace the candidate only when strictly earlier, so on a full tie of
		// time and offset video wins, then audio over data.
		if (audio != null && !audio.isAtEnd() && (best == null || isBefore(audio, best)))
		{
			best = audio;
			bestType = TYPE_AUDIO;
		}
		if (data != null && !data.isAtEnd() && (best == null || isBefore(data, best)))
		{
			best = data;
			bestType = TYPE_DATA;
		}
		// With every track finished or absent, current becomes null and the type 0, which isAtEnd
		// reports.
		this.current = best;
		this.currentType = bestType;
	}

	/**
	 * Drops the track cursors; afterwards each accessor returns its no-track fallback.
	 */
	public void close()
	{
		video = null;
		audio = null;
		data = null;
		current = null;
		currentType = 0;
	}

	public boolean containsVideo()
	{
		// A track counts only if it exists and has at least one sample.
		return video != null && video.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return audio != null && audio.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return data != null && data.getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return video == null ? 0 : video.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return audio == null ? 0 : audio.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return data == null ? 0 : data.getSampleCount();
	}

	public long getAudioTimescale()
	{
		return audio == null ? 0 : audio.getTimescale();
	}

	public boolean isAtEnd()
	{
		return current == null;
	}

	public boolean isAtDataEnd()
	{
		// A missing data track counts as finished.
		return data == null || data.isAtEnd();
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public long getSample()
	{
		// Gives -1 when no sample is current.
		return current == null ? -1 : current.getSample();
	}

	public long getFileLoc()
	{
		return current == null ? 0 : current.getFileLoc();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public long getSampleDesc()
	{
		return current == null ? 0 : current.getSampleDesc();
	}

	public long getTimeMillis()
	{
		return current == null ? 0 : current.getTimeMillis();
	}

	public long getTimeScaled(int timescale)
	{
		return current == null ? 0 : current.getTimeScaled(timescale);
	}

	public int getCTTSMillis()
	{
		return current == null ? 0 : current.getCTTSMillis();
	}

	public boolean isKeyFrame()
	{
		if (current == null)
			return false;
		// Audio and data samples always count as key frames; only video consults the track's
		// key-frame flag.
		if (currentType != TYPE_VIDEO)
			return true;
		return current.isKeyFrame();
	}

	public void moveNextSample()
	{
		// Does nothing at the end; otherwise it advances only the current track and then re-picks
		// the earliest one.
		if (current == null)
			return;
		current.next();
		selectCurrent();
	}

	/**
	 * Rewinds the track whose previous sample has the latest time, the mirror of moveNextSample.
	 */
	public void movePrevSample()
	{
		QTMediaCursor best = null;
		long bestTime = Long.MIN_VALUE;
		QTMediaCursor[] cursors = new QTMediaCursor[]{video, audio, data};
		for (QTMediaCursor cursor : cursors)
		{
			// A track at sample 0 or below has nothing before it and is skipped.
			if (cursor == null || cursor.getSample() <= 0)
				continue;
			long prevTime = cursor.timecodeToTimeMillis(cursor.sampleToTimecode(cursor.getSample() - 1));
			// Strict > means equal times favour the earlier track in video, audio, data order; for
			// example, video's previous sample at 960 ms and audio's at 980 ms steps audio back.
			if (best == null || prevTime > bestTime)
			{
				best = cursor;
				bestTime = prevTime;
			}
		}
		// If no track can move back, positions stay and only the current track is re-picked.
		if (best != null)
			best.prev();
		selectCurrent();
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Snapshot built by cloning the track cursors inside H264CursorPosition.
		return new H264CursorPosition(video, audio, data);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// A null snapshot is ignored; only tracks present both here and in the snapshot are
		// restored, by copying into the existing cursors.
		if (position == null)
			return;
		if (video != null && position.video != null)
			video.copyPosition(position.video);
		if (audio != null && position.audio != null)
			audio.copyPosition(position.audio);
		if (data != null && position.data != null)
			data.copyPosition(position.data);
		selectCurrent();
	}

	public long getVideoSample()
	{
		return video == null ? -1 : video.getSample();
	}

	public long getAudioSample()
	{
		return audio == null ? -1 : audio.getSample();
	}

	public long getDataSample()
	{
		return data == null ? -1 : data.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (video != null)
			video.setSample(sample);
		// Re-picks the current track, since the moved track may now be earlier or later than the
		// others.
		selectCurrent();
	}

	public void setAudioSample(long sample)
	{
		if (audio != null)
			audio.setSample(sample);
		selectCurrent();
	}

	public void setDataSample(long sample)
	{
		if (data != null)
			data.setSample(sample);
		selectCurrent();
	}

	public void setDataAtEnd()
	{
		// Marks the data track finished, so it is skipped when choosing the current sample.
		if (data != null)
			data.setAtEnd();
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		if (video != null)
			video.resetAtEnd();
		selectCurrent();
	}

	public void resetAudioAtEnd()
	{
		if (audio != null)
			audio.resetAtEnd();
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		if (data != null)
			data.resetAtEnd();
		selectCurrent();
	}

	public boolean getAudioSampleValid(long sample)
	{
		// False when there is no audio track.
		return audio != null && audio.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return data != null && data.isSampleValid(sample);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		// Per-track conversions: a missing track yields 0 for times, timecodes and sizes, and -1
		// for samples.
		return video == null ? 0 : video.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return video == null ? 0 : video.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return video == null ? -1 : video.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return video == null ? 0 : video.sampleToTimecode(sample);
	}

	public long videoFindKeySample(long sample, int mode)
	{
		return video == null ? -1 : video.findKeySample(sample, mode);
	}

	public int getVideoKeyFrameCount()
	{
		// Without video the key-frame count is 0 and a key-frame lookup gives -1.
		return video == null ? 0 : video.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return video == null ? -1 : video.getKeyFrameSample(index);
	}

	public long videoGetTotalTrackSize()
	{
		return video == null ? 0 : video.getTotalTrackSize();
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return audio == null ? 0 : audio.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return audio == null ? 0 : audio.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToSample(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audio == null ? 0 : audio.sampleToTimecode(sample);
	}

	public long audioGetTotalTrackSize()
	{
		return audio == null ? 0 : audio.getTotalTrackSize();
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return data == null ? 0 : data.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return data == null ? 0 : data.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return data == null ? -1 : data.timecodeToSample(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return data == null ? 0 : data.sampleToTimecode(sample);
	}
}
