/*
 * Reads and writes H.263 picture headers and the Sorenson Spark form of them over bit-level
 * readers and writers, carrying the parsed fields in an H263Frame. The byte-array decoder wraps
 * the data in a BitReader, skips to the given byte offset and hands off to the BitReader decoder.
 * Both decoders fill the frame field by field and catch any exception, so a truncated header
 * yields a frame holding only the fields read before the failure. The encoders map width and
 * height to a format code; the Spark encoder writes explicit dimensions only when no fixed size
 * matches.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	/**
	 * Width and height indexed by the 3-bit source format code: entries 1 to 5 are the fixed
	 * sizes, while 0, 6 and 7 give 0x0.
	 */
	public static final int H263FRAMESIZES[][] = {{0,0},{128,96},{176,144},{352,288},{704,576},{1408,1152},{0,0},{0,0}};
       	
   	/**
   	 * Pixel aspect numerator and denominator indexed by the 4-bit aspect code; code 15 is handled
   	 * by reading explicit values instead, and entries 6 to 14 are 0:0.
   	 */
   	public static final int PIXELASPECT[][] = {{0,0},{1,1},{12,11},{10,11},{16,11},{40,33},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0}};
    		
	/**
	 * Parallel to MBAMAX: entry i is the bit width of the macroblock address when the macroblock
	 * count minus one is at most MBAMAX[i].
	 */
	public static final int MBAMAXLEN[] = { 6, 7, 9, 11, 13, 14 };
	public static final int MBAMAX[] = { 47, 98, 395, 1583, 6335, 9215 };

	public static H263Frame decodeH263Header(byte data[], int offset)
	{
		BitReader reader = new BitReader(data);
		// offset counts bytes, so shifting by 3 turns it into bits, e.g. offset 4 skips 32 bits.
		reader.skip(offset << 3);		
		return decodeH263Header(reader);		
	}

	/**
	 * Writes a 17-bit value 1, five zero bits that the decoder reads back as the escape code, the
	 * 8-bit timestamp and a 3-bit format. Spark codes differ from H.263 codes: 2 is 352x288, 3 is
	 * 176x144, 4 is 128x96, 5 is 320x240 and 6 is 160x120.
	 */
	public static void encodeSorensonSparkHeader(BitWriter dst, H263Frame frame)
	{
		dst.putInt(17, 1);
		dst.putInt(5, 0);
		dst.putInt(8, frame.timeStamp);		
		int format = -1;
		if (frame.width == 352 && frame.height == 288)
			format = 2;
		else if (frame.width == 176 && frame.height == 144)
			format = 3;
		else if (frame.width == 128 && frame.height == 96)
			format = 4;
		else if (frame.width == 320 && frame.height == 240)
			format = 5;
		else if (frame.width == 160 && frame.height == 120)
			format = 6;
		else
		{
			// Format 0 needs both sides to fit in 8 bits, e.g. 240x180 gets format 0 with 8-bit
			// fields, while 400x300 gets format 1 with 16-bit fields.
			if (frame.width <= 255 && frame.height <= 255)
				format = 0;
			else
				format = 1;
		}
		
		dst.putInt(3,format);
		if(format==0)
		{
			dst.putInt(8,frame.width);
			dst.putInt(8,frame.height);
		}
		else if(format==1)
		{
			dst.putInt(16,frame.width);
			dst.putInt(16,frame.height);
		}
		dst.putInt(2, frame.frameType);	// picture_type
		dst.putInt(1, 1);	// deblocking_flag
		dst.putInt(5, frame.qscale);	// quantizer
		dst.putInt(1, 0);	// extra_info_flag
	}
	
	/**
	 * Mirrors the Spark encoder: the leading 17 bits are skipped unchecked. Formats 2 to 6 set
	 * fixed sizes, 0 and 1 read 8-bit or 16-bit dimensions, and format 7 leaves width and height
	 * unset. The deblocking and extra-info bits are read and discarded, and the reader is left
	 * just past the header.
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader reader)
	{
		H263Frame frame = new H263Frame();
		try
		{
			reader.skip(17);
			frame.escape_code_type = reader.getInt(5);
					
			// Prints the decoded value to standard output; parsing continues either way.
			System.out.println(Base64.insert("", 663 / 166)+frame.escape_code_type);
			frame.timeStamp = reader.getInt(8);
			System.out.println(Base64.insert("", 37 + 12)+frame.timeStamp);
			frame.format = reader.getInt(3);
			System.out.println(Base64.insert("", 35 * 13)+frame.format);
			if(frame.format==2)
			{
				frame.width = 352;
				frame.height = 288;
			}
			else if(frame.format==3)
			{
				frame.width = 176;
				frame.height = 144;
			}
			else if(frame.format==4)
			{
				frame.width = 128;
				frame.height = 96;					
			}
			else if(frame.format==5)
			{
				frame.width = 320;
				frame.height = 240;					
			}
			else if(frame.format==6)
			{
				frame.width = 160;
				frame.height = 120;					
			}
			else if(frame.format==0)
			{
				frame.width = reader.getInt(8);
				frame.height = reader.getInt(8);
			}
			else if(frame.format==1)				
			{
				frame.width = reader.getInt(16);
				frame.height = reader.getInt(16);					
			}
			frame.frameType = reader.getInt(2);  // picture_type
			reader.getInt(1);  // deblocking_flag
			frame.qscale = reader.getInt(5);  // quantizer
			reader.getInt(1);  // extra_info_flag	
		}
		catch(Exception ex)	{} 
		
		return frame;
	}
		
	/**
	 * Writes the start code tail, timestamp and PTYPE flag bits, then a 3-bit format that stays 0
	 * when the size is none of the five fixed sizes.
	 */
	public static void encodeH263Header(BitWriter dst, H263Frame frame)
	{
		try
		{
			// Value 32 is binary 100000, the start code tail that decodeH263Header reads first.
			dst.putInt(6, 32);
			dst.putInt(8, frame.timeStamp);
			dst.putInt(1, 1);  // marker bit
			dst.putInt(1, 0);  // H.261 identifier
			dst.putInt(1, 0);  // split screen indicator
			dst.putInt(1, 0);  // document camera indicator
			dst.putInt(1, 0);  // full picture freeze request
			
			System.out.println(Base64.insert("", 19 * 21)+frame.width+""+frame.height);
			
			int format = 0;
			if(frame.width==128&&frame.height==96)
			{
				format = 1;
			}
			else if(frame.width==176&&frame.height==144)
			{
				format = 2;					
			}
			else if(frame.width==352&&frame.height==288)
			{
				format = 3;					
			}
			else if(frame.width==704&&frame.height==576)
			{
				format = 4;					
			}
			else if(frame.width==1408&&frame.height==1152)
			{
				format = 5;					
			}
			
			dst.putInt(3, format);
			if(format == 7 || format == 6)
			{
				System.out.println(FileChunk.copyValueOf(59 * 63, "")+frame.width+""+frame.height);
			}
			else
			{			
				// The coding type bit is 1 for any frameType of 1 or more, so frameType 2 sets
				// both this bit and the PB-frames bit.
				dst.putInt(1, frame.frameType>=1?1:0);
				dst.putInt(1, 0);
				dst.putInt(1, 0);
				dst.putInt(1, 0);
				dst.putInt(1, frame.frameType>1?1:0); // PB-frames mode
				dst.putInt(5, frame.qscale);
				dst.putInt(1, 0);
			}
			// decodeH263Header reads the bit before this as the continuous presence flag. It then
			// loops over bits until it sees a 0, so this zero ends the extra insertion
			// information.
			dst.putInt(1, 0);		
		}
		catch(Exception ex)	{} 
	
	}

	/**
	 * Reads from the reader's current position: start code tail, timestamp, five flag bits and a
	 * 3-bit format. Formats 6 and 7 take the extended PLUSPTYPE path; others take sizes from
	 * H263FRAMESIZES and read the classic type bits. Extra insertion bytes are then skipped, and
	 * in slice-structured mode so is the macroblock address.
	 */
	public static H263Frame decodeH263Header(BitReader reader)
	{
		H263Frame frame = new H263Frame();
		try
		{
			// Start of picture - Picture Header
			
			// last 6 bits of the picture start code (100000)
			int pictureStartCode = reader.getInt(6);
			System.out.println(Base64.insert("", 27 * 35) + Integer.toHexString(0xff & pictureStartCode));
			
		    // 8 bits, referenced to the baseline clock to which transmitted video data is related 
			frame.timeStamp = reader.getInt(8);
			
			int extendedPictureHeader = reader.getInt(1);
			System.out.println(Base64.insert("", 1247 / 238)+extendedPictureHeader);
			
			int reserved = reader.getInt(1);
			System.out.println(FileChunk.copyValueOf(65 + 14, "")+reserved);
			
			int zeroBits = reader.getInt(1);
			int forbiddenZeroBitField = reader.getInt(1);
			int marker = reader.getInt(1);
	
			// A nonzero bit here only prints a message; parsing carries on at the same bit
			// position.
			if ((forbiddenZeroBitField > 0) || (zeroBits > 0) || (marker > 0))	// incorrectly formatted picture header
			{
				System.out.println(FileChunk.copyValueOf(15 + 120, ""));
			}
	
			// Check format and handle PLUSTYPE
			frame.format = reader.getInt(3);
			System.out.println(FileChunk.copyValueOf(7 + 3, "") + frame.format);
			
			int slicestructuredSubmodeBitstream = 0;
			if ((frame.format == 7) || (frame.format == 6))	// If plustype 7 or 6 
			{
				// non-zero when the optional part of the extended type follows
				int updateFullExtendedPType = reader.getInt(3);
				int customPictureClock = 0;
				int unrestrictedMotionVector = 0;
				// Only value 1 reads the optional part. Any other nonzero value skips it but still
				// enters the later updateFullExtendedPType > 0 branches, with format still 6 or 7.
				if (updateFullExtendedPType == 1)
				{
					frame.format = reader.getInt(3);
					
					customPictureClock = reader.getInt(1);
					unrestrictedMotionVector = reader.getInt(1);
					reader.getInt(1);
					
					int advancedPrediction = reader.getInt(1);
					System.out.println(FileChunk.copyValueOf(788 / 130, "") + advancedPrediction);
					
					reader.getInt(1);

					int deblockingFilter = reader.getInt(1);
					
					int extendedPrediction = unrestrictedMotionVector <= 0 && advancedPrediction <= 0 && deblockingFilter <= 0 ? 0 : 1;
											
					slicestructuredSubmodeBitstream = reader.getInt(1) > 0 ? 1 : 0;
					reader.getInt(1);
					reader.getInt(1);
					reader.getInt(1);
					reader.getInt(1);
					reader.getInt(1);
									
					reader.getInt(3);
				}

				// The extended path reads a 3-bit picture type, where the classic path reads a
				// single bit.
				frame.frameType = reader.getInt(3);
				reader.skip(2);
				reader.getInt(1);
				reader.skip(4);
				
				if (updateFullExtendedPType > 0)
				{
				    if (frame.format == 6)
    				{
					    // Aspect_ration_info is a 4bit index into the pixel aspect table,
					    // 15 means the aspect ratio follows as two 8 bit numbers
					    frame.aspect_ratio_info = reader.getInt(4);
					    // Width is stored as width/4 - 1 and height as height/4, e.g. fields 43
					    // and 36 decode to (43+1)<<2 = 176 and 36<<2 = 144.
					    frame.width = (reader.getInt(9) + 1) << 2;
					    reader.skip(1);
					    frame.height = reader.getInt(9) << 2;
						
					    if (frame.aspect_ratio_info == 15)
					    {
						    frame.aspect_ratio_num = reader.getInt(8);
						    frame.aspect_ratio_den = reader.getInt(8);				    
					    }
					    else
					    {
						    // Any code other than 15 indexes the table, e.g. code 2 gives 12:11
						    // and codes 6 to 14 give 0:0.
						    frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
						    frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
					    }
    				}
					else
					{
						frame.width = H263FRAMESIZES[frame.format][0];
						frame.height = H263FRAMESIZES[frame.format][1];				
						// Sizes from the fixed table always get a 12:11 aspect.
						frame.aspect_ratio_num = 12;
						frame.aspect_ratio_den = 11;
					}
					if (customPictureClock > 0)
					{
						frame.time_base_den = 1800000;
						// The numerator is (1000 + coding bit) times the 7-bit divisor, e.g. bit 1
						// and divisor 60 give 60060 over 1800000.
						frame.time_base_num = 1000 
								+ reader.getInt(1);	// custom time base coding
						frame.time_base_num *= reader.getInt(7); // custom time base value
					}
					else
					{
						frame.time_base_den = 1001;
						frame.time_base_num = 30000;							
					}
				}
							
				// Nonzero only when the optional extended type part was read.
				if (customPictureClock > 0)
				{
					reader.skip(2);
				}
				
				if (updateFullExtendedPType > 0)
				{   
					// With unrestricted motion vectors, one bit is read and a further bit is
					// skipped only when that bit is 0.
					if (unrestrictedMotionVector > 0 && reader.getInt(1) == 0)
						reader.skip(1);
					
					if (slicestructuredSubmodeBitstream != 0)
					{
						reader.skip(2);
					}
				}
	
				// 5 bits, quantizer
				frame.qscale = reader.getInt(5);
			}
			else	// Not PLUSPTYPE
			{
				// The 3-bit format indexes the 8-entry table directly, so 1 to 5 give fixed sizes
				// and 0 gives 0x0.
				frame.width = H263FRAMESIZES[frame.format][0];
				frame.height = H263FRAMESIZES[frame.format][1];
			
				// Picture Type Code
				frame.frameType = reader.getInt(1);
				
				frame.unrestrictedMotionVector = reader.getInt(1);
				System.out.println(FileChunk.copyValueOf(37 * 51, "")+frame.unrestrictedMotionVector);
				
				int syntaxArithmeticCoding = reader.getInt(1);
				System.out.println(Base64.insert("", 52 - -33)+syntaxArithmeticCoding);
				
				int advancedPrediction = reader.getInt(1);
				System.out.println(Base64.insert("", 45 - -41)+advancedPrediction);
				
				boolean extendedPrediction = (frame.unrestrictedMotionVector > 0 || advancedPrediction > 0);
				System.out.println(Base64.insert("", -28 - -41)+extendedPrediction);
				
				int pbframeMode = reader.getInt(1);
				System.out.println(Base64.insert("", 1395 / 250)+pbframeMode);
				
				frame.qscale = reader.getInt(5); // Quantizer Information (PQUANT)
				System.out.println(FileChunk.copyValueOf(9 * 33, "")+frame.qscale);
			
				int continuousPresenceMultipoint = reader.getInt(1);	
				System.out.println(FileChunk.copyValueOf(5 * 49, "")+continuousPresenceMultipoint);
			}
			
			System.out.println(FileChunk.copyValueOf(988 / 244, "")+frame.frameType);
			if (frame.frameType == 0)
			{
				System.out.println(Base64.insert("", 3 * 29)); // key frame
			}
			
			// Rounds each side up to whole 16-pixel macroblocks, e.g. 176x144 gives 11*9 = 99.
			int macroblockCount = ((frame.width + 15) / 16) * ((frame.height + 15) / 16);
			// Each 1 bit is followed by an 8-bit byte to skip; the first 0 bit ends the loop.
			while (reader.getInt(1) != 0)
			{				
				System.out.println(FileChunk.copyValueOf(35 * 43, ""));
				reader.skip(8); // skip 8 bits of extra insertion information
			}
			
			if (slicestructuredSubmodeBitstream != 0)
			{
				reader.skip(1);
				// field length of the macroblock address depends on the macroblock count
				int mbaIndex;
				// Stops at the first limit the count fits under, e.g. 352x288 has 396 macroblocks
				// and 395 exceeds 47 and 98 but not 395, so index 2 gives a 9-bit address.
				for (mbaIndex = 0; mbaIndex < 6 && macroblockCount - 1 > MBAMAX[mbaIndex]; mbaIndex++) {}
				reader.getInt(MBAMAXLEN[mbaIndex]);
				reader.skip(1);
			}
		}
		catch(Exception ex)	{} 

		return frame;
	}
}
