// Small stand-in for jlayer's Header as the patched jlayer library had it (the build takes no jlayer artifact),
// written from its callers in this project: one MPEG audio frame header read by the Bitstream stand-in, with its
// VBR tag, and the MPEG audio version constants and sample rate and bitrate tables that the standard fixes.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Header
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG25_LSF = 2;
	public static final int MPEG1 = 1;

	public static final int[][] frequencies = {{22050, 24000, 16000, 1}, {44100, 48000, 32000, 1}, {11025, 12000, 8000, 1}};

	public static final int[][][] bitrates = {
		{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
		{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
		{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}},
		{{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
		{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
		{0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}},
		{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
		{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
		{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}}};

	private int header = 0;
	private MP3HeaderData headerData = new MP3HeaderData();
	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	Header(int header)
	{
		this.header = header;
		MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, this.headerData);
	}

	void parseVBRTag(byte[] body, int bodyLength)
	{
		int sideInfo;
		if (this.headerData.h_version == MPEG1)
			sideInfo = (this.headerData.h_mode == 3) ? 17 : 32;
		else
			sideInfo = (this.headerData.h_mode == 3) ? 9 : 17;
		if (this.headerData.h_protection_bit == 0)
			sideInfo += 2;

		if (matches(body, bodyLength, sideInfo, "Xing") || matches(body, bodyLength, sideInfo, "Info"))
		{
			boolean isXing = matches(body, bodyLength, sideInfo, "Xing");
			int pos = sideInfo + 4;
			if (pos + 4 > bodyLength)
				return;
			int flags = readInt(body, pos);
			pos += 4;
			if ((flags & 0x01) != 0 && pos + 4 <= bodyLength)
			{
				this.vbrFrames = readInt(body, pos);
				pos += 4;
			}
			if ((flags & 0x02) != 0 && pos + 4 <= bodyLength)
				this.vbrBytes = readInt(body, pos);
			this.vbr = isXing && this.vbrFrames > 0;
		}
		else if (matches(body, bodyLength, 32, "VBRI") && 32 + 18 <= bodyLength)
		{
			this.vbrBytes = readInt(body, 32 + 10);
			this.vbrFrames = readInt(body, 32 + 14);
			this.vbr = this.vbrFrames > 0;
		}
	}

	private static boolean matches(byte[] body, int bodyLength, int pos, String tag)
	{
		if (pos < 0 || pos + 4 > bodyLength)
			return false;
		for (int i = 0; i < 4; i++)
		{
			if (body[pos + i] != (byte)tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] data, int pos)
	{
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	public int framesize()
	{
		return this.headerData.framesize;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(this.headerData);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(this.headerData);
	}

	public int bitrate()
	{
		if (this.vbr && this.vbrBytes > 0 && this.vbrFrames > 0 && samples_per_frame() > 0)
			return (int)(((long)this.vbrBytes * 8L * frequency()) / ((long)this.vbrFrames * samples_per_frame()));
		return this.headerData.bitrate_instant();
	}

	public boolean vbr()
	{
		return this.vbr;
	}

	public int max_number_of_frames(int streamsize)
	{
		if (this.vbr)
			return this.vbrFrames;
		int size = this.headerData.framesize + 4 - this.headerData.h_padding_bit;
		if (size <= 0)
			return 0;
		return streamsize / size;
	}

	public int mode()
	{
		return this.headerData.h_mode;
	}

	public int layer()
	{
		return this.headerData.h_layer;
	}

	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)((this.header >>> 24) & 0xff);
		syncHeader[1] = (byte)((this.header >>> 16) & 0xff);
		syncHeader[2] = (byte)((this.header >>> 8) & 0xff);
		syncHeader[3] = (byte)(this.header & 0xff);
	}
}
