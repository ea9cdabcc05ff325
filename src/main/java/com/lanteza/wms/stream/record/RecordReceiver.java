/*
 * Rebuilds audio, video and data packets that arrive in pieces into whole buffers, stores their
 * timestamps as deltas, and queues them in parallel per-kind lists. Once publishing has started
 * and enough media time has built up past a start time, flushChunks hands the queued lists to a
 * MediaStreamRecordWriter that runs on a single-thread executor. Data packets carrying metadata go
 * to the media writer's putMetaData instead of being queued. publish() hands over what is left as
 * the final chunk, waits for the writer, reads its duration and resets all queue state. For each
 * packet, a startXPacket call is followed by addXData calls until the packet length is reached.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver {
	/**
	 * Lower bound for a chunk's span, in the same units as packet timestamps; flushChunks uses the
	 * larger of this and the stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream stream = null;
	/**
	 * Packet being assembled. It is null between packets and is allocated at packetLen on the
	 * first piece.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	/**
	 * Chunk lists run in parallel with the timestamp lists (and dataTypes for data): entry i of
	 * each describes the same packet. They are replaced, not cleared, when handed over.
	 */
	private List audioChunks = new ArrayList();
	private List videoChunks = new ArrayList();
	private List dataChunks = new ArrayList();
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();
	/**
	 * Last absolute clock seen per kind, -1 before the first packet. It is used to turn each new
	 * clock into a delta.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * Starts at the first absolute timestamp and then adds each delta, so it ends up equal to the
	 * latest absolute clock of that kind.
	 */
	private long audioTimeSum = -1;
	private long firstAudioTime = -1;
	private long videoTimeSum = -1;
	private long dataTimeSum = -1;
	private long firstVideoTime = -1;
	private long firstDataTime = -1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	/**
	 * Start of the current chunk window, -1 until chosen. Each handover moves it forward by
	 * chunkTime.
	 */
	private long startTime = -1;
    /**
     * Smallest first timestamp among the kinds present when the first chunk is built. It is added
     * to stored timestamps when testing the window end.
     */
    private long baseTime = -1;
	private boolean firstChunk = true;
    /**
     * Whether the leading timestamp of that kind has had timestampOffset subtracted. This keeps
     * the subtraction to once per recording.
     */
    private boolean audioTimestampsAdjusted = false;
    private boolean videoTimestampsAdjusted = false;
    private boolean dataTimestampsAdjusted = false;
    private long timestampOffset = 0;
	private long duration = 0;
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * Starts true. publish's finally sets it false, and startPublishing then resets the state
	 * before recording again.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Guards the two codec ids, which the add methods set and the getters may read from other
	 * threads.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream) {
		this.stream = stream;
	}
	
	/**
	 * Created lazily with one worker and an unbounded queue, so record writer runs never overlap.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if(executor == null)
		{
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		return executor;
	}

	/**
	 * shutdown lets queued work finish; nulling the field makes the next getExecutor build a fresh
	 * pool.
	 */
	private final void shutdownExecutor()
	{
		if(executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 19 - 3)+e.toString());
			}
		}
		executor = null;
	}

	/**
	 * The writer is chosen by lowercased stream extension. The versionFile and
	 * waitForVideoKeyFrame values are copied at creation, so setting them later has no effect on
	 * an existing writer.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String streamExt = stream.getExt().toLowerCase();
		IMediaWriter writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(),streamExt,stream);
		writer.setVersionFile(versionFile);
		writer.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return writer;
	}
	
	public void init() {
		recording = true;
	}
		
	/**
	 * A prior publish leaves recording false, so the old state is cleared before a new run.
	 */
	public void startPublishing() {
		if (!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}

	public void stopPublishing() {
	}
	
	/**
	 * Fresh lists are used so that any list already passed to the record writer is left untouched.
	 * Partial packet buffers, codec ids and duration are not reset here. Nulling mediaWriter makes
	 * the next ensureRecordWriter build a new writer pair.
	 */
	public void resetRecord() {
		audioChunks = new ArrayList();
		videoChunks = new ArrayList();
		dataChunks = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();
		lastAudioTime = -1;
		lastVideoTime = -1;	
		lastDataTime = -1;
		audioTimeSum = -1;	
		firstAudioTime = -1;	
		videoTimeSum = -1;	
		dataTimeSum = -1;	
		firstVideoTime = -1;	
		firstDataTime = -1;	
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
		startTime = -1;
	    baseTime = -1;
		firstChunk = true;
	    audioTimestampsAdjusted = false;
	    videoTimestampsAdjusted = false;
	    dataTimestampsAdjusted = false;
	    timestampOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;
	}

    /**
     * Builds the media writer and record writer on first use. Failures are logged and swallowed,
     * and callers check recordWriter for null before handing over chunks.
     */
    private final void ensureRecordWriter()
    {
       	if (mediaWriter != null)
    		return;
    	try {
    		mediaWriter = createMediaWriter(stream);
    		recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
        }
        catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 51 * 21)+e.toString());
	        e.printStackTrace();
	    }
    }

	
	/**
	 * A buffer still present means the previous packet never completed; it is discarded with a
	 * warning.
	 */
	public void startVideoPacket() {		
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(25 * 17, ""));
			videoBuffer = null;
		}
	}

	/**
	 * Pieces are appended until the buffer position equals packetLen, and getVideoMissing tells
	 * the caller how much remains. For example, packetLen 300 sent as 128, 128 and 44 bytes
	 * completes on the third call. More than packetLen bytes makes put throw, which the catch
	 * logs.
	 */
	public void addVideoData(byte[] buf, int offset, int length, int packetLen, long clock) {
    	ensureRecordWriter();
		try {
			if (videoBuffer == null)
			{
				videoBuffer = ByteBuffer.allocate(packetLen);
			}
			
			videoBuffer.put(buf, offset, length);
			if (videoBuffer.position() == packetLen)
			{
				// A zero-length packet completes on its first call, and no codec byte is read.
				if (packetLen > 0)
				{
					synchronized(codecLock)
					{
						// The codec id is the low nibble of the first byte; for example, 0x17
						// gives 7.
						videoCodecId = videoBuffer.get(0) & 0x0F;
					}
				}
				finishVideoPacket(clock);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.copyValueOf(863 / 133, "")+e.toString());
			e.printStackTrace();
		}
	}

    public void startDataPacket()
    {
        if (dataBuffer != null)
        {   
            WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 21 * 3));
            dataBuffer = null;
        }
    }  

    /**
     * Uses the same piecewise assembly as video, but a complete packet is first inspected for
     * metadata.
     */
    public void addDataData(byte[] buf, int offset, int length, int packetLen, long clock)
    {
        ensureRecordWriter();
        try
        {
            if (dataBuffer == null)
                dataBuffer = ByteBuffer.allocate(packetLen);

            dataBuffer.put(buf, offset, length);

            if (dataBuffer.position() != packetLen)
                return;
            
            boolean addPacket = true;
            try
            {
            	dataBuffer.flip();
            	// The buffer was allocated at exactly packetLen, so the backing array holds just
            	// this packet.
            	byte buffer[] = dataBuffer.array();
            	if(buffer != null && buffer.length > 0)
            	{
            		int ptr = 0;
	            	// A single leading zero byte is skipped before AMF decoding.
	            	if(buffer[ptr]==0)
	            		ptr++;
	
					AMFDataList dataList = new AMFDataList(buffer,ptr,buffer.length-ptr);
					// A metadata packet needs two string entries (AMF type 2) followed by a
					// payload.
					if(dataList.size()>=3)
					{
						if(dataList.get(0).getType() == 2 &&
						   dataList.get(1).getType() == 2)
						{
							String methodName = dataList.getString(0);
							String handlerType = dataList.getString(1);
							if(methodName.equals(FileChunk.copyValueOf(-24 - 25, "")) && handlerType.equals(FileChunk.copyValueOf(-3 - -33, "")))
							{
								// metadata goes to the writer instead of being recorded as a packet
								addPacket = false;
								// The payload may be an object (type 3) or a mixed array (type 8),
								// and each key and value is copied into the writer's metadata. Any
								// other payload type is still dropped, because addPacket is
								// already false.
								if (dataList.get(2).getType() == 3)
								{
									AMFDataObj obj = (AMFDataObj)dataList.get(2);
									Iterator<String> keys = obj.getKeys().iterator();
									while(keys.hasNext())
									{
										String key = keys.next();
										AMFData value = obj.get(key);
	
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
								else if (dataList.get(2).getType() == 8)
								{
									AMFDataMixedArray mixedArray = (AMFDataMixedArray)dataList.get(2);
									Iterator<String> keys = mixedArray.getKeys().iterator();
									while(keys.hasNext())
									{
										String key = keys.next();
										AMFData value = mixedArray.get(key);
	
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
							}
						}
					}
            	}
            }
            catch(Exception e)
            {
            	// A parse failure only warns, and addPacket stays true, so the bytes are recorded
            	// as an ordinary data packet.
            	WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.copyValueOf(7 * 21, "")+e.toString());
            }
            
            // finishDataPacket clears dataBuffer itself; a dropped metadata packet is cleared here
            // instead.
            if(addPacket)
            	finishDataPacket(clock,stream.getDataType());
            else
            	dataBuffer = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 18 + 71)+e.toString());
            e.printStackTrace();
        }
    }

	public void startAudioPacket() {		
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(11 + 82, ""));
			audioBuffer = null;
		}
	}

	/**
	 * The length check allows a call with no bytes, which can still complete a zero-length packet.
	 */
	public void addAudioData(byte[] buf, int offset, int length, int packetLen, long clock) {
    	ensureRecordWriter();
		try {
			if (audioBuffer == null)
			{
				audioBuffer = ByteBuffer.allocate(packetLen);
			}
			
			if (length > 0)
				audioBuffer.put(buf, offset, length);
			
			if (audioBuffer.position() == packetLen)
			{
				if (packetLen > 0)
					synchronized(codecLock)
					{
						// The mask removes sign extension from the byte. For example, 0xAF is -81
						// as a byte, shifting it gives -6, and & 0x0F gives 10.
						audioCodecId = (audioBuffer.get(0) >> 4) & 0x0F;
					}
				finishAudioPacket(clock);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 1503 / 245)+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * The first packet stores its absolute clock and later packets store the gap from the previous
	 * one. Clocks 1000, 1040 and 1080 are stored as 1000, 40 and 40. When not recording,
	 * lastVideoTime still advances but the buffer is dropped.
	 */
	private final void finishVideoPacket(long timestamp)
	{
		boolean firstTimestamp = lastVideoTime == -1;
		long delta = lastVideoTime == -1 ? 0 : timestamp - lastVideoTime;
		long ts = firstTimestamp ? timestamp : delta;
		lastVideoTime = timestamp;
		if (recording)
		{
			videoBuffer.rewind();
			videoChunks.add(videoBuffer);
			videoTimestamps.add(new Long(ts));
			// The -1 arguments tell flushChunks which kind's counters to update.
			flushChunks(-1, ts, -1);
		}
		videoBuffer = null;
	}

    private final void finishDataPacket(long timestamp,int dataType)
    {
        boolean firstTimestamp = lastDataTime == -1;
        long delta = lastDataTime == -1 ? 0 : timestamp - lastDataTime;
        long ts = firstTimestamp ? timestamp : delta;
        lastDataTime = timestamp;
        if (recording)
        {
            dataBuffer.rewind();
            dataChunks.add(dataBuffer);
            dataTimestamps.add(new Long(ts));
            // The stream's data type is stored with each data packet and moves in step with it.
            dataTypes.add(new Integer(dataType));
           	flushChunks(-1, -1, ts);
        }
        dataBuffer = null;
    }

	private final void finishAudioPacket(long timestamp)
	{
		boolean firstTimestamp = lastAudioTime == -1;
		long delta = lastAudioTime == -1 ? 0 : timestamp - lastAudioTime;
		long ts = firstTimestamp ? timestamp : delta;
		lastAudioTime = timestamp;
		if (recording)
		{
			audioBuffer.rewind();
			audioChunks.add(audioBuffer);
			audioTimestamps.add(new Long(ts));
			flushChunks(ts, -1, -1);
		}
		audioBuffer = null;
	}
	
	/**
	 * Updates the per-kind counters, decides when a chunk window is full and hands the queued
	 * lists to the record writer. Packets past the window stay queued for the next call.
	 */
	private final void flushChunks(long audioDelta, long videoDelta, long dataDelta)
	{
    	ensureRecordWriter();
		
		int chunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		
		// Only one delta is non-negative per call, so exactly one kind is counted.
		if (audioDelta >= 0)
		{
			audioCount++;
			if (firstAudioTime == -1)
			{
				firstAudioTime = audioDelta;
				audioTimeSum = firstAudioTime;
			}
			else
				audioTimeSum += audioDelta;
		}
		else if (videoDelta >= 0)
		{
			videoCount++;
			if (firstVideoTime == -1)
			{
				firstVideoTime = videoDelta;
				videoTimeSum = firstVideoTime;
			}
			else
				videoTimeSum += videoDelta;
		}
		else if (dataDelta>=0)
		{
			dataCount++;
			if (firstDataTime == -1)
			{
				firstDataTime = dataDelta;
				dataTimeSum = firstDataTime;
			}
			else
				dataTimeSum += dataDelta;
		}

		// Once all three kinds have been seen, the window starts at the earliest first timestamp.
		if (startTime == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
			startTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);

		if (startTime == -1)
		{
			// Otherwise the first kind present, checked in the order audio, video, data, sets the
			// start once it spans more than chunkTime. With a first audio time of 1000 and
			// chunkTime 5000, this happens when the latest audio clock passes 6000.
			if (audioCount > 0)
			{
				if (audioTimeSum > firstAudioTime + chunkTime)
					startTime = firstAudioTime;
			} 
			else if (videoCount > 0)
			{
				if (videoTimeSum > firstVideoTime + chunkTime)
					startTime = firstVideoTime;
			}
			else if(dataCount > 0)
			{
				if(dataTimeSum > firstDataTime + chunkTime)
					startTime = firstDataTime;
			}
		}

		// Nothing is handed over before startPublishing, even when a start time is known.
		if (!publishing || startTime < 0)
			return;

		long audioTime = 0;
		long videoTime = 0;
		long dataTime = 0;
		
		// Absent kinds get Long.MAX_VALUE so they don't hold back the minimum below.
		if (audioCount > 0)
			audioTime = audioTimeSum;
		else
			audioTime = Long.MAX_VALUE;
		
		if (videoCount > 0)
			videoTime = videoTimeSum;
		else
			videoTime = Long.MAX_VALUE;

		if (dataCount > 0)
			dataTime = dataTimeSum;
		else
			dataTime = Long.MAX_VALUE;

		// wait until we have chunks for both audio and video
		if (Math.min(audioTime, videoTime) <  startTime + chunkTime)
				return;
		
		int audioSize = audioTimestamps.size();
		int videoSize = videoTimestamps.size();
		int dataSize = dataTimestamps.size();

		// This runs only for the first chunk. adjustFirstPacketTCs returns the offset kept for
		// later kinds, and the flags mark which lists it already covered.
		if (firstChunk)
		{
			baseTime = Math.min(audioCount>0?firstAudioTime:Long.MAX_VALUE, Math.min(videoCount>0?firstVideoTime:Long.MAX_VALUE, dataCount>0?firstDataTime:Long.MAX_VALUE));

			timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
			audioTimestampsAdjusted = audioSize > 0;
			videoTimestampsAdjusted = videoSize > 0;
			dataTimestampsAdjusted = dataSize > 0;
		}
		
		// A kind whose first packet arrives after the first chunk still holds an absolute leading
		// timestamp, so the offset is subtracted from it once.
		if(!audioTimestampsAdjusted && audioSize > 0)
		{
			long value = ((Long)audioTimestamps.get(0)).longValue(); 
			audioTimestamps.set(0, new Long(value - timestampOffset));
			audioTimestampsAdjusted = true;
		}
		if(!videoTimestampsAdjusted && videoSize > 0)
		{
			long value = ((Long)videoTimestamps.get(0)).longValue();
			videoTimestamps.set(0, new Long(value - timestampOffset));
			videoTimestampsAdjusted = true;
		}
		if(!dataTimestampsAdjusted && dataSize > 0)
		{
			long value = ((Long)dataTimestamps.get(0)).longValue();
			dataTimestamps.set(0, new Long(value - timestampOffset));
			dataTimestampsAdjusted = true;
		}

		// The filled lists become the outgoing chunk, and fresh lists receive any carried-over
		// tail.
		List audioDupChunks = audioChunks;
		List videoDupChunks = videoChunks;
		List dataDupChunks = dataChunks;
		List audioDupTimestamps = audioTimestamps;
		List videoDupTimestamps = videoTimestamps;
		List dataDupTimestamps = dataTimestamps;
		List dataDupTypes = dataTypes;
		
		audioChunks = new ArrayList();
		videoChunks = new ArrayList();
		dataChunks = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		Object ts=null, ds=null;
		ListIterator audioChunkIter, videoChunkIter, dataChunkIter;
		
		// packets past the end of this chunk are carried over to the next one
		ListIterator audioTsIter = audioDupTimestamps.listIterator(audioDupTimestamps.size());
		audioChunkIter = audioDupChunks.listIterator(audioDupChunks.size());
		// Walking back from the last entry, each entry whose stored timestamp plus baseTime
		// reaches the window end moves, in order, to the front of the fresh lists. The walk stops
		// at the first entry below the end.
		while(audioTsIter.hasPrevious() && audioChunkIter.hasPrevious())
		{
			ts = audioTsIter.previous();
			ds = audioChunkIter.previous();
			if (((Long)ts).longValue() + baseTime < startTime + chunkTime)
				break;
			audioTimestamps.add(0, ts);
			audioChunks.add(0, ds);
			audioTsIter.remove();
			audioChunkIter.remove();
		}
		
		ListIterator videoTsIter = videoDupTimestamps.listIterator(videoDupTimestamps.size());
		videoChunkIter = videoDupChunks.listIterator(videoDupChunks.size());
		while(videoTsIter.hasPrevious() && videoChunkIter.hasPrevious())
		{
			ts = videoTsIter.previous();
			ds = videoChunkIter.previous();
			if (((Long)ts).longValue() + baseTime < startTime + chunkTime)
				break;
			videoTimestamps.add(0, ts);
			videoChunks.add(0, ds);
			videoTsIter.remove();
			videoChunkIter.remove();
		}

		ListIterator dataTsIter = dataDupTimestamps.listIterator(dataDupTimestamps.size());
		// The data type iterator moves in step so the three data lists stay parallel.
		ListIterator dataTypeIter = dataDupTypes.listIterator(dataDupTypes.size());
		dataChunkIter = dataDupChunks.listIterator(dataDupChunks.size());
		while(dataTsIter.hasPrevious() && dataChunkIter.hasPrevious() && dataTypeIter.hasPrevious())
		{
			ts = dataTsIter.previous();
			Object dt = dataTypeIter.previous();
			ds = dataChunkIter.previous();
			if (((Long)ts).longValue() + baseTime < startTime + chunkTime)
				break;
			dataTimestamps.add(0, ts);
			dataTypes.add(0,dt);
			dataChunks.add(0, ds);
			dataTsIter.remove();
			dataChunkIter.remove();
			dataTypeIter.remove();
		}

		if (recordWriter != null)
		{
			// The writer is started only when it is not already running, under the same monitor
			// publish waits on. The final false marks this as not the last chunk.
			synchronized(recordWriter)
			{
				recordWriter.add(audioDupChunks, videoDupChunks, dataDupChunks, audioDupTimestamps, videoDupTimestamps, dataDupTimestamps, dataDupTypes, firstChunk, false);
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		}
		firstChunk = false;
		// The next window begins where this one ended; for example, 1000 becomes 6000.
		startTime += chunkTime;
	}

	/**
	 * Returns the bytes still needed for the current packet, or all of packetLen when none is
	 * started. For packetLen 300 with 128 bytes put, it returns 172.
	 */
	public int getAudioMissing(int packetLen)
	{
		int remain = packetLen;
		if (audioBuffer != null)
			remain = packetLen - audioBuffer.position();
		return remain;
	}

	public int getVideoMissing(int packetLen)
	{
		int remain = packetLen;
		if (videoBuffer != null)
			remain = packetLen - videoBuffer.position();
		return remain;	
	}

    public int getDataMissing(int packetLen)
    {
        int remain = packetLen;
        if (dataBuffer != null)
            remain = packetLen - dataBuffer.position();
        return remain;  
    }
		
	/**
	 * Returns early when nothing was recorded, but the finally still stops recording and resets
	 * state.
	 */
	public void publish() {
		try
		{
			if (!recording || audioCount+videoCount+dataCount <= 0)
				return;
	    	ensureRecordWriter();
			if (recordWriter == null)
				return;
			
			synchronized(recordWriter)
			{
				int audioSize = audioTimestamps.size();
				int videoSize = videoTimestamps.size();
				int dataSize = dataTimestamps.size();

				// Applies the same first-chunk timestamp adjustment as flushChunks for recordings
				// that never filled a window.
				if (firstChunk && (audioSize + videoSize + dataSize) > 0)
				{
		    		baseTime = Math.min(audioCount>0?firstAudioTime:Long.MAX_VALUE, Math.min(videoCount>0?firstVideoTime:Long.MAX_VALUE, dataCount>0?firstDataTime:Long.MAX_VALUE));
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
		            audioTimestampsAdjusted = audioSize > 0;
		            videoTimestampsAdjusted = videoSize > 0;
		            dataTimestampsAdjusted = dataSize > 0;
	    		}
		            
		        if(!audioTimestampsAdjusted && audioSize > 0)
		        {
					long value = ((Long)audioTimestamps.get(0)).longValue(); 
					audioTimestamps.set(0, new Long(value - timestampOffset));
		            audioTimestampsAdjusted = true;
		        }
		        if(!videoTimestampsAdjusted && videoSize > 0)
		        {
					long value = ((Long)videoTimestamps.get(0)).longValue();
					videoTimestamps.set(0, new Long(value - timestampOffset));
					videoTimestampsAdjusted = true;
		        }
		        if(!dataTimestampsAdjusted && dataSize > 0)
		        {
					long value = ((Long)dataTimestamps.get(0)).longValue();
					dataTimestamps.set(0, new Long(value - timestampOffset));
					dataTimestampsAdjusted = true;
		        }

				// Everything still queued is sent, with the last flag set to mark the end of the
				// recording.
				recordWriter.add(audioChunks, videoChunks, dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstChunk, true);
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		
			// wait for processing to complete
			synchronized(recordWriter)
			{
				// isRunning is checked and wait entered under one lock, so the thread blocks only
				// while the writer still reports running.
				if(recordWriter.isRunning())
					recordWriter.wait();
			}

			shutdownExecutor();
			// Duration comes from the writer after it finishes; failures leave the old value.
			duration = recordWriter.getDuration();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", -11 - -3)+e.toString());
			e.printStackTrace();
		} finally {
			// With recording false, later packets are dropped until startPublishing resets the
			// state.
			recording = false;
			publishing = false;
			resetRecord();
		}
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	/**
	 * When a global logging value matches a fixed string, this publishes the stream file's path,
	 * last path segment, size and length in seconds. Otherwise it publishes zero size and length.
	 */
	public void updateLoggingValues()
	{
		String isLogging = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(774 / 136, ""));
		if (isLogging != null)
		{
			if (isLogging.equals(Base64.insert("", 19 * 61)))
			{
				File srcFile = stream.getStreamFileForRead();
				String fileName = srcFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(39 * 15, ""), fileName);
				// split treats its argument as a regular expression. An empty last segment is not
				// published.
				String[] parts = fileName.split(FileChunk.copyValueOf(275 / 57, ""));
				String leaf = "";
				if (parts.length > 0)
					leaf = parts[parts.length - 1];
				if (leaf.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(51 * 41, ""), leaf);
				
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 109 + 93), new Long((srcFile.exists() ? srcFile.length() : 0)));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 55 * 51), new Double((double)duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -39 - -56), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 31 * 55), new Double(0.0));
			}
		}
	}
	
	public double length() {
		// Duration divided by 1000; for example, 12345 gives 12.345.
		return (double)duration / 1000.0;
	}
	
	/**
	 * Returns 0 when there is no file or the file does not exist.
	 */
	public long size() {
		long size = 0;
		File srcFile = stream.getStreamFileForRead();
		if (srcFile != null)
			size = (srcFile.exists() ? srcFile.length() : 0);
		return size;
	}
	
	public boolean isVersionFile() {
		return versionFile;
	}
	
	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public int getVideoCodecId()
	{
		// Reading under codecLock sees values the receiving thread set in the add methods.
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
