/*
 * Receives batches of audio, video and data packets with their timestamps and stores them as
 * samples in the tracks of a QTWriterContext, writing to the stream's output file and to a side
 * file next to it. writePackets hands each batch to writePacketsInternal and then empties every
 * input list. On the first batch the output file is appended to, versioned or deleted. Codec setup
 * is taken once from the first audio and video packets, and a header is written unless the file is
 * being appended to. Timestamps are rebased on the first kept packet. The batch flagged endFile
 * flushes the context, writes the moov atom, deletes the side file and notifies the application.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	
	/**
	 * Filled by putMetaData. setExtraMetadata swaps in the caller's map itself, so later puts go
	 * into that map.
	 */
	private Map extraMetadata = new HashMap();
	
	/**
	 * When true, an existing file that is not appended to goes to FileUtils.versionFile instead of
	 * being deleted.
	 */
	private boolean versionFile = false;

	/**
	 * Each flag is cleared once a usable first packet of its kind has configured its track, so
	 * each kind is set up at most once per writer.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;

	/**
	 * The first audio and the first video sample are each forced to timestamp 0, whatever their
	 * rebased value.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	/**
	 * Cleared at the first data packet, where a time-0 coordinate-info sample may be added first.
	 */
	private boolean onCuePointPending = true;
	
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Count of leading bytes stripped from each video packet before storing it: 5 once H.264 is
	 * configured. audioHeaderSize does the same for audio and is 2 for AAC, 1 otherwise.
	 */
	private int videoNalSizeLength = 1;
	private int audioHeaderSize = 1;
	private int unusedSize = 1;
	
	/**
	 * Per-file state shared with QTWriterUtils: the output path, the tracks, the side-file handle
	 * and the duration loaded for append.
	 */
	private QTWriterContext writerContext = new QTWriterContext();
	
	/**
	 * Fetched from writerContext during codec setup. The packet loop expects a track to be set
	 * before it writes a packet of that kind.
	 */
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	
	/**
	 * The same array is passed to FLVUtils.interleavePackets on every call, so any values it keeps
	 * carry across batches.
	 */
	private long[] interleaveTimestamps = new long[3];
	/**
	 * Cleared after the first unsupported-codec warning, so each kind warns at most once per
	 * writer.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	/**
	 * When set, video is dropped until the first key frame. skipPackets also drops audio in that
	 * window.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipPackets = false;
	private boolean keyFrameFound = false;

	/**
	 * The absolute timecode of the first kept packet. It is subtracted from every later packet so
	 * output starts near 0.
	 */
	private long timeOffset = 0;
	private boolean timeOffsetSet = false;
	
	private double unusedCoordTime = 0.0;
	
	/**
	 * The largest rebased timestamp written by this instance. Content loaded for append is not
	 * included.
	 */
	private long duration = 0;
	
    private boolean debugEnabled = false;
	
	/**
	 * Taken from the context after an append load and added to rewritten cue point timecodes in
	 * data packets.
	 */
	private long appendDurationMillis = 0L;
	
	public MediaWriterH264()	
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 18 - -41));
	}

	public void setMediaWriterItem(MediaWriterItem item)	
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(1256 / 237, "") + getClientLogId() + Base64.insert("", 223 / 52) + item);			
		this.mediaWriterItem = item;		
	}

	public void setParent(IMediaStream stream)	{
		this.stream = stream;
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 50 + 9) + getClientLogId() + FileChunk.copyValueOf(57 * 3, "") + stream);		
	}
    	
	/**
	 * Returns the stream's client id as text when both stream and client exist, otherwise a fixed
	 * fallback string.
	 */
	private final String getClientLogId(){
		String logval = FileChunk.copyValueOf(74 - 4, "");
		if(stream!=null){
			IClient stclient = stream.getClient();
			if(stclient!=null){
				logval=stclient.getClientId() + "";
			}
		}	
		return logval;			
	}
	
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTS, List videoTS, List dataTS, 
			List extraPackets, boolean isFirstFrame, boolean endFile){
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 317 / 67)
					+ getClientLogId() + Base64.insert("", 25 * 27) + isFirstFrame + Base64.insert("", 559 / 83) + isFirstFrame);

		// All six lists, and extraPackets when non-null, are cleared after writing, so callers
		// must refill them for each batch.
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTS, videoTS, dataTS, extraPackets, isFirstFrame, endFile);
			
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTS.clear();
		videoTS.clear();
		dataTS.clear();
		if (extraPackets != null)
			extraPackets.clear();			
	}
	
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTS, List<Long> videoTS, List<Long> dataTS, 
			List extraPackets, boolean isFirstFrame, boolean endFile)
	{
		if(debugEnabled)			
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 1 + 77)
					+ getClientLogId() + Base64.insert("", 40 - -6) 
					+ isFirstFrame + FileChunk.copyValueOf(-66 - 32, "") + isFirstFrame + Base64.insert("", -31 - -62) + stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.insert("", 2 - 26) + isFirstFrame + FileChunk.copyValueOf(96 + 33, "") + endFile + FileChunk.copyValueOf(63 * 43, "") + audioPackets.size()+ Base64.insert("", -21 - -31) + videoPackets.size()+ FileChunk.copyValueOf(25 * 27, "") + dataPackets.size());
		
		RandomAccessFile out = null;
		RandomAccessFile tmpOut = null;
		// The output path is read from the stream on every call. The side file uses the same path
		// plus a fixed suffix.
		File iFile = stream.getStreamFileForWrite();
		File tmpFile = new File(iFile.getAbsolutePath()+FileChunk.copyValueOf(15 * 37, ""));
        boolean isAppend = false;
        
		// File preparation runs only on the first frame. Later batches reopen the same files and
		// add to their ends.
		if (isFirstFrame)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.copyValueOf(81 + 95, "") + iFile.getAbsolutePath() + Base64.insert("", 1111 / 213) + tmpFile.getAbsolutePath());
			
			// A local copy, so a failed append load can force versioning without changing the
			// versionFile setting.
			boolean bVersion = versionFile;
			isAppend = stream.isAppend();
			writerContext.setOutPath(iFile.getAbsolutePath());
			// A leftover side file is removed so the new one starts empty. Delete failures are
			// ignored.
			if (tmpFile.exists()){
				if(debugEnabled)
					WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(56 + 83, "") + getClientLogId() + FileChunk.copyValueOf(469 / 81, ""));
				try {tmpFile.delete();}catch (Exception e) {}
			}
			if (iFile.exists())
			{
				if (isAppend)
				{
					RandomAccessFile inFile = null;
                    RandomAccessFile tmpFileOut = null;
					try{inFile = new WowzaRandomAccessFile(iFile, Base64.insert("", 49 * 45));}catch (Exception e) {}
					if (inFile != null)
					{
						try{tmpFileOut = new WowzaRandomAccessFile(tmpFile, Base64.insert("", 84 + 8));}catch (Exception e) {}
						if (tmpFileOut != null)
						{
							// A failed load turns off append for this file and versions the old
							// file instead of deleting it.
							if (!QTWriterUtils.loadForAppend(inFile, tmpFileOut, writerContext))
							{
								isAppend = false;
								bVersion = true;
							}
							// Read whether or not the load succeeded, so the value is whatever the
							// context reports.
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					// Both handles are closed here, and the files are reopened for writing further
					// down.
					if (tmpFileOut != null)
					{
						try{tmpFileOut.close();}catch (Exception e) {}
						tmpFileOut = null;
					}
					if (inFile != null)
					{
						try{inFile.close();}catch (Exception e) {}
						inFile = null;
					}
				}
				if (!isAppend)
				{
					if (bVersion)
						FileUtils.versionFile(iFile);
					else
						try{iFile.delete();}catch (Exception e) {}
				}
			}
			else
				isAppend = false;
		}
		
		// Only the first packet and timestamp of the batch are used. An empty first buffer leaves
		// the flag set, so a later batch tries again.
		if (audioConfigPending && audioPackets.size() > 0)
		{
			long ts = audioTS.get(0).longValue();
				
			ByteBuffer audioBuf = audioPackets.get(0);
			if (audioBuf.limit() > 0)
			{
				// The codec id is the high nibble of the first byte: 0xAF gives (0xAF >> 4) & 0x0F
				// = 10.
				audioCodecType = (audioBuf.get(0) >> 4) & 0x0F;
				
				String audioCodec = MediaUtils.audioCodecTypeToString(audioCodecType);				
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.insert("", -4 - -36) + ts + FileChunk.copyValueOf(64 + 15, "") + Integer.toHexString(audioCodecType) + Base64.insert("", 35 - -12) + audioCodec + FileChunk.copyValueOf(43 - -49, "") + audioHeaderSize);

				// AAC gets its setup from the stream at ts and has two leading bytes stripped from
				// each packet. MP3 reads its setup from the first packet's backing array and keeps
				// the one-byte strip.
				if (audioCodecType == 10)
				{
					audioHeaderSize = 2;
					if(audioTrack==null){
						audioTrack = writerContext.getAudioTrack();
					}
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, ts);
				}
				else if (audioCodecType == 2)
				{
					byte[] aBuf = audioPackets.get(0).array();
					if(audioTrack==null){
						audioTrack = writerContext.getAudioTrack();
					}
					QTWriterUtils.extractMP3CodecInfoFromPacket(aBuf, audioTrack);
				}
				else 
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.copyValueOf(62 - -48, "") + audioCodec);
				}
				audioConfigPending = false;
			}
		}

		if (videoConfigPending && videoPackets.size() > 0)
		{
			long ts = videoTS.get(0).longValue();
				
			ByteBuffer videoBuf = videoPackets.get(0);
			if (videoBuf.limit() > 0)
			{
				// The codec id is the low nibble of the first byte: 0x17 & 0x0f = 7.
				videoCodecType = videoBuf.get(0) & 0x0f;
				
				String videoCodec = MediaUtils.videoCodecTypeToString(videoCodecType);				
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.copyValueOf(-54 - 7, "") + ts + Base64.insert("", 51 * 29) + Integer.toHexString(videoCodecType) + Base64.insert("", 51 * 63) + videoCodec + FileChunk.copyValueOf(33 * 9, "") + videoNalSizeLength);
				
				if (videoCodecType == 7)
				{
					videoNalSizeLength = 5;
					if(videoTrack==null){
						videoTrack = writerContext.getVideoTrack();
					}
					// H.264 setup comes from the stream at this packet's timestamp.
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, ts);
				} 
				else 
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.copyValueOf(17 * 3, "") + videoCodec);
				}
				videoConfigPending = false;
			}
		}
		
		// The data track gets two data types, sample type 3 and timescale 1000. The flag stays set
		// while the context returns no data track.
		if (dataConfigPending && dataPackets.size() > 0)
		{
			if(dataTrack==null){
				dataTrack = writerContext.getDataTrack();
			}
			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig c = new QTWriterContextTrackCodecConfig();
				c.addDataType(Base64.insert("", 903 / 148));			
				c.addDataType(FileChunk.copyValueOf(66 + 92, ""));
				dataTrack.addCodecConfig(c);
				
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				
				dataConfigPending = false;
			}
		}
        
		if (isFirstFrame && waitForVideoKeyFrame)
		{
			// Audio is held back only when the opening batch carries more than two video packets.
			// The first video key frame clears this.
			skipPackets = (videoPackets.size() > 2);
		}
		
		try
		{
			// Both files are opened on every call and positioned at their current end, so each
			// batch writes after the previous one.
			out = new WowzaRandomAccessFile(iFile, FileChunk.copyValueOf(1055 / 154, ""));
			out.seek(out.length());
			
			tmpOut = new WowzaRandomAccessFile(tmpFile, Base64.insert("", 1102 / 185));
            long tmpFileOutPos = tmpOut.length();
            tmpOut.seek(tmpFileOutPos);
			writerContext.setTmpOut(tmpOut);
			

			// A fresh header is written only when the existing file was not loaded for append.
			if (isFirstFrame && !isAppend)
				QTWriterUtils.writeNewFileHeader(out, writerContext);
			
			// Packets of all three kinds are merged into one sequence of AMFPacket, which sets the
			// order samples are written in.
			List packets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTS, videoTS, dataTS, extraPackets, interleaveTimestamps);
				
			for(Iterator it = packets.iterator(); it.hasNext();)
			{
				AMFPacket packet = (AMFPacket)it.next();
				
				// With timeOffset 5000, a packet at 5040 gets ts 40. Values below the offset are
				// clamped to 0.
				long ts = packet.getAbsTimecode() - timeOffset;
				if (ts < 0)
					ts = 0;
				int type = packet.getType();
				byte[] data = packet.getData();
				int size = packet.getSize();
				// Empty packets are skipped before any offset or track state changes.
				if (size <= 0)
					continue;
				int firstByte = packet.getFirstByte();
				
				// data messages (18 and 15)
				if (type == 18
				|| type == 15)
				{
					// Whichever kind arrives first fixes timeOffset. A first packet at 5000 sets
					// the offset to 5000 and is itself written at 0.
					if (!timeOffsetSet)
					{
						timeOffset = ts;
						ts = 0;
						timeOffsetSet = true;
					}
					
					if (onCuePointPending)
					{
						byte[] onTimeCoordInfo = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (onTimeCoordInfo != null){
							dataTrack.addPacket(out, onTimeCoordInfo, 0, onTimeCoordInfo.length, false, dataTrack.millisToTimecode(0));
						}							
						onCuePointPending = false;
					}
						
					// The cue point timecode becomes ts plus appendDurationMillis, so 200 after
					// 60000 ms of loaded content becomes 60200. A null result keeps the original
					// bytes.
					AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, ts+appendDurationMillis);
					if (newPacket != null)
					{
						packet = newPacket;
						data = packet.getData();
						size = packet.getSize();
					}
					
					dataTrack.addPacket(out, data, 0, size, false, dataTrack.millisToTimecode(ts));
					if (ts > duration)
						duration = ts;
				}
				else if (type == 8)
				{
					int codec = FLVUtils.getAudioCodec(firstByte);
					// only AAC (10) and MP3 (2) audio is written
					if (codec != 10 && codec != 2)
					{
						if (audioCodecWarned)
						{
							String audioCodec = MediaUtils.audioCodecTypeToString(codec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", 72 - 28) + audioCodec);
							audioCodecWarned = false;
						}
						continue;
					}
					// AAC packets whose second byte is not 1 are dropped. Single-byte packets skip
					// this check.
					if (size >= 2)
					{
						int aacType = packet.getSecondByte();
						if (codec == 10 && aacType != 1)
							continue;
					}
					// Audio waits here while the first video key frame is still pending.
					if (skipPackets)
						continue;
					
					if (!timeOffsetSet)
					{
						timeOffset = ts;
						ts = 0;
						timeOffsetSet = true;
					}
					// The first audio sample goes at 0 even if a video or data packet set the
					// offset earlier.
					if (firstAudioPacket)
					{
						ts = 0;
						firstAudioPacket = false;
					}
					
					// Stores the bytes after the header: a 100-byte AAC packet stores 98 bytes
					// starting at offset 2.
					audioTrack.addPacket(out, data, audioHeaderSize, size - audioHeaderSize, false, audioTrack.millisToTimecode(ts));
					if (ts > duration)
						duration = ts;
				}
				else if (type == 9)
				{
					int codec = FLVUtils.getVideoCodec(firstByte);
					// only H.264 (7) video is written
					if (codec != 7)
					{
						if (videoCodecWarned)
						{
							String videoCodec = MediaUtils.videoCodecTypeToString(codec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", 5 - -2) + videoCodec);
							videoCodecWarned = false;
						}
						continue;
					}
					if (size >= 2)
					{
						int flvType = packet.getSecondByte();
						// Two-byte packets whose first byte has both 0x50 bits set and whose
						// second byte is 0 or 1 are skipped. H.264 packets with a second byte
						// other than 1 are skipped too.
						if (size == 2 && ((firstByte & 0x50) == 0x50) && (flvType == 0 || flvType == 1))
							continue;
						if (codec == 7 && (flvType != 1))
							continue;
					}
					
					// This flag both ends the key-frame wait and marks the stored sample as a sync
					// sample.
					boolean isVideoKeyFrame = FLVUtils.getFrameType(firstByte) == 1;
					
					if (waitForVideoKeyFrame && !keyFrameFound)
					{
						if (!isVideoKeyFrame)
							continue;
						keyFrameFound = true;
						skipPackets = false;
					}
					if (!timeOffsetSet)
					{
						timeOffset = ts;
						ts = 0;
						timeOffsetSet = true;
					}
					if (firstVideoPacket)
					{
						ts = 0;
						firstVideoPacket = false;
					}					
					
					// composition time offset from the 3 bytes after the AVC packet type
					long delta = 0;
					// Reads a 3-byte value at index 2 and converts it by subtracting two track
					// timecodes, so rounding follows millisToTimecode. A zero value leaves delta
					// at 0.
					if (codec == 7 && size > 5)
					{
						long time = (long)BufferUtils.byteArrayToInt(data, 2, 3);
						if (time != 0)
						{
							long time1 = videoTrack.millisToTimecode(ts+time);
							long time2 = videoTrack.millisToTimecode(ts);
							delta = time1 - time2;
						}
					}
					// Stores the bytes after the first five: a 1005-byte packet stores 1000 bytes
					// starting at offset 5, with its key-frame flag and composition delta.
					videoTrack.addPacket(out, data, videoNalSizeLength, size - videoNalSizeLength, isVideoKeyFrame, videoTrack.millisToTimecode(ts), delta);
					
					if (ts > duration)
						duration = ts;
				}
			}
			
			// Only the final batch calls QTWriterUtils.flush on both files and then writes the
			// moov atom.
			if (endFile)
			{
				QTWriterUtils.flush(out, tmpOut, writerContext);
				QTWriterUtils.writeMOOVAtom(out, writerContext);
			}
		}
		catch (Exception e)
		{
			// The error is logged with the output path. Closing and end-of-file cleanup still run
			// afterwards.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.copyValueOf(1111 / 198, "") + iFile.getPath() + Base64.insert("", 55 + 47) + e.toString());
			e.printStackTrace();
		}
		
		// Handles are closed on every call, so no file stays open between batches.
		if (out != null)
		{
			try{out.close();}catch (Exception e) {}
			out = null;
		}
		
		if (tmpOut != null)
		{
			try{tmpOut.close();}catch (Exception e) {}
			tmpOut = null;
		}

		
		// After the last batch the side file is deleted and the application instance is told that
		// iFile is complete.
		if (endFile)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e) {}

			if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, iFile);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#getExtraMetadata()
	 */
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#setExtraMetadata(java.util.Map)
	 */
	public void setExtraMetadata(Map metadata)
	{
		this.extraMetadata = metadata;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#isVersionFile()
	 */
	public boolean isVersionFile()
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(1083 / 218, "") + getClientLogId() + "");   	
		
		return versionFile;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#setVersionFile(boolean)
	 */
	public void setVersionFile(boolean base)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 1009 / 212) + getClientLogId() + Base64.insert("", 1624 / 234) + base);		
		
		this.versionFile = base;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#putMetaData(java.lang.String, com.lanteza.wms.amf.AMFData)
	 */
	public void putMetaData(String key, AMFData data)
	{
		// The entry goes into whichever map setExtraMetadata installed last.
		extraMetadata.put(key, data);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration()
	{
		return duration;
	}
}
