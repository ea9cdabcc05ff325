/*
 * Sample table for one track. It holds the timing, sync, sample-to-chunk, size, chunk offset and
 * composition offset tables as fast int and long buffers, along with the sample description format
 * codes, AVC and ES configuration records, and video and audio format values. Format codes decide
 * whether the track is a usable video, audio or text data track. The configuration lookups fall
 * back to the first non-null record when the requested index is missing.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	/**
	 * Result codes of getDataTrackType; isValidDataFormat accepts anything but UNKNOWN.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_TEXT = 1;
	public static final int DATATRACKTYPE_TX3G = 2;

	private IFastIntBuffer timeToSample = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer sampleToChunk = null;
	/**
	 * A fixed size for every sample when non-zero; zero means per-sample sizes come from
	 * sampleSizes.
	 */
	private int sampleSize = 0;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastIntBuffer cttsValues = null;

	/**
	 * Format codes from sample descriptions, in the order added; the format checks below match
	 * them exactly, including case and spaces.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	private List<AVCCData> avccDatas = new ArrayList<AVCCData>();
	private List<ESDSData> esdsDatas = new ArrayList<ESDSData>();
	/**
	 * Protection atom; getPlayReadyTrackInfo reads through it and gives null while it is unset.
	 */
	private QTAtomsinf sinfAtom = null;

	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private double frameRate = 0;
	private int horizontalResolution = 0;
	private int verticalResolution = 0;
	private int framesPerSample = 0;
	private int audioChannels = 0;

	public QTAtomstbl(QTAtom atom)
	{
		super(atom);
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public int getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public int getSampleSize(int sample)
	{
		// A non-zero fixed size wins for every index; with a fixed size of 0 and no size table,
		// the result is 0.
		if (sampleSize != 0 || sampleSizes == null)
			return sampleSize;
		return sampleSizes.get(sample);
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	private boolean hasDataType(String[] types)
	{
		// True when any stored code equals any of the given codes; an empty code list makes every
		// format check false.
		for (String dataType : dataTypes)
		{
			for (String type : types)
			{
				if (type.equals(dataType))
					return true;
			}
		}
		return false;
	}

	public boolean isValidVideoFormat()
	{
		return hasDataType(new String[]{"avc1", "avc3", "encv", "mp4v", "s263", "h263"});
	}

	public boolean isValidAudioFormat()
	{
		// The two mp3 codes differ in a leading dot and a trailing space, and each must match
		// exactly.
		return hasDataType(new String[]{"mp4a", "enca", ".mp3", "mp3 "});
	}

	public boolean isValidDataFormat()
	{
		return getDataTrackType() != DATATRACKTYPE_UNKNOWN;
	}

	public int getDataTrackType()
	{
		// tx3g is checked first, so a track listing both tx3g and text reports TX3G.
		if (hasDataType(new String[]{"tx3g"}))
			return DATATRACKTYPE_TX3G;
		if (hasDataType(new String[]{"text"}))
			return DATATRACKTYPE_TEXT;
		return DATATRACKTYPE_UNKNOWN;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDatas.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	public AVCCData getAVCCData(int index)
	{
		// An out-of-range index or a null entry falls back to the first non-null record, and null
		// comes back only when none exists; for example, index 2 with two records returns record 0
		// if it is non-null.
		if (index >= 0 && index < avccDatas.size() && avccDatas.get(index) != null)
			return avccDatas.get(index);
		for (AVCCData avccData : avccDatas)
		{
			if (avccData != null)
				return avccData;
		}
		return null;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDatas.add(esdsData);
	}

	public ESDSData getESDSData(int index)
	{
		// Same fallback as getAVCCData: an out-of-range index or a null entry gives the first
		// non-null record.
		if (index >= 0 && index < esdsDatas.size() && esdsDatas.get(index) != null)
			return esdsDatas.get(index);
		for (ESDSData esdsData : esdsDatas)
		{
			if (esdsData != null)
				return esdsData;
		}
		return null;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return sinfAtom == null ? null : sinfAtom.getPlayReadyTrackInfo();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
}
