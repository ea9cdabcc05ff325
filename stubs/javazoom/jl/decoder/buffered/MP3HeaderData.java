// Small stand-in for a class that the patched jlayer library added (not in javazoom:jlayer:1.0.1),
// written from its callers in this project: the decoded fields of one MPEG audio frame header.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * The fields of an MPEG audio frame header, named as in jlayer's Header: h_version (Header.MPEG1, MPEG2_LSF,
 * MPEG25_LSF), h_layer (1..3), h_mode (Header.STEREO .. SINGLE_CHANNEL) and so on.
 */
public class MP3HeaderData
{
	public int h_version = Header.MPEG1;
	public int h_layer = 0;
	public int h_protection_bit = 1;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_sample_frequency = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;
	public int h_emphasis = 0;
	/** The first header's bits that do not change within a stream (set by the first decodeHeader). */
	public int syncword = 0;
	public boolean syncwordSet = false;
	/** Frame length without the 4 header bytes, as computed by MP3BufferedDecoder.calculateFrameSize. */
	public int framesize = 0;

	/**
	 * The bitrate of this frame in bits per second (0 for free format).
	 */
	public int bitrate_instant()
	{
		if (this.h_layer < 1 || this.h_layer > 3)
			return 0;
		return Header.bitrates[this.h_version][this.h_layer - 1][this.h_bitrate_index];
	}
}
