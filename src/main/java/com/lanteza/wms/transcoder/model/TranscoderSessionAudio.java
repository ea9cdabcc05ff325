/*
 * Keeps the shared audio state of one transcoding session: a first-in first-out packet queue,
 * decoder frame counters that cap how many frames may be sent ahead of the encoders, per-frame
 * counts of encoders still working, and named encode sessions. Every field is read and written
 * only inside one lock object, which getLock exposes so a caller can group several calls
 * atomically. Packets enter with addPacket and leave with popPacket. Sends raise the sent counter,
 * and encoder completions raise the current-frame counter that reopens the window.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio 
{
	public static final int AUDIO_SEND_ALL = 0;			// Send all audio frames
	public static final int AUDIO_SEND_NONE = 0xFF;		// Send no audio frames
	
	/**
	 * Guards every mutable field below; a caller holding the object returned by getLock blocks
	 * every method of this class meanwhile.
	 */
	private Object lock = new Object();
	
    private int encoderCount = 0; 			// Count of encoders
    private int passThroughCount = 0;		// Package counter for encoders that want passthrough packages
    
    private MediaCodecInfoAudio codecInfo = null;
	
	private int decoderChannels = 0;		// Decoder channel count
	private int decoderSampleRate = 0;		// Decoder sample rate
	
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();	// Queued audio packets
	private long decoderCurrentFrame = 0; 	// Frames finished by the encoders
	private long decoderSentFrames = 0; 	// Sent audio frames
	/**
	 * Window size: sending is allowed only while sent minus finished frames is below this value,
	 * so the default of 1 allows one frame in flight.
	 */
	private long decoderTotalFrames = 1; 	// Maximum number of sent frames not yet finished
	private int decoderCodec = -1;			// Audio codec
	private int decoderFilter = 0;			// Audio filter
	              
    /**
     * Keyed by frame number; each entry holds how many encoders still have to finish that frame
     * before decoderCurrentFrame advances.
     */
    private Map<Long, EncoderFrameHolder> encoderFrameCounters = new HashMap<Long, EncoderFrameHolder>();
    
    private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();
	
	/**
	 * Stores the session under name; an existing session with the same name is replaced and no
	 * longer returned by getEncode or getEncodes.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode audioEncodeSession = new TranscoderSessionAudioEncode(name);
		synchronized(lock)
		{
			encodeSessions.put(name, audioEncodeSession);
		}
		return audioEncodeSession;
	}
	
	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodeSessions.get(name);
		}
	}
	
	/**
	 * Copies the values into a new list under the lock, so the caller can iterate it afterwards
	 * without holding the lock.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> values = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			values.addAll(encodeSessions.values());
		}
		return values;

	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Removes and returns the oldest queued packet, or null when the queue is empty; peekPacket
	 * returns the same head without removing it.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
			{							
				return packetQueue.remove(0);
			}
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
	
	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
			{							
				return packetQueue.get(0);
			}
			return null;
		}
	}
	
	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packetQueue.size();
		}
	}
		
    public long getDecoderTotalFrames() 
    {
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	/**
	 * Returns the frame number to send next, or -1 when the backlog is full. With
	 * decoderTotalFrames 1, sent 5 and current 4 give a backlog of 1, not below 1, so -1; once
	 * current reaches 5 the backlog is 0 and 5 is returned.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// check for a queued up backlog of frames
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
				return -1;

			return decoderSentFrames;
		}
	}
	
	/**
	 * True only when a packet is queued and the same backlog test as getDecoderNextFrame leaves
	 * room for another frame.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			if (packetQueue.size() <= 0)
				return false;
			
			return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames;
		}
	}
	
	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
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

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame++;
		}
	}
	
	/**
	 * After addEncoderFrameCounter(7, 3), the third call for frame 7 brings the count to 0,
	 * advances decoderCurrentFrame once and drops the entry; later calls for 7, or for frames
	 * never registered, change nothing.
	 */
	public void markEncoderFrameDone(long frameid)
	{
		Long key = new Long(frameid);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrameCounters.get(key);
			if (holder != null)
			{
				holder.count--;
				if (holder.count <= 0)
				{
					this.decoderCurrentFrame++;
					encoderFrameCounters.remove(key);
				}
			}
		}
	}

	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int decoderCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return this.codecInfo;
		}

	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}

	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public void setEncoderCount(int cnt)
	{
		synchronized(lock)
		{
			encoderCount = cnt;
		}
		
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setDecoderAudioInfo(int chanCount, int sampleRate) 
	{
		synchronized(lock)
		{
			decoderChannels = chanCount;
			decoderSampleRate = sampleRate;
		}
	}
	
	public int getDecoderChannels()
	{
		synchronized(lock)
		{
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{
			return decoderSampleRate;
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
	

	class EncoderFrameHolder 
	{
		long frameNumber = 0;
		int count = 0;
	}
    
	/**
	 * Registering the same frame again replaces its holder and restarts its count.
	 */
	public void addEncoderFrameCounter(long frame, int count) 
	{
		EncoderFrameHolder holder;
		synchronized(this.lock)
		{
			holder = new EncoderFrameHolder();
			holder.frameNumber = frame;
			holder.count = count;
			encoderFrameCounters.put(new Long(frame), holder);
		}
	}

	/**
	 * A counter that counts how many audio packets should be passed thru to the encoders using pass thru
	 */
	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	/**
	 * A counter that counts how many audio packets should be passed thru to the encoders using pass thru
	 */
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
	

	
}
