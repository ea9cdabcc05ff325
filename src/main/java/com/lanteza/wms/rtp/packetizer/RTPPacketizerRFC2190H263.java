/*
 * Converts Flash video packets carrying Sorenson Spark into H.263 RTP packets. handleAMFPacket
 * first gives the RTCP sender a chance to emit reports. It then rewrites the Spark picture header
 * as a standard H.263 header and copies the rest of the bitstream after it. Finally it cuts the
 * result into RTP-sized blocks, queues them with addPendingBlock and sends them with
 * writePendingBlocks within the same call. getDescribeInfo builds the SDP description, using
 * payload type 96 and a default 90 kHz clock.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long clockTime)
	{
		int bytesSent = 0;

		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, clockTime);

		try
		{
			// Packets shorter than two bytes, other codecs and disposable inter frames produce no
			// RTP output, so only the RTCP bytes are counted.
			if (amfPacket.getSize() >= 2)
			{
				int byte1 = amfPacket.getFirstByte();
				amfPacket.getSecondByte();

				int trackType = FLVUtils.getVideoCodec(byte1);
				// codec 2: Sorenson Spark
				if (trackType == 2)
				{
					int frameType = FLVUtils.getFrameType(byte1);
					// frame type 3: disposable inter frame
					if (frameType != FLVUtils.FLV_DFRAME)
					{
						byte[] naluBytes = amfPacket.getData();
						int naluBytesLen = amfPacket.getSize() - 1;
					
						// The 20 spare bytes let the rewritten header be longer than the Spark
						// header it replaces.
						byte[] naluEscapedBytes = new byte[naluBytesLen + 20];		// Expand extra space to accomodate H263 frame header

						// The reader covers the whole packet, including the leading FLV tag byte.
						// skip(8) then steps over that byte so decoding starts at the Spark
						// header.
						BitReader bitReaderSv = new BitReader(naluBytes, naluBytesLen + 1);
						BitWriter bitWriterAvc = new BitWriter(naluEscapedBytes);

						// read sorensen spark header
						bitReaderSv.skip(8);
						H263Utils.encodeH263Header(bitWriterAvc, H263Utils.decodeSorensonSparkHeader(bitReaderSv));
						
						// copy the rest of the bytes from amf packet into the h263 bytes buffer
						while (bitReaderSv.remaining() > 0)
						{
							// The bits are moved at most 32 at a time. Any bits left over after
							// the last full word are copied in one smaller read.
							int numBits = 32;
							if (numBits > bitReaderSv.remaining())
								numBits = bitReaderSv.remaining();
							bitWriterAvc.putInt(numBits, bitReaderSv.getInt(numBits));
						}

						int timeScale = rtpTrack.getTimescale();

						// The bit count is rounded up to whole bytes. For example, 1000 bits gives
						// 125 bytes and 1001 bits gives 126.
						int bytesRemaining = bitWriterAvc.count() / 8 + ((bitWriterAvc.count() % 8 > 0 ) ? 1 : 0);
						
						int copiedBytes = 0;
						int copySize = 0;
						int headerSize = 2;	// payload header size

						do
						{
							// Each packet carries up to 1436 payload bytes, which is 1438 minus
							// the 2-byte payload header. For example, 3000 bytes split into 1436,
							// 1436 and 128.
							copySize = maxPacketSize - headerSize;
							
							if (copySize > bytesRemaining - copiedBytes)
								copySize = bytesRemaining - copiedBytes;
							
							// The first 12 bytes are left free for the RTP header.
							int blockSize = 12 + headerSize + copySize;
							byte[] packetBuf = new byte[blockSize];
							// The timestamp converts milliseconds to track clock ticks. For
							// example, 2000 ms at 90000 gives 180000, and every fragment of a
							// frame shares that value.
							addPendingBlock(new PendingBlock(packetBuf, blockSize,(clockTime*timeScale)/1000));

							// payload header, first fragment is flagged with 0x04
							packetBuf[12] = (byte)((copiedBytes == 0) ? 4 : 0);
							System.out.println(Base64.insert("", 60 + 61)+copiedBytes+""+copySize+""+bytesRemaining+""+naluEscapedBytes.length);
							System.arraycopy(naluEscapedBytes, copiedBytes, packetBuf, 12+headerSize, copySize);

							copiedBytes += copySize;
						}
						while (copiedBytes < bytesRemaining);

						bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
					}
				}
			}
		}
		catch (Exception err)
		{
			// On failure, the error is logged and whatever byte count was reached so far is
			// returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.copyValueOf(21 - 44, "")+err.toString());
			err.printStackTrace();
		}
		return bytesSent;
	}

	/**
	 * Frames are always sent inside handleAMFPacket, so there is nothing to flush.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket configPacket, int width, int timescale)
	{
		StringBuffer sdpStrBuf = new StringBuffer();
		
		// A missing or non-positive timescale falls back to the standard 90 kHz video clock.
		if (timescale <= 0)
			timescale = 90000;

		try
		{
			sdpStrBuf.append(Base64.insert("", 51 - -21) + sdpTypeId + FileChunk.copyValueOf(510 / 94, "") + timescale + FileChunk.copyValueOf(1728 / 253, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.copyValueOf(14 - -59, "")+e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStrBuf.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}
}
