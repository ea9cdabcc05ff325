package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected MediaWriterItem mediaWriterItem = null;

	protected IMediaStream parent = null;

	protected long[] currentTCs = new long[3]; // last written timecode per packet kind
	protected long duration = 0L;
	
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();

	// optionally version an existing file instead of deleting it
	protected boolean versionFile = false;
	
	// optionally hold back packets until the first video keyframe
	protected boolean waitForVideoKeyFrame = false;
	
	// audio is held back until the first video keyframe arrives
	protected boolean audioWaitForVideoKeyFrame = false;
	
	// keep track that we have received a video keyframe
	protected boolean hitVideoKeyFrame = false;
	
	// set when the wait-for-keyframe mode is active
	protected boolean waitForKeyFrameMode = false;
	
	// used to keep around the max duration when writing out the duration at the end
	protected long waitForKeyDuration = 0L;

	// used to keep around the starting timecode when mode is set from an append
	protected long waitForKeyStartTC = 0L;
	
	// used to adjust timing when using the wait-for-keyframe mode
	protected boolean hitFirstRealFrame = false;
	
	// hold codec config if we get it before audio or video keyframe is hit
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;

	// timecode offset removed from packets once the first frame has been written
	private long firstFrameTimecode = 0L;

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}
	
	@SuppressWarnings("unchecked")
	public void writePackets(List dataList, List typeList, List metaList, List timecodeList, List flags, List sizes, List frameTypes, boolean isStart, boolean isEnd)
	{
		File outFile = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();
		if (isStart)
		{
			long startTimecode = 0;
			if (outFile.exists())	// check to see if the file needs to be appended
			{
				if (append)
					startTimecode = FLVUtils.getLastTC(outFile);
				else
				{
					if (versionFile)
						FileUtils.versionFile(outFile);
					else
					{
						try
						{
							outFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
				append = false;

			currentTCs[FLVUtils.FLV_TCINDEXAUDIO] = startTimecode;
			currentTCs[FLVUtils.FLV_TCINDEXVIDEO] = startTimecode;
			currentTCs[FLVUtils.FLV_TCINDEXDATA] = startTimecode;
			
			waitForKeyStartTC = startTimecode;
		}
		else
			append = true;		
		
		if (isStart && waitForVideoKeyFrame)
		{
			audioWaitForVideoKeyFrame = typeList.size() > 2 ? true : false;
			waitForKeyFrameMode = true;
		}
		
		// check if we are able to write the file(s)
		try
		{
			
			if (outFile.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.copyValueOf(41 - 3, "")+outFile.getPath());
			else if (!outFile.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.insert("", 39 * 9)+outFile.getParentFile().getPath());
			else if (outFile.exists() && !outFile.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.insert("", 1 + 60)+outFile.getPath());
			
			FileOutputStream fos = new FileOutputStream(outFile, append);

			if (isStart)
			{
				String encoderVersion = null;

				// width/height are not known here
				int width = -1;
				int height = -1;

				if (!append)
				{
					/*
					 * Attempt to write the first metadata packet as the script data tag; if that is not possible,
					 * write the standard header instead
					 */
					boolean writeHeader = true;

					// try to serialize metadata from the first packet in the metadata queue
					if (metaList.size() > 0)
					{
						try
						{
							ByteBuffer metadata = (ByteBuffer) metaList.get(0);
							if (metadata != null)
							{
								AMFDataList amfMDList = new AMFDataList(metadata);

								if (amfMDList != null && amfMDList.size() >= 2)
								{
									String strName = amfMDList.getString(0);
									
									if (strName != null)
									{
										if (strName.equalsIgnoreCase(FileChunk.copyValueOf(51 * 15, "")))
										{
											amfMDList.remove(0);
											strName = amfMDList.getString(0);
										}
										
										if (strName.equalsIgnoreCase(Base64.insert("", 35 * 59)))
										{
											AMFDataMixedArray metaMixedArray = (AMFDataMixedArray) amfMDList.get(1);
											if (metaMixedArray != null)
											{
												if (!metaMixedArray.containsKey(Base64.insert("", 56 - 10))){
													metaMixedArray.put(Base64.insert("", 37 * 23), new AMFDataItem(0d));
												}
												
												if (!metaMixedArray.containsKey(FileChunk.copyValueOf(952 / 252, ""))){
													Date d = new Date();
													String dateFormat = FastDateFormat.getInstance(Base64.insert("", 29 * 5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
													metaMixedArray.put(Base64.insert("", 33 - 47), new AMFDataItem(dateFormat));
												}
												
												if (!metaMixedArray.containsKey(FileChunk.copyValueOf(26 - -16, "")))
												{
													if (width >= 0)
														metaMixedArray.put(FileChunk.copyValueOf(71 - 45, ""), new AMFDataItem(width));
												}
												if (!metaMixedArray.containsKey(Base64.insert("", 23 - -11)))
												{
													if (height >= 0)
														metaMixedArray.put(FileChunk.copyValueOf(45 * 9, ""), new AMFDataItem(height));
												}
												
												if (!metaMixedArray.containsKey(Base64.insert("", -1 - -40)))
												{
													if (encoderVersion != null)
														metaMixedArray.put(FileChunk.copyValueOf(49 * 41, ""), new AMFDataItem(encoderVersion));
												}

												// let listeners add extra metadata
												if (parent!=null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												
												// add extra metadata to the metadata array
												if (extraMetadata != null)
												{
													AMFData[] addMetadata = null;
													Object[] param1 = new Object[1];
													for(String name : extraMetadata.keySet())
													{
														param1[0] = extraMetadata.get(name);
														
														addMetadata = AMFUtils.convertParams(param1);
														if(addMetadata != null)
															metaMixedArray.put(name, addMetadata[0]);
													}
												}
												
												byte metaType = 18;
												byte[] rawMeta = amfMDList.serialize();
												int metaSize = rawMeta.length;

												FLVUtils.writeShortHeader(fos);

												ByteBuffer metaBuffer = ByteBuffer.wrap(rawMeta);
												FLVUtils.writeChunk(fos, metaBuffer, metaSize, 0, metaType);

												// metadata has been written, so the standard header is not needed
												writeHeader = false;

												metaList.remove(0);
												sizes.remove(0);

												if (frameTypes != null)
													frameTypes.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
						}
					}

					// write standard FLV header if metadata can't be serialized
					if (writeHeader)
						FLVUtils.writeHeader(fos, 0, height, width, encoderVersion, extraMetadata);

					// write an empty audio tag at the start, unless the first packet is already an empty one at timecode 0
					boolean write = true;
					if (dataList.size() != 0)
					{
						ByteBuffer dataBuffer = (ByteBuffer) dataList.get(0);

						long firstTimecode = (Long) timecodeList.get(0);
						if (firstTimecode == 0L && dataBuffer.limit() == 0)
							write = false;
					}
						
					if (write)
						FLVUtils.writeChunk(fos, null, 0, currentTCs[FLVUtils.FLV_TCINDEXAUDIO], (byte) 8);
				}
			}
			
			if (waitForKeyFrameMode)
			{
				// if using wait for keyframe functionality we may need to reorder the packets
				List cloneddataList = FLVUtils.interleavePackets(dataList, typeList, metaList, timecodeList, flags, sizes, frameTypes,currentTCs); 

				dataList.clear();
				typeList.clear();
				metaList.clear();
				timecodeList.clear();
				flags.clear();
				sizes.clear();
				if (frameTypes!=null)
					frameTypes.clear();
				
				Iterator<AMFPacket> pi = cloneddataList.iterator();
				
				while(pi.hasNext())
				{
					AMFPacket packet = pi.next();
					
					long packetTimecode = packet.getAbsTimecode() - firstFrameTimecode;
					
					if (packetTimecode < 0) 	// clamp negative timecodes
						packetTimecode = 0;

					int packetSize = packet.getSize();
					int packetType = packet.getType();
					
					// audio: b0 = codec flags, b1 = AAC packet type, 0 is sequence header
					int b0 = 0;
					// video: b0 = codec + frame type, b1 = AVC packet type, 0 is sequence header
					int b1 = 0;

					if (packetSize > 0)	// if packet has length
						b0 = packet.getFirstByte();

					if (packetType == 8)
					{
						if(audioWaitForVideoKeyFrame)
						{
							if (packetSize > 1)
							{
								int codec = FLVUtils.getAudioCodec(b0);
								b1 = packet.getSecondByte();
								if( codec == 10 && b1 == 0)
								{
									audioCodecConfig = packet;
								}
							}
						}
						else 
						{
							if (!hitFirstRealFrame) {
								firstFrameTimecode = packetTimecode;
								packetTimecode = 0;
								hitFirstRealFrame = true;
							}
							
							if (audioCodecConfig != null) {
								writePacket(fos, audioCodecConfig, packetTimecode+waitForKeyStartTC);
								audioCodecConfig = null;
							}

							writePacket(fos, packet, packetTimecode+waitForKeyStartTC);
							waitForKeyDuration = Math.max(packetTimecode + waitForKeyStartTC, waitForKeyDuration);
						}
					}
					else if (packetType == 9)
					{
						// skip video packets that carry no payload
						if (packetSize >= 2)
						{
							b1 = packet.getSecondByte();
							if (packetSize == 2 && ((b0 & 0x50) == 0x50) && (b1 == 0 || b1 == 1))
								continue;
						}
						
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							// wait for video keyframe
							if (!isKeyFrame) {
								if (packetSize > 1)
								{
									int codec = FLVUtils.getVideoCodec(b0);
									b1 = packet.getSecondByte();
									if( codec == 7 && b1 == 0)
									{
										videoCodecConfig = packet;
									}
								}
								continue;
							}
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
					
						if (!hitFirstRealFrame) {
							firstFrameTimecode = packetTimecode;
							packetTimecode = 0;
							hitFirstRealFrame = true;
						}
						
						// output configs if they are not already written
						if (videoCodecConfig != null) {
							writePacket(fos, videoCodecConfig, packetTimecode+waitForKeyStartTC);
							videoCodecConfig = null;
						}
						writePacket(fos, packet, packetTimecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(packetTimecode + waitForKeyStartTC, waitForKeyDuration);
					}
					else if (packetType == 18 || packetType == 15)
					{
						if (!hitFirstRealFrame) {
							firstFrameTimecode = packetTimecode;
							packetTimecode = 0;
							hitFirstRealFrame = true;
						}

						AMFPacket retDataPacket = FLVUtils.updateOnCuePointTimecode(packet, packetTimecode+waitForKeyStartTC);
						if(retDataPacket!=null)
							packet = retDataPacket;
						
						writePacket(fos, packet, packetTimecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(packetTimecode + waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer data, int type, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(data, type, timecode);
					}
				}
				FLVUtils.writePackets(fos, dataList, typeList, metaList, timecodeList, flags, sizes, frameTypes,currentTCs, new MyTimecodeFixer());		
			}
			
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.insert("", 69 + 40)+outFile.getPath()+Base64.insert("", 21 * 35)+e.toString());
			e.printStackTrace();
		}

		if (isEnd)
		{
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[FLVUtils.FLV_TCINDEXAUDIO], currentTCs[FLVUtils.FLV_TCINDEXVIDEO]), currentTCs[FLVUtils.FLV_TCINDEXDATA]);
		
			FLVUtils.writeDuration(outFile, duration / 1000.0);
			
			if(parent!=null)
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, outFile);
		}
	}

	private final void writePacket(OutputStream out, AMFPacket packet, long absTimecode) {
		ByteBuffer packetBuf = packet.getDataBuffer();
		int len = packetBuf.limit();
		byte packetType = (byte) packet.getType();
		FLVUtils.writeChunk(out, packetBuf, len, absTimecode, packetType);
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public void putMetaData(String aParameter, AMFData aValue) {
		this.extraMetadata.put(aParameter, aValue);
	}
	
	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration() {
		return duration;
	}
	
}
