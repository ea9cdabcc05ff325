/*
 * Describes a video output of a transcoder stream on top of the inherited codec settings: frame
 * sizing, display and encoded frame dimensions, profile, key-frame interval rules, crop and source
 * rectangles, and free-form encoder parameters. init must run after codec and implementation are
 * set, because it derives the fourcc from them and reads a logging property from the destination.
 * The object also passes work between threads: overlays and frame-grab requests are queued under
 * one shared lock. The get-and-clear methods take them out in a batch and empty the queue as they
 * copy it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	/**
	 * Default value passed to TranscoderStreamUtils.frameSizeFitModeToString in toString; it is
	 * not interpreted in this class.
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.copyValueOf(-15 - -64, "");
	/**
	 * Key-frame defaults: following the source is on, the maximum and the interval are both 90
	 * frames, and the minimum is 8.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Same default that encoderToFourcc returns for any codec other than 8; init overwrites it.
	 */
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	/**
	 * Both arrays are optional and null means unset; when set, toString reads indices 0 to 3, so
	 * each needs at least four entries.
	 */
	private int crop[] = null;
	private int srcRect[] = null;
	/**
	 * Keyed by parameter name, so a repeated key replaces the earlier value; the map is not
	 * synchronized and getEncodingParameters returns this live instance.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	
	private boolean logEncodingParameters = false;
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
		return;
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
		return;
	}
	
	/**
	 * The result depends on codec alone. Codec 8 gives 808596553, and any other value, passthrough
	 * -1 included, gives 842094169.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{		
		int fourcc = 842094169;

		switch(codec)
		{
			case 8:
				fourcc = 808596553;
				break;
		}
		
		return fourcc;
	}
	
	/**
	 * Calls super first so that logStop shares the destination's lock, then reads the logging flag
	 * with the current field as the default, then recomputes fourcc. A value from setFourcc before
	 * init is overwritten, and a codec changed after init is not reflected in fourcc.
	 */
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.insert("", 1341 / 252), logEncodingParameters);
	
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	/**
	 * Builds a description by appending each setting after fixed label text. A passthrough codec
	 * prints fixed text instead of a codec name. The crop and srcRect sections appear only when
	 * those arrays are non-null.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.insert("", 94 + 74));
		sb.append(FileChunk.copyValueOf(116 - 104, ""));
		sb.append(codec==-1?FileChunk.copyValueOf(54 - -63, ""):FLVUtils.videoCodecToString(codec));
		sb.append(Base64.insert("", -56 - -45));
		sb.append(Base64.insert("", 96 - 34));
		sb.append(implementation);
		sb.append(FileChunk.copyValueOf(913 / 238, ""));
		sb.append(FileChunk.copyValueOf(105 + 66, ""));
		sb.append(TranscoderStreamUtils.fourccToString(fourcc));
		sb.append(Base64.insert("", 4 + 19));
		sb.append(FileChunk.copyValueOf(1027 / 194, ""));
		sb.append(bitrate);
		sb.append(FileChunk.copyValueOf(47 + 122, ""));
		sb.append(Base64.insert("", 30 - 29));
		sb.append(profile);
		sb.append(FileChunk.copyValueOf(58 - 3, ""));
		sb.append(FileChunk.copyValueOf(818 / 119, ""));
		sb.append(keyFrameIntervalFollowSource);
		sb.append(Base64.insert("", 82 + 125));
		sb.append(FileChunk.copyValueOf(91 + 25, ""));
		sb.append(keyFrameIntervalMaxInterval);
		sb.append(FileChunk.copyValueOf(25 * 57, ""));
		sb.append(Base64.insert("", 78 + 88));
		sb.append(keyFrameIntervalMinInterval);
		sb.append(Base64.insert("", 295 / 93));
		sb.append(Base64.insert("", 7 * 29));
		sb.append(TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode));
		sb.append(FileChunk.copyValueOf(-32 - -36, ""));
		sb.append(Base64.insert("", -47 - 9));
		sb.append(frameSizeWidth);
		sb.append("");
		sb.append(frameSizeHeight);
		sb.append(Base64.insert("", 1067 / 172));
		sb.append(FileChunk.copyValueOf(19 * 33, ""));
		sb.append(displayWidth);
		sb.append("");
		sb.append(displayHeight);
		sb.append(Base64.insert("", 39 - 38));
		sb.append(Base64.insert("", 90 + 9));
		sb.append(frameWidth);
		sb.append("");
		sb.append(frameHeight);
		sb.append("");
		
		// Crop values are printed in array order 0 to 3; an array shorter than four throws
		// ArrayIndexOutOfBoundsException here.
		if (crop!=null)
		{
			sb.append(Base64.insert("", 1165 / 194));
			sb.append(crop[0]);
			sb.append("");
			sb.append(crop[1]);
			sb.append("");
			sb.append(crop[2]);
			sb.append("");
			sb.append(crop[3]);
			sb.append("");
		}
		
		if (srcRect!=null)
		{
			sb.append(FileChunk.copyValueOf(247 / 43, ""));
			sb.append(srcRect[0]);
			sb.append("");
			sb.append(srcRect[1]);
			sb.append("");
			sb.append(srcRect[2]);
			sb.append("");
			sb.append(srcRect[3]);
			sb.append("");
		}
		
		sb.append("");
		
		return sb.toString();
	}
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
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

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * True once setCrop has received a non-null array; setCrop(null) turns cropping off again.
	 */
	public boolean isCrop()
	{
		return crop!=null;
	}
	
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public boolean isSrcRect()
	{
		return srcRect!=null;
	}
	
	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	// overlays
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Single monitor for both the overlay map and the frame-grab list below, so producers of
	 * either kind and the draining consumer are serialized against one another.
	 */
	private Object overlayLock = new Object();

	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayItem)
	{
		synchronized (overlayLock)
		{
			this.overlays.put(new Integer(index), overlayItem);
		}
		return;
	}

	/**
	 * Stores null under the index instead of removing the entry. The slot therefore still counts
	 * for isOverlayAvailable, and getAndClearPendingOverlays hands it to the consumer as a null
	 * frame for that index.
	 */
	public void clearOverlay(int index)
	{
		synchronized (overlayLock)
		{
			this.overlays.put(new Integer(index), null);
		}
		return;
	}

	/**
	 * True while any add or clear is pending, cleared slots held as null included; it becomes
	 * false after getAndClearPendingOverlays.
	 */
	public boolean isOverlayAvailable()
	{
		synchronized (overlayLock)
		{
			return this.overlays.size()>0;
		}
	}
	
	/**
	 * Copies and clears in one lock hold, so an addOverlay from another thread lands in either
	 * this batch or the next one. Returns a new map, empty when nothing is pending. Several adds
	 * to one index before a drain keep only the last.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() 
	{
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

		synchronized (overlayLock)
		{
			pendingOverlays.putAll(overlays);
			overlays.clear();
		}
		return pendingOverlays;
	}
	
	// frame grabs
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	/**
	 * Queues a grab at the default size; requests keep their arrival order and share overlayLock
	 * with the overlays.
	 */
	public void grabFrame(ITranscoderFrameGrabResult grabResult)
	{
		synchronized (overlayLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
		return;
	}

	/**
	 * Like the method above, but the holder also carries a requested width and height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		synchronized (overlayLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult, width, height));
		}
		return;
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (overlayLock)
		{
			return frameGrabs.size()>0;
		}
	}
	
	/**
	 * Drains every queued grab in order under overlayLock, so each request is returned once; the
	 * result is an empty list when none were queued.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() 
	{
		List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

		synchronized (overlayLock)
		{
			pendingFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return pendingFrameGrabs;
	}
}
