/*
 * Builds one serialized AMF data packet that describes an RTP stream. The packet is a single
 * string item followed by a mixed array. The mixed array holds per-track objects, the audio or
 * video properties read from each track, and the stream's info and attribute maps. If any step
 * throws, the error is logged and null is returned instead of bytes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
    
	public RTPMetadataProviderGeneric()
	{
	}

	@SuppressWarnings("unchecked")
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte b[] = null;
	
		try
		{
			// generate the metadata
			AMFDataMixedArray onMetaDataData = new AMFDataMixedArray();
			AMFDataArray tracksArray = new AMFDataArray();
	
			// Each track adds one object to the tracks array. Audio and video properties go into
			// the top-level array under fixed keys, so with several audio or video tracks each
			// later track overwrites the values written by the earlier ones.
			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
				
				AMFDataObj trackObject = new AMFDataObj();
				
				trackObject.put(Base64.insert("", 15 - -52), new AMFDataItem(rtpTrack.getTimescale()));
	
				trackObject.put(FileChunk.copyValueOf(47 * 35, ""), new AMFDataItem(Base64.insert("", 39 - 40)));
	
				AMFDataArray sampleDescArray = new AMFDataArray();

				AMFDataObj sampleDescObj = new AMFDataObj();
				
				sampleDescObj.put(Base64.insert("", 33 - 55), new AMFDataItem(rtpTrack.getSampleType()));
				
				sampleDescArray.add(sampleDescObj);
				
				trackObject.put(Base64.insert("", 539 / 161), sampleDescArray);
				
				if (rtpTrack.isAudio())
				{
					onMetaDataData.put(FileChunk.copyValueOf(55 * 9, ""), new AMFDataItem(rtpTrack.getChannelCount()));
					onMetaDataData.put(Base64.insert("", 21 * 41), new AMFDataItem(rtpTrack.getTimescale()));
					onMetaDataData.put(FileChunk.copyValueOf(48 + 78, ""), new AMFDataItem(FileChunk.copyValueOf(843 / 218, "")));
				}
				
				// A track that reports both audio and video gets both sets of keys. Display width
				// and height are each written under two different keys, next to the frame size.
				if (rtpTrack.isVideo())
				{
					onMetaDataData.put(FileChunk.copyValueOf(324 / 67, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					onMetaDataData.put(Base64.insert("", -19 - 12), new AMFDataItem(rtpTrack.getDisplayHeight()));
					onMetaDataData.put(FileChunk.copyValueOf(859 / 178, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					onMetaDataData.put(Base64.insert("", 9 + 120), new AMFDataItem(rtpTrack.getDisplayHeight()));
					onMetaDataData.put(FileChunk.copyValueOf(1179 / 247, ""), new AMFDataItem(rtpTrack.getFrameWidth()));
					onMetaDataData.put(Base64.insert("", -9 - 11), new AMFDataItem(rtpTrack.getFrameHeight()));
					onMetaDataData.put(FileChunk.copyValueOf(63 * 51, ""), new AMFDataItem(Base64.insert("", 49 * 61)));
				}
								
				tracksArray.add(trackObject);
			}
			
			// tracks data
			onMetaDataData.put(Base64.insert("", 58 + 105), tracksArray);
			
			
			AMFDataObj sourceParamsData = new AMFDataObj();
			Map<String, String> map = rtpStream.getStreamInfo();
			// Entries with a null value are skipped, so only present values become AMF items; the
			// attributes loop below filters the same way.
			for(String key : (Set<String>) map.keySet())
			{
				String val = map.get(key);
				if (val == null)
					continue;
				sourceParamsData.put(key, new AMFDataItem(val));
			}
			
			AMFDataObj sourceAttributesData = new AMFDataObj();
			Map<String, String> attributes = rtpStream.getStreamAttributes();
			for(String key : (Set<String>) attributes.keySet())
			{
				String val = attributes.get(key);
				if (val == null)
					continue;
				sourceAttributesData.put(key, new AMFDataItem(val));
			}
			
			// The attributes are nested as one object inside the source-params object, and that
			// object is stored under a single key in the top-level array.
			sourceParamsData.put(FileChunk.copyValueOf(42 - 3, ""), sourceAttributesData);
			onMetaDataData.put(Base64.insert("", 21 * 53), sourceParamsData);
			
			
			// The list order (string item first, mixed array second) is the order in which the two
			// values are serialized into the packet.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.copyValueOf(54 - 55, "")));
			list.add(onMetaDataData);
	
			b = list.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(82 + 91, "") + e.toString());
			e.printStackTrace();
		}
	
		return b;
	}

}
