/*
 * Shared video state for one session: a FIFO of packets awaiting decode, key-frame and filter
 * flags, the decoder's output format, and two sliding windows that cap how many frames may be
 * outstanding at the decoder and at the encoders. Encoder frames are retired by reference
 * counting: each frame is registered with the number of completions it must receive. The class
 * also keeps one holder per distinct output frame size and one encode state per destination name.
 * Every field is read and written under lock, which getLock exposes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionVideo
{
	/**
	 * TranscoderSession sets ALL when any video encode exists and NONE otherwise; ALL is also the
	 * default.
	 */
	public static final int VIDEO_SEND_ALL = 0;
	public static final int VIDEO_SEND_NONE = 0xFF;

	private Object lock = new Object();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;
	private int decoderFilter = VIDEO_SEND_ALL;

	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Decoder window: sent minus current may not reach this value. The setter turns zero or
	 * negative values into 1.
	 */
	private long decoderTotalFrames = 1;

	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	/**
	 * Encoder window, default 2. encoderCurrentFrame advances only when a registered frame's count
	 * reaches zero.
	 */
	private long encoderTotalFrames = 2;

	/**
	 * Outstanding encoder frames keyed by frame number, each holding the number of completions
	 * still expected.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrameCounters = new HashMap<Long, EncoderFrameHolder>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();

	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int count = 0;
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode videoEncodeSession = new TranscoderSessionVideoEncode(name);
		synchronized(lock)
		{
			encodeSessions.put(name, videoEncodeSession);
		}
		return videoEncodeSession;
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodeSessions.get(name);
		}
	}

	/**
	 * Lets callers group several calls into one atomic step. Java monitors are reentrant, so the
	 * methods here still work while the caller holds this lock.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Removes from the head, so packets leave in the order addPacket queued them; returns null
	 * when the queue is empty.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
				return packetQueue.remove(0);
			return null;
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			packetQueue.add(packet);
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
		}
	}

	/**
	 * Returns the sent count as the index of the next frame, or -1 while the window is full. With
	 * a window of 1, sent 3 and current 2, one frame is outstanding, so the answer is -1.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	/**
	 * Work is waiting only when a packet is queued or one is in process, and the decoder window
	 * still has room.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			if (packetQueue.size() <= 0 && !packetInProcess)
				return false;
			return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			++decoderCurrentFrame;
			return decoderCurrentFrame;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
			return decoderSentFrames;
		}
	}

	/**
	 * Advances the same completed-frame counter that incDecoderCurrentFrame moves, which frees one
	 * decoder window slot.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame++;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized(lock)
		{
			this.encoderTotalFrames = encoderTotalFrames > 0 ? encoderTotalFrames : 1;
		}
	}

	/**
	 * Same rule as the decoder window. With the default window of 2 and 4 frames sent, current 2
	 * gives -1, while current 3 gives 4.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			if ((encoderSentFrames - encoderCurrentFrame) >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
			return encoderSentFrames;
		}
	}

	/**
	 * Registers how many completions a frame must receive; adding the same frame again replaces
	 * its earlier count.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frameNumber = frame;
			holder.count = count;
			encoderFrameCounters.put(Long.valueOf(frame), holder);
		}
	}

	/**
	 * Unknown frame ids are ignored. When the count reaches zero or below, the frame is retired
	 * and one encoder window slot is freed: a frame added with count 3 advances
	 * encoderCurrentFrame only on its third call.
	 */
	public void markEncoderFrameDone(long frameid)
	{
		Long key = Long.valueOf(frameid);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrameCounters.get(key);
			if (holder != null)
			{
				holder.count--;
				if (holder.count <= 0)
				{
					this.encoderCurrentFrame++;
					encoderFrameCounters.remove(key);
				}
			}
		}
	}

	/**
	 * Two sizes match when they are the same object, or when width, height, fit mode, fourcc and
	 * the contents of the crop and source-rectangle arrays agree; Arrays.equals treats two null
	 * arrays as equal.
	 */
	private static boolean sameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		return a == b || (a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode() && a.getFourcc() == b.getFourcc()
				&& Arrays.equals(a.getCrop(), b.getCrop()) && Arrays.equals(a.getSrcRect(), b.getSrcRect()));
	}

	/**
	 * Keeps one holder per distinct size; a size matching an existing holder is ignored.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (sameFrameSize(holder.getVideoFrameSize(), frameSize))
					return;
			}
			encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	/**
	 * Returns the shared holder for a matching size, or null when the size is null or not
	 * registered.
	 */
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		if (frameSize == null)
			return null;
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (sameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	/**
	 * Returns a copy taken under lock, so callers can iterate while sizes are added.
	 */
	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}
}
