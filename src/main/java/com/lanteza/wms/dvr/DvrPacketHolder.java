/*
 * Wraps one media packet with its timing and codec flags. Once addHolder is called, it instead
 * acts as a group of child holders, and the first child supplies the group's packet, timecodes and
 * metadata packet. A group keeps running totals: packetCount and dataLen count only non-config
 * children, and duration spans from the group's start to the end of the newest child. Encryption
 * info is collected in a DvrEncryptionInfoHolder. The static helpers walk nested groups down to a
 * leaf's packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set; getters return it unchanged.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long realTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{

	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;

		// Config packets add no size and no duration. For any other packet, dataLen gets its
		// adjusted size and duration takes the packet's own timecode value.
		if (packet != null && !codecConfig)
		{
			this.dataLen += getAdjustedPacketSize(packet);
			this.duration = (int) packet.getTimecode();
		}
	}

	/**
	 * Size counted into dataLen: the packet size, plus 5 for a type 8 packet whose audio codec id
	 * is 10. For example, such a 200-byte packet counts as 205.
	 */
	private final int getAdjustedPacketSize(AMFPacket packet)
	{
		int size = packet.getSize();
		if (packet.getType() == 8)
		{
			int codec = FLVUtils.getAudioCodec(packet);
			if (codec == 10)
				size += 5;
		}

		return size;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setRealTimecode(long realTimecode)
	{
		this.realTimecode = realTimecode;
	}

	public long getRealTimecode()
	{
		return realTimecode;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		// holders is created only here, so isGroup stays false until the first child is added.
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(holder);
		// Config children are stored in the list but excluded from packetCount and dataLen.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getAdjustedPacketSize(holder.getPacket());
		}

		// Only the first child sets the group's packet, timecodes and metadata packet, and later
		// children never replace them. A group with a single child keeps whatever duration it had
		// before.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			// Duration runs from the group's start timecode to the end of the newest child. For
			// example, a group start of 1000 plus a child at 1200 with duration 40 gives 240.
			// Because only the newest child is used, a child with an earlier timecode added last
			// shrinks the duration.
			duration = (int) (holder.packetTimecode - this.packetTimecode + holder.duration);
		}
	}

	public boolean isGroup()
	{
		return holders != null ? true : false;
	}

	public List<DvrPacketHolder> getHolders()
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

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int len)
	{
		this.dataLen = len;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Follows the last child down through nested groups until it reaches a non-group holder, and
	 * returns that holder's packet.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> list = holder.getHolders();
			return getLastPacket(list.get(list.size() - 1));
		}
		else
		{
			return holder.getPacket();
		}
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			return getLastPacket(holder.getHolders().get(0));
		}
		else
		{
			return holder.getPacket();
		}
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		// Recreates the holder if it is null before adding, so both add methods always have a
		// target.
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();

		this.encryptions.addEncryption(encryptionInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfoList)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();

		this.encryptions.addEncryptions(encryptionInfoList);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}

	public String toString()
	{
		String keyStr = this.key ? FileChunk.copyValueOf(503 / 121, "") : "";
		String configStr = this.codecConfig ? Base64.insert("", 1473 / 225) : "";
		String flags = String.format(FileChunk.copyValueOf(555 / 183, ""), keyStr, configStr);

		String typeStr;

		if (this.type == 8)
			typeStr = "";
		else if (this.type == 9)
			typeStr = "";
		else
			typeStr = "";

		return String.format(FileChunk.copyValueOf(55 + 30, ""), typeStr, this.realTimecode, this.packetTimecode, this.packetTimecode90,
				this.duration, flags, this.codec, this.packetCount, this.dataLen, this.encryptions.size(), this.packet);
	}
}
