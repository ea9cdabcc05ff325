/*
 * Keeps a stream source's video decode settings, plus two queues that callers fill and a consumer
 * drains: overlay frames keyed by id, and frame-grab requests. Producers add under lock. Each
 * getAndClear method copies and empties its queue in one locked step, so every entry is handed out
 * once. init fills a default encoding parameter and reads the logging option from the stream
 * properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{

	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";

	private int fourcc = 842094169; // YV12
	private int gpuId = -1;
	/**
	 * Returned directly by getEncodingParameters and not guarded by lock, unlike the two queues.
	 */
	private Map<String, String> encodingParameters = new HashMap<String,String>();
	private boolean logDecodingParameters = false;

	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;

	public TranscoderStreamSourceVideo()
	{
		
	}
	
	public void init(TranscoderStream ts)
	{
		super.init(ts);

		WMSProperties props = ts.getSource().getProperties();

		// The default entry is skipped when the tested key was already supplied, for example
		// through addEncodingParameter before init.
		if (!encodingParameters.containsKey(FileChunk.copyValueOf(87 - 82, "")))
		{
			encodingParameters.put(FileChunk.copyValueOf(9 * 39, ""), deinterlace?"":"");
		}

		// The current value serves as the default, so a property, when present, overrides an
		// earlier setLogDecodingParameters call.
		logDecodingParameters = props.getPropertyBoolean(FileChunk.copyValueOf(48 + 37, ""), logDecodingParameters);
	}

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID() {
		return gpuId;
	}

	public void setGPUID(int gpuId) {
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters() {
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters) {
		this.logDecodingParameters = logDecodingParameters;
	}

	/**
	 * A second add for the same id before the queue is drained replaces the first.
	 */
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(id), overlayFrame);
		}
	}

	/**
	 * Stores null under the id instead of removing it, so the clear counts as pending in
	 * isOverlayAvailable and is passed out by getAndClearPendingOverlays.
	 */
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(id), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean rc = false;
		synchronized(lock)
		{
			rc = overlays.size() > 0;
		}
		return rc;
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlaysTmp = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			overlaysTmp.putAll(overlays);
			overlays.clear();
		}
		return overlaysTmp;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean rc = false;
		synchronized(lock)
		{
			rc = this.frameGrabs.size() > 0;
		}
		return rc;
	}

	/**
	 * Requests come out in the order they were added.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> frameGrabsTmp = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			frameGrabsTmp.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return frameGrabsTmp;
	}
	
	public boolean isDeinterlace()
	{
		return this.deinterlace;
	}
	
	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}
