/*
 * Parses MPEG-2 video elementary-stream bytes by scanning for the 00 00 01 start-code prefix and
 * reading the byte after it. decodeConfigBytes turns a sequence header and its extension into an
 * MPEG2CodecConfigInfo. extractCodecBytes copies the sequence header and extension bytes out of an
 * RTP packet. The list form of formatPacket splits a packet into one packet per picture and spaces
 * their timecodes by the stream frame rate. debugPacket prints where each start code sits, and the
 * other formatPacket tags a whole packet with the type of its first picture.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MPEG2Utils
{
    /**
     * A row of {0,1} gives a zero numerator, which decodeConfigBytes treats as no aspect ratio and
     * so keeps the display width equal to the frame width.
     */
    public static final int[][] ff_mpeg2_aspect = // {aspect_num, aspect_den} indexed by aspect_ratio_info
    			{{0,1},{0,1},{4,3},{16,9},{221,100}};
	public static final double ff_mpeg1_aspect[] =
    		{0,1,0.6735,0.7031,0.7615,0.8055,0.8437,0.8935,0.9157,0.9815,1.0255,1.0695,1.095,1.1575,1.2015};
	/**
	 * Row 0 has a zero denominator, so callers check the denominator before dividing.
	 */
	public static final int[][] ff_frame_rate_tab = // {frame_rate_numerator, frame_rate_denominator}
    		{{0,0},{24000,1001},{24,1},{25,1},{30000,1001},{30,1},{50,1},{60000,1001},{60,1}};

	static long unsetTimecode=-1;
	
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buf, int start, int len)
	{
		int i = 0;
		int sectionLen;
		MPEG2CodecConfigInfo mpeg2CodecConfigInfo = new MPEG2CodecConfigInfo();

		// The loop does not stop after a match, so a later sequence header in the buffer
		// overwrites the fields taken from an earlier one.
		for (i = 0; i < len - 5; i++) {
			if (buf[start + i + 0] != 0 || buf[start + i + 1] != 0)
				continue;
			// -77 is the signed byte value of 0xB3, so this matches a sequence header start code.
			if (buf[start + i + 2] != 0x01 ||  buf[start + i + 3] != -77)
				continue;
			// Counts the bytes after the 4-byte start code; the header fields are read from a copy
			// that starts at that point.
			sectionLen = len - (i+4);
			if (sectionLen <= 0)
				break;
	
			byte[] configBuf = new byte[sectionLen];
			System.arraycopy(buf, start + i + 4, configBuf, 0, configBuf.length);
	
			// sequence header fields
			BitReader bitReader = new BitReader(configBuf);
			mpeg2CodecConfigInfo.frameWidth = bitReader.getInt(12);
			mpeg2CodecConfigInfo.frameHeight = bitReader.getInt(12);
			mpeg2CodecConfigInfo.aspect_ratio_info = bitReader.getInt(4);
			if (mpeg2CodecConfigInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
			{
				mpeg2CodecConfigInfo.aspect_num = ff_mpeg2_aspect[mpeg2CodecConfigInfo.aspect_ratio_info][0];
				mpeg2CodecConfigInfo.aspect_den = ff_mpeg2_aspect[mpeg2CodecConfigInfo.aspect_ratio_info][1];
			}
			
			mpeg2CodecConfigInfo.frame_rate_index = bitReader.getInt(4);
			if (mpeg2CodecConfigInfo.frame_rate_index < ff_frame_rate_tab.length)
			{
				if (ff_frame_rate_tab[mpeg2CodecConfigInfo.frame_rate_index][1] > 0)
					mpeg2CodecConfigInfo.frameRate = (double)ff_frame_rate_tab[mpeg2CodecConfigInfo.frame_rate_index][0]/ff_frame_rate_tab[mpeg2CodecConfigInfo.frame_rate_index][1];
			}
			
			bitReader.skip(29); // bit_rate_value, marker_bit, vbv_buffer_size_value
			bitReader.skip(1); // constrained_parameters_flag
			// Each loaded quantiser matrix holds 64 eight-bit entries, so it is skipped to reach
			// whatever follows the header.
			if (bitReader.getInt(1) > 0) // load_intra_quantiser_matrix
				bitReader.skip(64*8);
			if (bitReader.getInt(1) > 0) // load_non_intra_quantiser_matrix
				bitReader.skip(64*8);
			// Stops the whole scan when no bytes remain for an extension, which keeps the values
			// already read.
			if (bitReader.remaining() <= 0)
				break;
			// The first 16 bits are discarded and the next 16 must equal 0x01B5, so together the
			// 32 bits must read 00 00 01 B5.
			bitReader.getInt(16);
			if (bitReader.getInt(16) == 437) // extension_start_code 0x000001B5
			{
				bitReader.skip(4); // extension_start_code_identifier
				mpeg2CodecConfigInfo.escx = bitReader.getInt(1);
				mpeg2CodecConfigInfo.profile = bitReader.getInt(3);
				mpeg2CodecConfigInfo.level = bitReader.getInt(4);
				mpeg2CodecConfigInfo.progressive = bitReader.getInt(1) > 0;
		        bitReader.skip(2); // chroma_format
		        int frameWidthExt = bitReader.getInt(2);
		        // The 2-bit extension becomes bits 12 and 13 of the size, e.g. extension 1 on a
		        // 12-bit width of 0 gives 4096.
		        if(frameWidthExt > 0)
		        	mpeg2CodecConfigInfo.frameWidth = (frameWidthExt << 12) | mpeg2CodecConfigInfo.frameWidth;	//horizontal_size_extension
		        int frameHeightExt = bitReader.getInt(2);
		        if(frameHeightExt > 0)
		        	mpeg2CodecConfigInfo.frameHeight = (frameHeightExt << 12) | mpeg2CodecConfigInfo.frameHeight;	//vertical_size_extension
			}
		}

		mpeg2CodecConfigInfo.displayWidth = mpeg2CodecConfigInfo.frameWidth;
		mpeg2CodecConfigInfo.displayHeight = mpeg2CodecConfigInfo.frameHeight;
		if(mpeg2CodecConfigInfo.aspect_num > 0 && mpeg2CodecConfigInfo.aspect_den > 0)
		{
			// Only the width is scaled, from the height: 576 lines with aspect code 2 (4/3) give
			// 576*4/3 = 768.
			mpeg2CodecConfigInfo.displayWidth = mpeg2CodecConfigInfo.displayHeight * mpeg2CodecConfigInfo.aspect_num / mpeg2CodecConfigInfo.aspect_den;
		}
		return mpeg2CodecConfigInfo;
	}

	
	/**
	 * Returns the sequence header bytes, plus each extension that directly follows one, joined
	 * into a new array, or null when the packet holds no sequence header.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] buf = null;
		int savedI;

		savedI=-1;
		boolean marker=false, marker2=false;
		int ilen = packet.getSize();
		byte[] ibuf = packet.toArray();
		List<RTPPacketFragment> fragmentList = new ArrayList<RTPPacketFragment>();
		if (ibuf != null)
		{
			int totalLen=0;
			// Each matching start code closes the range that began at the previous one, so a range
			// runs from one start code to the next and the last range runs to the end of the
			// packet.
			for (int i = 0; i < ilen - 5; i++) {
                if (ibuf[i+0]==0x00 && ibuf[i+1] == 0x00 && ibuf[i+2]==0x01) {
							// The fourth byte must be 0xB0-0xBF, a picture code 0x00 or a slice
							// code 0x01 or 0xAF; any other start code does not close a range and
							// is carried inside the current one.
							if (((ibuf[i+3]&0xf0)==0xb0 || ibuf[i+3]==0x00 || ibuf[i+3]==0x01 || ibuf[i+3]==(byte)0xaf)
							) {
								if (savedI >= 0)	//want a range between the last I and the new one that we found
								{
									if( ibuf[savedI+0]==0x00 && ibuf[savedI+1] == 0x00 && ibuf[savedI+2]==0x01
											&& (ibuf[savedI+3]==(byte)0xb3 || ibuf[savedI+3]==(byte)0xb5)
											)
									{
										if( ibuf[savedI+3]==(byte)0xb3 )
											marker = true;
										// An extension range is kept only when the range just
										// before it was a sequence header, e.g. B3, B5, B8 keeps
										// B3 and B5, while B8, B5 keeps nothing.
										if( ibuf[savedI+3]==(byte)0xb3 || marker2)
										{
											fragmentList.add(new RTPPacketFragment(ibuf, savedI, i-savedI));
											totalLen += (i-savedI);
										}
										// Any other range clears the flag, so an extension after a
										// dropped range is dropped too.
										marker2=false;
										if(ibuf[savedI+3]==(byte)0xb3)
											marker2=true;
									}
									else
									{
										marker2 = false;	
									}

								}
								savedI = i;
							}
                }
            }
						
			if (savedI >= 0) //make range for last nal
			{
				if( ibuf[savedI+0]==0x00 && ibuf[savedI+1] == 0x00 && ibuf[savedI+2]==0x01
						&& (ibuf[savedI+3]==(byte)0xb3 || ibuf[savedI+3]==(byte)0xb5)
						)
				{
					if( ibuf[savedI+3]==(byte)0xb3 )
						marker=true;
					if( ibuf[savedI+3]==(byte)0xb3 || marker2)
					{
						fragmentList.add(new RTPPacketFragment(ibuf, savedI, ilen-savedI));
						totalLen += (ilen-savedI);
					}
				}
			}
			
			// Without at least one sequence header the kept ranges are discarded and null is
			// returned.
			if(marker && fragmentList.size() >= 1)
			{
				buf = new byte[totalLen];
				int bufPos = 0;
				for(RTPPacketFragment fragment: fragmentList)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, bufPos, fragment.getLen());
					bufPos+=fragment.getLen();
				}					
			}
		}

		return buf;
	}

	/**
	 * Prints the packet's timecode and offset, then every known start code with the index it was
	 * found at.
	 */
	public static void debugPacket(RTPPacket rtpPacket)
	{
		int ilen = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return;

		long keyValue;
		HashMap<Long, String> hashMap = new HashMap<Long, String>();
		hashMap.put(new Long(0x000001b7L),FileChunk.copyValueOf(1197,"")); // sequence_end_code
		hashMap.put(new Long(0x000001b3L),FileChunk.copyValueOf(35 * 47,"")); // sequence_header_code
		hashMap.put(new Long(0x000001b8L),FileChunk.copyValueOf(28 + 93,"")); // group_start_code
		hashMap.put(new Long(0x00000100L),Base64.insert("",33*29)); // picture_start_code
		hashMap.put(new Long(0x00000101L),Base64.insert("",459/127)); // first slice start code
		hashMap.put(new Long(0x000001afL),Base64.insert("",502 / 72)); // last slice start code
		hashMap.put(new Long(0x000001b5L),FileChunk.copyValueOf(429,"")); // extension_start_code
		hashMap.put(new Long(0x000001b2L),Base64.insert("",40+3)); // user_data_start_code

		StringBuffer debugStr = new StringBuffer();
		debugStr.append(Base64.insert("",302 / 60)+rtpPacket.getTimecode()+FileChunk.copyValueOf(1166 / 202,"")+rtpPacket.getTimeoffset()+Base64.insert("",22 - 30));

		// Starts at 2 and is changed only by a picture of coding type 1, or of type 3 or 4 (stored
		// as 3), so the last such picture in the packet decides the type.
		int frameType = 2;
		for(int i = 0; i< ilen-3;++i)
		{
			// The four bytes at i are read as one number and matched against the start codes in
			// the table.
			keyValue = BufferUtils.byteArrayToLong(buf, i, 4);
			String debugCode = hashMap.get(new Long(keyValue));
			if(debugCode != null)
			{
				debugStr.append(debugCode+Base64.insert("",112+19)+i+"\n");				
			}
			if(buf[i+0]==0x00 && buf[i+1] == 0x00 && buf[i+2]==0x01 )
			{
				if(buf[i+3]==0x00)
				{
					// A picture header is 10 bits of temporal reference followed by the 3-bit
					// picture coding type.
					BitReader bitReader = new BitReader(buf, i+4, buf.length-(i+4));
					bitReader.skip(10); // temp ref
					int frame_type = bitReader.getInt(3);
					if(frame_type == 1)
						frameType = 1;
					else if(frame_type == 3 || frame_type == 4)
						frameType = 3;
				}
			}					
		}
		debugStr.append(Base64.insert("",107 - 71));
		// Replaces a fixed piece of text in the output with the name of the chosen frame type.
		System.out.println(debugStr.toString().replace(Base64.insert("", 53 * 55), FLVUtils.frameTypeToString(frameType)));
	}
	
	/**
	 * Returns one packet per picture found; an empty list when there is no picture or no data; and
	 * the same packet, not a copy, when there is one picture.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long lastvideotc)
	{
		List<RTPPacket> fmtPackets = new ArrayList<RTPPacket>();
		int ilen = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf != null)
		{
			int start = 0;
			int marker_start = -1;
			int frame_type = 2;
			int num = 0;
        	int fpsNum = 0;
			int fpsDen = 0;

			for(int i = 0; i< ilen-3;){
			
					// Steps three bytes at a time, so any 00 00 01 prefix has one of its bytes
					// sampled; a sampled byte above 1 cannot be part of a prefix.
					if( (buf[i]&0xff)> 1  )
						{
							i+=3;
							continue;
						}
				  
				// look back for a start code prefix that ends within the last three bytes
				boolean marker=false;
				// Looks at the prefixes that start at i, i-1 and i-2, and on a match moves i back
				// to the prefix start so the code byte is at i+3.
				for(int off2=0; off2<=2 && i>=off2;off2++)
				if( buf[i-off2+0]==0x00 && buf[i-off2+1] == 0x00 && buf[i-off2+2]==0x01 )
				{
					marker = true;
					i=i-off2;
					break;
				}
				if(!marker)
				{
					i+=3;
					continue;
				}
				if( buf[i+0]==0x00 && buf[i+1] == 0x00 && buf[i+2]==0x01 && buf[i+3]==(byte)0xb3 )
				{
        			if(ilen - i >= 8)
        			{
        				// The 12-bit width and 12-bit height fill bytes i+4 to i+6, so the low
        				// four bits of byte i+7 hold the frame rate code.
        				int frame_rate_code = buf[i+7]&0x0f;
        				if (frame_rate_code < ff_frame_rate_tab.length ) 
        				{
							fpsNum = ff_frame_rate_tab[ frame_rate_code ][0];
							fpsDen = ff_frame_rate_tab[ frame_rate_code ][1];
        				}
        			}
					// Remembers the header position so the header goes with the next picture and
					// not the one before it.
					marker_start = i;
				}
				
				if( buf[i+0]==0x00 && buf[i+1] == 0x00 && buf[i+2]==0x01 )
				{
					// picture start code
					if( buf[i+3]==0x00)
					{
						int frame_type2 = 2;
						if(ilen - i >= 6)
						{
							// Mask 0x38 picks the three bits after the 10-bit temporal reference,
							// e.g. 0x18 gives type 3, which is stored as 3; types other than 1, 3
							// and 4 become 2.
							frame_type2 = buf[i+5]&0x38;
							frame_type2 = frame_type2 >> 3;
							
							if(frame_type2 == 1)
								frame_type2 = 1;
							else if(frame_type2 == 3 || frame_type2 == 4)
								frame_type2 = 3;
							else 
								frame_type2 = 2;
						}
						// Every picture after the first closes the previous one, whose range ends
						// at a pending sequence header or at this picture; the first range starts
						// at 0, so any bytes before the first picture stay with it.
						if(++num>1)
						{
							RTPPacket newrtpPacket = rtpPacket.clone();
							newrtpPacket.setFrameType(frame_type);
							newrtpPacket.clearFragments();
							newrtpPacket.addFragment(new RTPPacketFragment(buf, start, (marker_start >= 0 ? marker_start : i)-start));
							fmtPackets.add(newrtpPacket);
						}
						// a sequence header before this picture belongs to it
						start = marker_start >= 0 ? marker_start : i;
						marker_start = -1;
						frame_type = frame_type2;
					}					
				}
			
					i+=3;
			}
			
			if(num==1)
			{
				rtpPacket.setFrameType(frame_type);
				rtpPacket.clearFragments();
				rtpPacket.addFragment(new RTPPacketFragment(buf, 0, ilen));
				fmtPackets.add(rtpPacket);
			}
			else if(num > 1)
			{
				RTPPacket newrtpPacket = rtpPacket.clone();
				newrtpPacket.setFrameType(frame_type);
				newrtpPacket.clearFragments();
				newrtpPacket.addFragment(new RTPPacketFragment(buf, start, ilen-start));
				fmtPackets.add(newrtpPacket);
				// Without a sequence header in the packet, the timing assumes 25 frames per
				// second.
				if(fpsNum <=0 || fpsDen <=0)
				{
					fpsNum=25;
					fpsDen=1;
				}

				long cur_tc, new_tc;
				int type_b_count = 0;
				// Goes backwards from the last packet to index 1; the first packet's timecode and
				// offset are left as they are. Each packet is timed at lastvideotc plus index
				// times the frame duration, e.g. 40 ms per index at 25 fps.
				for(int i = fmtPackets.size()-1;i>=1;i--)
				{
					int newFrameSliceType = fmtPackets.get(i).getFrameType();
					cur_tc = lastvideotc+i*(fpsDen)*(1000) / (fpsNum);
					new_tc = cur_tc;
					if(newFrameSliceType == 3)
					{
						type_b_count++;
					}
					else
					{
						// A non-B picture gets an offset of one frame more than the run of type-3
						// pictures after it: at 25 fps with types P, B, B at indexes 1 to 3, index
						// 1 gets timecode +40 and offset 120, and the two B pictures get offset 0.
						new_tc = lastvideotc+(i+(type_b_count>0?type_b_count+1:0))*(fpsDen)*(1000) / (fpsNum);									
						type_b_count=0;
					}
					fmtPackets.get(i).setTimecodeMillis( cur_tc );
					fmtPackets.get(i).setTimeoffset( (long)(new_tc - cur_tc) );
				}
			}
		}	
		return fmtPackets;
	}

	/**
	 * Keeps the packet whole and only sets its frame type; returns false when the packet has no
	 * data.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] dstBuffer)
	{
		int ilen = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf != null)
		{
			int frame_type = 2;
			// A type-2 picture, or a type other than 1, 3 or 4, leaves the default 2; the break
			// means no later picture is looked at.
			for (int i = 0; i < ilen - 5; i++) {
				// first picture start code decides the frame type
				if(buf[i+0]==0x00 && buf[i+1] == 0x00 && buf[i+2]==0x01 && buf[i+3]==0x00)
				{
					if(ilen - i >= 6)
					{
						int frame_type2 = buf[i+5]&0x38;
						frame_type2 = frame_type2 >> 3;
						
						if(frame_type2 == 1)
							frame_type = 1;
						else if(frame_type2 == 3 || frame_type2 == 4)
							frame_type = 3;
					}
					break;
				}
			}
			rtpPacket.setFrameType(frame_type);
			rtpPacket.clearFragments();
			// The payload is replaced by a single fragment that covers all of it.
			rtpPacket.addFragment(new RTPPacketFragment(buf, 0, ilen));
			return true;
		}
		return false;		
	}
}
