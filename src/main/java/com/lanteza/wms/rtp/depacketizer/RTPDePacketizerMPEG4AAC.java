/*
 * Turns RTP audio packets that carry AAC access units behind an AU-header section into timestamped
 * AAC frames for the track. handleRTPPacket checks the SSRC, strips padding, tracks sequence
 * numbers and loads the 32-bit RTP timestamp into a rollover counter. Once the AU-header
 * parameters have been read from the track info, it walks each packet's AU headers with a bit
 * reader. It then slices out each access unit, strips a matching 7-byte ADTS header and writes the
 * unit only after RTCP time sync is ready, writing the codec config once before the first frame.
 * startup registers an RTCP event handler that calls back into getAdjTimecode, which converts the
 * last seen timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

// This implementation extracts AAC elementary stream from the RTP without any container layer (MP4, ISO, etc).

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first access unit that passes time sync, even if the track had no codec
	 * config then, so the config is written at most once and never after a frame.
	 */
	private boolean codecConfigPending = true;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequenceTracker = new RTPSequence();
	/**
	 * Holds the access unit being built; it is reset to null after it is written or dropped, so
	 * each AU becomes its own packet.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Stays false until the track info gives a nonzero index or first-index length; until then the
	 * fields are re-read on every packet and no audio is emitted.
	 */
	private boolean configParsed = false;
	private int sizeLength = 0;
	private int headerLength = 0;
	private int constantSize = 0;
    private int constantDuration = 0;
	private int streamStateLength = 0;
	private int maxDisplacement = 0;
	private int indexLength = 0;
	private int firstIndexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxiliaryDataLength = 0;
	
	/**
	 * -1 means no RTP packet has been handled yet, which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Set from each packet's 32-bit RTP timestamp, then moved with setAbs for the later access
	 * units of the same packet.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32); 

	private boolean preferCodecConfig = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem sdpItem)
	{
		super.init(rtpContext, sdpItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 73 + 26));

		// Uses the field's current value as the default, so a missing property leaves it false.
		preferCodecConfig = this.properties.getPropertyBoolean(FileChunk.copyValueOf(-1 - 30, ""), preferCodecConfig);
	}

	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track; the payload format is not checked here.
		return track.isAudio();
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int dataOff, int len)
	{
		if (debugLog)
		{
			int headerSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(113 - 4, "")+rtpTrack.getTrackId()+""+len+FileChunk.copyValueOf(45 * 35, "")+DebugUtils.formatBytesShort(data, dataOff, headerSize)+"");
		}

		// RTCP packets that fail the SSRC check never reach the shared RTCP handler.
		if (!checkRTCPSSRC(addr, rtpTrack, data, dataOff, len))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, rtpTrack, data, dataOff, len);
	}

	/**
	 * Falls back to def_value when the key is absent or its value does not parse, e.g. "13" gives
	 * 13 but "abc" gives def_value.
	 */
	private final int getTrackInfoInt(RTPTrack rtpTrack, String key, int def_value)
	{
		int value = def_value;
		String sizeLengthStr = rtpTrack.getTrackInfo(key);
		if (sizeLengthStr != null)
		{
			try
			{
				value = Integer.parseInt(sizeLengthStr);
			}
			catch (Exception e)
			{
				value = def_value;
			}
		}
		
		return value;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int dataOff, int len)
	{
		if (debugLog)
		{
			int headerSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 17 * 31)+rtpTrack.getTrackId()+""+len+Base64.insert("", 5 * 49)+DebugUtils.formatBytesShort(data, dataOff, headerSize)+"");
		}

		if (!checkRTPSSRC(addr, rtpTrack, data, dataOff, len))
			return;

		// packetlen excludes padding, and every later bounds check uses it instead of len.
		int packetlen = removeRTPPadding(data, dataOff, len);
		
		sequenceTracker.handleRTPPacket(rtpTrack, data, dataOff, packetlen);

 		// Bytes 4 to 7 of the fixed RTP header are the big-endian timestamp.
 		long rtpTimestamp = BufferUtils.byteArrayToLong(data, dataOff + 4, 4);

 		rolloverTimestamp.set(rtpTimestamp);
       
 		setAudioCodecId(rtpTrack, 10);  // AAC

		try
		{
			// The marker bit is the top bit of byte 1; here it is only logged.
			boolean lastRtpPacketOfkeyFrame = (data[dataOff + 1] >> 7 & 0x01) == 0x01;
	
			// offset is relative to dataOff and points just past the 12-byte fixed header and any
			// extension.
			int offset = skipRTPExtensions(data, dataOff, packetlen, 12);
	
			if (!configParsed)
			{
				sizeLength = getTrackInfoInt(rtpTrack, FileChunk.copyValueOf(94 - 18, ""), 0);
				constantSize = getTrackInfoInt(rtpTrack, FileChunk.copyValueOf(72 - 33, ""), 0);
		        constantDuration = getTrackInfoInt(rtpTrack, Base64.insert("", 191 / 60), 0);
				streamStateLength = getTrackInfoInt(rtpTrack, Base64.insert("", -62 - 51), 0);
				maxDisplacement = getTrackInfoInt(rtpTrack, Base64.insert("", 142 / 36), 0);
				indexLength = getTrackInfoInt(rtpTrack, Base64.insert("", 2 + 4), 0);
				firstIndexLength = getTrackInfoInt(rtpTrack, Base64.insert("", 769 / 162), 0);
				indexDeltaLength = getTrackInfoInt(rtpTrack, FileChunk.copyValueOf(7 * 23, ""), 0);
				ctsDeltaLength = getTrackInfoInt(rtpTrack, FileChunk.copyValueOf(363 / 113, ""), 0);
				dtsDeltaLength = getTrackInfoInt(rtpTrack, FileChunk.copyValueOf(-63 - 1, ""), 0);
				randomAccessLength = getTrackInfoInt(rtpTrack, FileChunk.copyValueOf(43 * 61, ""), 0);
				auxiliaryDataLength = getTrackInfoInt(rtpTrack, FileChunk.copyValueOf(53 - -31, ""), 0);
				
				// Bits are rounded up to whole bytes plus 2, e.g. sizeLength 13 gives 1 + 1 + 2 =
				// 4.
				if (sizeLength > 0)
					this.headerLength = (sizeLength / 8) + (((sizeLength % 8) > 0)?1:0) + 2;

				// Only a nonzero index or first-index length marks the config as parsed; the other
				// lengths may stay 0.
				if (this.indexLength + this.firstIndexLength > 0)
					this.configParsed = true;

				if (this.configParsed) {
					if (debugLog) {
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(29 - 21, "")+sizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 61 * 55)+constantSize);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(13 * 13, "")+this.constantDuration);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 379 / 58)+streamStateLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 23 * 13)+maxDisplacement);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 47 + 124)+indexLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 14 + 53)+indexLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(8 - 62, "")+indexDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 3 * 29)+ctsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 364 / 81)+dtsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 238 / 70)+randomAccessLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 9 * 27)+auxiliaryDataLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(104 + 70, "")+sizeLength);
					}
				}
	
			}

			if (this.configParsed)
			{
				// parse the auHeadersLength from the packet
				int auHeadersLengthBits = ((data[dataOff + offset] & 0xFF) << 8) | (data[dataOff + offset + 1] & 0xFF);
				// The leading 16-bit field counts header bits, rounded up to bytes, e.g. 16 bits
				// gives 2 bytes and auHeadersLength 4 including the length field itself.
				int auHeadersLengthBytes = (auHeadersLengthBits / 8) + (((auHeadersLengthBits % 8) > 0)?1:0);
				int auHeadersLength = auHeadersLengthBytes + 2;
		
				BitReader auHeadersReader = null;
				
				// don't read more than is in our buffer
				if (auHeadersLength <= packetlen - offset)
				{
					// Only the header bytes after the 2-byte length field are copied, so the
					// reader's bit count starts at zero; if they do not fit, the reader stays null
					// and no AU is read.
					byte buff[] = new byte[auHeadersLength-2];
					System.arraycopy(data, dataOff+ offset + 2, buff, 0, auHeadersLength - 2);
					auHeadersReader = new BitReader(buff);
				}
				
				int timescale = rtpTrack.getTimescale();
				// true only while the first AU header of the packet is read
				boolean readAUHeader = true;
				int auHeaderIndex = 0;
				int auIndex = 0;
				int packetOff = 0;
				
				// CTS deltas in later AU headers are added to this packet timestamp, not to the
				// previous AU's.
				long lastAUHeaderTimecode = rolloverTimestamp.get();

				do
				{
					// A header section longer than the payload leaves no reader, so the whole
					// packet is skipped.
					if (auHeadersReader == null)
						break;

					// The size comes from the header when indexLength is set, else from
					// constantSize; a size of 0 means no payload is taken for this AU.
					int auHeaderSize = 0;
	
					// AU-Size
					if (indexLength > 0)
					{
						// Each field is checked before it is read; a short header ends the loop
						// and drops the remaining AUs of the packet.
						if (auHeadersReader.remaining() < indexLength)
							break;
						auHeaderSize = auHeadersReader.getInt(indexLength);
					}
					else if (constantSize > 0)
						auHeaderSize = constantSize;
	
					// AU-Index
					if (readAUHeader && firstIndexLength > 0)
					{
						if (auHeadersReader.remaining() < firstIndexLength)
							break;
						// The first header carries an absolute index and later headers add a delta
						// to it.
						auHeaderIndex = auHeadersReader.getInt(firstIndexLength);
					}
					// AU-Index-delta
					else if (!readAUHeader && (indexDeltaLength > 0))
					{
						if (auHeadersReader.remaining() < indexDeltaLength)
							break;
						auHeaderIndex += auHeadersReader.getInt(indexDeltaLength);
					}

					// CTS Flag
					int auHeaderCTS = 0;
					int ctsFlag = 0;
					if (ctsDeltaLength > 0)
					{
						if (auHeadersReader.remaining() < 1)
							break;
						ctsFlag = auHeadersReader.getBit();
						
						if (ctsFlag > 0)
						{
							if (auHeadersReader.remaining() < ctsDeltaLength)
								break;
							// CTS and DTS deltas are read as signed values and may move the
							// timestamp backwards.
							auHeaderCTS = auHeadersReader.getIntSigned(ctsDeltaLength);
						}
					}
					
					// DTS Flag
					int auHeaderDTS = 0;
					int dtsFlag = 0;
					if (dtsDeltaLength > 0)
					{
						if (auHeadersReader.remaining() < 1)
							break;
						dtsFlag = auHeadersReader.getBit();
						
						if (dtsFlag > 0)
						{
							if (auHeadersReader.remaining() < dtsDeltaLength)
								break;
							auHeaderDTS = auHeadersReader.getIntSigned(dtsDeltaLength);
						}
					}
					
					// Random Access
					int rap = 0;
					if (randomAccessLength > 0)
					{
						if (auHeadersReader.remaining() < 1)
							break;
						rap = auHeadersReader.getBit();
					}
	
					// Auxiliary data
					int auxData = 0;
					if (auxiliaryDataLength > 0)
					{
						if (auHeadersReader.remaining() < auxiliaryDataLength)
							break;
						auxData = auHeadersReader.getInt(auxiliaryDataLength);
					}
					
	                // Each AU after the first gets its own timestamp, e.g. with 1024 samples per
	                // frame and no CTS: 90000, 91024, 92048.
	                if (!readAUHeader)
	                {
	                	long newTimecode = rolloverTimestamp.get();
	                	if (ctsFlag == 0)
	                		newTimecode += (this.constantDuration > 0 ? this.constantDuration : rtpTrack.getSamplesPerFrame());
	                	else
	                		newTimecode = lastAUHeaderTimecode + auHeaderCTS;
	                	rolloverTimestamp.setAbs(newTimecode);
	                }
	                
	                // A DTS delta is added on top of the timestamp already chosen for this AU.
	                if (dtsFlag > 0)
	                {
	                	long newTimecode = rolloverTimestamp.get() + auHeaderDTS;
	                	rolloverTimestamp.setAbs(newTimecode);
	                }
	                
            		if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-57 - 1, "")+lastRtpPacketOfkeyFrame+FileChunk.copyValueOf(1057 / 178, "")+rolloverTimestamp.get()+Base64.insert("", 52 + 94)+auHeaderSize+Base64.insert("", 61 * 41)+auHeaderIndex+Base64.insert("", 5 * 39)+auHeaderCTS+Base64.insert("", 773 / 249)+auHeaderDTS+Base64.insert("", 35 * 15)+rap+Base64.insert("", 110 / 34)+auxData);

					if (auHeaderSize > 0)
					{
						// AU data follows the whole header section, and packetOff skips earlier
						// AUs, e.g. offset 12, headers 4, first AU 200 bytes puts the second at
						// dataOff + 216.
						int fragmentOff = dataOff + offset + auHeadersLength + packetOff;
						// An AU that runs past the payload end is skipped, but packetOff still
						// advances by its size.
						if (dataOff + packetlen - fragmentOff >= auHeaderSize)
						{
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								// The timecode is taken when the packet is created, before any
								// ADTS stripping.
								pendingPacket.setTimecode(rolloverTimestamp.get());
							}

							RTPPacketFragment aacFragment = new RTPPacketFragment(data, fragmentOff, auHeaderSize);
							pendingPacket.addFragment(aacFragment);
							
							// strip the ADTS header
							RTPPacketFragment firstAACFragment = (RTPPacketFragment)pendingPacket.getFragments().get(0);
							// An ADTS header is 7 bytes, so shorter fragments cannot hold one.
							if (firstAACFragment != null && firstAACFragment.getLen() >= 7)
							{
								// check if ADTS header is valid
								AACFrame aacFrame = AACUtils.decodeFrame(firstAACFragment.getBuffer(), firstAACFragment.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.insert("", 1098 / 223)+pendingPacket.getSize()+FileChunk.copyValueOf(75 - 69, "")+aacFrame.toString());
									
									// The header is stripped only when the decoded frame size
									// equals the whole pending size; a codec config is then built
									// from it if the track has none.
									if (aacFrame.getSize() == pendingPacket.getSize())
									{
										if (rtpTrack.getCodecConfig() == null)
										{
											byte[] aacCodecInfo = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, aacCodecInfo, 0);
											rtpTrack.setCodecConfig(aacCodecInfo);
										}
										firstAACFragment.setOffset(firstAACFragment.getOffset() + 7);
										firstAACFragment.setLen(firstAACFragment.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}

							// Until RTCP time sync is ready for this timecode, access units are
							// dropped rather than queued.
							boolean isValidPacket = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
							
							if (!isValidPacket)
							{
								pendingPacket = null;
								checkRTCPMissingWarning();
							}
							else
							{
								// rolloverTimestamp has not moved since pendingPacket was created,
								// so this equals converting the packet's own timecode.
								long adjtimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);
								
								if (codecConfigPending)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if(debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.insert("", 35 * 51)+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(35 * 11, "")+aacFrame.toString());
										}

										// The codec config is written with the same adjusted
										// timecode as the frame that follows it.
										RTPUtils.writeCodecConfig(rtpTrack, adjtimecode, codecConfig);
									}
									codecConfigPending = false;
								}

								if (debugLog)
									pendingPacket.setDebugLog(true);

								pendingPacket.write(rtpTrack, adjtimecode);
								pendingPacket = null;
							}
						}
					}

					// The loop runs until the reader has consumed the declared number of header
					// bits.
					packetOff += auHeaderSize;
					auIndex++;
					// From here on, headers carry index deltas and the timestamp advances per AU.
					readAUHeader = false;
				}
				while (auHeadersReader.count() < auHeadersLengthBits);
			}

			// Recorded even while the config is unparsed, so getAdjTimecode can answer before any
			// AU is written.
			lastTimecode = rolloverTimestamp.get();
		}
		catch(Exception e)
		{ 
			// Any exception, such as reading past a short packet, is logged and the rest of that
			// packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.copyValueOf(61 + 4, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Must run before RTCP events arrive, since the event handler asks this object for the
	 * adjusted timecode.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(this.rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 before the first packet or while time sync is not ready for the last timestamp;
	 * otherwise returns that timestamp converted with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		else
			return -1;
	}

}
