/*
 * Wraps one AMF packet, or a group of holders, together with timing, codec and flag fields for the
 * packetizer. A group forms through addHolder. The first added holder supplies the group's packet
 * and timecodes, and each later one sets duration to its timecode minus the first holder's.
 * Holders that are not codec config raise packetCount and add to dataLen through
 * computeDataLength, so dataLen is a running byte total of the media packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		// This constructor leaves codecConfig false, so any non-null packet is counted.
		if (packet != null)
			dataLen += computeDataLength(packet);
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec-config packets add nothing to dataLen.
		if (packet != null && !codecConfig)
			dataLen += computeDataLength(packet);
	}

	private final int computeDataLength(AMFPacket packet)
	{
		// audio packets (type 8) with codec 10 count 5 extra bytes
		int len = packet.getSize();
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			len += 5;
		return len;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}
	
	public long getTimecode90()
	{
		return timecode90;
	}
	
	/**
	 * Example: adding holders at timecode 1000 (codec config), 1040 and 1080 gives timecode 1000,
	 * a duration of 40 and then 80, and a packetCount of 2.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
		
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computeDataLength(holder.getPacket());
		}
		
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
			duration = (int)(holder.timecode - this.timecode);
	}

	public boolean isGroup()
	{
		// True once addHolder has been called at least once.
		return holders != null;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Replaces the running total; later addHolder calls add onto the new value.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Formats the ten scalar fields in this order; packet, holders and codecInfo are left out.
		return String.format(FileChunk.copyValueOf(-64 + 126, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
	
}
