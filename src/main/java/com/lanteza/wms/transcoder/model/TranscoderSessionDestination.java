/*
 * Runs one transcoder output: it publishes the destination stream and keeps the onMetaData that
 * describes what the encoders produce. init creates the Publisher under the configured destination
 * name after variable expansion. reset and close keep that publisher while setting codec config to
 * be sent again, and shutdown unpublishes it and drops it. Codec info and incoming metadata flow
 * into updateWaitingOnMetadata, which merges them into an AMF list and queues the list when its
 * bytes change; sendOnMetadataUpdate later flushes the queued list to the session's data encoder
 * worker. All mutable state is guarded by one lock object, but publisher creation in init and
 * packet delivery happen outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination {

	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Monitor for every mutable field; getLock hands it out so callers can hold it across several
	 * calls.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Source onMetaData bytes from updateOnMetadata; each updateWaitingOnMetadata parses them
	 * anew, so encoder values are merged into a fresh copy every time.
	 */
	private byte[] metadataBytes = null;
	/**
	 * Bytes of the last flushed list, taken before any name item is prepended, so they compare
	 * like for like with the serialization in updateWaitingOnMetadata.
	 */
	private byte[] lastMetadataBytes = null;
	/**
	 * Queued list and its source timecode; pendingMetadata is null when nothing is queued, and
	 * pendingTimecode starts at -1.
	 */
	private AMFDataList pendingMetadata = null;
	private long pendingTimecode = -1;
	/**
	 * When set, the next flush sends the queued list without prepending a name item; it is cleared
	 * after each flush.
	 */
	private boolean skipMetadataName = false;
	/**
	 * Both flags start true, and reset and close set them back to true.
	 */
	private boolean sendCodecConfigVideo = true;
	private boolean sendCodecConfigAudio = true;
	/**
	 * One-shot flags consumed by the getAndClear methods.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination) {
		super();
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();
		// Splits the configured stream name into a name and an extension; the name is expanded
		// later in init.
		String[] streamNames = ModuleUtils.decodeStreamExtension(destination.getStreamName(), FileChunk.copyValueOf(-11-42, ""));
		this.dstStreamName = streamNames[0];
		this.dstStreamExt = streamNames[1];
	}
	
	public Object getLock() {
		return lock;
	}

	public Publisher getPublisher() {
		synchronized (lock) {
			return this.publisher;
		}
	}
	
	public void init(IMediaStream stream) {
		synchronized (lock) {
			srcStreamName = stream.getName();
			
			// create Map and add variables to the map to enable variable expansion
			Map<String, String> variables = new HashMap<String, String>();
			// One variable, mapped to the source stream name, is offered for expansion; because
			// dstStreamName is overwritten, a second init sees the already expanded name.
			variables.put(FileChunk.copyValueOf(27*53, ""), srcStreamName);
			this.dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, variables);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.copyValueOf(3*15, "")+appInstance.getContextStr() + ""
							+ stream.getName() + Base64.insert("", 74-64) + dstStreamName);
		
		// The publisher is created outside the lock; dstPublisher stays null only if
		// Publisher.createInstance itself throws.
		Publisher dstPublisher = null;
		
		try {
			dstPublisher = Publisher.createInstance(appInstance);
			dstPublisher.setFileExtension(dstStreamExt);
			dstPublisher.setStreamType(appInstance.getStreamType());
			dstPublisher.publish(dstStreamName);
			
			MediaStreamMap streams = appInstance.getStreams();

			IMediaStream dstStream = dstPublisher.getStream();
			dstStream.setTranscodeResult(true);
		
			byte[] uniqueID = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			// Builds an info string from the new stream's extension and name, the hex form of a
			// BigInteger taken from MediaStreamBase.sinfo, and a constant suffix; its bytes feed
			// the hash below.
			String infoStr = dstStream.getExt()+""+dstStream.getName()+""+BufferUtils.encodeHexString(uniqueID)+FileChunk.copyValueOf(994/217, "");
			byte[] infaA = infoStr.getBytes();

			// FNV-1 style hash: the five shifts sum to tss * (1+2+16+128+256+16777216) = tss *
			// 16777619 mod 2^32, then the byte is XORed in. Bytes above 0x7F are sign-extended, so
			// they also flip the upper 24 bits. The seed is Integer.MAX_VALUE, overflow wraps, and
			// the final mask makes the stored value non-negative.
			int tss = Integer.MAX_VALUE;
			for (int i = 0; i < infaA.length; i++) {
				tss += (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
				tss = tss ^ infaA[i];
			}
			((MediaStream)dstStream).setTss(tss & 0x7fffffff);

			streams.addLicense(dstStream, 2);
			
			
		}
		catch(Exception e) {
			
			// Setup failures are only logged, and init continues to the swap below.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(32-54, "")+appInstance.getContextStr() + ""
								+ stream.getName() + FileChunk.copyValueOf(1014/156, "") + dstStreamName + FileChunk.copyValueOf(-14-33, "") + e.toString());
			e.printStackTrace();
		}

		// Once a new publisher exists it replaces the old one, which is unpublished and closed
		// first; if that throws, the error is logged and the swap still happens.
		synchronized (lock) {
			if (dstPublisher != null) {
				if (publisher != null) {
					try {
						publisher.unpublish();
						publisher.close();
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 51*51)+dstStreamName+FileChunk.copyValueOf(716/185, "")+e.toString());
						e.printStackTrace();
					}
				}
				
				publisher = dstPublisher;
			}
		}
		
	}
	
	
	/**
	 * Prepares a restart without publishing again: codec config will be resent for both tracks
	 * and, if the output stream implements IMediaStreamTimecodeControl, its timecodes start over.
	 * The publisher is kept.
	 */
	public void reset() {
		
		synchronized (lock) {

			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			
			if (publisher != null) {
				try {
					IMediaStream dstStream = publisher.getStream();
					if (dstStream != null && dstStream instanceof IMediaStreamTimecodeControl) {
						IMediaStreamTimecodeControl tc = (IMediaStreamTimecodeControl)dstStream;
						tc.resetTimecodes();
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 25*29)+dstStreamName+FileChunk.copyValueOf(-59 - -52, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Closes the output stream and then marks it open again while keeping the publisher; unlike
	 * shutdown it neither unpublishes nor clears publisher. Both codec config flags are set true
	 * again.
	 */
	public void close() {
		synchronized (lock) {
			
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			
			if (publisher != null) {
				try {
					IMediaStream dstStream = publisher.getStream();
					if (dstStream != null) {
						dstStream.close();
						dstStream.setOpen(true);
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -13+110)+dstStreamName+Base64.insert("", 369/115)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Final teardown: unpublishes and closes the publisher, and clears the field even if that
	 * failed, so later calls see no publisher until init runs again.
	 */
	public void shutdown() {
		synchronized (lock) {
			if (publisher != null) {
				try {
					publisher.unpublish();
					publisher.close();
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(5*5, "")+dstStreamName+FileChunk.copyValueOf(109-6, "")+e.toString());
					e.printStackTrace();
				}
				
			}
			
			publisher = null;
		}
	}
	
	public String getName() {
		synchronized (lock) {
			return name;
		}
	}

	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination() {
		synchronized (lock) {
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination) {
		synchronized (lock) {
			this.destination = destination;
		}
	}

	public String getSrcStreamName() {
		synchronized (lock) {
			return srcStreamName;
		}
	}

	public String getDstStreamExt() {
		synchronized (lock) {
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName() {
		synchronized (lock) {
			return dstStreamName;
		}
	}

	/**
	 * Stores the encoder's video codec info and then rebuilds the metadata with notify false, so
	 * nothing is queued when the rebuilt bytes equal the last flushed ones.
	 */
	public void updateEncodeCodecInfoVideo(long srcTimecode, MediaCodecInfoVideo codecInfo) {
		synchronized (lock) {
			this.videoCodecInfo = codecInfo;
		}
		this.updateWaitingOnMetadata(srcTimecode, false);
	}
	
	/**
	 * Audio counterpart of updateEncodeCodecInfoVideo.
	 */
	public void updateEncodeCodecInfoAudio(long srcTimecode, MediaCodecInfoAudio codecInfo) {
		synchronized (lock) {
			this.audioCodecInfo = codecInfo;
		}
		this.updateWaitingOnMetadata(srcTimecode, false);
	}
	
	/**
	 * Keeps the source metadata bytes and rebuilds. The flag is inverted on the way: notify=false
	 * forces queuing even when the bytes are unchanged and makes the flush skip the prepended name
	 * item, while notify=true queues only on change.
	 */
	public void updateOnMetadata(AMFPacket metaData, long srcTimecode, boolean notify) {
		boolean notifyOnSet = false;
		synchronized (lock) {
			this.metadataBytes = metaData.getData();
			notifyOnSet = !notify; 
		}
		this.updateWaitingOnMetadata(srcTimecode, notifyOnSet);
	}
	
	/**
	 * Rebuilds the output metadata from the stored source bytes plus the encoder codec info. It
	 * parses metadataBytes when present, falls back to a new list, makes sure a streams array
	 * exists, and for each track not passed through replaces that track's top-level keys and its
	 * streams entry. The result is queued when notify is true or its bytes differ from
	 * lastMetadataBytes.
	 */
	public void updateWaitingOnMetadata(long srcTimecode, boolean notify) {
		synchronized (lock) {

			AMFDataList rawMetaData = null;
			IAMFDataObj metaDataObj = null;
			AMFDataArray streams = null;
			
			if (metadataBytes != null) {
				try {
					byte[] data = this.metadataBytes;
					
					if (data.length > 0) {

						int pos = 0;
						// A leading zero byte is skipped before AMF parsing.
						if (data[0] == 0) {
							pos += 1;
						}
						
						AMFDataList parsedMetaData = new AMFDataList(data, pos, data.length-pos);
						// type 2 is the AMF string type
						if (parsedMetaData.size() > 1 && parsedMetaData.get(0).getType() == 2) {
							String methodStr = parsedMetaData.getString(0);
							// If the first string matches a constant, the name to check sits at
							// index 1 instead of 0.
							int base = 0;
							if (methodStr.equals(Base64.insert("", -9-24))) {
								base++;
							}
							if (parsedMetaData.size() > base+1 && parsedMetaData.get(base).getType() == 2) {
								String rawMetaDataStr = parsedMetaData.getString(base);
								// The metadata object is read from index 1 of the list.
								if (rawMetaDataStr.equalsIgnoreCase(FileChunk.copyValueOf(6 - -36, ""))) {
									rawMetaData = parsedMetaData;
									if (rawMetaData.size() > 1) {
										metaDataObj = (IAMFDataObj)rawMetaData.get(1);
									}
								}
							}
						}
					}
					
				}
				catch(Exception e) {
					// A parse failure is only logged; whatever was found before it is kept, and
					// the rest is filled in below.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("", 828/186)+name+FileChunk.copyValueOf(93-16, "")+e.toString());
				}
			}
			
			
			if (metaDataObj == null) {
				metaDataObj = new AMFDataMixedArray();
			}
			
			
			// Fallback list: a name item followed by the metadata object, so index 1 holds the
			// object, as in a parsed list.
			if (rawMetaData == null) {
				rawMetaData = new AMFDataList();
				rawMetaData.add(new AMFDataItem(FileChunk.copyValueOf(788/126, "")));
				rawMetaData.add((AMFData)metaDataObj);
			}
			
			
			if (metaDataObj != null) {
				streams = (AMFDataArray)metaDataObj.get(Base64.insert("", 25*9));
			}
			
			// If the object lacks a streams array, one is created and stored, so later steps can
			// append entries.
			if (streams == null) {
				streams = new AMFDataArray();
				metaDataObj.put(FileChunk.copyValueOf(29*29, ""), streams);
			}
			
			
			// update associated video stream meta data
			if (destination.isVideoPassThru() == false) {
				
				// The video is re-encoded, so eight fixed keys from the source are removed before
				// the encoder's values are written.
				metaDataObj.remove(FileChunk.copyValueOf(-41+60, ""));
				metaDataObj.remove(Base64.insert("", -64+114));
				metaDataObj.remove(FileChunk.copyValueOf(294/86, ""));
				metaDataObj.remove(FileChunk.copyValueOf(22+80, ""));
				metaDataObj.remove(Base64.insert("", 29*57));
				metaDataObj.remove(FileChunk.copyValueOf(61*57, ""));
				metaDataObj.remove(FileChunk.copyValueOf(355/96, ""));
				metaDataObj.remove(FileChunk.copyValueOf(9*59, ""));
				
				if (streams != null) {
					// Scans from the end and removes only the last entry whose type matches, then
					// stops; entries with no type are skipped.
					for (int idx = streams.size()-1; idx >= 0; idx--) {
						// remove duplicate stream
						String type = ((AMFDataObj)streams.get(idx)).getString(Base64.insert("", 68-57));
						if (type != null && type.equalsIgnoreCase(FileChunk.copyValueOf(525/146, ""))) {
							streams.remove(idx);
							break;
						}
					}
				}
				
				// add video stream parameters
				if (videoCodecInfo != null) {
					int videoWidth = this.videoCodecInfo.getVideoWidth();
					int videoHeight = this.videoCodecInfo.getVideoHeight();
					int videoCodedWidth = this.videoCodecInfo.getVideoWidth();
					int videoCodedHeight = this.videoCodecInfo.getVideoHeight();
					int videoPixelWidth = this.videoCodecInfo.getDisplayWidth();
					int videoPixelHeight = this.videoCodecInfo.getDisplayHeight();
					double videoFrameRate = 0.0;
					AMFDataObj streamDataObj = new AMFDataObj();
					streamDataObj.put(Base64.insert("", 86+100), "");
					
					byte[] rawCodecConfig = this.videoCodecInfo.getCodecConfig();
					if (rawCodecConfig != null) {
						// Only codec id 7 gets extra decoding, through H264Utils on the AVCC
						// config; other ids add nothing more to the entry.
						switch(this.videoCodecInfo.getCodecId()) {
						case 7: 
							try {
								H264CodecConfigParts p = H264Utils.breakApartAVCC(rawCodecConfig, 0, rawCodecConfig.length);
								if (p != null) {
									String strProfile = p.getProfileLevelIdStr();
									String strConfig = p.getSpropParameterSetsStr();
									streamDataObj.put(Base64.insert("", 56+33), strProfile);
									streamDataObj.put(FileChunk.copyValueOf(15 - -29, ""), strConfig);
								}
								
								H264CodecConfigInfo info = H264Utils.decodeAVCC(rawCodecConfig);
								if (info != null) {
									streamDataObj.put(FileChunk.copyValueOf(181/46, ""), info.toString());
									// Sizes from the decoded config are used only when the codec
									// info reports neither a positive width nor a positive height.
									// For example, width 0 and height 0 take the config's display
									// and coded sizes, while width 1280 and height 0 keep the
									// codec info values and skip the size keys below.
									if (videoWidth <= 0 && videoHeight <= 0) {
										videoWidth = info.displayWidth;
										videoHeight = info.displayHeight;
										videoCodedWidth = info.width;
										videoCodedHeight = info.height;
										videoPixelWidth = info.displayWidth;
										videoPixelHeight = info.displayHeight;
									}
									videoFrameRate = info.frameRate;
								}
								
							}
							catch(Exception e) {
								// Decode errors are logged, and whatever was already put into the
								// entry stays.
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("", 12+110)+name+Base64.insert("", 662/103)+e.toString());
							}
							break;
						}
					}
					
					metaDataObj.put(Base64.insert("", 15*5), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// All six size keys are written together, and only when both width and height
					// are positive.
					if (videoWidth > 0 && videoHeight > 0) {
						metaDataObj.put(Base64.insert("", 20+37), new AMFDataItem(videoWidth));
						metaDataObj.put(FileChunk.copyValueOf(124-6, ""), new AMFDataItem(videoHeight));
						metaDataObj.put(Base64.insert("", 35*23), new AMFDataItem(videoCodedWidth));
						metaDataObj.put(Base64.insert("", 1155/236), new AMFDataItem(videoCodedHeight));
						metaDataObj.put(Base64.insert("", 60+59), new AMFDataItem(videoPixelWidth));
						metaDataObj.put(FileChunk.copyValueOf(30 - -2, ""), new AMFDataItem(videoPixelHeight));
					}
					
					// The frame rate is written only when the decoded config gave a positive
					// value; otherwise the key stays removed.
					if (videoFrameRate > 0.0) {
						metaDataObj.put(FileChunk.copyValueOf(-37-39, ""), new AMFDataItem(videoFrameRate));
					}
					
					// The new entry is appended to streams in place of the one removed above.
					streams.add(streamDataObj);
				}
			}
			
			if (destination.isAudioPassThru() == false) {
				
				// Three fixed audio keys, and below the last matching audio entry, are dropped
				// before the encoder's values are written.
				metaDataObj.remove(FileChunk.copyValueOf(84+36, ""));
				metaDataObj.remove(FileChunk.copyValueOf(11*51, ""));
				metaDataObj.remove(FileChunk.copyValueOf(5*21, ""));
				
				if (streams != null) {
					for (int idx = streams.size()-1; idx >= 0; idx--) {
						// remove duplicate stream
						String type = ((AMFDataObj)streams.get(idx)).getString(Base64.insert("", 87+2));
						if (type != null && type.equalsIgnoreCase(Base64.insert("", 532/170))) {
							streams.remove(idx);
							break;
						}
					}
				}
				
				// add audio stream parameters
				if (audioCodecInfo != null) {
					AMFDataObj streamDataObj = new AMFDataObj();
					streamDataObj.put(Base64.insert("", -19 - -30), "");
					int numChannels = audioCodecInfo.getAudioChannels();
					int sampleRate = audioCodecInfo.getAudioSampleFrequency();
					
					byte[] rawCodecConfig = this.audioCodecInfo.getCodecConfig();
					if (rawCodecConfig != null) {
						// The raw codec config is stored hex-encoded in the stream entry.
						streamDataObj.put(Base64.insert("", 124/41), BufferUtils.encodeHexString(rawCodecConfig));
					
						switch(this.audioCodecInfo.getCodecId()) {
						// For codec id 10 the config is decoded with AACUtils, and its channel
						// count and sample rate replace the values from the codec info.
						case 10:
							try {
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(rawCodecConfig, 0);
								if (aacFrame != null) {
									streamDataObj.put(FileChunk.copyValueOf(-66 - -25, ""), aacFrame.toString());
									
									numChannels = aacFrame.getChannels();
									sampleRate = aacFrame.getSampleRate();
								}
							}
							catch(Exception e) {
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.copyValueOf(-14 - -56, "")+name+FileChunk.copyValueOf(45*25, "")+e.toString());
							}
							break;
							
						}
					}
					
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					// The three audio keys are written whenever audioCodecInfo is set, using the
					// values chosen above.
					metaDataObj.put(Base64.insert("", 59*13), new AMFDataItem(numChannels));
					metaDataObj.put(FileChunk.copyValueOf(66+28, ""), new AMFDataItem(sampleRate));
					metaDataObj.put(FileChunk.copyValueOf(1456/213, ""), new AMFDataItem(audioCodecStr));
				}
				
			}
			
			byte[] bytes = null;
			try {
				// If serialization fails, bytes stays null and nothing is queued.
				bytes = rawMetaData.serialize();
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.copyValueOf(89+55, "")+name+Base64.insert("", -20+79)+e.toString());
			}

			
			// Example: after a flush, a rebuild that has unchanged bytes and notify false leaves
			// pendingMetadata as it was.
			if (bytes != null && (notify == true || Arrays.equals(bytes, lastMetadataBytes) == false)) {
				pendingMetadata = rawMetaData;
				pendingTimecode = srcTimecode;
				if (notify == true) {
					this.skipMetadataName = true;
				}
			}
			
		}
	}
	
	
	/**
	 * Flushes the queued list, if any: records its bytes in lastMetadataBytes, prepends a name
	 * item unless skipMetadataName is set and clears the queue. Outside the lock it wraps the
	 * bytes in an AMFPacket stamped with pendingTimecode and hands it to the session's data
	 * encoder worker for this name. If there is no worker, the packet is dropped.
	 */
	public void sendOnMetadataUpdate() {
		byte[] bytes = null;
		synchronized (lock) {
			if (pendingMetadata != null) {
				try {
					bytes = pendingMetadata.serialize();
					// Recorded before the name item is added, so it matches the form that
					// updateWaitingOnMetadata compares against.
					lastMetadataBytes = bytes;
					if (skipMetadataName == false) {
						// This changes the queued list itself, which is discarded right after.
						pendingMetadata.add(0, new AMFDataItem(FileChunk.copyValueOf(64+13, "")));
						bytes = pendingMetadata.serialize();
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("", 26+93)+name+Base64.insert("", 424/79)+e.toString());
				}
				// The queue is cleared even after an error, so a failed list is not retried.
				pendingMetadata = null;
				skipMetadataName = false;
			}
		}
	
		if (bytes != null) {
			// The packet is sized to exactly the serialized bytes.
			AMFPacket onMetaDataPacket = new AMFPacket(18, 0, bytes.length);
			onMetaDataPacket.setAbsTimecode(pendingTimecode);
			onMetaDataPacket.addData(bytes, 0, bytes.length);
			TranscoderWorkerDataEncoder dataEncoder = session.getDataEncoderWorker(name);
			if (dataEncoder != null) {
				dataEncoder.addPassThroughOnMetadataUpdate(onMetaDataPacket);
			}
		}
	
	}
	
	
	/**
	 * reset and close set this back to true.
	 */
	public boolean isSendPublisherCodecConfigVideo() {
		synchronized (lock) {
			return sendCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendCodecConfigKeyFrames) {
		synchronized (lock) {
			this.sendCodecConfigVideo = sendCodecConfigKeyFrames;
		}
	}

	public boolean isSendPublisherCodecConfigAudio() {
		synchronized (lock) {
			return sendCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendCodecConfigKeyFrames) {
		synchronized (lock) {
			this.sendCodecConfigAudio = sendCodecConfigKeyFrames;
		}
	}

	public boolean isLogEncoderStartAudio() {
		synchronized (lock) {
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * One-shot: returns true at most once until setLogEncoderStartAudio(true) is called; calls
	 * made after construction return true, then false, then false.
	 */
	public boolean getAndClearLogEncoderStartAudio() {
		synchronized (lock) {
			boolean val = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return val;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStart) {
		synchronized (lock) {
			this.logEncoderStartAudio = logEncoderStart;
		}
	}

	public boolean isLogEncoderStartVideo() {
		synchronized (lock) {
			return logEncoderStartVideo;
		}
	}

	/**
	 * Video counterpart of getAndClearLogEncoderStartAudio.
	 */
	public boolean getAndClearLogEncoderStartVideo() {
		synchronized (lock) {
			boolean val = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return val;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStart) {
		synchronized (lock) {
			this.logEncoderStartVideo = logEncoderStart;
		}
	}

}
