// Small stand-in for a class that the patched jlayer library added (not in the served jlayer),
// written from its callers in this project: the decoded fields of one MPEG audio frame header.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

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
	public int syncword = 0;
	public boolean syncwordSet = false;
	public int framesize = 0;

	public int bitrate_instant()
	{
		if (this.h_layer < 1 || this.h_layer > 3)
			return 0;
		return Header.bitrates[this.h_version][this.h_layer - 1][this.h_bitrate_index];
	}
}
