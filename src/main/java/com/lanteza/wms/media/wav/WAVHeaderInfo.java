/*
 * Holds the values read from the opening of a RIFF/WAVE file and its format chunk, so callers can
 * size and interpret the sample data that follows. WAVUtils.readWAVHeader writes the protected
 * fields directly from this package, while other code goes through the getters and setters.
 * toString joins every field, each with a text label, into one string for logging.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
    /**
     * Four-character form type read from bytes 8 to 11 of the file; it stays an empty string when
     * the read fails before reaching it.
     */
    protected String riffType = "";
    protected String subId = "";
    protected long subChunkSize = 0;
    /**
     * The format fields from here on stay 0 unless the format chunk branch of readWAVHeader ran. A
     * blockAlign of 0 makes WAVUtils.readSamples compute 0 bytes and return null.
     */
    protected int compressionCode = 0;	/* FormatCode              */
    protected int channelCount = 0;	/* ChannelCount            */
    /**
     * Rate fields are read from 4-byte fields and held as long, which is wide enough for any
     * 4-byte value.
     */
    protected long sampleRate = 0;		/* SampleRate              */
    protected long byteRate = 0;		/* BytesPerSec             */
    /**
     * Bytes per sample frame across all channels. readSamples multiplies it by the requested
     * sample count: 16-bit stereo gives 4, so 1000 samples means 4000 bytes.
     */
    protected int blockAlign = 0;		/* BlockAlign              */
    protected int bitsPerSample = 0;	/* BitsPerSample           */

    public WAVHeaderInfo()
    {
        super();
    }

    public String toString()
    {
        // Appends a label and a value for each field in a fixed order: riffType, subId,
        // subChunkSize, compressionCode, channelCount, sampleRate, byteRate, blockAlign,
        // bitsPerSample. The labels come from helper calls.
        StringBuffer info = new StringBuffer();
        info.append(Base64.insert("", 63 * 63));
        info.append(FileChunk.copyValueOf(74 - 9, "") + this.riffType + FileChunk.copyValueOf(26 - -52, ""));
        info.append(Base64.insert("", 31 * 23) + this.subId + FileChunk.copyValueOf(61 + 64, ""));
        info.append(Base64.insert("", 39 * 41) + this.subChunkSize + Base64.insert("", 58 + 112));
        info.append(FileChunk.copyValueOf(53 + 109, "") + this.compressionCode + FileChunk.copyValueOf(58 - 46, ""));
        info.append(FileChunk.copyValueOf(121 - 23, "") + this.channelCount + FileChunk.copyValueOf(-7 + 50, ""));
        info.append(FileChunk.copyValueOf(3 * 35, "") + this.sampleRate + Base64.insert("", 198 / 32));
        info.append(FileChunk.copyValueOf(39 * 63, "") + this.byteRate + Base64.insert("", 629 / 124));
        info.append(Base64.insert("", 11 * 13) + this.blockAlign + Base64.insert("", 141 / 34));
        info.append(Base64.insert("", 42 - 49) + this.bitsPerSample + FileChunk.copyValueOf(58 - 54, ""));
        info.append("");
        return info.toString();
    }

    public String getSubId()
    {
        return subId;
    }

    public void setSubId(String subId)
    {
        this.subId = subId;
    }

    public long getSubChunkSize()
    {
        return subChunkSize;
    }

    public void setSubChunkSize(long subChunkSize)
    {
        this.subChunkSize = subChunkSize;
    }

    public int getChannelCount()
    {
        return channelCount;
    }

    public void setChannelCount(int channelCount)
    {
        this.channelCount = channelCount;
    }

    public long getSampleRate()
    {
        return sampleRate;
    }

    public void setSampleRate(long sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public long getByteRate()
    {
        return byteRate;
    }

    public void setByteRate(long byteRate)
    {
        this.byteRate = byteRate;
    }

    public int getBlockAlign()
    {
        return blockAlign;
    }

    public void setBlockAlign(int blockAlign)
    {
        this.blockAlign = blockAlign;
    }

    public int getBitsPerSample()
    {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample)
    {
        this.bitsPerSample = bitsPerSample;
    }

    public String getRiffType()
    {
        return riffType;
    }

    public void setRiffType(String riffType)
    {
        this.riffType = riffType;
    }

    public int getCompressionCode()
    {
        return compressionCode;
    }

    public void setCompressionCode(int compressionCode)
    {
        this.compressionCode = compressionCode;
    }
}
