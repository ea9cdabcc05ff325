// Small stand-in for a class that the patched jlayer library added (not in the served jlayer),
// written from its callers in this project: MPEG audio frame-header decoding on byte buffers,
// using the version constants and the sample rate and bitrate tables of the Header stand-in (javazoom.jl.decoder).
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	private static final int SYNC_MASK = 0xFFE00000;
	private static final int STREAM_MASK = 0xFFFE0C00;

	public static int syncHeader(byte syncmode, byte[] data, MP3HeaderData headerData)
	{
		if (data == null || data.length < 4)
			return 0;
		int header = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		if ((header & SYNC_MASK) != SYNC_MASK)
			return 0;
		if (((header >>> 19) & 3) == 1)		// reserved version
			return 0;
		if (((header >>> 17) & 3) == 0)		// reserved layer
			return 0;
		if (((header >>> 12) & 0xf) == 0xf)	// bad bitrate
			return 0;
		if (((header >>> 10) & 3) == 3)		// reserved sample rate
			return 0;
		if (syncmode == STRICT_SYNC && headerData != null && headerData.syncwordSet && (header & STREAM_MASK) != headerData.syncword)
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData headerData)
	{
		int versionBits = (header >>> 19) & 3;
		if (versionBits == 3)
			headerData.h_version = Header.MPEG1;
		else if (versionBits == 2)
			headerData.h_version = Header.MPEG2_LSF;
		else
			headerData.h_version = Header.MPEG25_LSF;
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 0xf;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
		headerData.h_mode_extension = (header >>> 4) & 3;
		headerData.h_copyright = (header >>> 3) & 1;
		headerData.h_original = (header >>> 2) & 1;
		headerData.h_emphasis = header & 3;
		if (!headerData.syncwordSet)
		{
			headerData.syncword = header & STREAM_MASK;
			headerData.syncwordSet = true;
		}
		headerData.framesize = calculateFrameSize(headerData);
	}

	public static int frequency(MP3HeaderData headerData)
	{
		if (headerData.h_sample_frequency > 2)
			return 0;
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		switch (headerData.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return headerData.h_version == Header.MPEG1 ? 1152 : 576;
			default:
				return 0;
		}
	}

	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = headerData.bitrate_instant();
		int freq = frequency(headerData);
		if (bitrate <= 0 || freq <= 0)
			return -1;
		int framesize;
		switch (headerData.h_layer)
		{
			case 1:
				framesize = ((12 * bitrate) / freq + headerData.h_padding_bit) * 4;
				break;
			case 2:
				framesize = (144 * bitrate) / freq + headerData.h_padding_bit;
				break;
			default:
				if (headerData.h_version == Header.MPEG1)
					framesize = (144 * bitrate) / freq + headerData.h_padding_bit;
				else
					framesize = (72 * bitrate) / freq + headerData.h_padding_bit;
				break;
		}
		return framesize - 4;
	}
}
