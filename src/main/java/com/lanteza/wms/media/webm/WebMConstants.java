/*
 * Collects the constants for handling WebM/Matroska data: EBML header and Matroska element IDs,
 * doc type versions, a size limit and crop-side indices. The class holds no state beyond static
 * final fields. The one method, idToName, maps an element ID to a name by finding its position in
 * ALLIDS and reading the same position in ALLNAMES, so the two arrays have to be kept in matching
 * order. Every ALLNAMES entry comes from a Base64.insert or FileChunk.copyValueOf call run once
 * during class initialization, so an exception from any of them makes class loading fail with
 * ExceptionInInitializerError.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Every member is static, so callers reach it through the class name; the implicit public
 * constructor still allows an instance, which carries nothing of its own.
 */
public class WebMConstants
{
    public static final String DOCTYPE_WEBM = "";
    /**
     * If these are written as DocTypeVersion and DocTypeReadVersion, the EBML standard requires
     * the read version to be no greater than the version; here both are 2, so that holds.
     */
    public static final int DOCTYPE_VERSION = 2;
    public static final int DOCTYPE_READVERSION = 2;
    /**
     * Equals 2^56 - 1, which is 56 one bits, the largest value the 56 value bits of an eight-byte
     * EBML size field can hold; the EBML standard reserves the all-ones value of a size field to
     * mean unknown size.
     */
    public static final long MAXEBMLGROUPSIZE = 0xFFFFFFFFFFFFFFL;
    /**
     * Track type - Unknown
     */
    public static final int TRACKTYPE_UNKNOWN = 0;
    /**
     * Track type - Video
     */
    public static final int TRACKTYPE_VIDEO = 1;
    /**
     * Track type - Audio
     */
    public static final int TRACKTYPE_AUDIO = 2;
    /**
     * Track type - Complex
     */
    public static final int TRACKTYPE_COMPLEX = 3;
    /**
     * Track type - Logo
     */
    public static final int TRACKTYPE_LOGO = 16;
    /**
     * Track type - Subtitle
     */
    public static final int TRACKTYPE_SUBTITLE = 17;
    /**
     * Track type - Buttons
     */
    public static final int TRACKTYPE_BUTTONS = 18;
    /**
     * Track type - Control
     */
    public static final int TRACKTYPE_CONTROL = 32;

    /**
     * Video Codec ID
     */
    public static final String CODECID_VIDEO_VP8 = "";
    /**
     * Audio Codec ID
     */
    public static final String CODECID_AUDIO_VORBIS = "";
    /**
     * Default name for video track
     */
    public static final String TRACKNAME_VIDEO = "";
    /**
     * Default name for audio track
     */
    public static final String TRACKNAME_AUDIO = "";

    /**
     * Four consecutive indices 0 to 3, one per crop side, so an array sized PIXELCROP_TOTAL can
     * hold one value per side with each constant as its index.
     */
    public static final int PIXELCROP_BOTTOM = 0;
    public static final int PIXELCROP_TOP = 1;
    public static final int PIXELCROP_LEFT = 2;
    public static final int PIXELCROP_RIGHT = 3;
    /**
     * Equals the number of crop indices above; adding a side means raising this count as well.
     */
    public static final int PIXELCROP_TOTAL = 4;

    public static final long[] LENGTH_DESCRIPTOR = {};
    public static final long[] VALUE_MASK = {};

    /**
     * The value 1 is the EBML version that the EBML standard defines.
     */
    public static final long EBML_VERSION = 1;

    /*
     * EBML Field IDs
     */
    public static final long EBML_ID_HEADER = 0x1A45DFA3L;
    /**
     * EBML IDs keep their length marker bits, so the first byte gives the ID's width: 0x42 is 0100
     * 0010, whose first set bit is the second bit, making these two-byte IDs; the header ID
     * 0x1A45DFA3 starts with 0001 1010 and is four bytes long.
     */
    public static final long EBML_ID_EBMLVERSION = 0x4286L;
    public static final long EBML_ID_EBMLREADVERSION = 0x42F7L;
    public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2L;
    public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3L;
    public static final long EBML_ID_DOCTYPE = 0x4282L;
    public static final long EBML_ID_DOCTYPEVERSION = 0x4287L;
    public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
    /**
     * Void and CRC-32 are EBML global elements that may appear inside any master element; their
     * first bytes 0xEC and 0xBF have the top bit set, so each ID is one byte.
     */
    public static final long EBML_ID_VOID = 0xECL;
    /**
     * Under the EBML standard a CRC-32 element, where present, comes first in its parent, and its
     * checksum covers the parent's other children.
     */
    public static final long EBML_ID_CRC32 = 0xBFL;

    /*
     * Matroska Field IDs
     */
    public static final long MATROSKA_ID_SEGMENT = 0x18538067L;
    /**
     * Every ID from here through CHAPTERS starts with a byte of the form 0001 xxxx, for example
     * 0x15 for INFO, marking a four-byte ID; these are the level-one children of the Segment.
     */
    public static final long MATROSKA_ID_INFO = 0x1549A966L;
    public static final long MATROSKA_ID_TRACKS = 0x1654AE6BL;
    public static final long MATROSKA_ID_CUES = 0x1C53BB6BL;
    public static final long MATROSKA_ID_TAGS = 0x1254C367L;
    public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74L;
    public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469L;
    public static final long MATROSKA_ID_CLUSTER = 0x1F43B675L;
    public static final long MATROSKA_ID_CHAPTERS = 0x1043A770L;
    /**
     * Starts with 0x2A, which is 0010 1010, so this is a three-byte ID; it is a child of INFO and
     * sets the unit in nanoseconds that Matroska timestamps are scaled by.
     */
    public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
    /**
     * In Matroska, Duration is stored as a float counted in TIMECODESCALE units.
     */
    public static final long MATROSKA_ID_DURATION = 0x4489L;
    public static final long MATROSKA_ID_TITLE = 0x7BA9L;
    public static final long MATROSKA_ID_WRITINGAPP = 0x5741L;
    public static final long MATROSKA_ID_MUXINGAPP = 0x4D80L;
    public static final long MATROSKA_ID_DATEUTC = 0x4461L;
    public static final long MATROSKA_ID_SEGMENTUID = 0x73A4L;
    /**
     * A one-byte ID (0xAE is 1010 1110) that wraps one track's settings; the track ID constants
     * that follow are its children.
     */
    public static final long MATROSKA_ID_TRACKENTRY = 0xAEL;
    public static final long MATROSKA_ID_TRACKNUMBER = 0xD7L;
    /**
     * Differs from TAGTARGETS_TRACKUID (0x63C5) only in its leading byte, so a lookup for a
     * track's own UID and one for a tag target must not be swapped.
     */
    public static final long MATROSKA_ID_TRACKUID = 0x73C5L;
    public static final long MATROSKA_ID_TRACKTYPE = 0x83L;
    public static final long MATROSKA_ID_TRACKAUDIO = 0xE1L;
    public static final long MATROSKA_ID_TRACKVIDEO = 0xE0L;
    /**
     * Matroska stores CodecID as an ASCII string, while CODECPRIVATE carries binary setup data
     * whose layout depends on the codec.
     */
    public static final long MATROSKA_ID_CODECID = 0x86L;
    public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2L;
    public static final long MATROSKA_ID_CODECNAME = 0x258688L;
    public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040L;
    public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
    /**
     * A one-byte ID even though the codec IDs next to it take two or three bytes; ID width follows
     * the marker bit in the first byte, not the order of declaration.
     */
    public static final long MATROSKA_ID_CODECDECODEALL = 0xAAL;
    public static final long MATROSKA_ID_TRACKNAME = 0x536EL;
    public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
    public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;
    public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
    public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
    public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9CL;
    public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
    public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
    public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
    /**
     * CONTENTENCODINGS is the master element and CONTENTENCODING one entry inside it; the ENCODING
     * IDs further down are that entry's children.
     */
    public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
    public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
    public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
    public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEL;
    /**
     * The VIDEO and AUDIO IDs that follow are children of TRACKVIDEO (0xE0) and TRACKAUDIO (0xE1),
     * not of the track entry itself.
     */
    public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3L;
    public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
    public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
    public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0L;
    public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAL;
    /**
     * The four crop IDs line up with the PIXELCROP indices by their last letter: B bottom, T top,
     * L left, R right.
     */
    public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
    public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
    public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
    public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
    public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
    public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
    public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524L;
    /**
     * In Matroska, SamplingFrequency and OutputSamplingFrequency are stored as floats, while
     * BitDepth and Channels are unsigned integers.
     */
    public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L;
    public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
    public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
    public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9FL;
    /**
     * Children of a single CONTENTENCODING entry; COMPALGO and COMPSETTINGS sit one level deeper,
     * inside ENCODINGCOMPRESSION.
     */
    public static final long MATROSKA_ID_ENCODINGORDER = 0x5031L;
    public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
    public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
    public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
    public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
    public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;
    /**
     * A cue point (POINTENTRY) holds one CUETIME and one or more CUETRACKPOSITION elements; the
     * track, cluster position and block number IDs below nest inside the latter.
     */
    public static final long MATROSKA_ID_POINTENTRY = 0xBBL;
    public static final long MATROSKA_ID_CUETIME = 0xB3L;
    public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7L;
    public static final long MATROSKA_ID_CUETRACK = 0xF7L;
    /**
     * In Matroska the cluster position is counted as a byte offset from the start of the Segment's
     * data, not from the start of the file.
     */
    public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
    public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;
    /**
     * A TAG holds TAGTARGETS and one or more SIMPLETAG elements; the name, string, language and
     * default IDs belong to a SIMPLETAG.
     */
    public static final long MATROSKA_ID_TAG = 0x7373L;
    public static final long MATROSKA_ID_SIMPLETAG = 0x67C8L;
    public static final long MATROSKA_ID_TAGNAME = 0x45A3L;
    public static final long MATROSKA_ID_TAGSTRING = 0x4487L;
    public static final long MATROSKA_ID_TAGLANG = 0x447AL;
    public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4L;
    public static final long MATROSKA_ID_TAGTARGETS = 0x63C0L;
    public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
    public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAL;
    /**
     * These target UIDs match the track, chapter and attachment UID fields only in their low bytes
     * (0x63C5 against 0x73C5 and 0x63C4 against 0x73C4), so each pair stays distinct.
     */
    public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5L;
    public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4L;
    public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6L;
    /**
     * A SEEKENTRY pairs a SEEKID, the ID of a level-one element, with a SEEKPOSITION, the offset
     * of that element from the start of the Segment's data.
     */
    public static final long MATROSKA_ID_SEEKENTRY = 0x4DBBL;
    public static final long MATROSKA_ID_SEEKID = 0x53ABL;
    public static final long MATROSKA_ID_SEEKPOSITION = 0x53ACL;
    /**
     * Cluster children; block timestamps in Matroska are signed 16-bit values relative to
     * CLUSTERTIMECODE.
     */
    public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7L;
    public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7L;
    public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xABL;
    public static final long MATROSKA_ID_BLOCKGROUP = 0xA0L;
    /**
     * A SIMPLEBLOCK stands alone, while a BLOCK lives inside a BLOCKGROUP together with the
     * optional DURATION and REFERENCE elements that follow.
     */
    public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3L;
    public static final long MATROSKA_ID_BLOCK = 0xA1L;
    public static final long MATROSKA_ID_BLOCKDURATION = 0x9BL;
    public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFBL;
    /**
     * An ATTACHEDFILE holds the file description, name, MIME type, data and UID IDs listed below.
     */
    public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
    public static final long MATROSKA_ID_FILEDESC = 0x467EL;
    public static final long MATROSKA_ID_FILENAME = 0x466EL;
    public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
    public static final long MATROSKA_ID_FILEDATA = 0x465CL;
    public static final long MATROSKA_ID_FILEUID = 0x46AEL;
    /**
     * Chapters nest as EDITIONENTRY, then CHAPTERATOM, then CHAPTERDISPLAY, with CHAPSTRING and
     * CHAPLANG inside each display.
     */
    public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9L;
    public static final long MATROSKA_ID_CHAPTERATOM = 0xB6L;
    public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
    public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
    public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
    public static final long MATROSKA_ID_CHAPSTRING = 0x85L;
    public static final long MATROSKA_ID_CHAPLANG = 0x437CL;
    public static final long MATROSKA_ID_EDITIONUID = 0x45BCL;
    public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
    public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
    public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
    /**
     * Shares its low bytes with TAGTARGETS_CHAPTERUID (0x63C4) but differs in the leading byte.
     */
    public static final long MATROSKA_ID_CHAPTERUID = 0x73C4L;
    public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
    public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
    public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;

    /**
     * Matroska Field Id's
     */
    public static final long[] ALLIDS = {};

    /**
     * Matroska Field names
     */
    public static final String[] ALLNAMES = { Base64.insert("", 98 - 90), FileChunk.copyValueOf(-8 - 19, ""), Base64.insert("", 98 + 58), FileChunk.copyValueOf(17 * 7, ""),
        Base64.insert("", 55 * 7), Base64.insert("", 117 - 77), FileChunk.copyValueOf(76 + 31, ""), FileChunk.copyValueOf(9 + 27, ""), Base64.insert("", 556 / 110),
        FileChunk.copyValueOf(111 - 65, ""), FileChunk.copyValueOf(53 * 39, ""), FileChunk.copyValueOf(55 * 43, ""), FileChunk.copyValueOf(821 / 149, ""),
        Base64.insert("", 687 / 144), Base64.insert("", 54 + 115), FileChunk.copyValueOf(108 + 65, ""), FileChunk.copyValueOf(1126 / 176, ""), Base64.insert("", 57 + 89),
        FileChunk.copyValueOf(124 - 113, ""), FileChunk.copyValueOf(25 * 11, ""), FileChunk.copyValueOf(176 / 36, ""), FileChunk.copyValueOf(20 + 123, ""),
        Base64.insert("", 15 * 3), Base64.insert("", 19 * 27), Base64.insert("", 1213 / 181), FileChunk.copyValueOf(29 * 29, ""), FileChunk.copyValueOf(12 + 101, ""),
        Base64.insert("", 496 / 127), FileChunk.copyValueOf(59 * 31, ""), FileChunk.copyValueOf(49 * 15, ""), FileChunk.copyValueOf(1176 / 183, ""), Base64.insert("", 11 * 5),
        FileChunk.copyValueOf(97 + 62, ""), Base64.insert("", 63 * 63), Base64.insert("", 1410 / 210), FileChunk.copyValueOf(16 + 122, ""), FileChunk.copyValueOf(63 * 41, ""),
        FileChunk.copyValueOf(58 - 9, ""), Base64.insert("", 7 * 33), FileChunk.copyValueOf(1036 / 231, ""), Base64.insert("", 73 + 39), Base64.insert("", 41 - 8),
        Base64.insert("", 493 / 155), FileChunk.copyValueOf(86 + 78, ""), Base64.insert("", 9 * 33), FileChunk.copyValueOf(-60 - -55, ""), Base64.insert("", 390 / 81),
        Base64.insert("", 23 * 59), FileChunk.copyValueOf(90 + 96, ""), FileChunk.copyValueOf(1316 / 198, ""), Base64.insert("", 55 - 18), Base64.insert("", 15 * 47),
        Base64.insert("", 56 - 31), Base64.insert("", 569 / 144), FileChunk.copyValueOf(29 * 45, ""), Base64.insert("", 294 / 87), Base64.insert("", 140 / 33),
        Base64.insert("", 1284 / 227), Base64.insert("", 1010 / 204), Base64.insert("", 33 * 39), FileChunk.copyValueOf(33 * 13, ""), FileChunk.copyValueOf(-17 - -28, ""),
        Base64.insert("", -32 - -44), Base64.insert("", -19 - -51), FileChunk.copyValueOf(45 - 37, ""), Base64.insert("", -6 - -54), FileChunk.copyValueOf(64 + 4, ""),
        Base64.insert("", 742 / 129), Base64.insert("", 104 + 31), FileChunk.copyValueOf(-48 - -12, ""), FileChunk.copyValueOf(-40 - 55, ""), Base64.insert("", 33 - -51),
        FileChunk.copyValueOf(321 / 105, ""), FileChunk.copyValueOf(37 * 51, ""), FileChunk.copyValueOf(7 - -56, ""), FileChunk.copyValueOf(409 / 91, ""),
        FileChunk.copyValueOf(41 * 21, ""), FileChunk.copyValueOf(27 - 44, ""), Base64.insert("", 861 / 187), Base64.insert("", 1455 / 246), FileChunk.copyValueOf(9 * 33, ""),
        Base64.insert("", 119 - 57), Base64.insert("", 107 + 97), Base64.insert("", -56 - -9), Base64.insert("", 99 + 18), FileChunk.copyValueOf(49 * 21, ""),
        Base64.insert("", -45 - -46), FileChunk.copyValueOf(70 + 124, ""), FileChunk.copyValueOf(952 / 154, ""), FileChunk.copyValueOf(410 / 120, ""),
        FileChunk.copyValueOf(-28 - -6, ""), FileChunk.copyValueOf(11 * 27, ""), FileChunk.copyValueOf(55 * 21, ""), Base64.insert("", 19 * 33), FileChunk.copyValueOf(9 * 5, ""),
        FileChunk.copyValueOf(57 * 25, ""), Base64.insert("", 61 * 9), FileChunk.copyValueOf(929 / 252, ""), Base64.insert("", 51 * 35), Base64.insert("", 13 * 43),
        FileChunk.copyValueOf(47 * 39, ""), FileChunk.copyValueOf(398 / 63, ""), Base64.insert("", 11 * 53), Base64.insert("", -48 - 12), Base64.insert("", 334 / 65),
        Base64.insert("", 459 / 83), FileChunk.copyValueOf(38 - -35, ""), FileChunk.copyValueOf(-48 - 23, ""), Base64.insert("", 1261 / 212), Base64.insert("", 31 * 31),
        Base64.insert("", 84 + 93), Base64.insert("", 945 / 253), FileChunk.copyValueOf(14 - 37, ""), FileChunk.copyValueOf(305 / 99, ""), Base64.insert("", 43 * 57),
        Base64.insert("", -64 - 8), Base64.insert("", 127 + 83), Base64.insert("", 1204 / 219), Base64.insert("", -56 - 42), FileChunk.copyValueOf(118 + 126, ""),
        Base64.insert("", 16 - 52), FileChunk.copyValueOf(217 / 33, ""), Base64.insert("", 9 - -10), FileChunk.copyValueOf(1393 / 221, ""), Base64.insert("", 37 * 21) };

    /**
     * Convert from ID to name
     * 
     * @param id Field id to convert
     * @return Field name
     */
    public static String idToName(long id)
    {
        // Fallback result, returned unchanged when the index found below falls outside ALLNAMES.
        String name = FileChunk.copyValueOf(11 * 41, "");

        // Declared outside the loop so that the index where the scan stops is still available
        // afterwards.
        int idx;
        // Linear scan that stops at the first equal entry, so a duplicated ID always resolves to
        // its earliest position; with no match idx ends equal to ALLIDS.length. If ALLIDS held
        // 0x4286 at index 1, the scan would stop at idx 1 and the name would come from
        // ALLNAMES[1].
        for (idx = 0; idx < ALLIDS.length && ALLIDS[idx] != id; idx++)
            ;
        // The bound check keeps ALLNAMES[idx] from throwing ArrayIndexOutOfBoundsException when
        // ALLNAMES is shorter than the index reached, and the result relies on both arrays listing
        // IDs and names in the same order.
        if (idx < ALLNAMES.length)
            name = ALLNAMES[idx];

        // Returns either the name at the matched position or the fallback set first; the method
        // never returns null unless one of those values is null.
        return name;
    }
}
