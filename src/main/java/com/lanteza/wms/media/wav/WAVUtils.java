/*
 * Parses the RIFF header and the first subchunk of a WAV file read through a RandomAccessFile
 * positioned at the file's start, then reads whole sample frames. readWAVHeader must run first: in
 * its two matched cases it moves the file pointer past the subchunk headers, and it fills the
 * blockAlign that readSamples uses to size its read. Both methods catch every exception, log it at
 * debug level and return what they have, which is a partly filled header or null bytes.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{

    public WAVUtils()
    {
        super();
    }

    public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
    {
        WAVHeaderInfo wavHeader = new WAVHeaderInfo();
        try
        {
            // One small buffer is reused for every field; at most its first 4 bytes are filled on
            // any read.
            byte buf[] = new byte[8];

            raf.readFully(buf, 0, 4);
            String riffID = BufferUtils.byteArrayToString(buf, 0, 4);

            // Reads the 4-byte overall size only to step past it, so that the form type is read
            // next.
            raf.readFully(buf, 0, 4);
            long chunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true);

            raf.readFully(buf, 0, 4);
            wavHeader.riffType = BufferUtils.byteArrayToString(buf, 0, 4);

            // For a file read from its start this offset is 12, the start of the first subchunk;
            // the second branch seeks relative to it.
            long fmtChunkStart = raf.getFilePointer();

            raf.readFully(buf, 0, 4);
            String subId = BufferUtils.byteArrayToString(buf, 0, 4);
            // The format branch reads six fields in a fixed order, 2+2+4+4+2+2 = 16 bytes, each
            // decoded from the shared buffer.
            if (subId.equals(FileChunk.copyValueOf(75 + 121, "")))
            {
                raf.readFully(buf, 0, 4);
                long subChunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true);

                long subChunkStart = raf.getFilePointer();

                raf.readFully(buf, 0, 2);
                wavHeader.compressionCode = BufferUtils.byteArrayToInt(buf, 0, 2, true);

                raf.readFully(buf, 0, 2);
                wavHeader.channelCount = BufferUtils.byteArrayToInt(buf, 0, 2, true);

                raf.readFully(buf, 0, 4);
                wavHeader.sampleRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);

                raf.readFully(buf, 0, 4);
                wavHeader.byteRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);

                raf.readFully(buf, 0, 2);
                wavHeader.blockAlign = BufferUtils.byteArrayToInt(buf, 0, 2, true);

                raf.readFully(buf, 0, 2);
                wavHeader.bitsPerSample = BufferUtils.byteArrayToInt(buf, 0, 2, true);

                // Skips the rest of this chunk plus the next chunk's 8-byte id and size. With a
                // size of 16, subChunkStart is 20, so the seek goes to 20+16+8 = 44, the first
                // payload byte of the following chunk.
                raf.seek(subChunkStart + subChunkSize + 8);
            }
            else if (subId.equals(Base64.insert("", 279 / 53)))
            {
                // The pointer lands at 12+8 = 20, just past this chunk's id and size. The format
                // fields keep their default of 0.
                raf.seek(fmtChunkStart + 8);
            }
            else
            {
                // An unrecognized id is printed to standard output, and the pointer stays at 16,
                // just after the id.
                System.out.println(FileChunk.copyValueOf(109 + 57, "") + subId);
            }
        }
        catch (Exception e)
        {
            // Any failure ends up here, for example an EOFException from readFully on a file
            // shorter than its header. The header is still returned, holding whatever was read
            // before the failure.
            WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 545 / 87) + e.toString());
        }

        return wavHeader;
    }

    public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo wavHeader, int totalSamples)
    {
        byte buf[] = null;

        try
        {
            // Requested size is blockAlign times totalSamples, clipped to the bytes left in the
            // file. With blockAlign 4, 1000 samples, the pointer at 44 and a length of 3044, the
            // request of 4000 becomes 3000.
            int bytesAvailable = wavHeader.blockAlign * totalSamples;
            if (raf.getFilePointer() + bytesAvailable > raf.length())
                bytesAvailable = (int) (raf.length() - raf.getFilePointer());

            // When no bytes remain, or a read fails, null is returned, so callers must treat null
            // as the end of the data.
            if (bytesAvailable > 0)
            {
                buf = new byte[bytesAvailable];
                raf.readFully(buf);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 421 / 75) + e.toString());
        }

        return buf;
    }
}
