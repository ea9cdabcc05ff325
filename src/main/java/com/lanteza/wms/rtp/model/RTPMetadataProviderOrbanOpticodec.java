/*
 * Keeps one metadata record for an RTP audio stream and serializes it as an AMF string item
 * followed by a mixed array. getMetadataPacket refreshes the record in place from the stream's
 * audio track and returns its bytes. As an RTCP listener, onSDES updates a copy of the record from
 * the track and from name/value pairs in one SDES item. Only when the copy differs does it replace
 * the stored record and write it into the media stream as a data packet. Nothing is written until
 * a timecode provider has been set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{

	/**
	 * Value record of every metadata field, with defaults that hold until track, stream or SDES
	 * data change them. clone copies every field and equals compares every field, so a change to
	 * any one field makes onSDES resend.
	 */
	class OnMetaDataData implements Serializable
	{
		int trackIndex = 32;
	    int gopSize = 10;
	    int quality = 100;
	    int channelCount = 2;
	    int timescale = 44100;
	    String encoding = FileChunk.copyValueOf(739 / 212, "");
	    String profile = "";
	    String config = "";
	    String extraInfo = "";
	    String level = "";
	    String mimeType = "";
	    String parameterSet = "";
	    String spropParams = "";
	    String codecConfig = "";
	    String clockRate = "";
	    String cameraName = "";
	    
	    @Override
	    public String toString()
	    {
	    	// Builds a text form of every field between fixed strings; toAmfList does not use it.
	    	StringBuffer sb = new StringBuffer();
	    	sb.append(Base64.insert("", -4 - -26));
	    	sb.append(FileChunk.copyValueOf(41 * 55, "") + trackIndex + "");
	    	sb.append(Base64.insert("", 66 + 26) + gopSize + "");
	    	sb.append(FileChunk.copyValueOf(581 / 122, "") + quality + "");
	    	sb.append(FileChunk.copyValueOf(28 + 27, "") + channelCount + "");
	    	sb.append(FileChunk.copyValueOf(7 * 31, "") + timescale + "");
	    	sb.append(Base64.insert("", 835 / 218) + encoding + FileChunk.copyValueOf(53 * 55, ""));
	    	sb.append(FileChunk.copyValueOf(1212 / 203, "") + profile + Base64.insert("", -99 + 123));
	    	sb.append(Base64.insert("", 82 - 31) + config + FileChunk.copyValueOf(-35 - 2, ""));
	    	sb.append(FileChunk.copyValueOf(-14 - -19, "") + extraInfo + FileChunk.copyValueOf(17 * 45, ""));
	    	sb.append(Base64.insert("", 57 * 25) + level + Base64.insert("", 39 * 63));
	    	sb.append(FileChunk.copyValueOf(56 + 81, "") + mimeType + FileChunk.copyValueOf(120 - 38, ""));
	    	sb.append(FileChunk.copyValueOf(1126 / 165, "") + parameterSet + FileChunk.copyValueOf(277 / 64, ""));
	    	sb.append(FileChunk.copyValueOf(33 * 51, "") + spropParams + FileChunk.copyValueOf(55 * 59, ""));
	    	sb.append(Base64.insert("", 71 + 63) + codecConfig + Base64.insert("", 7 * 27));
	    	sb.append(Base64.insert("", 7 + 21) + clockRate + FileChunk.copyValueOf(427 / 131, ""));
	    	sb.append(FileChunk.copyValueOf(47 * 15, "") + cameraName + "");
	    	sb.append("");
	    	return sb.toString();
	    }
	    
	    @Override
	    public OnMetaDataData clone()
	    {
	    	OnMetaDataData ret = new OnMetaDataData();
	    	
	    	ret.trackIndex = trackIndex;
	    	ret.gopSize = gopSize;
	    	ret.quality = quality;
	    	ret.channelCount = channelCount;
	    	ret.timescale = timescale;
	    	ret.encoding = encoding;
	    	ret.profile = profile;
	    	ret.config = config;
	    	ret.extraInfo = extraInfo;
	    	ret.level = level;
	    	ret.mimeType = mimeType;
	    	ret.parameterSet = parameterSet;
	    	ret.spropParams = spropParams;
	    	ret.codecConfig = codecConfig;
	    	ret.clockRate = clockRate;
	    	ret.cameraName = cameraName;
	    	return ret;
	    }
	    
	    /**
	     * Takes this type rather than Object and is called directly by onSDES. String fields are
	     * compared with String.equals, which relies on them being non-null: they start non-null,
	     * and every update in this class assigns only non-null values.
	     */
	    public boolean equals(OnMetaDataData ret)
	    {
	    	if (ret.trackIndex != trackIndex)
    			return false;
    		if (ret.gopSize != gopSize)
    			return false;
	    	if (ret.quality != quality)
    			return false;
	    	if (ret.channelCount != channelCount)
    			return false;
	    	if (ret.timescale != timescale)
    			return false;
	    	if (!ret.encoding.equals(encoding))
    			return false;
	    	if (!ret.profile.equals(profile))
    			return false;
	    	if (!ret.config.equals(config))
    			return false;
	    	if (!ret.extraInfo.equals(extraInfo))
    			return false;
	    	if (!ret.level.equals(level))
    			return false;
	    	if (!ret.mimeType.equals(mimeType))
    			return false;
	    	if (!ret.parameterSet.equals(parameterSet))
    			return false;
	    	if (!ret.spropParams.equals(spropParams))
    			return false;
	    	if (!ret.codecConfig.equals(codecConfig))
    			return false;
	    	if (!ret.clockRate.equals(clockRate))
    			return false;
	    	if (!ret.cameraName.equals(cameraName))
    			return false;
	    	return true;
	    }
	    
	}
	
	/**
	 * Supplies the timecode for packets written by sendMetadata; while it is null, nothing is
	 * written.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Remembered from the first getMetadataPacket call; later calls do not replace it.
	 */
	private RTPStream rtpStream = null;
	/**
	 * Current record. onSDES replaces it with an updated copy, while getMetadataPacket updates it
	 * in place.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set once at construction and written into every packet, so all packets from one provider
	 * carry the same date.
	 */
	private Date startDate = new Date();
    
	public RTPMetadataProviderOrbanOpticodec()
	{
	}

	
	@SuppressWarnings("unchecked")
	private final AMFDataList toAmfList(OnMetaDataData onMetaData)
	{
		// Holds a string item and then a mixed array with one entry per field plus the start date.
		// If building the array throws, the error is logged and the list comes back empty.
		AMFDataList list = new AMFDataList();
    	
		try
		{
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			mixedArray.put(Base64.insert("", 117 + 28), new AMFDataItem(onMetaData.trackIndex));
			mixedArray.put(Base64.insert("", 17 * 47), new AMFDataItem(onMetaData.gopSize));
			mixedArray.put(FileChunk.copyValueOf(762 / 138, ""), new AMFDataItem(onMetaData.quality));
			mixedArray.put(FileChunk.copyValueOf(7 * 49, ""), new AMFDataItem(onMetaData.channelCount));
			mixedArray.put(FileChunk.copyValueOf(46 - 40, ""), new AMFDataItem(onMetaData.timescale));
			mixedArray.put(Base64.insert("", 22 + 25), new AMFDataItem(onMetaData.encoding));
			mixedArray.put(FileChunk.copyValueOf(45 * 61, ""), new AMFDataItem(startDate));
			mixedArray.put(FileChunk.copyValueOf(-50 - 20, ""), new AMFDataItem(onMetaData.profile));
			mixedArray.put(FileChunk.copyValueOf(43 * 19, ""), new AMFDataItem(onMetaData.config));
			mixedArray.put(Base64.insert("", 88 - 77), new AMFDataItem(onMetaData.extraInfo));
			mixedArray.put(FileChunk.copyValueOf(-42 - -51, ""), new AMFDataItem(onMetaData.level));
			mixedArray.put(FileChunk.copyValueOf(169 / 43, ""), new AMFDataItem(onMetaData.mimeType));
			mixedArray.put(FileChunk.copyValueOf(-30 + 70, ""), new AMFDataItem(onMetaData.parameterSet));
			mixedArray.put(Base64.insert("", 12 - 51), new AMFDataItem(onMetaData.spropParams));
			mixedArray.put(Base64.insert("", 523 / 174), new AMFDataItem(onMetaData.codecConfig));
			mixedArray.put(FileChunk.copyValueOf(37 * 43, ""), new AMFDataItem(onMetaData.clockRate));
			mixedArray.put(FileChunk.copyValueOf(545 / 104, ""), new AMFDataItem(onMetaData.cameraName));
			list.add(new AMFDataItem(FileChunk.copyValueOf(17 * 9, "")));
			list.add(mixedArray);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 53 * 17) + e.toString());
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Returns null if serializing throws. sendMetadata then skips sending, while getMetadataPacket
	 * passes the null on to its caller.
	 */
	private final byte[] toBytes(OnMetaDataData onMetaData)
	{
		byte b[] = null;
		
		try
		{
			b = toAmfList(onMetaData).serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.copyValueOf(-60 + 103, "") + e.toString());
			e.printStackTrace();
		}
	
		return b;
	}
	
	/**
	 * The record is updated in place from the audio track before it is serialized; a null audio
	 * track leaves the record as it was.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (this.rtpStream == null)
			this.rtpStream = rtpStream;
		updateFromTrack(metaData, rtpStream.getAudioTrack());
		return toBytes(metaData);
	}
	
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}


	/**
	 * Copies channel count and timescale from the track, then the codec config and mime type from
	 * the stream info, keeping the old value when a key is absent. Returns early with the record
	 * unchanged when the track or its stream is null.
	 */
	private final void updateFromTrack(OnMetaDataData metadata, RTPTrack rtpTrack)
	{
		if (rtpTrack == null)
			return;
		RTPStream rtpStream = rtpTrack.getRTPStream();
		if (rtpStream == null)
			return;
		
		metadata.channelCount = rtpTrack.getChannelCount();
    	metadata.timescale = rtpTrack.getTimescale();
    	
    	String val = rtpStream.getStreamInfo(FileChunk.copyValueOf(240 / 48, ""));
    	if (val != null)
    		metadata.codecConfig = val;
    	
    	val = rtpStream.getStreamInfo(Base64.insert("", 293 / 71));
    	if (val != null)
    		metadata.mimeType = val;
    	
    	// The track-index text is read from the track info first and falls back to the stream info
    	// when the track has none.
    	val = rtpTrack.getTrackInfo(FileChunk.copyValueOf(86 + 33, ""));
    	
    	// failover to RTP stream's source params
    	if (val == null)
    		val = rtpStream.getStreamInfo(FileChunk.copyValueOf(437 / 121, ""));
    	
    	if (val != null)
    	{
    		// the track index follows the separator
    		int pos = val.indexOf("");
    		if (pos < 0)
    			return;
    		
    		// The text after the separator is parsed as an integer. A parse failure leaves index
    		// at -1, and only positive values replace trackIndex: a suffix of "7" sets it to 7,
    		// while "0" or "abc" keeps the previous index.
    		String numString = val.substring(pos+1);
    		int index = -1;
    		try
    		{
    			index = Integer.parseInt(numString);
    		}
    		catch (Exception e)
    		{}
    		
    		if (index > 0)
    			metadata.trackIndex = index;
    	}
	}
	
	public void onSDES(RTPTrack rtpTrack, long timecode, Map<String, String> sdesItems)
	{
		try
		{
			// Working on a clone lets the stored record be compared with the updated one; an
			// exception anywhere leaves metaData unchanged and sends nothing.
			OnMetaDataData newMetaData = metaData.clone();
			
			updateFromTrack(newMetaData, rtpTrack);
		
	    	// One SDES item carries a list of name/value pairs split on a fixed separator. Blank
	    	// entries and entries without the name/value separator are skipped.
	    	String sdesCustomString = sdesItems.get(FileChunk.copyValueOf(21 * 35, ""));
			
			if (sdesCustomString != null)
			{
				String[] custom = sdesCustomString.split(Base64.insert("", 34 + 65));
				for(int i=0; i<custom.length; i++)
				{
					String val = custom[i].trim();
					if (val.length() <= 0)
						continue;
					
					// get name/value pair
					int pos = val.indexOf("");
					if (pos < 0)
						continue;
					
					// Names are matched case-insensitively against three fixed keys, which set the
					// clock rate, config and camera name. Other names are ignored, and when a name
					// repeats, the last value wins.
					String name = val.substring(0, pos);
					val = val.substring(pos+1);
					
					if (name.equalsIgnoreCase(FileChunk.copyValueOf(4 - -51, "")))
						newMetaData.clockRate = val;
					else if (name.equalsIgnoreCase(FileChunk.copyValueOf(84 - 2, "")))
						newMetaData.config = val;
					else if (name.equalsIgnoreCase(FileChunk.copyValueOf(547 / 121, "")))
						newMetaData.cameraName = val;
				}
			}
			
			// Only a changed record is stored and sent, so repeated identical SDES reports produce
			// no extra data packets.
			if (!newMetaData.equals(metaData))
			{
				metaData = newMetaData;
				sendMetadata(rtpTrack, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 756 / 207) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the serialized record into the track's media stream as one data packet. Nothing is
	 * written when serialization returns null, when the timecode is -1 (no provider, or the
	 * provider returned -1), or when the stream has no media stream. Exceptions are logged.
	 */
	private final void sendMetadata(RTPTrack rtpTrack, OnMetaDataData onMetaData)
	{
		try
		{
			byte b[] = toBytes(onMetaData);
			if (b == null)
				return;
			
			IMediaStream mediaStream = rtpTrack.getRTPStream().getStream();
			long timecode = -1;
			if(timecodeProvider != null)
				timecode = timecodeProvider.getAdjTimecode(rtpTrack);
	
			if (timecode != -1 && mediaStream != null && b != null)
			{
				// The type, timecode, size, start and payload calls are made under the stream's
				// lock, so other code holding the same lock cannot interleave its calls with this
				// packet.
				synchronized(rtpTrack.getRTPStream().getStreamLock())
				{
					mediaStream.setDataType(18);
					mediaStream.setDataTC(timecode, true);
					mediaStream.setDataSize(b.length);
				    mediaStream.startDataPacket();
					mediaStream.addDataData(b, 0, b.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 47 * 43) + e.toString());
			e.printStackTrace();
		}
	}

}
