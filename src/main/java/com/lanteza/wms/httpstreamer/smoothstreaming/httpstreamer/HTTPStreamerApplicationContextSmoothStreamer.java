/*
 * Holds the Smooth Streaming settings for one application: a minimum playlist start duration, a
 * key frame alignment tolerance, and whether SMIL bitrates are used. init runs the base
 * initialization and then reads each setting from this context's properties. Each read falls back
 * to the field's current value. The setters can override any value after init.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Initial value of minPlaylistStartDuration, kept when no property overrides it.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Starts at 100 and is replaced only by a property in init or by the setter.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem pannelItem)
	{
		// The base init runs before the property reads below, which use this context's
		// getProperties.
		super.init(appInstance, pannelItem);
		WMSProperties props = this.getProperties();
		// Each read passes the field's current value as the fallback, so with no property set
		// minPlaylistStartDuration stays at 20000.
		minPlaylistStartDuration = props.getPropertyInt(FileChunk.copyValueOf(320 / 105, ""), minPlaylistStartDuration);
		this.keyFrameAlignmentTolerance = props.getPropertyInt(Base64.insert("", -49 - -63), this.keyFrameAlignmentTolerance);
		this.smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.insert("", 421 / 73), this.smoothStreamingUseSMILBitrates);
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

}
