/*
 * Collects the output bytes of one packetized chunk as an ordered list of byte-range blocks and
 * keeps a running byte total, along with the chunk's timing, encryption, codec and per-media
 * counters. Callers append payload blocks with addBlock and may frame each payload with
 * addRTMPHeader before it and addRTMPFooter after it. addMDATHeader then prepends a
 * length-prefixed header built from the running total, so it belongs after the last block has been
 * added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks in output order; size is the sum of their lengths as kept by addBlock and
	 * insertBlock.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();			
	private int size = 0;
	/**
	 * Kept apart from size and changed only through setDataSize and incDataSize, so framing bytes
	 * added by the helpers below never touch it.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] block, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(block, offset, len));
		size += len;
	}

	/**
	 * idx follows List.add(int, E): 0 puts the block first, and an idx above the block count
	 * throws IndexOutOfBoundsException.
	 */
	public void insertBlock(int idx, byte[] block, int offset, int len)
	{
		blockList.add(idx,new LiveStreamingSanJoseBlock(block, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size=size;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the list without recomputing size, so a caller that swaps lists must set size
	 * itself with setSize.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int size)
	{
		this.dataSize += size;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Builds an 11-byte header: type in one byte, len as a 24-bit big-endian value, the low 24
	 * bits of timecode big-endian followed by bits 24 to 31, then three zero bytes. For timecode
	 * 0x12345678 the four time bytes are 34 56 78 12; a len above 0xFFFFFF loses its high bits.
	 */
	public void addRTMPHeader(int type, int len, long timecode)
	{
		byte[] bb = new byte[11];
		int pos = 0;
		bb[pos + 0] = (byte) type;
		pos += 1;
		bb[pos + 0] = (byte) ((len >> 16) & 0xFF);
		bb[pos + 1] = (byte) ((len >> 8) & 0xFF);
		bb[pos + 2] = (byte) ((len) & 0xFF);
		pos += 3;
		bb[pos + 0] = (byte) ((timecode >> 16) & 0xFF);
		bb[pos + 1] = (byte) ((timecode >> 8) & 0xFF);
		bb[pos + 2] = (byte) ((timecode) & 0xFF);
		bb[pos + 3] = (byte) ((timecode >> 24) & 0xFF);
		pos += 4;
		bb[pos + 0] = (byte) 0;
		bb[pos + 1] = (byte) 0;
		bb[pos + 2] = (byte) 0;
		pos += 3;		

		addBlock(bb, 0, bb.length);		
	}

	/**
	 * Appends the 4-byte big-endian value len + 11, which is the payload length plus the 11-byte
	 * header from addRTMPHeader; len 100 gives 00 00 00 6F.
	 */
	public void addRTMPFooter(int len)
	{
		byte[] bb = new byte[4];
		int pos = 0;
		int footerLen = len+11;			
		bb[pos + 0] = (byte) ((footerLen >> 24) & 0xFF);
		bb[pos + 1] = (byte) ((footerLen >> 16) & 0xFF);
		bb[pos + 2] = (byte) ((footerLen >> 8) & 0xFF);
		bb[pos + 3] = (byte) ((footerLen) & 0xFF);
		addBlock(bb, 0, bb.length);		
	}
	
	/**
	 * Prepends an 8-byte header. Its first four bytes hold the current total plus the header's own
	 * 8 bytes, and its last four come from a string constant. With 1000 bytes of blocks it writes
	 * 1008, and insertBlock then raises size to 1008, so blocks added afterwards fall outside the
	 * written length.
	 */
	public void addMDATHeader()
	{
		byte[] mdatHeader = new byte[8];
		BufferUtils.intToByteArray((int)size+8, mdatHeader, 0, 4);
		byte[] bb = FileChunk.copyValueOf(3 + 25, "").getBytes();
		System.arraycopy(bb, 0, mdatHeader, 4, 4);		
		insertBlock(0,mdatHeader, 0, mdatHeader.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
	
}
