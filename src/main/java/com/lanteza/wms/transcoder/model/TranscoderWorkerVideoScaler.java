/*
 * Moves decoded frames from the decoder's ring of buffers into a free encoder buffer, applying
 * pending overlays and frame grabs first. It then gives each non-pass-through encoder worker its
 * own copy of the frame. init swaps in the session video lock, which also guards the encoder frame
 * counters. A run proceeds only while getEncoderNextFrame reports a free slot (0 or more), and
 * markEncoderFrameDone releases a slot and retries.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderStreamSourceVideo sourceVideo = null;
	private List<TranscoderDecodedFrame> frameQueue = new LinkedList<TranscoderDecodedFrame>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
	}

	public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized (this.lock)
		{
			this.frameQueue.add(frame);
			this.runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized (this.lock)
		{
			this.sessionVideo.markEncoderFrameDone(encoderFrame);
			this.runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			if (!this.active)
				return false;
			return this.frameQueue.size() > 0 && this.sessionVideo.getEncoderNextFrame() >= 0;
		}
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			TranscoderDecodedFrame frame = null;
			long encoderNextFrame = -1;
			synchronized (this.lock)
			{
				// Stops on shutdown, after maxCycleCount+1 frames, on an empty queue or when no
				// encoder slot is free. A frame left queued for lack of a slot waits until
				// markEncoderFrameDone calls runIfNeeded.
				boolean stop = !this.active || cycleCount > this.maxCycleCount || this.frameQueue.size() <= 0;
				if (!stop)
				{
					encoderNextFrame = this.sessionVideo.getEncoderNextFrame();
					stop = encoderNextFrame < 0;
				}
				if (stop)
				{
					this.isRunning = false;
					this.runIfNeeded();
					break;
				}
				frame = this.frameQueue.remove(0);
				cycleCount++;
			}

			try
			{
				scaleFrame(frame, encoderNextFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error("TranscoderWorkerVideoScaler.run: " + e.toString());
			}
		}
	}

	private void scaleFrame(TranscoderDecodedFrame frame, long encoderNextFrame)
	{
		// Frame counters map to ring buffers by modulo; e.g. decoder frame 17 with 8 decoder
		// buffers uses buffer 1.
		long decoderBuffer = frame.decoderNextFrame % this.sessionVideo.getDecoderTotalFrames();
		long encoderBuffer = encoderNextFrame % this.sessionVideo.getEncoderTotalFrames();

		if (this.sourceVideo != null && this.sourceVideo.isOverlayAvailable())
		{
			// Pending overlays are taken and cleared at once. A null or disabled overlay sends a
			// null frame for its index. An enabled overlay whose image is not complete is skipped,
			// so nothing is sent for that index.
			Map<Integer, TranscoderVideoOverlayFrame> overlays = this.sourceVideo.getAndClearPendingOverlays();
			for (Integer index : overlays.keySet())
			{
				TranscoderVideoOverlayFrame overlay = overlays.get(index);
				TranscoderNativeVideoFrame overlayFrame = null;
				if (overlay != null && overlay.isEnabled())
				{
					overlay.loadImage(this.liveStreamTranscoder.getAppInstance());
					overlayFrame = overlay.getVideoFrame();
					if (overlayFrame == null || !overlayFrame.hasFullImage())
						continue;
				}
				this.nativeSession.videoDecoderBufferSetOverlayVideoFrame(this.nativeObj, index.intValue(), overlayFrame);
				this.doNativeLogging();
			}
		}

		if (this.sourceVideo != null && this.sourceVideo.isFrameGrabAvailable())
		{
			for (TranscoderFrameGrabHolder frameGrab : this.sourceVideo.getAndClearPendingFrameGrabs())
			{
				TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
				videoFrame.setWidth(frameGrab.width);
				videoFrame.setHeight(frameGrab.height);
				// Grabs read the decoded buffer at the requested size before the transfer below. A
				// grab with no bytes is dropped; otherwise its runner uses the pool when present,
				// else this thread.
				this.nativeSession.videoDecoderBufferGetVideoFrame(this.nativeObj, decoderBuffer, videoFrame);
				this.doNativeLogging();
				if (videoFrame.bytes != null)
				{
					TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(frameGrab, videoFrame);
					if (this.threadPool != null)
						this.threadPool.execute(runner);
					else
						runner.run();
				}
			}
		}

		// The decoder's current frame is advanced even when the transfer fails; a non-zero result
		// then returns before the sent count and encoder counters are touched.
		long ret = this.nativeSession.videoDecoderTransferFrame(this.nativeObj, decoderBuffer, encoderBuffer);
		this.doNativeLogging();

		TranscoderWorkerVideoDecoder decoderWorker = this.transcodingSession.getVideoDecoderWorker();
		if (decoderWorker != null)
			decoderWorker.incDecoderCurrentFrame();

		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).warn("TranscoderWorkerVideoScaler.scaleFrame[" + this.liveStreamTranscoder.getContextStr() + "]: transfer failed: " + ret);
			return;
		}

		int encoderCount = 0;
		synchronized (this.lock)
		{
			this.sessionVideo.incEncoderSentFrames();
			for (TranscoderWorkerVideoEncoder encoderWorker : this.transcodingSession.getVideoEncoderWorkers())
			{
				if (!encoderWorker.isPassThrough())
					encoderCount++;
			}
			// The slot counter is the number of encoders that will each mark it done; with none, a
			// count of one is marked done right away.
			if (encoderCount > 0)
				this.sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderCount);
			else
			{
				// nobody takes the buffer set: release it
				this.sessionVideo.addEncoderFrameCounter(encoderNextFrame, 1);
				this.sessionVideo.markEncoderFrameDone(encoderNextFrame);
			}
		}

		if (encoderCount <= 0)
			return;

		for (TranscoderWorkerVideoEncoder encoderWorker : this.transcodingSession.getVideoEncoderWorkers())
		{
			if (encoderWorker.isPassThrough())
				continue;
			TranscoderDecodedFrame encoderFrame = frame.copy();
			encoderFrame.encoderNextFrame = encoderNextFrame;
			encoderWorker.addEncoderFrame(encoderFrame);
		}
	}
}
