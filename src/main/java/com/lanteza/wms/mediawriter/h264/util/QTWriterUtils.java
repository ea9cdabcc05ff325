/*
 * Writes ISO base media file format atoms to a RandomAccessFile, and reads them back from an
 * existing file so recording can continue into it. Every atom is written the same way: startAtom
 * leaves an 8-byte zero placeholder, the payload follows, and stopAtom seeks back to fill in size
 * and type, switching to a 16-byte header with a 64-bit size when needed. Container atoms are
 * opened and closed through a stack of start offsets kept in QTWriterContext, so start and stop
 * calls must nest. A new file gets writeNewFileHeader at the start and a closed data atom on
 * flush, and writeMOOVAtom builds the movie atom from the per-track tables held in the context.
 * For appending, loadForAppend copies and parses the old movie atom (open pass) and truncates the
 * file after its data atom; flushForAppend then patches that atom's size and parses the copy again
 * (close pass), so the writers can merge old table entries with new ones.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * All members are static; shared state lives in QTWriterContext (work buffer, open-atom offset
 * stack, highest atom version, append bookkeeping) and in QTWriterContextTrack. Each write method
 * catches and logs its own exceptions instead of throwing. A failure between startAtom and
 * stopAtom therefore leaves that atom's 8-byte header as zeros, and the caller gets no signal.
 */
public class QTWriterUtils
{
    /**
     * Chunk size used by loadForAppend when copying the existing movie atom. For example, a
     * 100,000-byte atom is copied in three reads of 49152, 49152 and 1696 bytes.
     */
    public static final int MOOVCOPYBUFFERSIZE = 49152;
    
    /**
     * Selects the first append pass, which loadForAppend runs on the copied movie atom. It reads
     * the movie and media headers, handler subtypes, track dimensions, the STTS and STSC tables
     * and the sample descriptions.
     */
    public static final int PARSETEMP_OPEN = 0;
    /**
     * Selects the second append pass, which flushForAppend runs. It registers the STSS,
     * chunk-offset, CTTS and STSZ tables of each copied track atom.
     */
    public static final int PARSETEMP_CLOSE = 1;

    /**
     * Closes an atom opened by startAtom; offset must be the value startAtom returned, and
     * everything written since then becomes the atom's payload. The payload is measured from the
     * current file pointer, and the header is patched in place through ctx's work buffer, which
     * must hold at least 16 bytes. The pointer is left at the end of the payload so writing can
     * continue. The type string must encode to at least four bytes, and only the first four are
     * used.
     */
    public static void stopAtom(RandomAccessFile out, QTWriterContext ctx, String type, long offset)
    {
        try
        {
            // Example: startAtom returned 100 and the pointer is now at 120, so dataSize is 20 and
            // the finished atom spans 92 to 120 with a size of 28.
            long dataSize = out.getFilePointer() - offset;

            byte[] buff = ctx.getWorkBuffer();

            // A total size above 0xffffffff cannot fit the 32-bit size field. For example, a
            // payload of 5,000,000,000 bytes takes this branch and gets a 16-byte header with a
            // 64-bit size.
            if ((dataSize + 8) > 0xffffffffL)
            {
                // Lands 12 bytes before offset, on the type field of an 8-byte atom expected to
                // sit just before the placeholder; in writeNewFileHeader's layout that is the
                // empty atom written by writeAtomWIDE. The 64-bit header needs 16 bytes, so it
                // takes over that atom's space as well as the placeholder.
                out.seek(out.getFilePointer() - dataSize - 8 - 8 + 4);
                byte b[] = new byte[4];
                out.read(b, 0, 4);
                String checkType = Base64.insert("", 33 + 106);
                try
                {
                    // Decodes the four bytes using the charset name from the helper call. Any
                    // failure is swallowed, and checkType keeps the default assigned just above.
                    checkType = new String(b, FileChunk.copyValueOf(86 + 64, ""));
                }
                catch (Exception e)
                {
                }

                // The read left the pointer at offset - 8. Stepping back 8 more puts it at offset
                // - 16, the start of the preceding 8-byte atom, where the 16-byte header will go.
                out.seek(out.getFilePointer() - 8);

                // The preceding atom is reused only when its type matches one of two accepted
                // values. For any other type the header is left untouched and only a warning is
                // logged.
                if (checkType.equals(Base64.insert("", 27 * 5)) || checkType.equals(FileChunk.copyValueOf(1365 / 212, "")))
                {
                    // Size field 1 signals that the real size follows as a 64-bit value. The type
                    // goes in bytes 4-7, and bytes 8-15 hold the 64-bit size, which counts both
                    // 8-byte halves of the header: a payload of 5,000,000,000 gives 5,000,000,016.
                    BufferUtils.intToByteArray(1, buff, 0, 4);
                    System.arraycopy(type.getBytes(), 0, buff, 4, 4);
                    BufferUtils.longToByteArray(8 + 8 + dataSize, buff, 8, 8);
                    out.write(buff, 0, 16);
                    // The 16-byte write ends exactly at offset, so skipping dataSize returns the
                    // pointer to the end of the payload.
                    out.seek(out.getFilePointer() + dataSize);
                }
                else
                {
                    // The pointer sits at offset - 16, so adding dataSize + 16 returns it to the
                    // payload end while the placeholder stays zero.
                    out.seek(out.getFilePointer() + dataSize + 8 + 8);
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 19 * 25) + ctx.getOutPath() + FileChunk.copyValueOf(-16 - 12, "") + checkType);
                }
            }
            else
            {
                // Moves back to offset - 8, the start of the placeholder.
                out.seek(out.getFilePointer() - dataSize - 8);

                // The branch condition keeps 8 + dataSize within 32 unsigned bits. Values above
                // 2^31 - 1 become negative as an int but still produce the same four bytes.
                BufferUtils.intToByteArray((int) (8 + dataSize), buff, 0, 4);
                System.arraycopy(type.getBytes(), 0, buff, 4, 4);
                out.write(buff, 0, 8);

                // The 8-byte write ends at offset, so adding dataSize restores the pointer to the
                // end of the payload.
                out.seek(out.getFilePointer() + dataSize);
            }

        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, so callers cannot tell whether the header was
            // written.
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 47 * 23) + ctx.getOutPath() + Base64.insert("", 155 / 38) + e.toString());
            e.printStackTrace();
        }
    }

    // writes an empty 8-byte header placeholder and returns the offset just past it
    public static long startAtom(RandomAccessFile out, QTWriterContext ctx)
    {
        long ret = 0;
        try
        {
            out.writeLong(0);
            // The returned position is where the payload begins, and stopAtom later finds the
            // header 8 bytes before it. If writing the placeholder throws, 0 is returned.
            ret = out.getFilePointer();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(43 * 63, "") + ctx.getOutPath() + FileChunk.copyValueOf(-51 - -22, "") + e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes the file-type atom payload: the context's major brand bytes, its 4-byte version, then
     * each compatible brand's bytes back to back with no count field. Brands are written in the
     * platform default charset with no length prefix, so their byte lengths directly set the atom
     * size.
     */
    public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long offset = startAtom(out, ctx);

            String majorBrand = ctx.getMajorBrand();
            int majorBrandVersion = ctx.getMajorBrandVersion();

            out.write(majorBrand.getBytes());
            out.write(BufferUtils.intToByteArray(majorBrandVersion));
            
            // compatible brands
            String[] compatibleBrands = ctx.getCompatibleBrands();
            // With an empty compatible-brand array, the atom holds only the brand and version;
            // that is 16 bytes in total when the brand is four bytes.
            for (int i = 0; i < compatibleBrands.length; i++)
                out.write(compatibleBrands[i].getBytes());

            stopAtom(out, ctx, Base64.insert("", -36 - -21), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 182 / 48) + ctx.getOutPath() + Base64.insert("", 45 * 19) + e.toString());
        }

    }

    /**
     * Writes an atom with no payload, 8 bytes in all. When it directly precedes the data atom, as
     * writeNewFileHeader arranges, stopAtom and writeAppendMDAT can overwrite it to turn the data
     * atom's header into a 16-byte 64-bit one.
     */
    public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long offset = startAtom(out, ctx);
            stopAtom(out, ctx, FileChunk.copyValueOf(14 - 15, ""), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 27 * 59) + ctx.getOutPath() + FileChunk.copyValueOf(25 * 29, "") + e.toString());
        }
    }

    /**
     * Opens the media data atom and leaves it open. Its start offset goes on the context's stack
     * for writeStopMDAT to pop, and the payload start is recorded as the mdat location.
     */
    public static void writeStartMDAT(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long offset = startAtom(out, ctx);
            ctx.pushStartLoc(offset);
            // Right after startAtom this pointer equals offset, the first byte of media payload.
            ctx.setMdatLocation(out.getFilePointer());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 48 - 44) + ctx.getOutPath() + FileChunk.copyValueOf(687 / 173, "") + e.toString());
        }
    }

    /**
     * Updates the size of the existing data atom that loadForAppend found, after new media has
     * been appended to it, then returns the pointer to where it was. If no atom was recorded, it
     * only re-seeks.
     */
    public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            // Current end of the written data; the atom's new total size is measured up to here.
            long offset = out.getFilePointer();

            QTAtom mdatAppendAtom = ctx.getMdatAppendAtom();
            if (mdatAppendAtom != null)
            {
                // getOffset is the atom's first byte (loadForAppend truncates at getOffset +
                // header + data), so this is the total size including the header. Example: an atom
                // at 40 with the pointer at 1,000,048 gives 1,000,008.
                long dataSize = offset - mdatAppendAtom.getOffset();

                // A header longer than 8 bytes already holds a 64-bit size at bytes 8-15 of the
                // atom, so only that field is rewritten.
                if (mdatAppendAtom.getHeaderSize() > 8) // 64-bit size, replace size field
                {
                    out.seek(mdatAppendAtom.getOffset() + 8);
                    byte[] buff = new byte[8];
                    BufferUtils.longToByteArray(dataSize, buff, 0, 8);
                    out.write(buff);

                }
                else // 32-bit size with potential 64-bit expansion
                {
                    // The atom had a 32-bit header but has now grown past 0xffffffff bytes. Its
                    // header must become 16 bytes by absorbing the 8-byte atom expected just
                    // before it.
                    if (dataSize > 0xffffffffL)
                    {
                        // Reads the type field of the preceding atom, which is the 4 bytes just
                        // before the data atom's header.
                        out.seek(mdatAppendAtom.getOffset() - 4);
                        byte b[] = new byte[4];
                        out.read(b, 0, 4);
                        String checkType = FileChunk.copyValueOf(12 - -14, "");
                        try
                        {
                            checkType = new String(b, FileChunk.copyValueOf(-47 - -50, ""));
                        }
                        catch (Exception e)
                        {
                        }

                        byte[] buff = new byte[16];
                        // After the read, the pointer sits at the data atom's start. Stepping back
                        // 8 lands on the preceding atom, where the new 16-byte header begins.
                        out.seek(out.getFilePointer() - 8);

                        // Uses the same two accepted types as stopAtom. With any other atom there,
                        // that atom is left untouched, the old 32-bit size remains, and only a
                        // warning is logged.
                        if (checkType.equals(FileChunk.copyValueOf(-16 - 42, "")) || checkType.equals(FileChunk.copyValueOf(44 + 113, "")))
                        {
                            BufferUtils.intToByteArray(1, buff, 0, 4);
                            System.arraycopy(FileChunk.copyValueOf(-63 - 8, "").getBytes(), 0, buff, 4, 4);
                            // The new header starts 8 bytes earlier, so the 64-bit size is
                            // dataSize + 8. The type written comes from the helper call, not from
                            // the bytes just read.
                            BufferUtils.longToByteArray(8 + dataSize, buff, 8, 8);
                            out.write(buff, 0, 16);
                        }
                        else
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(313 / 50, "") + ctx.getOutPath() + Base64.insert("", -10 + 114) + checkType);

                    }
                    else
                    {
                        // The size still fits in 32 bits, so only the 4-byte size field at the
                        // atom start is rewritten and the type stays as it was.
                        out.seek(mdatAppendAtom.getOffset());
                        byte[] buff = new byte[4];
                        BufferUtils.longToByteArray(dataSize, buff, 0, 4);
                        out.write(buff);
                    }
                }
            }

            // Every path that does not throw returns the pointer to the end of the data, including
            // the warning path, so later writes append.
            out.seek(offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 2 + 110) + ctx.getOutPath() + Base64.insert("", 21 * 19) + e.toString());
        }
    }

    /**
     * Pops the offset that writeStartMDAT pushed and closes the data atom. The stack is shared
     * with the container atoms, so every inner start/stop pair must be finished before this call.
     */
    public static void writeStopMDAT(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            // ctx.popStartLoc must return the data atom's offset at this point; any other open
            // atom left on the stack would be closed in its place.
            stopAtom(out, ctx, Base64.insert("", 51 * 39), ctx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(24 - 21, "") + ctx.getOutPath() + Base64.insert("", 96 + 10) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Opens the movie container and pushes its offset on the context stack. Everything written
     * before writeStopMOOV, tracks included, becomes its payload.
     */
    public static void writeStartMOOV(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long offset = startAtom(out, ctx);
            ctx.pushStartLoc(offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 57 * 55) + ctx.getOutPath() + FileChunk.copyValueOf(736 / 192, "") + e.toString());
        }
    }

    /**
     * Pops the most recent open offset, which must be the one writeStartMOOV pushed; writeMOOVAtom
     * keeps the pairs nested.
     */
    public static void writeStopMOOV(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            stopAtom(out, ctx, FileChunk.copyValueOf(13 + 4, ""), ctx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 607 / 87) + ctx.getOutPath() + Base64.insert("", -17 - -16) + e.toString());
        }
    }

    /**
     * Writes the movie header: version, flags, creation and modification times, the context
     * timescale and duration, fixed playback values, an identity matrix, six zero words and the
     * next track ID. Field widths depend on the version, which is chosen from the duration.
     */
    public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            long offset = startAtom(out, ctx);

            // The same context time value is written as both the creation and the modification
            // time.
            long offsetT2D = ctx.getTime();
            long duration = ctx.getDuration();
            
            int version = 0;
            // Durations of 2^32 and above need version 1, with 64-bit times and duration. For
            // example, 5,000,000,000 ticks at timescale 1000 picks version 1, while one hour at
            // that timescale (3,600,000) stays at version 0.
            if (duration >= 0x100000000L)
                version = 1;
            // Records the highest version used, so writeMOOVAtom can warn once the movie atom is
            // done.
            ctx.updateHighestAtomVersion(version);

            // RandomAccessFile.write(int) writes only the low byte, so the version takes one byte
            // and the 3-byte flags follow.
            out.write(version); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags
            if (version > 0)
            {
                out.write(BufferUtils.longToByteArray(offsetT2D)); // creation_time
                out.write(BufferUtils.longToByteArray(offsetT2D)); // modification_time
            }
            else
            {
                out.write(BufferUtils.longToByteArray(offsetT2D, 4)); // creation_time
                out.write(BufferUtils.longToByteArray(offsetT2D, 4)); // modification_time
            }
            out.write(BufferUtils.intToByteArray((int) ctx.getTimescale())); // timescale
            if (version > 0)
                out.write(BufferUtils.longToByteArray(duration)); // duration
            else
                out.write(BufferUtils.longToByteArray(duration, 4)); // duration
            // 1 << 16 is 1.0 in 16.16 fixed point, the normal rate. The 0x0100 on the next line is
            // 1.0 in 8.8 fixed point, full volume.
            out.write(BufferUtils.intToByteArray((1 << 16))); // rate
            out.write(BufferUtils.intToByteArray(0x0100, 2)); // volume
            out.write(BufferUtils.intToByteArray(0, 2)); // reserved

            out.write(BufferUtils.intToByteArray(0)); // reserved
            out.write(BufferUtils.intToByteArray(0)); // reserved

            // matrix[9]
            out.write(BufferUtils.intToByteArray((1 << 16)));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));

            out.write(BufferUtils.intToByteArray(0));
            // The matrix rows are a, b, u / c, d, v / x, y, w. The diagonal holds 1 << 16 (1.0 in
            // 16.16) twice and 1 << 30 (1.0 in 2.30), giving the identity transform.
            out.write(BufferUtils.intToByteArray((1 << 16)));
            out.write(BufferUtils.intToByteArray(0));

            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray((1 << 30)));

            // pre_defined[6]
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));

            // The value comes from ctx.getNextTrackId(); writeAtomTKHD numbers tracks
            // independently as trackIndex + 1.
            out.write(BufferUtils.intToByteArray(ctx.getNextTrackId())); // next_track_ID

            stopAtom(out, ctx, Base64.insert("", 72 + 74), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 47 * 53) + ctx.getOutPath() + FileChunk.copyValueOf(7 - -22, "") + e.toString());
        }
    }

    /**
     * Opens one track container by pushing its start offset; writeStopTRAK closes it.
     */
    public static void writeStartTRAK(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);
            ctx.pushStartLoc(offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 71 + 111) + ctx.getOutPath() + FileChunk.copyValueOf(40 + 66, "") + e.toString());
        }
    }

    /**
     * Closes the track container opened by writeStartTRAK; this must follow writeStopMDIA so the
     * stack pops the track's own offset.
     */
    public static void writeStopTRAK(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            stopAtom(out, ctx, FileChunk.copyValueOf(12 + 84, ""), ctx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 51 * 5) + ctx.getOutPath() + FileChunk.copyValueOf(799 / 122, "") + e.toString());
        }
    }

    /**
     * Writes the track header for the track at trackIndex. The duration is in the movie timescale
     * via track.getDuration(ctx.getTimescale()), matching the movie header rather than the media
     * header. Width and height are written only for track type 0.
     */
    public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track, int trackIndex)
    {
        try
        {
            long offset = startAtom(out, ctx);

            long offsetT2D = ctx.getTime();
            long duration = track.getDuration(ctx.getTimescale());

            int version = 0;
            // Uses the same version rule as the movie header. A single long track can switch this
            // atom to version 1 even when the other headers stay at 0.
            if (duration >= 0x100000000L)
                version = 1;
            ctx.updateHighestAtomVersion(version);

            out.write(version); // version

            // Other track types get only the lowest flag bit. Types 0 and 1 get 0x7, the three
            // lowest bits set together.
            int flag = 0x0001;
            if (track.getTrackType() == 0 || track.getTrackType() == 1)
                flag = 0x0001 | 0x0004 | 0x0002;
            out.write(BufferUtils.intToByteArray(flag, 3)); // flags
            
            if (version > 0)
            {
                out.write(BufferUtils.longToByteArray(offsetT2D)); // creation_time
                out.write(BufferUtils.longToByteArray(offsetT2D)); // modification_time
            }
            else
            {
                out.write(BufferUtils.longToByteArray(offsetT2D, 4)); // creation_time
                out.write(BufferUtils.longToByteArray(offsetT2D, 4)); // modification_time
            }
            // IDs are 1-based and follow writeMOOVAtom's count of written tracks, so skipped empty
            // tracks leave no gaps. writeAtomSTSD writes the same value into the elementary-stream
            // descriptor.
            out.write(BufferUtils.intToByteArray(trackIndex + 1)); // track_ID
            out.write(BufferUtils.intToByteArray(0)); // reserved
            
            if (version > 0)
                out.write(BufferUtils.longToByteArray(duration)); // duration
            else
                out.write(BufferUtils.longToByteArray(duration, 4)); // duration
            
            out.write(BufferUtils.intToByteArray(0)); // reserved[2]
            out.write(BufferUtils.intToByteArray(0));

            out.write(BufferUtils.intToByteArray(0)); // layer, alternate_group
            out.write(BufferUtils.intToByteArray(0x0100, 2)); // volume
            out.write(BufferUtils.intToByteArray(0, 2)); // reserved

            // matrix[9]
            out.write(BufferUtils.intToByteArray((1 << 16)));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray((1 << 16)));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray((1 << 30)));

            // Dimensions are written as 16.16 fixed point, so a width of 1280 becomes 1280 << 16 =
            // 83,886,080. loadForAppendParseTRAK reverses this with >> 16.
            if (track.getTrackType() == 0)
            {
                int width = track.getWidth();
                int height = track.getHeight();
                out.write(BufferUtils.intToByteArray(width << 16));
                out.write(BufferUtils.intToByteArray(height << 16));
            }
            else
            {
                out.write(BufferUtils.intToByteArray(0));
                out.write(BufferUtils.intToByteArray(0));
            }

            stopAtom(out, ctx, Base64.insert("", -7 - 19), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(21 * 37, "") + ctx.getOutPath() + Base64.insert("", -29 - 30) + e.toString());
        }
    }
    
    public static void writeStartMDIA(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);
            ctx.pushStartLoc(offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(61 * 3, "") + ctx.getOutPath() + FileChunk.copyValueOf(31 * 21, "") + e.toString());
        }
    }

    public static void writeStopMDIA(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            stopAtom(out, ctx, Base64.insert("", -14 - 42), ctx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 51 * 29) + ctx.getOutPath() + Base64.insert("", -11 - -54) + e.toString());            
        }
    }

    // Media Header
    public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            // Writes the media header in the track's own timescale: the duration comes from
            // track.getDuration() and the timescale from track.getTimescale(). writeAtomTKHD, by
            // contrast, converts to the movie timescale.
            long offset = startAtom(out, ctx);

            long offsetT2D = ctx.getTime();
            long duration = track.getDuration();

            int version = 0;
            // Same 2^32 threshold as the other headers, applied to the track-timescale duration.
            // For example, 48 hours at 90000 ticks per second is 15,552,000,000 and needs version
            // 1.
            if (duration >= 0x100000000L)
                version = 1;
            ctx.updateHighestAtomVersion(version);

            out.write(version); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags
            if (version > 0)
            {
                out.write(BufferUtils.longToByteArray(offsetT2D)); // creation_time
                out.write(BufferUtils.longToByteArray(offsetT2D)); // modification_time
            }
            else
            {
                out.write(BufferUtils.longToByteArray(offsetT2D, 4)); // creation_time
                out.write(BufferUtils.longToByteArray(offsetT2D, 4)); // modification_time
            }
            out.write(BufferUtils.intToByteArray((int) track.getTimescale())); // timescale
            
            if (version > 0)
                out.write(BufferUtils.longToByteArray(duration)); // duration
            else
                out.write(BufferUtils.longToByteArray(duration, 4)); // duration

            out.write(BufferUtils.intToByteArray(5575, 2)); // language
            out.write(BufferUtils.intToByteArray(0, 2)); // reserved
            
            stopAtom(out, ctx, Base64.insert("", 5 * 19), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(341 / 95, "") + ctx.getOutPath() + Base64.insert("", -47 - -43) + e.toString());
        }
    }

    /**
     * Writes the handler atom: a zero component type, a four-character subtype chosen by track
     * type (0, 1 or anything else), zero manufacturer and flag fields, and a component name.
     * loadForAppendParseMDIA reads the subtype back 8 bytes into the payload to restore the track
     * type.
     */
    public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            out.write(BufferUtils.intToByteArray(0)); // component_type

            // Every track type other than 0 and 1 shares the default subtype.
            switch (track.getTrackType())
            {
                case 0:
                    out.write(FileChunk.copyValueOf(-52 - -27, "").getBytes()); // component_subtype
                    break;
                case 1:
                    out.write(Base64.insert("", 869 / 158).getBytes()); // component_subtype
                    break;
                default:
                    out.write(FileChunk.copyValueOf(1083 / 160, "").getBytes()); // component_subtype
                    break;
            }

            out.write(BufferUtils.intToByteArray(0)); // component_manufacturer
            out.write(BufferUtils.intToByteArray(0)); // component_flags
            out.write(BufferUtils.intToByteArray(0)); // component_flags_mask

            // The name is written in the platform default charset and followed by a single zero
            // byte.
            out.write(Base64.insert("", 73 + 41).getBytes()); // component_name

            out.write(0); // null termination of C string

            stopAtom(out, ctx, Base64.insert("", 12 - 43), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 345 / 62) + ctx.getOutPath() + FileChunk.copyValueOf(63 * 35, "") + e.toString());        
        }
    }

    /**
     * Opens the media information container, pushed on top of the media container's offset.
     */
    public static void writeStartMINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);
            ctx.pushStartLoc(offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(1141 / 168, "") + ctx.getOutPath() + FileChunk.copyValueOf(696 / 124, "") + e.toString());
        }
    }

    /**
     * Closes the media information container; the pop order is the reverse of the start calls.
     */
    public static void writeStopMINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            stopAtom(out, ctx, Base64.insert("", -19 - 62), ctx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(1169 / 174, "") + ctx.getOutPath() + FileChunk.copyValueOf(31 * 35, "") + e.toString());
        }
    }
    /**
     * Writes the media header that writeMOOVAtom uses for track type 1. After version and flags
     * come a 16-bit balance of 0 and 16 reserved bits, 8 bytes of payload in all.
     */
    public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            out.write(BufferUtils.intToByteArray(0, 2)); // balance
            out.write(BufferUtils.intToByteArray(0, 2)); // reserved

            stopAtom(out, ctx, Base64.insert("", 119 + 30), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 1105 / 248) + ctx.getOutPath() + Base64.insert("", 5 * 37) + e.toString());
        }
    }

    /**
     * Writes the media header that writeMOOVAtom uses for track type 0: flags 1, graphics mode 0
     * and three zero opcolor components, 12 bytes of payload in all.
     */
    public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
        // Flags value 1 is written here, unlike the zero flags of the other media headers.
        out.write(BufferUtils.intToByteArray(1, 3)); // flags

        out.write(BufferUtils.intToByteArray(0, 2)); // graphics_mode
        out.write(BufferUtils.intToByteArray(0, 2)); // opcolor[3]
        out.write(BufferUtils.intToByteArray(0, 2));
        out.write(BufferUtils.intToByteArray(0, 2));
                
            stopAtom(out, ctx, Base64.insert("", 120 - 79), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 64 + 56) + ctx.getOutPath() + Base64.insert("", 48 - 44) + e.toString());
        }
    }

    /**
     * Writes a header holding only version and flags, which writeMOOVAtom uses for track type 2;
     * its payload is 4 bytes.
     */
    public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            stopAtom(out, ctx, FileChunk.copyValueOf(621 / 187, ""), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(-48 - 59, "") + ctx.getOutPath() + FileChunk.copyValueOf(58 - 63, "") + e.toString());
        }
    }

    /**
     * Writes three nested atoms at once: an outer container, a table with entry count 1, and a
     * single entry with flags 1 and no further data. All content is written before any atom is
     * closed, and the atoms close innermost first. Each stopAtom leaves the pointer at the same
     * end, so the finished sizes are 12, 28 and 36 bytes.
     */
    public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            long dinfStart = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags
            out.write(BufferUtils.intToByteArray(1)); // entry_count

            long urlStart = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(1, 3)); // flags

            stopAtom(out, ctx, Base64.insert("", 7 - -36), urlStart);

            stopAtom(out, ctx, FileChunk.copyValueOf(-14 - 56, ""), dinfStart);

            stopAtom(out, ctx, Base64.insert("", 364 / 74), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(680 / 189, "") + ctx.getOutPath() + Base64.insert("", -22 - -63) + e.toString());
        }
    }

    /**
     * Opens the sample table container; all table atoms written by writeMOOVAtom up to
     * writeStopSTBL become its payload.
     */
    public static void writeStartSTBL(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);
            ctx.pushStartLoc(offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 15 * 5) + ctx.getOutPath() + Base64.insert("", 721 / 202) + e.toString());
        }
    }

    /**
     * Closes the sample table; this must come before writeStopMINF so the stack pops the sample
     * table's own offset.
     */
    public static void writeStopSTBL(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            stopAtom(out, ctx, Base64.insert("", 700 / 197), ctx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 1116 / 219) + ctx.getOutPath() + Base64.insert("", 554 / 147) + e.toString());
        }
    }

    /**
     * Writes the sample description table: version, flags, an entry count from
     * track.getCodecConfigCount(), then one entry per codec config. The entry layout depends on
     * the sample type. Type 0 writes a visual entry with a child holding the H264 config, type 1
     * an audio entry with a descriptor child, type 2 a plain audio entry, and types 3 and 4 one
     * minimal entry per data type.
     */
    public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track, int trackIndex)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            out.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
            
            // idx + 1 becomes the data reference index of each entry. Null and pre-formatted
            // configs continue past the increment at the end of the loop.
            int idx = 0;
        Iterator<QTWriterContextTrackCodecConfig> iter = track.getCodecConfigs().iterator();
        while(iter.hasNext())
        {
                QTWriterContextTrackCodecConfig codecConfig = iter.next();
                if(codecConfig == null)
                    continue;
                    
                // Pre-formatted configs are written as they are. loadForAppendParseSTBL stores
                // entries copied from an existing file through setBytes, each with its 8-byte
                // header already rebuilt.
                if(codecConfig.isPreFormatted())
                {
                    out.write(codecConfig.getBytes());
                    continue;
                }
                else if (track.getSampleType() == 3
                        || track.getSampleType() == 4)
                {
            // Each data type string becomes its own minimal entry: 6 reserved bytes and the 2-byte
            // data reference index, 16 bytes with the header.
            for (String dataType : codecConfig.getDataTypes())
                {
                
                    long atomStart = startAtom(out, ctx);

                    out.write(BufferUtils.intToByteArray(0)); // reserved[6]
                    out.write(BufferUtils.intToByteArray(0, 2)); // reserved[6]
                    out.write(BufferUtils.intToByteArray(idx + 1, 2)); // data reference index

                    stopAtom(out, ctx, dataType, atomStart);
                }
                }
                else if (track.getSampleType() == 0)
                {
                    // The visual entry type comes from the helper call. Its payload is the 78
                    // bytes of fixed visual fields, followed by the configuration child atom.
                    String dataType = Base64.insert("", 57 + 22);
            
                    long atomStart = startAtom(out, ctx);

                    out.write(BufferUtils.intToByteArray(0)); // reserved[6]
                    out.write(BufferUtils.intToByteArray(0, 2)); // reserved[6]
                    out.write(BufferUtils.intToByteArray(idx + 1, 2)); // data reference index

                    out.write(BufferUtils.intToByteArray(0, 2)); // reserved
                    out.write(BufferUtils.intToByteArray(0, 2)); // reserved
            out.write(BufferUtils.intToByteArray(0)); // reserved[3]
            out.write(BufferUtils.intToByteArray(0));
            out.write(BufferUtils.intToByteArray(0));

            out.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2)); // width
            out.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2)); // height

            out.write(BufferUtils.intToByteArray(72 << 16)); // hresolution = 72 dpi
            out.write(BufferUtils.intToByteArray(72 << 16)); // vresolution = 72 dpi

            out.write(BufferUtils.intToByteArray(0)); // reserved

            out.write(BufferUtils.intToByteArray(1, 2)); // frame_count

            // The name is stored with its length in the first byte, then its bytes, zero-padded to
            // 32. A name longer than 31 bytes would overrun the array, and the whole atom write
            // would end in the catch.
            String compressorName = Base64.insert("", -65 - -38);
            byte[] namebuff = new byte[32];
            namebuff[0] = (byte) (compressorName.length() & 0xFF);
            System.arraycopy(compressorName.getBytes(), 0, namebuff, 1, compressorName.length());
            out.write(namebuff); // compressor_name[32]

            out.write(BufferUtils.intToByteArray(24, 2)); // depth
            out.write(BufferUtils.intToByteArray(65535, 2)); // uint(16) pre_defined = -1


                    // avcC
                    long avcAtomStart = startAtom(out, ctx);

                    // The child's payload is the raw H264 config that
                    // extractH264CodecInfoFromStream stored, which is the packet data minus its
                    // first 5 bytes.
                    out.write(codecConfig.getH264CodecConfig());

                    stopAtom(out, ctx, Base64.insert("", 19 + 87), avcAtomStart);


                    // Closes the visual entry after its child, so the entry's size includes the
                    // child atom.
                    stopAtom(out, ctx, dataType, atomStart);
                }
                else if (track.getSampleType() == 1)
                {
                    // Audio entry for sample type 1, the type that extractAACCodecInfoFromStream
                    // sets.
                    String dataType = Base64.insert("", 539 / 89);
            
                    long atomStart = startAtom(out, ctx);

                    out.write(BufferUtils.intToByteArray(0)); // reserved[6]
                    out.write(BufferUtils.intToByteArray(0, 2)); // reserved[6]
                    out.write(BufferUtils.intToByteArray(idx + 1, 2)); // data reference index

                    out.write(BufferUtils.intToByteArray(0, 2)); // version
                    out.write(BufferUtils.intToByteArray(0, 2)); // revision level
                    out.write(BufferUtils.intToByteArray(0)); // vendor
                    out.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // number_of_channels
                    out.write(BufferUtils.intToByteArray(16, 2)); // bits_per_sample
                    // Two 4-byte groups follow, each a 2-byte value then two zero bytes. The first
                    // holds the config's sample rate and the second the track timescale, which
                    // occupies the slot read as a 16.16 sample rate.
                    out.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
                    out.write(BufferUtils.intToByteArray(0, 2));

                    out.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2));
                    out.write(BufferUtils.intToByteArray(0, 2));
                    
                    // The descriptor child starts with a zero version/flags word, followed by the
                    // nested descriptors that writeLengthField lays out.
                    long esdsStart = startAtom(out, ctx);
                    
                    out.write(BufferUtils.intToByteArray(0)); // version/flags
                    
                    byte[] aacCodecConfig = codecConfig.getAACCodecConfig();
                    
                    // ISO/IEC 14496-1, ISO base media file format
                    int esDescriptorDataSize = 3 + sizeOfLengthField(13 + (aacCodecConfig != null ? sizeOfLengthField(aacCodecConfig.length) : 0)) + sizeOfLengthField(1);
                    
                    writeLengthField(out, 0x03, esDescriptorDataSize);
                    
                    // The ES ID reuses trackIndex + 1, the same ID that writeAtomTKHD writes.
                    out.write(BufferUtils.intToByteArray(trackIndex + 1, 2)); // track id
                    out.write(0);  // flags
                    
                    // This length must equal what esDescriptorDataSize assumed, so both lines
                    // compute 13 plus the nested descriptor's total size.
                    writeLengthField(out, 0x04, 13 + (aacCodecConfig != null ? sizeOfLengthField(aacCodecConfig.length): 0));
                    
                    out.write(0x40); // AAC Object
                    out.write(0x15); // stream type: audio
                    
                    // The buffer size takes 3 bytes and each rate 4, which completes the 13-byte
                    // fixed part together with the two type bytes above.
                    out.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3)); // buffer size
                    out.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));  // max rate
                    out.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate())); // avg rate
                    
                    // Without an AAC config the nested descriptor is left out, which matches the
                    // size computed above.
                    if (aacCodecConfig != null)
                    {
                        writeLengthField(out, 0x05, aacCodecConfig.length); // Audio Specific Info
                        out.write(aacCodecConfig);                    
                    }

                    // SL config descriptor: tag 0x06, length 1, then the single value 0x02.
                    writeLengthField(out, 0x06, 0x01);
                    out.write(0x02);
                    
                    stopAtom(out, ctx, Base64.insert("", -22 - 31), esdsStart);

                    stopAtom(out, ctx, dataType, atomStart);
                }
                else if (track.getSampleType() == 2)
                {
                    // Audio entry for sample type 2, the type that extractMP3CodecInfoFromPacket
                    // sets. It has no child atom, so the payload is 28 bytes.
                    String dataType = FileChunk.copyValueOf(92 - 5, "");
            
                    long atomStart = startAtom(out, ctx);

                    out.write(BufferUtils.intToByteArray(0)); // reserved[6]
                    out.write(BufferUtils.intToByteArray(0, 2)); // reserved[6]
                    out.write(BufferUtils.intToByteArray(idx + 1, 2)); // data reference index

                    out.write(BufferUtils.intToByteArray(0, 2)); // version
                    out.write(BufferUtils.intToByteArray(0, 2)); // revision level
                    out.write(BufferUtils.intToByteArray(0)); // vendor
                    out.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // number_of_channels
                    out.write(BufferUtils.intToByteArray(0, 2)); // uint(16) pre_defined
                    out.write(BufferUtils.intToByteArray(0, 2)); // uint(16) compression_id;
                    out.write(BufferUtils.intToByteArray(0, 2)); // uint(16) packet_size;
                    out.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
                    out.write(BufferUtils.intToByteArray(0, 2));
                        
                    stopAtom(out, ctx, dataType, atomStart);
                }

                // Reached only by configs written through one of the sample-type branches, or by
                // configs that match none of them.
                idx++;
            }
            stopAtom(out, ctx, Base64.insert("", 42 + 117), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", -63 - -58) + ctx.getOutPath() + FileChunk.copyValueOf(42 - -35, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the total byte size of a descriptor with the given payload length: one tag byte, the
     * length in 7-bit groups, and the payload. nbytes counts the groups. For example, 2 needs one
     * group and returns 4, while 200 needs two groups (200 >> 7 = 1) and returns 203.
     */
    static int sizeOfLengthField(int fieldLength)
    {
      int nbytes = 1;
      // Shifts 7 bits further for each counted group until nothing remains above them; offset only
      // holds the shifted value for the test.
      for (int offset; (offset = (fieldLength >> (7 * nbytes)) ) > 0;)
        ++nbytes;
      return nbytes + fieldLength + 1;
    }

    /**
     * Writes a descriptor tag, then its length in 7-bit groups, high group first, with bit 7 set
     * on every byte but the last. nbytes is the group count minus one, the number of continuation
     * bytes. Example: length 200 writes 0x81 (200 >> 7 = 1 with 0x80 set), then 0x48 (200 & 0x7F =
     * 72). Lengths below 128 take a single byte.
     */
    static void writeLengthField(RandomAccessFile out, int fieldTag, int fieldLength)
    {
        try
        {
          int nbytes = sizeOfLengthField(fieldLength) - fieldLength - 2;
          out.write(fieldTag);
          for (int offset; (offset = nbytes) > 0; --nbytes)
            out.write( (fieldLength >> (7 * offset)) | 0x80);
          out.write(fieldLength & 0x7F);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 13 * 5) + e.toString());            
        }
    }    
    
    /**
     * Writes the time-to-sample table from the track's STTS blocks. When appending, it can stretch
     * the last entry loaded from the old file, so that the old media's total duration matches the
     * movie duration read from the old movie header.
     */
    public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            QTWriterContextTrackSTTS sttsAtom = track.getSTTS();
            
            long sumDuration = 0;
            byte[] newAppendBlock = null;
            int additionalBlocks = 0;
            
            // The adjustment applies only in append mode, when the old track had samples and STTS
            // blocks were loaded from it.
            if (ctx.isAppend() && track.getAppendSampleCount() > 0 && sttsAtom.getAppendBlockCount() > 0)
            {
                long originalDuration = track.getAppendDuration();
                // Converts the old movie duration into the track timescale. Example: 10,000 ticks
                // at movie timescale 1000 with track timescale 90000 gives 900,000; against an old
                // media duration of 897,000, that leaves a gap of 3,000.
                long expectedDuration = ctx.getAppendDuration() * track.getTimescale() / ctx.getTimescale();
                
                sumDuration = expectedDuration - originalDuration;
                // A negative gap, where the old media runs longer than the movie, is treated as no
                // gap.
                if (sumDuration < 0)
                    sumDuration = 0;
                
                if (sumDuration > 0)
                {
                    // The last loaded block holds the last entry of the old table. Entries are 8
                    // bytes each: a sample count, then a sample delta.
                    byte[] buff = sttsAtom.getBlock(sttsAtom.getAppendBlockCount() - 1);
                    
                    int itemCount = buff.length/8;

                    long lastcount = BufferUtils.byteArrayToLong(buff, (8 * (itemCount - 1)), 4);
                    long lastduration = BufferUtils.byteArrayToLong(buff, (8 * (itemCount - 1)) + 4, 4);
                    
                    // With more than one sample in the last entry, the last sample is split off
                    // into a new entry that carries the gap. Example: count 5 with delta 3000 and
                    // a gap of 3000 becomes count 4 at delta 3000 plus count 1 at delta 6000, one
                    // extra entry.
                    if (lastcount > 1)
                    {
                        // The extra entry is counted into entry_count below.
                        additionalBlocks += 1;
                        newAppendBlock = new byte[buff.length + 8];
                        System.arraycopy(buff, 0, newAppendBlock, 0, buff.length);
                        
                        // reduce number of samples
                        BufferUtils.longToByteArray(lastcount - 1, newAppendBlock, 0 + (8 * (itemCount - 1)), 4);

                        // add a sample with a duration
                        BufferUtils.longToByteArray(1, newAppendBlock, 0 + (8 * itemCount), 4);
                        BufferUtils.longToByteArray(lastduration + sumDuration, newAppendBlock, 4 + (8 * itemCount), 4);
                    }
                    else
                    {
                        // A single-sample entry just has the gap added to its delta, with no new
                        // entry; this writes into buff itself.
                        BufferUtils.longToByteArray(lastduration + sumDuration, buff, 4 + (8 * (itemCount - 1)), 4);
                        newAppendBlock = buff;
                    }
                }
    
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 59 - -17) + ctx.getOutPath() + FileChunk.copyValueOf(-7 - -39, "") + originalDuration + "" + expectedDuration + "" + sumDuration + "" + track.getTrackType());
    
            }
            
            // Total entries: new ones, loaded ones, and the split entry if one was added.
            int itemCount = sttsAtom.getItemCount() + sttsAtom.getAppendCount() + additionalBlocks;
            if (itemCount > 0)
            {
                out.write(BufferUtils.intToByteArray(itemCount)); // entry_count
                
                int blockCount = sttsAtom.getBlockCount();
                int appendBlockCount = sttsAtom.getAppendBlockCount();

                for (int i = 0; i < blockCount; i++)
                {
                    byte[] buff = sttsAtom.getBlock(i);
                    if (buff != null)
                    {
                        // Substitutes the adjusted block for the last loaded block. This relies on
                        // loaded blocks occupying indices 0 to appendBlockCount - 1.
                        if (newAppendBlock != null && i == appendBlockCount-1)
                        {
                            out.write(newAppendBlock);
                        }
                        else
                        {
                            out.write(buff);
                        }
                    }
                }
            }
            else
            {
                // An empty table still carries a zero entry_count, so the atom is 16 bytes.
                out.write(BufferUtils.intToByteArray(0)); // zero items
            }

            stopAtom(out, ctx, Base64.insert("", 3 * 19), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", -50 - 30) + ctx.getOutPath() + FileChunk.copyValueOf(66 - 51, "") + e.toString());
        }
    }

    /**
     * Writes the sample-to-chunk table: entry_count covers new and loaded entries, followed by
     * every STSC block in order.
     */
    public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            QTWriterContextTrackSTSC stscAtom = track.getSTSC();
            int entryCount = stscAtom.getItemCount() + stscAtom.getAppendCount();

            out.write(BufferUtils.intToByteArray(entryCount)); // entry_count

            // With zero entries no blocks are written, which leaves a 16-byte atom.
            if (entryCount > 0)
            {
                int blockCount = stscAtom.getBlockCount();
                
                for (int i = 0; i < blockCount; i++)
                {
                    byte[] buff = stscAtom.getBlock(i);
                    if (buff != null)
                        out.write(buff);
                }
            }

            stopAtom(out, ctx, Base64.insert("", 11 + 67), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 770 / 145) + ctx.getOutPath() + FileChunk.copyValueOf(7 * 59, "") + e.toString());
        }
    }

    /**
     * Writes the sample size table in one of two forms. If the loaded table had a single uniform
     * size that no longer holds for the combined track, the old samples are expanded into explicit
     * entries ahead of the new blocks. Otherwise every block is written as stored.
     */
    public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            QTWriterContextTrackSTSZ stszAtom = track.getSTSZ();
            // loadForAppendParseSTBL sets this when the old table had a nonzero uniform size that
            // differs from the new samples or cannot cover them.
            if (stszAtom.isAppendNeedToExpand())
            {
                QTWriterContextTrackSTTS sttsAtom = track.getSTTS();
                
                long sampleSize = 0;
                // The old file contributes appendSampleCount samples, and each of them becomes an
                // explicit entry.
                int sampleCount = (int)(stszAtom.getItemCount() + track.getAppendSampleCount());
                
                // A sample_size of 0 means every sample's size is listed in the table that
                // follows.
                out.write(BufferUtils.intToByteArray((int)sampleSize)); // sample_size
                out.write(BufferUtils.intToByteArray(sampleCount)); // sample_count
                
                sampleSize = stszAtom.getAppendSampleSize();
                // One 16 KiB buffer holds 4096 copies of the old uniform size and is written as
                // many times as needed.
                byte[] buff = new byte[4096 * 4];
                for (int j = 0; j < 4096; j++)
                {
                    BufferUtils.longToByteArray(sampleSize, buff, (j << 2), 4);
                }
                
                long n = track.getAppendSampleCount();
                long i = 0;
                // Example: 10,000 old samples are written as 4096, 4096 and 1808 entries. With
                // zero old samples the single pass writes nothing.
                do 
                {
                    long chunkSize = n;
                    if (chunkSize > 4096)
                        chunkSize = 4096;
                    
                    out.write(buff, 0, (int)(chunkSize * 4));
                    
                    i += chunkSize;
                    n -= chunkSize;
                    
                } while(n > 0);
                
                
                // Only new-sample blocks exist here, because the loader registers no STSZ blocks
                // when the old table had a uniform size.
                int blockCount = stszAtom.getBlockCount();
                for (int j = 0; j < blockCount; j++)
                {
                    buff = stszAtom.getBlock(j);
                    if (buff != null)
                        out.write(buff);
                }
            }
            else
            {
                boolean fixedSampleSize = false; // fixedSampleSize is only being set to false ATM
                long sampleSize = 0;
                int sampleCount = stszAtom.getItemCount() + stszAtom.getAppendCount();
                
                if (fixedSampleSize)
                {
                    sampleSize = stszAtom.getFixedSize();
                    sampleCount = 0;
                }
                
                out.write(BufferUtils.intToByteArray((int)sampleSize)); // sample_size
                out.write(BufferUtils.intToByteArray(sampleCount)); // sample_count
                
                // The count covers new and loaded entries; when it is zero, no table bytes follow.
                if (sampleCount > 0)
                {
                    int blockCount = stszAtom.getBlockCount();
                    
                    for (int i = 0; i < blockCount; i++)
                    {
                            byte[] buff = stszAtom.getBlock(i);
                            if (buff != null)
                                out.write(buff);
                    }
                }
                
            }

            stopAtom(out, ctx, FileChunk.copyValueOf(1125 / 199, ""), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(-43 - 46, "") + ctx.getOutPath() + Base64.insert("", 80 + 96) + e.toString());
        }
    }

    /**
     * Writes the chunk offset table. Blocks loaded from an old table with 4-byte entries are
     * widened to 8-byte entries as they are written; all other blocks are written as stored.
     */
    public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            boolean stcoIs64 = true;
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            QTWriterContextTrackSTCO stcoAtom = track.getSTCO();

            // True only when appending from a file whose offset table used 4-byte entries.
            boolean appendStcoIs32 = ctx.isAppend() && !stcoAtom.isAppend64Bit();
            
            int entryCount = stcoAtom.getItemCount() + stcoAtom.getAppendCount();
            out.write(BufferUtils.intToByteArray(entryCount)); // entry_count

            if (entryCount > 0)
            {
                int blockCount = stcoAtom.getBlockCount();
                
                for (int i = 0; i < blockCount; i++)
                {
                    byte[] buff = stcoAtom.getBlock(i);
                    if (buff != null)
                    {
                        // Widening applies only to the loaded blocks, which sit at indices below
                        // getAppendBlockCount().
                        if (appendStcoIs32 && i < stcoAtom.getAppendBlockCount())
                        {
                            // expand 32-bit stco block into 64-bit co64 block
                            
                            int itemCount = buff.length/4;
                            // Each 4-byte offset becomes an 8-byte value, so a full block of 4096
                            // entries grows from 16384 to 32768 bytes.
                            byte[] cobuff = new byte[itemCount * 8];
                            for (int j = 0; j < itemCount; j++)
                            {
                                // j << 2 and j << 3 are the byte positions of entry j in the
                                // 4-byte and 8-byte layouts.
                                long value = BufferUtils.byteArrayToLong(buff, (j << 2), 4);
                                BufferUtils.longToByteArray(value, cobuff, (j << 3), 8);
                            }
                            out.write(cobuff);
                        }
                        else
                        {
                            out.write(buff);                            
                        }
                    }
                }
            }

            stopAtom(out, ctx, stcoIs64 ? Base64.insert("", -32 - 53) : FileChunk.copyValueOf(15 * 45, ""), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 23 + 20) + ctx.getOutPath() + FileChunk.copyValueOf(86 + 125, "") + e.toString());
        }
    }

    /**
     * Writes the sync sample table from the STSS blocks; writeMOOVAtom calls this only when
     * track.isVideo() is true.
     */
    public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            long offset = startAtom(out, ctx);

            out.write(0); // version
            out.write(BufferUtils.intToByteArray(0, 3)); // flags

            QTWriterContextTrackSTSS stssAtom = track.getSTSS();
            int entryCount = stssAtom.getItemCount() + stssAtom.getAppendCount();

            out.write(BufferUtils.intToByteArray(entryCount)); // entry_count

            if (entryCount > 0)
            {
                int blockCount = stssAtom.getBlockCount();
                
                for (int i = 0; i < blockCount; i++)
                {
                    byte[] buff = stssAtom.getBlock(i);
                    if (buff != null)
                        out.write(buff);
                }
            }

            stopAtom(out, ctx, FileChunk.copyValueOf(24 - 10, ""), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(-28 - -11, "") + ctx.getOutPath() + Base64.insert("", 29 * 49) + e.toString());
        }
    }

    /**
     * Writes the composition offset table. When no entries were loaded and all new offsets are
     * zero, it writes nothing at all.
     */
    public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack track)
    {
        try
        {
            QTWriterContextTrackCTTS cttsAtom = track.getCTTS();
            // Returning before startAtom leaves neither an atom nor a placeholder in the file.
            if (cttsAtom.getAppendCount() == 0 && cttsAtom.isAllZero())
                return;
            
            long offset = startAtom(out, ctx);

            int entryCount = cttsAtom.getItemCount() + cttsAtom.getAppendCount();
            QTWriterContextTrackSTTS sttsAtom = track.getSTTS();
            
            // When appending to a file whose track had samples but no loaded CTTS entries, those
            // old samples need one entry of their own, with offset 0, ahead of the new entries.
            boolean addFirstEntry = (ctx.isAppend() && cttsAtom.getAppendCount() == 0 && track.getAppendSampleCount() > 0);
            if (addFirstEntry)
            {
                entryCount += 1;
            }
            
            // One 8-byte write covers two 4-byte fields: the zero version/flags word from the high
            // half and entry_count from the low half.
            out.write(BufferUtils.longToByteArray(entryCount)); // 32-bit version and flags always zero
            
            if (entryCount > 0)
            {
                
                if (addFirstEntry)
                {
                    // The entry's count is the old sample count; its offset half stays zero from
                    // array initialisation.
                    byte[] buff = new byte[8];
                    BufferUtils.longToByteArray(track.getAppendSampleCount(), buff, 0, 4);
                    
                    out.write(buff);
                }
                
                int blockCount = cttsAtom.getBlockCount();
                
                for (int i = 0; i < blockCount; i++)
                {
                    byte[] buff = cttsAtom.getBlock(i);
                    if (buff != null)
                        out.write(buff);
                }
            }
            
            stopAtom(out, ctx, FileChunk.copyValueOf(-48 - 51, ""), offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(45 * 29, "") + ctx.getOutPath() + Base64.insert("", 52 - 63) + e.toString());
        }
    }

    
    
    /**
     * Walks the children of a sample table atom in an existing file, reading or registering tables
     * into the track according to loadType. dataSize is the sample table's payload size, and the
     * loop stops once consumed bytes reach it or no further header can be read. Each branch saves
     * the pointer after the child's header and seeks back to it, so the skip at the bottom lands
     * on the next child. Returns false only when an exception is caught.
     */
    public static boolean loadForAppendParseSTBL(int loadType, RandomAccessFile in, long dataSize, QTWriterContextTrack track)
    {
        boolean success = true;
        try
        {
            // Bytes of this sample table consumed so far, headers plus payloads.
            long offset = 0;
            
            // iterate through stbl atoms
            while(true)
            {
                QTAtom atom = QTUtils.readAtomHeader(in);
                if(atom == null)
                    break;
    
                // keep track of bytes read
                offset += atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(374 / 54, "") + track.getContext().getOutPath() + FileChunk.copyValueOf(27 * 21, "") + atom.toString());
                
                // This branch fills track.getSTTS(), and runs in the open pass only.
                if (atom.getType().equals(FileChunk.copyValueOf(-49 - -15, "")))
                {
                    if (loadType == PARSETEMP_OPEN)
                    {
                        long pos = in.getFilePointer();
    
                        in.seek(pos + 4); // skip version & flags
                        
                        byte b[] = new byte[4];
                        
                        in.readFully(b); // 32-bit number of entries
                        
                        long numItems = BufferUtils.byteArrayToLong(b, 0, 4);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(41 - 34, "") + track.getContext().getOutPath() + FileChunk.copyValueOf(24 - 19, "") + numItems);
                        
                        QTWriterContextTrackSTTS sttsAtom = track.getSTTS();
                        
                        // read in each entry
                        int blockPos = 0;
                        // Each entry is 8 bytes. The table is registered in blocks of up to 4096
                        // entries (32768 bytes), and each block's sample counts are summed.
                        // Example: 10,000 entries make blocks of 4096, 4096 and 1808, so
                        // appendBlockCount becomes 3.
                        long itemsRead = 0;
                        long n = numItems;
                        long itemSize = 8;
                        long appendSampleCount = 0;
                        long dataStart = in.getFilePointer();

                        b = new byte[4096 * (int)itemSize];
                        
                        // A table with zero entries still runs the loop once, registering an empty
                        // block and leaving the block count at 1.
                        do 
                        {
                            long chunkSize = n;
                            if (chunkSize > 4096)
                                chunkSize = 4096;
                            
                            // Registers the block by its file position and byte length. Blocks
                            // from the old file take indices 0 upward, which writeAtomSTTS relies
                            // on.
                            sttsAtom.insertBlock(blockPos, Base64.insert("", 397 / 58), dataStart + (itemsRead * itemSize), (int)(chunkSize*itemSize));
                            
                            in.readFully(b, 0, (int)(chunkSize*itemSize));
                            
                            for (int j = 0; j < chunkSize; j++)
                            {
                                // Sums the sample-count half of each entry, giving the number of
                                // samples in the old track.
                                long sampleCount = BufferUtils.byteArrayToLong(b, (j * (int)itemSize), 4);
                                appendSampleCount += sampleCount;
                            }
                            
                            itemsRead += chunkSize;
                            n -= chunkSize;
                            blockPos++;
                                        
                        } while(n > 0);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(50 - 49, "") + track.getContext().getOutPath() + FileChunk.copyValueOf(33 * 27, "") + appendSampleCount);
                        
                        // appendSampleCount feeds writeAtomSTTS, writeAtomSTSZ, writeAtomCTTS and
                        // the chunk count computed in loadForAppendParseMOOV.
                        track.setAppendSampleCount(appendSampleCount);
                        sttsAtom.setAppendCount((int)itemsRead);
                        sttsAtom.setAppendBlockCount(blockPos);
                        
                        in.seek(pos);
                    }
                }
                else if (atom.getType().equals(Base64.insert("", -40 - -8)))
                {
                    // This branch fills track.getSTSS() in the close pass only. Its 4-byte entries
                    // are registered by position without being read.
                    if (loadType == PARSETEMP_CLOSE)
                    {
                        long pos = in.getFilePointer();
    
                        in.seek(pos + 4); // skip version & flags
                        
                        byte b[] = new byte[4];
                        
                        in.readFully(b); // 32-bit number of entries
                        
                        long numItems = BufferUtils.byteArrayToLong(b, 0, 4);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 305 / 48) + track.getContext().getOutPath() + Base64.insert("", 87 - 17) + numItems);
                        
                        QTWriterContextTrackSTSS stssAtom = track.getSTSS();
                        
                        // read in each entry
                        int blockPos = 0;
                        long itemsRead = 0;
                        long n = numItems;
                        long itemSize = 4;
                        long dataStart = in.getFilePointer();

                        do 
                        {
                            long chunkSize = n;
                            if (chunkSize > 4096)
                                chunkSize = 4096;
                            
                            stssAtom.insertBlock(blockPos, Base64.insert("", 8 + 61), dataStart + (itemsRead * itemSize), (int)(chunkSize*itemSize));
                            
                            itemsRead += chunkSize;
                            n -= chunkSize;
                            blockPos++;
                                        
                        } while(n > 0);
                        
                        stssAtom.setAppendCount((int)itemsRead);
                        stssAtom.setAppendBlockCount(blockPos);
                        
                        in.seek(pos);
                    }
                }
                else if (atom.getType().equals(FileChunk.copyValueOf(344 / 50, "")))
                {
                    // Sample description branch, open pass: copies each entry into a new codec
                    // config and takes the sample type from the first entry's type.
                    if (loadType == PARSETEMP_OPEN)
                    {
                        long pos = in.getFilePointer();
                        // Bytes into the description payload; the first 8 are version, flags and
                        // entry count.
                        int itemOffset = 0;
                        
                        in.seek(pos + 4); // skip version & flags
                        itemOffset += 4;
                        
                        byte[] b = new byte[4];

                        in.readFully(b);
                        itemOffset += 4;
                        
                        // byteArrayToInt reads the 4-byte count; a negative count skips the loop.
                        int itemCount = BufferUtils.byteArrayToInt(b);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 45 * 39) + track.getContext().getOutPath() + Base64.insert("", 547 / 93) + itemCount);
                                
                        for (int i = 0; i < itemCount; i++)
                        {
                            QTAtom itemAtom = QTUtils.readAtomHeader(in);
                            if(itemAtom == null)
                                break;

                            int headerEnd = (int)(itemOffset + itemAtom.getHeaderSize());
                            
                            // Only the first entry's type decides the track's sample type, mapped
                            // to 0 through 4 as writeAtomSTSD uses them. An unknown type logs a
                            // warning and leaves the sample type unchanged.
                            if (i == 0) // only get first codec's type for sample type
                            {
                                String sampleTypeStr = itemAtom.getType();

                                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 657 / 99) + track.getContext().getOutPath() + Base64.insert("", 42 + 25) + sampleTypeStr);
                                
                                if (sampleTypeStr.equals(Base64.insert("", 508 / 101)))
                                {
                                    track.setSampleType(0);
                                }
                                else if (sampleTypeStr.equals(Base64.insert("", 32 - -49)))
                                {
                                    track.setSampleType(1);
                                }
                                else if (sampleTypeStr.equals(FileChunk.copyValueOf(13 * 43, "")))
                                {
                                    track.setSampleType(2);
                                }
                                else if (sampleTypeStr.equals(FileChunk.copyValueOf(465 / 67, "")))
                                {
                                    track.setSampleType(3);
                                }
                                else if (sampleTypeStr.equals(FileChunk.copyValueOf(88 - 46, "")))
                                {
                                    track.setSampleType(4);
                                }
                                else
                                {
                                    WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 597 / 195) + track.getContext().getOutPath() + Base64.insert("", 11 * 61) + sampleTypeStr);                                    
                                }
                            }
                            
                            // Data size of this entry, not counting its header.
                            int size = (int)itemAtom.getDataSize();
                            
                            // guard against an item size larger than the whole stsd atom
                            if (size > atom.getDataSize())
                                break;
                            
                            // The entry is rebuilt with an 8-byte header (size + 8, then type)
                            // followed by its payload, so an entry that had a longer header is
                            // re-encoded in the short form. Example: 86 bytes of data become a
                            // 94-byte array.
                            byte[] buff = new byte[size + 8];

                            BufferUtils.longToByteArray(size + 8, buff, 0, 4);
                            System.arraycopy(itemAtom.getType().getBytes(), 0, buff, 4, 4);
                            in.readFully(buff, 8, size);

                            itemOffset = headerEnd + buff.length;
                            
                            QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
                            codecConfig.setBytes(buff);
                            track.addCodecConfig(codecConfig);

                            // Stops once the running offset reaches the description's payload
                            // size, even if the entry count promised more entries.
                            if (itemOffset >= atom.getDataSize())
                                break;
                        }
    
                        in.seek(pos);
                    }
                }
                else if (atom.getType().equals(Base64.insert("", -29 + 58))
                        || atom.getType().equals(Base64.insert("", 496 / 127)))
                {
                    // Chunk offset branch: is64Bit distinguishes 8-byte from 4-byte entries by
                    // atom type and is stored so writeAtomSTCO can decide whether to widen.
                    boolean is64Bit = atom.getType().equals(Base64.insert("", 57 - 37));
                    if (loadType == PARSETEMP_CLOSE)
                    {
                        long pos = in.getFilePointer();
    
                        in.seek(pos + 4); // skip version & flags
                        
                        byte b[] = new byte[4];
                        
                        in.readFully(b); // 32-bit number of entries
                        
                        long numItems = BufferUtils.byteArrayToLong(b, 0, 4);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 61 + 15) + track.getContext().getOutPath() + Base64.insert("", 3 * 27) + numItems);
                        
                        QTWriterContextTrackSTCO stcoAtom = track.getSTCO();
                        
                        int blockPos = 0;
                        long itemsRead = 0;
                        long n = numItems;
                        long itemSize = is64Bit ? 8 : 4;
                        long dataStart = in.getFilePointer();

                        do 
                        {
                            long chunkSize = n;
                            if (chunkSize > 4096)
                                chunkSize = 4096;
                            
                            stcoAtom.insertBlock(blockPos, Base64.insert("", 29 + 82), dataStart + (itemsRead * itemSize), (int)(chunkSize*itemSize));
                            
                            itemsRead += chunkSize;
                            n -= chunkSize;
                            blockPos++;
                                        
                        } while(n > 0);
                        
                        stcoAtom.setAppendCount((int)itemsRead);
                        stcoAtom.setAppendBlockCount(blockPos);
                        stcoAtom.setAppend64Bit(is64Bit);
                        
                        in.seek(pos);
                    }
                }
                else if (atom.getType().equals(Base64.insert("", 5 * 37)))
                {
                    // This branch fills track.getCTTS() in the close pass; its 8-byte entries are
                    // registered without being read.
                    if (loadType == PARSETEMP_CLOSE)
                    {
                        long pos = in.getFilePointer();
    
                        in.seek(pos + 4); // skip version & flags
                        
                        byte b[] = new byte[4];
                        
                        in.readFully(b); // 32-bit number of entries
                        
                        long numItems = BufferUtils.byteArrayToLong(b, 0, 4);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(11 * 21, "") + track.getContext().getOutPath() + Base64.insert("", 881 / 147) + numItems);
                        
                        QTWriterContextTrackCTTS cttsAtom = track.getCTTS();
                        
                        int blockPos = 0;
                        long itemsRead = 0;
                        long n = numItems;
                        long itemSize = 8;
                        long dataStart = in.getFilePointer();

                        do 
                        {
                            long chunkSize = n;
                            if (chunkSize > 4096)
                                chunkSize = 4096;
                            
                            cttsAtom.insertBlock(blockPos, Base64.insert("", 63 * 51), dataStart + (itemsRead * itemSize), (int)(chunkSize*itemSize));
                            
                            itemsRead += chunkSize;
                            n -= chunkSize;
                            blockPos++;
                                        
                        } while(n > 0);
                        
                        cttsAtom.setAppendCount((int)itemsRead);
                        cttsAtom.setAppendBlockCount(blockPos);
                        
                        in.seek(pos);
                    }
                }
                else if (atom.getType().equals(FileChunk.copyValueOf(-8 - -34, "")))
                {
                    // This branch fills track.getSTSC() in the open pass. Its 12-byte entries
                    // (first chunk, samples per chunk, description index) are read to count the
                    // samples they cover.
                    if (loadType == PARSETEMP_OPEN)
                    {
                        long pos = in.getFilePointer();
    
                        in.seek(pos + 4); // skip version & flags
                        
                        byte b[] = new byte[4];
                        
                        in.readFully(b); // 32-bit number of entries
                        
                        long numItems = BufferUtils.byteArrayToLong(b, 0, 4);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(5 - 16, "") + track.getContext().getOutPath() + Base64.insert("", 47 * 3) + numItems);
                        
                        QTWriterContextTrackSTSC stscAtom = track.getSTSC();
                        
                        int blockPos = 0;
                        long itemsRead = 0;
                        long n = numItems;
                        long itemSize = 12;

                        long dataStart = in.getFilePointer();

                        b = new byte[4096 * (int)itemSize];
                        
                        // -1 marks that no entry has been seen yet; for an empty table these -1
                        // values are what gets stored.
                        long appendSamplesAccountedFor = 0;
                        long lastSamplesPerChunk = -1;
                        long lastFirstChunk = -1;
                        do 
                        {
                            long chunkSize = n;
                            if (chunkSize > 4096)
                                chunkSize = 4096;
                            
                            stscAtom.insertBlock(blockPos, FileChunk.copyValueOf(1666 / 243, ""), dataStart + (itemsRead * itemSize), (int)(chunkSize*itemSize));
                            
                            in.readFully(b, 0, (int)(chunkSize*itemSize));
                            
                            for (int j = 0; j < chunkSize; j++)
                            {
                                long firstChunk = BufferUtils.byteArrayToLong(b, (j * (int)itemSize), 4);
                                long samplesPerChunk = BufferUtils.byteArrayToLong(b, (j * (int)itemSize) + 4, 4);
                                
                                if (lastFirstChunk != -1)
                                {
                                    // Each entry closes the previous run: the chunks from the
                                    // previous first chunk up to this one all held the previous
                                    // samples-per-chunk. The last run stays open because its end
                                    // is unknown here. Example: entries (1,10), (5,8), (9,12)
                                    // account for 4*10 + 4*8 = 72 samples and leave last first
                                    // chunk 9 with 12 samples per chunk.
                                    appendSamplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
                                }
                                lastFirstChunk = firstChunk;
                                lastSamplesPerChunk = samplesPerChunk;
                            }
                        
                            itemsRead += chunkSize;
                            n -= chunkSize;
                            blockPos++;
                                        
                        } while(n > 0);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 21 * 45) + track.getContext().getOutPath() + FileChunk.copyValueOf(56 - -49, "") + appendSamplesAccountedFor);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 43 * 63) + track.getContext().getOutPath() + Base64.insert("", 4 - 8) + lastSamplesPerChunk);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(53 - 23, "") + track.getContext().getOutPath() + FileChunk.copyValueOf(39 * 3, "") + lastFirstChunk);

                        // loadForAppendParseMOOV combines these three values with the STTS sample
                        // total to work out how many chunks the old track has.
                        stscAtom.setAppendCount((int)itemsRead);
                        stscAtom.setAppendBlockCount(blockPos);
                        stscAtom.setAppendSamplesAccountedFor(appendSamplesAccountedFor);
                        stscAtom.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
                        stscAtom.setAppendLastFirstChunk(lastFirstChunk);
                        
                        in.seek(pos);
                    }
                }
                else if (atom.getType().equals(FileChunk.copyValueOf(5 * 39, "")))
                {
                    // Sample size branch, close pass only.
                    if (loadType == PARSETEMP_CLOSE)
                    {
                        long pos = in.getFilePointer();
    
                        in.seek(pos + 4); // skip version & flags
                        
                        byte b[] = new byte[4];
                        
                        in.readFully(b); // sample_size
                        
                        long sampleSize = BufferUtils.byteArrayToLong(b, 0, 4);
                        
                        long numItems = 0;
                        
                        // The entry count is read only when no uniform size is given; with a
                        // uniform size, numItems stays 0.
                        if (sampleSize == 0) // no sample size
                        {
                            in.readFully(b); // 32-bit number of entries
                            numItems = BufferUtils.byteArrayToLong(b, 0, 4);
                        }
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 63 - 2) + track.getContext().getOutPath() + Base64.insert("", 3 + 15) + numItems + "" + sampleSize);                        

                        QTWriterContextTrackSTSZ stszAtom = track.getSTSZ();
                        
                        // A uniform old size is kept only if the new samples all share exactly
                        // that size; otherwise writeAtomSTSZ must expand the old samples. Example:
                        // an old uniform size of 1024 with a new fixed size of 1024 needs nothing,
                        // while a new fixed size of 2048, or varied new sizes, sets the expand
                        // flag.
                        if (sampleSize != 0) // stsz without table - all samples the same size
                        {
                            if (stszAtom.isAllSameSize())
                            {
                                if (stszAtom.getFixedSize() != sampleSize)
                                {
                                    stszAtom.setAppendNeedToExpand(true);
                                    stszAtom.setIsAllSameSize(false);
                                }
                            }
                            else
                            {
                                stszAtom.setAppendNeedToExpand(true);
                            }
                        }
                        else
                        {
                            
                            // An explicit old table means the combined track can no longer be
                            // uniform. Its 4-byte entries are registered in blocks of 4096
                            // entries.
                            stszAtom.setIsAllSameSize(false);
                            
                            int blockPos = 0;
                            long itemsRead = 0;
                            long n = numItems;
                            long itemSize = 4;
                            
                            do 
                            {
                                long chunkSize = n;
                                if (chunkSize > 4096)
                                    chunkSize = 4096;
                                
                                // The pointer does not move inside this loop, so
                                // in.getFilePointer() is the table start for every block.
                                stszAtom.insertBlock(blockPos, Base64.insert("", 40 - -56), in.getFilePointer() + (itemsRead * itemSize), (int)(chunkSize*itemSize));
                                
                                itemsRead += chunkSize;
                                n -= chunkSize;
                                blockPos++;
                                            
                            } while(n > 0);
                            
                            stszAtom.setAppendCount((int)itemsRead);
                            stszAtom.setAppendBlockCount(blockPos);
                        }    
                        
                        in.seek(pos);
                    }                    
                }
    
                // skip to end of atom
                QTUtils.skipBytesLong(in, atom.getDataSize());
                // The payload size is added after the skip, so offset tracks how far into the
                // sample table the reader has moved.
                offset += atom.getDataSize();
                
                if(offset >= dataSize)
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(471 / 68, "") + track.getContext().getOutPath() + Base64.insert("", -12 + 118) + e.toString());
            success = false;
        }
        
        return success;
    }
    
    /**
     * Walks the children of a media information atom and passes the sample table child to
     * loadForAppendParseSTBL, skipping every other child. The pointer is restored after that call
     * so the skip below is measured from the child's payload start.
     */
    public static boolean loadForAppendParseMINF(int loadType, RandomAccessFile in, long dataSize, QTWriterContextTrack track)
    {
        boolean success = true;
        try
        {
            long offset = 0;
            
            // iterate through minf atoms
            while(true)
            {
                QTAtom atom = QTUtils.readAtomHeader(in);
                if(atom == null)
                    break;
    
                // keep track of bytes read
                offset += atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 331 / 74) + track.getContext().getOutPath() + Base64.insert("", 1250 / 202) + atom.toString());
                
                if(atom.getType().equals(FileChunk.copyValueOf(115 - 79, "")))
                {
                    long pos = in.getFilePointer();
                    loadForAppendParseSTBL(loadType, in, atom.getDataSize(), track);
                    in.seek(pos);
                }
    
                // skip to end of atom
                QTUtils.skipBytesLong(in, atom.getDataSize());
                offset += atom.getDataSize();
                
                if(offset >= dataSize)
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(39 * 43, "") + track.getContext().getOutPath() + FileChunk.copyValueOf(96 - 92, "") + e.toString());
            success = false;
        }
        return success;
    }
    
    /**
     * Walks the children of a media atom. In the open pass it reads the media header's timescale
     * and duration and the handler subtype into the track; the media information child is parsed
     * in both passes.
     */
    public static boolean loadForAppendParseMDIA(int loadType, RandomAccessFile in, long dataSize, QTWriterContextTrack track)
    {
        boolean success = true;
        try
        {
            long offset = 0;
            
            // iterate through mdia atoms
            while(true)
            {
                QTAtom atom = QTUtils.readAtomHeader(in);
                if(atom == null)
                    break;
    
                // keep track of bytes read
                offset += atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 37 * 3) + track.getContext().getOutPath() + FileChunk.copyValueOf(867 / 239, "") + atom.toString());
                
                if(atom.getType().equals(Base64.insert("", 98 + 112)))
                {
                    if (loadType == PARSETEMP_OPEN)
                    {
                        long pos = in.getFilePointer();     
                        
                        byte b[] = new byte[8];
                        
                        long timeScale = 0;
                        long duration = 0;
                        
                        // The version byte decides the field widths: version 0 has 4-byte times
                        // and duration, version 1 has 8-byte ones.
                        int version = in.read() & 0xff;
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", -16 - 40) + track.getContext().getOutPath() + FileChunk.copyValueOf(930 / 253, "") + version);                        
                        if (version == 0)
                        {
                            // Skips version/flags (4 bytes) and two 4-byte times (8 bytes) to
                            // reach the timescale.
                            in.seek(pos + 4 + 8);

                            // timeScale
                            in.readFully(b, 0, 4);
                            timeScale = BufferUtils.byteArrayToLong(b, 0, 4);
    
                            // duration
                            in.readFully(b, 0, 4);
                            duration = BufferUtils.byteArrayToLong(b, 0, 4);
                        }
                        else
                        {
                            // Version 1 has two 8-byte times, so the timescale sits 20 bytes in
                            // and the duration that follows is 8 bytes.
                            in.seek(pos + 4 + 8 + 8);

                            // timeScale
                            in.readFully(b, 0, 4);
                            timeScale = BufferUtils.byteArrayToLong(b, 0, 4);
    
                            // duration
                            in.readFully(b, 0, 8);
                            duration = BufferUtils.byteArrayToLong(b, 0, 8);
                        }
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 55 + 46) + track.getContext().getOutPath() + FileChunk.copyValueOf(63 * 21, "") + timeScale);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 48 - 20) + track.getContext().getOutPath() + Base64.insert("", 25 * 31) + duration);
                        
                        track.setTimescale(timeScale);
                        // writeAtomSTTS compares this old media duration against the movie
                        // duration when the file is closed.
                        track.setAppendDuration(duration);
                                                
                        in.seek(pos);
                    }
                }
                else if(atom.getType().equals(Base64.insert("", 57 * 11)))
                {
                    if (loadType == PARSETEMP_OPEN)
                    {
                        long pos = in.getFilePointer();
                        
                        in.seek(pos + 8); // skip version, flags, and type
                        
                        byte b[] = new byte[4];
                        
                        // subtype
                        in.readFully(b); 
                        String subType = BufferUtils.byteArrayToString(b);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", -18 - -41) + track.getContext().getOutPath() + Base64.insert("", 27 - 35) + subType);    
                        
                        // Maps the handler subtype to track types 1, 0 and 2, the same values that
                        // writeAtomMDIAHDLR turns back into subtypes. Any other subtype leaves the
                        // track type as it was and only logs a warning.
                        if (subType.equals(Base64.insert("", 108 + 32)))
                        {
                            track.setTrackType(1);
                        }
                        else if (subType.equals(FileChunk.copyValueOf(21 + 101, "")))
                        {
                            track.setTrackType(0);
                        }
                        else if (subType.equals(Base64.insert("", 309 / 67)))
                        {
                            track.setTrackType(2);
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(1011 / 217, "") + track.getContext().getOutPath() + Base64.insert("", 9 * 45) + subType);
                        }
                        
                        in.seek(pos);
                    }
                }
                else if(atom.getType().equals(Base64.insert("", 596 / 141)))
                {
                    long pos = in.getFilePointer();
                    loadForAppendParseMINF(loadType, in, atom.getDataSize(), track);
                    in.seek(pos);
                }
    
                // skip to end of atom
                QTUtils.skipBytesLong(in, atom.getDataSize());
                offset += atom.getDataSize();
                
                if(offset >= dataSize)
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 3 * 41) + track.getContext().getOutPath() + FileChunk.copyValueOf(27 - -23, "") + e.toString());
            success = false;
        }
        return success;
    }

    /**
     * Walks the children of a track atom. In the open pass it reads the track header's width and
     * height; the media child is parsed in both passes.
     */
    public static boolean loadForAppendParseTRAK(int loadType, RandomAccessFile in, long dataSize, QTWriterContextTrack track)
    {
        boolean success = true;
        try
        {
            long offset = 0;
            
            // iterate through trak atoms
            while(true)
            {
                QTAtom atom = QTUtils.readAtomHeader(in);
                if(atom == null)
                    break;
    
                // keep track of bytes read
                offset += atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 124 + 33) + track.getContext().getOutPath() + Base64.insert("", 17 * 41) + atom.toString());
                    
                if (atom.getType().equals(FileChunk.copyValueOf(78 + 44, "")))
                {
                    if (loadType == PARSETEMP_OPEN)
                    {
                    	long pos = in.getFilePointer();
    
                        byte b[] = new byte[4];
                        
                    int version = in.read() & 0xff;
                    if (version == 0)
                    {
                            // Version 0 header: 4 bytes of version/flags, 8 of times, 4 of ID, 8
                            // of reserved and duration, 8 of reserved, 8 of
                            // layer/group/volume/reserved and 36 of matrix, so the width lies 76
                            // bytes in.
                            in.seek(pos + 4 + 8 + 8 + 4 + 8 + 8 + 36); // skip to width
                    }
                    else
                    {
                            // In version 1 the times and duration are 8 bytes each, which moves
                            // the width to 88 bytes in.
                            in.seek(pos + 4 + 16 + 8 + 8 + 8 + 8 + 36); // skip to width
                        }
                            
                        in.readFully(b);
                        // Width and height are 16.16 fixed point; >> 16 keeps the integer part, so
                        // 0x05000000 becomes 1280.
                        long width = BufferUtils.byteArrayToLong(b, 0, 4) >> 16;
                        
                        in.readFully(b);
                        long height = BufferUtils.byteArrayToLong(b, 0, 4) >> 16;

                        // Zero sizes, which writeAtomTKHD writes for tracks other than type 0,
                        // leave the track's width and height as they were.
                        if (width > 0 && height > 0)
                        {
                            track.setWidth((int)width);
                            track.setHeight((int)height);
                        }
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 179 / 38) + track.getContext().getOutPath() + FileChunk.copyValueOf(716 / 127, "") + width);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(63 + 93, "") + track.getContext().getOutPath() + FileChunk.copyValueOf(148 / 42, "") + height);
                        
                        in.seek(pos);
                    }
                }
                else if (atom.getType().equals(Base64.insert("", 912 / 161)))
                {
                    long pos = in.getFilePointer();
                    loadForAppendParseMDIA(loadType, in, atom.getDataSize(), track);
                    in.seek(pos);
                }
               
                // skip to end of atom
                QTUtils.skipBytesLong(in, atom.getDataSize());
                offset += atom.getDataSize();
                
                if(offset >= dataSize)
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 21 * 19) + track.getContext().getOutPath() + Base64.insert("", -66 - -32) + e.toString());
            success = false;
        }
        return success;
    }
    
    /**
     * Walks the children of a movie atom. In the open pass it sets the context timescale and old
     * duration from the movie header, and builds one QTWriterContextTrack per track atom. In any
     * other pass it only skips the children.
     */
    public static boolean loadForAppendParseMOOV(int loadType, RandomAccessFile in, long dataSize, QTWriterContext ctx)
    {
        boolean success = true;
        try
        {
            long offset = 0;
            
            // iterate through moov atoms
            while(true)
            {
                // Position of the child's header, saved before reading it so the track's tmp item
                // can point at the whole atom.
                long atomOffset = in.getFilePointer();
                QTAtom atom = QTUtils.readAtomHeader(in);
                if(atom == null)
                    break;
    
                // keep track of bytes read
                offset += atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 5 * 5) + ctx.getOutPath() + Base64.insert("", 53 - -48) + atom.toString());                
                
                if (atom.getType().equals(Base64.insert("", 25 * 59)))
                {
                    if (loadType == PARSETEMP_OPEN)
                    {
                        long pos = in.getFilePointer();     
                        
                        byte b[] = new byte[8];
                        
                        long timeScale = 0;
                        long duration = 0;
                        
                        int version = in.read() & 0xff;
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 110 + 96) + ctx.getOutPath() + Base64.insert("", 45 * 45) + version);                        
                        if (version == 0)
                        {
                            in.seek(pos + 4 + 8);

                            // timeScale
                            in.readFully(b, 0, 4);
                            timeScale = BufferUtils.byteArrayToLong(b, 0, 4);
    
                            // duration
                            in.readFully(b, 0, 4);
                            duration = BufferUtils.byteArrayToLong(b, 0, 4);
                        }
                        else
                        {
                            in.seek(pos + 4 + 8 + 8);

                            // timeScale
                            in.readFully(b, 0, 4);
                            timeScale = BufferUtils.byteArrayToLong(b, 0, 4);
    
                            // duration
                            in.readFully(b, 0, 8);
                            duration = BufferUtils.byteArrayToLong(b, 0, 8);
                        }
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", -39 - 29) + ctx.getOutPath() + Base64.insert("", 1321 / 190) + timeScale);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(25 - 21, "") + ctx.getOutPath() + Base64.insert("", 17 - -58) + duration);
                        
                        ctx.setTimescale(timeScale);
                        ctx.setAppendDuration(duration);
                                                
                        in.seek(pos);
                    }
                }
                else if (atom.getType().equals(FileChunk.copyValueOf(15 * 3, "")))
                {

                    if (loadType == PARSETEMP_OPEN)
                    {
                        QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);
                        
                        // Remembers where the track atom sits in the file being parsed.
                        // flushForAppend later seeks to this offset plus the header size for its
                        // close pass.
                        QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(Base64.insert("", 809 / 157), atomOffset, (int)atom.getSize());
                        trakAtomTmpItem.setHeaderSize((int)atom.getHeaderSize());
                        track.setTrakAtomTmpItem(trakAtomTmpItem);
                        
                        long pos = in.getFilePointer();
                        loadForAppendParseTRAK(loadType, in, atom.getDataSize(), track);
                        in.seek(pos);

                        // Tracks that still report type -1 after parsing are not added to the
                        // context.
                        if (track.getTrackType() != -1)
                        {
                            QTWriterContextTrackSTSC stscAtom = track.getSTSC();
                            
                            long appendSampleCount = track.getAppendSampleCount();

                            // Samples not covered by the closed chunk runs belong to the last,
                            // open run. Example: 96 samples with 72 accounted for and 12 per chunk
                            // leaves 24 samples, which is 2 extra chunks.
                            long samplesUnaccountedFor = appendSampleCount - stscAtom.getAppendSamplesAccountedFor();
                            
                            // A samples-per-chunk of zero throws here and the method returns
                            // false. A leftover that does not divide evenly only logs a warning,
                            // and the integer division drops the remainder.
                            long extraChunks = samplesUnaccountedFor/stscAtom.getAppendLastSamplesPerChunk();
                            
                            if (samplesUnaccountedFor != extraChunks * stscAtom.getAppendLastSamplesPerChunk())
                            {
                                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", -66 - 59) + ctx.getOutPath() + Base64.insert("", -60 - 48) + samplesUnaccountedFor + FileChunk.copyValueOf(15 * 3, "") + extraChunks + Base64.insert("", -50 - -55) + stscAtom.getAppendLastSamplesPerChunk() +
                                           FileChunk.copyValueOf(5 + 39, "") + appendSampleCount + FileChunk.copyValueOf(-18 - 52, "") + stscAtom.getAppendSamplesAccountedFor());
                            }                        
                            
                            // The last run starts at lastFirstChunk and spans extraChunks chunks,
                            // so its last chunk number is lastFirstChunk + extraChunks - 1. With
                            // the example above, 9 + 2 - 1 gives 10 chunks in the old track.
                            long appendChunkCount = stscAtom.getAppendLastFirstChunk() + extraChunks - 1;
                            
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(-52 - -41, "") + ctx.getOutPath() + FileChunk.copyValueOf(413 / 112, "") + appendChunkCount);
                            
                            track.setAppendChunkCount(appendChunkCount);
                            
                            ctx.addTrack(track);
                        }
                    }
                }
    
                // skip to end of atom
                QTUtils.skipBytesLong(in, atom.getDataSize());
                offset += atom.getDataSize();
                
                if(offset >= dataSize)
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", -59 - -64) + ctx.getOutPath() + Base64.insert("", 32 + 9) + e.toString());
            success = false;
        }
        
        return success;
    }

    /**
     * Finishes the media data atom, taking the append path when loadForAppend succeeded and put
     * the context in append mode.
     */
    public static boolean flush(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext ctx)
    {
        if (ctx.isAppend())
            return flushForAppend(out, tmp, ctx);
        return flushForNew(out, tmp, ctx);
    }

    /**
     * Lets the context flush to out first, so anything it writes falls inside the data atom. It
     * then closes that atom by popping the offset writeStartMDAT pushed. Returns true; errors are
     * only logged.
     */
    public static boolean flushForNew(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext ctx)
    {
        ctx.flush(out);
        writeStopMDAT(out, ctx);
        return true;
    }

    /**
     * Updates the size of the existing data atom, then runs the close pass over each copied track
     * atom. tmp must be the file that received the movie atom copy in loadForAppend, because the
     * stored offsets point into it.
     */
    public static boolean flushForAppend(RandomAccessFile out, RandomAccessFile tmp, QTWriterContext ctx)
    {
        // ctx.flush runs before the size update, so anything it writes to out is counted in the
        // new data atom size.
        ctx.flush(out);
        writeAppendMDAT(out, ctx);
        
        // re-read the sample tables of each copied trak atom
        for (QTWriterContextTrack track : ctx.getTracks())
        {
            QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
            if (trakAtomTmpItem != null)
            {
                try
                {
                    // Starts at the track atom's payload and passes the payload size, which is the
                    // total size minus the header.
                    tmp.seek(trakAtomTmpItem.getOffset() + trakAtomTmpItem.getHeaderSize());
                    loadForAppendParseTRAK(PARSETEMP_CLOSE, tmp, trakAtomTmpItem.getSize() - trakAtomTmpItem.getHeaderSize(), track);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", -51 - -32) + ctx.getOutPath() + Base64.insert("", 23 * 11) + e.toString());
                }
            }
        }
        // Returns true even when a track's close pass failed and was only logged.
        return true;
    }
    
    /**
     * Prepares an existing file for appending. It scans the top-level atoms of in, copies the
     * movie atom to the end of out, parses that copy in the open pass, and then truncates in just
     * after its media data atom so new media can follow. Only when every check passes does it set
     * the context to append mode and return true.
     */
    public static boolean loadForAppend(RandomAccessFile in, RandomAccessFile out, QTWriterContext ctx)
    {
        boolean success = false;
        
        QTAtom mdatAtom = null;
        QTAtom moovAtom = null;
        
        try
        {
            long infileLength = in.length();

            // An empty file is reported and rejected before any scanning.
            if (infileLength == 0)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", -5 - 43) + ctx.getOutPath() + Base64.insert("", 49 * 43));
                return success;
            }
            
            in.seek(0);
            
            int atomCount = 0;
            while (true)
            {
                QTAtom atom = QTUtils.readAtomHeader(in);
                if (atom == null)
                    break;
                                	
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 686 / 157) + ctx.getOutPath() + FileChunk.copyValueOf(32 + 71, "") + atom.toString());

                // A later media data atom replaces an earlier one, so the last one found is used;
                // the same holds for the movie atom.
                if (atom.getType().equals(Base64.insert("", 17 * 7)))
                {
                	ctx.setMdatAppendOffset(atom.getOffset());
                	ctx.setMdatAppendAtom(atom);
                	mdatAtom = atom;
                }
                else if (atom.getType().equals(Base64.insert("", 45 * 33)))
                {
                	ctx.setMoovAppendOffset(atom.getOffset());
                	moovAtom = atom;
                }
                
                // A negative data size cannot be skipped, so scanning stops with whatever has been
                // found so far.
                if (atom.getDataSize() < 0)
                {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(1095 / 203, "") + ctx.getOutPath() + FileChunk.copyValueOf(723 / 208, "") + atom.getDataSize());
                    break;
                }
                
                atomCount++;
                // Caps the scan at 100 top-level atoms; the 101st atom is still recorded before
                // the loop ends.
                if (atomCount > 100)
                {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 51 * 13) + ctx.getOutPath() + FileChunk.copyValueOf(12 - -52, "") + atomCount);
                    break;
                }
                
                QTUtils.skipBytesLong(in, atom.getDataSize());
                
                // Stops at the end of the file; a header that cannot be read also ends the scan.
                if(in.getFilePointer() >= infileLength)
                    break;                
            } 
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 11 * 57) + ctx.getOutPath() + Base64.insert("", 5 - 15) + e.toString());            
        }
        
        // Appending needs both atoms, with the movie atom placed as ctx.isMoovAboveMDat() accepts.
        // Otherwise the file is left as it is and false is returned.
        if (mdatAtom == null)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(47 - -7, "") + ctx.getOutPath() + Base64.insert("", 19 - -24));
        }
        else if (moovAtom == null)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 59 * 53) + ctx.getOutPath() + Base64.insert("", -66 - 50));
        }
        else if (ctx.isMoovAboveMDat())
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", 49 + 95) + ctx.getOutPath() + FileChunk.copyValueOf(1091 / 244, ""));        	
        }
        else
        {
	        // Total movie atom size. It counts down to 0 during the copy, so a nonzero value
	        // afterwards means the copy did not finish.
	        long moovSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
	        
	        try
	        {
	        	// copy moov to end of out file
	            in.seek(moovAtom.getOffset());
	            // The copy is appended after anything already in out.
	            out.seek(out.length());
	            
	            byte[] buff = new byte[8];
	            // Bytes 0-3 of the 8-byte prefix take the helper's type string, and bytes 4-7 the
	            // movie size as a 32-bit value. The copied atom itself starts at moovOff.
	            System.arraycopy(Base64.insert("", -12 - -13).getBytes(), 0, buff, 0, 4);
	            BufferUtils.intToByteArray((int) moovSize, buff, 4, 4);
	            out.write(buff);
	            
	            long moovOff = out.getFilePointer();
	
	            int moovTotalBytesRead = 0;
	            buff = new byte[MOOVCOPYBUFFERSIZE];
	            
	            do
	            {
	                // Reads at most MOOVCOPYBUFFERSIZE bytes per pass. readFully throws if the
	                // file ends early, and the catch below logs it.
	                int bytesToRead = (int) moovSize;
	                if (bytesToRead > buff.length)
	                    bytesToRead = buff.length;
	
	                in.readFully(buff, 0, bytesToRead);
	
	                out.write(buff, 0, bytesToRead);
	                
	                moovSize -= bytesToRead;
	                moovTotalBytesRead += bytesToRead;
	                
	            } while (moovSize > 0);
	
	            // Records the copied atom's position and length in out. Its header is part of the
	            // copy, so parsing starts headerSize bytes further on.
	            QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(FileChunk.copyValueOf(-20 - 60, ""), moovOff, moovTotalBytesRead);
	            moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
	            ctx.setMoovAtomTmpItem(moovAtomTmpItem);
	            
	            out.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());
	            // The open pass runs on the copy in out, so every offset stored in the tracks
	            // refers to out, not to in.
	            loadForAppendParseMOOV(PARSETEMP_OPEN, out, moovAtom.getDataSize(), ctx);
	            
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(15 * 57, "") + ctx.getOutPath() + Base64.insert("", 72 + 102) + e.toString());            	
	        }
	
	        
	        // go to end of out file
	        try
	        {
	            // Whatever happened above, the pointer is moved to the end of out.
	            out.seek(out.length());
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 342 / 61) + ctx.getOutPath() + Base64.insert("", 9 * 35) + e.toString());            
	        }
	            
	        // A nonzero remainder means the copy stopped early, and in is then not truncated.
	        if (moovSize != 0)
	        {
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(870 / 199, "") + ctx.getOutPath() + FileChunk.copyValueOf(55 * 9, ""));
	        }
	        else
	        {
		        // truncate the file at the end of the mdat atom
		        long endMDatOffset = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
		        
		        // Example: a data atom at 40 with an 8-byte header and 1,000,000 bytes of data is
		        // cut at 1,000,048, which drops the movie atom and anything after it.
		        long newSize = 0;
		        try
		        {
		            in.seek(endMDatOffset);
		            // setLength shortens the file to the data atom's end; the seek before it
		            // leaves the pointer at that new end.
		            in.setLength(endMDatOffset);
		            newSize = in.length();
		        }
		        catch (Exception e)
		        {
		            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 49 + 86) + ctx.getOutPath() + Base64.insert("", 99 - 46) + e.toString());            	
		        }
		        
		        // Append mode is set only after the new file length has been confirmed.
		        if (newSize != endMDatOffset)
		        {
		            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.copyValueOf(127 - 81, "") + ctx.getOutPath() + FileChunk.copyValueOf(33 + 23, ""));
		        }    
		        else
		        {
		        	ctx.setIsAppend(true);
		        	success = true;
		        }
	        }
        
        }    
    	return success;
    }
    
    
    /**
     * Starts a new file with a type atom, an empty 8-byte atom and an open data atom, in that
     * order. The empty atom sits directly before the data atom so stopAtom can absorb it if the
     * data grows past 32-bit sizes. The data atom stays open for flushForNew to close.
     */
    public static void writeNewFileHeader(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            writeAtomFTYP(out, ctx);
            writeAtomWIDE(out, ctx);
            writeStartMDAT(out, ctx);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 34 - -52) + ctx.getOutPath() + FileChunk.copyValueOf(49 + 17, "") + e.toString());            
        }
    }
    
    /**
     * Writes the complete movie atom: the movie header, then for each track a nested set of
     * containers and tables, all opened and closed in strict stack order through the context.
     * Tracks with no samples are skipped entirely and use no track index.
     */
    public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext ctx)
    {
        try
        {
            
            writeStartMOOV(out, ctx);
            writeAtomMVHD(out, ctx);
            
            int trackIndex = 0;
            
            for (QTWriterContextTrack track : ctx.getTracks())
            {
                // Skipping before the index increments keeps the 1-based track IDs consecutive.
                if (track.getTotalSampleCount() <= 0)
                    continue;
                
                writeStartTRAK(out, ctx, track);
                writeAtomTKHD(out, ctx, track, trackIndex);
                writeStartMDIA(out, ctx, track);
                writeAtomMDHD(out, ctx, track);
                writeAtomMDIAHDLR(out, ctx, track);
                writeStartMINF(out, ctx, track);
                
                // Chooses the media header by track type; a track of any other type gets none.
                switch (track.getTrackType())
                {
                    case 1:
                        writeAtomMINFSMHD(out, ctx, track);
                        break;
                    case 0:
                        writeAtomMINFVMHD(out, ctx, track);
                        break;
                    case 2:
                        writeAtomMINFNMHD(out, ctx, track);
                        break;
                }
               
                writeAtomMINFDINF(out, ctx, track);
                writeStartSTBL(out, ctx, track);
                writeAtomSTSD(out, ctx, track, trackIndex);
                // Inside the sample table, the STSD, STTS, CTTS, STSC, STSZ and STCO writers run
                // in that order. STSS is added only when isVideo() is true, and the CTTS writer
                // may write nothing.
                writeAtomSTTS(out, ctx, track);
                writeAtomCTTS(out, ctx, track);
                writeAtomSTSC(out, ctx, track);
                writeAtomSTSZ(out, ctx, track);
                writeAtomSTCO(out, ctx, track);
                
                if (track.isVideo())
                {
                    writeAtomSTSS(out, ctx, track);
                }
                
                // The closing order mirrors the openings: sample table, media information, media,
                // then track, each popping its own offset.
                writeStopSTBL(out, ctx, track);
                writeStopMINF(out, ctx, track);
                writeStopMDIA(out, ctx, track);
                writeStopTRAK(out, ctx, track);
                
                trackIndex++;
            }
            
            writeStopMOOV(out, ctx);
            
            // warn if any mdhd, tkhd or mvhd atom needed version 1
            if (ctx.getHighestAtomVersion() >= 1)
            {
                // Any header whose duration needed 64 bits has raised the highest version. The
                // warning is logged once per call, after the movie atom is closed.
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("", -29 - 43) + ctx.getOutPath() + FileChunk.copyValueOf(11 * 27, ""));            
            }
        
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(15 * 47, "") + ctx.getOutPath() + Base64.insert("", 1414 / 216) + e.toString());            
        }
    }
        
    /**
     * Builds an audio codec config from an MP3 frame passed with one leading byte, sets the
     * track's sample type to 2, and logs the parsed rate and channel count. An empty info array
     * gives a negative buffer size; that exception is logged and no config is added.
     */
    public static void extractMP3CodecInfoFromPacket(byte info[], QTWriterContextTrack track)
    {
        try
        {
            int infoPos = 1; // extra byte
            
            byte[] buff = new byte[info.length - infoPos]; // remove first byte
            System.arraycopy(info, infoPos, buff, 0, buff.length);
            
            QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
            codecConfig.extractAudioDataFromMP3Frame(buff);
            track.addCodecConfig(codecConfig);
            
            track.setSampleType(2);
            
            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 410 / 63) + codecConfig.getAudioSampleRate() + Base64.insert("", 1203 / 185) + codecConfig.getAudioChannelCount());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 43 * 57) + track.getContext().getOutPath() + Base64.insert("", 635 / 189) + e.toString());            
        }

    }

    /**
     * Fetches the audio codec config packet for the given offset from the stream, drops its first
     * 2 bytes and stores the rest as the AAC config, setting sample type 1. Packets smaller than 4
     * bytes are ignored, and the track is left untouched.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long offset)
    {
        try
        {
            int infoPos = 2; // extra bytes
            
            AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(offset);
            if (codecConfigPacket == null || codecConfigPacket.getSize() < 4)
                return;
                
            byte[] info = codecConfigPacket.getData();
            
            // Example: a 4-byte packet leaves a 2-byte config, which writeAtomSTSD wraps in the
            // nested audio-specific descriptor.
            byte[] buff = new byte[info.length - infoPos]; // remove first 2 bytes
            System.arraycopy(info, infoPos, buff, 0, buff.length);
            
            QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
            codecConfig.setAACCodecConfig(buff);
            track.addCodecConfig(codecConfig);
            
            track.setSampleType(1);
            
            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.copyValueOf(-56 - -43, "") + codecConfig.getAudioSampleRate() + FileChunk.copyValueOf(63 * 45, "") + codecConfig.getAudioChannelCount());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(24 + 126, "") + track.getContext().getOutPath() + FileChunk.copyValueOf(31 + 36, "") + e.toString());                        
            e.printStackTrace();
        }
    }
        
    /**
     * Fetches the video codec config packet for the given offset, drops its first 5 bytes, and
     * stores the rest as the H264 config that writeAtomSTSD puts into the visual entry's child;
     * sets sample type 0. Packets smaller than 5 bytes are ignored.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long offset)
    {
        try
        {
            int infoPos = 5; // extra bytes
            
            AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(offset);
            if (codecConfigPacket == null || codecConfigPacket.getSize() < 5)
                return;
            
            byte[] info = codecConfigPacket.getData();
            
            byte[] buff = new byte[info.length - infoPos]; // remove first 5 bytes
            System.arraycopy(info, infoPos, buff, 0, buff.length);
            
            QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
            codecConfig.setH264CodecConfig(buff);
            track.addCodecConfig(codecConfig);
            
            track.setSampleType(0);
        
            // Parsed configuration details are logged only when the config could be interpreted.
            H264CodecConfigInfo codecConfigInfo = codecConfig.getH264CodecConfigInfo();
            if (codecConfigInfo != null)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 1471 / 222) + codecConfigInfo.toString());                
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 18 - -18) + track.getContext().getOutPath() + FileChunk.copyValueOf(420 / 124, "") + e.toString());            
        }

    }

}
