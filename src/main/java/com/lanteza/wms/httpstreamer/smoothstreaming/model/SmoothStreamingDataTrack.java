/*
 * Describes one data track for a manifest: type, name, subtype, timescale, parent stream index, an
 * output flag, extra attributes, quality levels and data items. The getters for attributes,
 * quality levels and datas return the live objects, so callers change the track in place.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingDataTrack
{
	private String type = null;
	private String name = null;
	private String subType = null;
	/**
	 * Stays -1 until a timescale is set.
	 */
	private long timeScale = -1;
	private String parentStreamIndex = null;
	/**
	 * Defaults to true.
	 */
	private boolean manifestOutput = true;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getSubType()
	{
		return subType;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	public SmoothStreamingDataTrackDatas getDatas()
	{
		return datas;
	}
}
