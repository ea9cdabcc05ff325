/*
 * Parses a QuickTime/ISO-style atom tree from an IRandomAccessReader into the QTAtom object model.
 * parseQTMediaContainer scans the top-level atoms and hands each recognized one to a nested
 * parser: parseAtommoov, then parseAtomtrak, parseAtommdia, parseAtomminf, parseAtomstbl and
 * parseAtomsinf; parseAtommoof and parseAtomtraf for fragments; and parseAtomudta, parseAtomedts
 * and parseAtomtkhd for leaf atoms. The parsers share only the reader position, the QTParseContext
 * and the objects passed down. Each expects fp just past an atom header and leaves it at the end
 * of that atom's data, usually by seeking back to a saved position and skipping getDataSize bytes.
 * Fragment parsing finds tracks through the container's QTAtommoov, so it only finds them when
 * that atom came earlier in the file, and large sample tables can stay on disk behind the
 * context's index reader, each such use counted with incIndexRefCount.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * All members are static and the parsers keep no per-parse fields; what one call hands to the next
 * travels through arguments, return values and the reader position.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Length of the system id buffer read in parseAtommoov's protection branch; key ids elsewhere
	 * are read with a literal 16.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;

	/**
	 * Compared byte for byte with the 16-byte identifier read in parseAtomsinf; only a match makes
	 * that method read the algorithm id, IV size and key id.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared with the identifier of an extension box inside a track fragment; only a match
	 * builds a PlayReadySampleIndex in parseAtomtraf.
	 */
	public static final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared with the identifier read in parseAtommoov; only a match builds the
	 * PlayReadyMediaInfo stored on the QTAtommoov.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Skips count bytes by seeking to the current pointer plus count instead of reading them, so
	 * large payloads are passed over without I/O; any exception is printed to standard output and
	 * swallowed, so callers get no signal that the skip failed.
	 */
	public static void skipBytesLong(IRandomAccessReader fp, long count)
	{
		try
		{
			fp.seek(fp.getFilePointer() + count);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -42 - -51) + e.toString());
		}
	}
	
	/**
	 * Same relative seek for a RandomAccessFile, with the same print-and-continue handling of
	 * exceptions.
	 */
	public static void skipBytesLong(RandomAccessFile fp, long count)
	{
		try
		{
			fp.seek(fp.getFilePointer() + count);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 9 * 59) + e.toString());
		}
	}

	/**
	 * Reads one atom header at the current position: a 4-byte size, a 4-byte type turned into a
	 * string, and, when the size field is 1, an 8-byte size that replaces it. offset is the
	 * header's first byte and dataOffset the header length (8, or 16 with the extended size), so
	 * the QTAtom knows both where the atom starts and where its data begins; fp is left on the
	 * first data byte, which every caller relies on.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader fp) throws Exception
	{
		String atomName = null;
		try
		{
			long offset = fp.getFilePointer();
			int dataOffset = 0;
			byte b[] = new byte[4];

			long atomSize;
			fp.read(b, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(b, 0, 4);
			dataOffset += 4;
			fp.read(b, 0, 4);
			dataOffset += 4;
			atomName = new String(b, Base64.insert("", 550 / 136));
			// A size field of 1 means the real size is the 64-bit value that follows; for example
			// 1 followed by an 8-byte 5000000000 gives atomSize 5000000000 and dataOffset 16. A
			// size field of 0 passes through unchanged and is rejected by the callers' atomSize <=
			// 0 checks.
			if (atomSize == 1)
			{
				// 64 bit size follows the type
				byte b8[] = new byte[8];
				fp.read(b8, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(b8, 0, 8);
				dataOffset += 8;
			}

			return new QTAtom(atomName, offset, atomSize, dataOffset);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * RandomAccessFile variant with the same layout and result, reading with readFully.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fp) throws Exception
	{
		String atomName = null;
		try
		{
			long offset = fp.getFilePointer();
			int dataOffset = 0;
			byte b[] = new byte[4];

			long atomSize;
			fp.readFully(b, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(b, 0, 4);
			dataOffset += 4;
			fp.readFully(b, 0, 4);
			dataOffset += 4;
			atomName = new String(b, Base64.insert("", -41 - -54));
			if (atomSize == 1)
			{
				// 64 bit size follows the type
				byte b8[] = new byte[8];
				fp.readFully(b8, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(b8, 0, 8);
				dataOffset += 8;
			}

			return new QTAtom(atomName, offset, atomSize, dataOffset);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Scans top-level atoms from the current position, sending the movie atom to parseAtommoov and
	 * fragment atoms to parseAtommoof, recording where media data starts, and skipping the rest;
	 * the resulting container is rejected if no atom went to parseAtommoov.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader fp, long fileSize, QTParseContext parseContext) throws Exception
	{
		QTAtom atom;
		QTAtommoof atommoof = null;
		try
		{
			// currentPos counts bytes consumed by this loop, not the absolute file pointer, so the
			// scan covers fileSize bytes from wherever fp started.
			long currentPos = 0;
			QTMediaContainer mediaContainer = new QTMediaContainer(FileChunk.copyValueOf(1445 / 216, ""), fp.getFilePointer(), fileSize, 0);

			boolean hasMoovAtom = false;
			// -1 means no media data atom has been seen yet; otherwise it holds the file position
			// just past that atom's header.
			long mdatDataPos = -1;
			boolean hasMoofAtom = false;
			boolean isFastStart = false;

			// The second test stops the scan when fewer than 8 bytes, too few for a header, are
			// left; with fileSize 1000 and 995 bytes consumed, the 5 trailing bytes are ignored.
			while (currentPos < fileSize && fileSize - currentPos >= 8)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;
				
				if (atom.isType(FileChunk.copyValueOf(-42 - -12,"")))
				{
					mediaContainer.setMoovAtom(parseAtommoov(fp, atom, parseContext));
					hasMoovAtom = true;
				}
				else if (atom.isType(FileChunk.copyValueOf(14 - 59,"")))
				{
					atommoof = parseAtommoof(fp, atom, parseContext, mediaContainer);
					// decided once, at the first fragment: was the media data seen before it
					if (hasMoofAtom == false)
						isFastStart = mdatDataPos >= 0 ? true : false;

					hasMoofAtom = true;
					
					// With media data before the first fragment, every fragment gets that earlier
					// position; otherwise the media data branch below hands each data position to
					// the fragment parsed just before it. For example, the order fragment, data,
					// fragment, data gives each fragment the data that follows it, while data,
					// fragment, fragment gives both fragments the one data position.
					if (isFastStart && atommoof != null)
						atommoof.setMdatFileOffset(mdatDataPos, mediaContainer);

					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(FileChunk.copyValueOf(33 - 8,"")))
				{
					// fp is just past the data atom's header here, so this is the first byte of
					// media data, not the atom's start.
					mdatDataPos = fp.getFilePointer();
					if (isFastStart == false && atommoof != null)
						atommoof.setMdatFileOffset(mdatDataPos, mediaContainer);
					skipBytesLong(fp, atom.getDataSize());
				}
				else	// skip anything else
				{
					skipBytesLong(fp, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				// A size of 0 or below would never advance currentPos and the loop would repeat
				// forever, so it is rejected with an exception.
				if (atomSize <= 0)
				{
					throw new Exception(Base64.insert("", -61 - -40) + atomSize);
				}
				currentPos += atomSize;
			}

			// The check runs only after the whole scan, so the movie atom may sit anywhere at top
			// level, before or after the media data and fragments.
			if (!hasMoovAtom)
			{
				throw new Exception(FileChunk.copyValueOf(235/41, ""));
			}

			mediaContainer.flush();

			return mediaContainer;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// user data
	public static QTAtomudta parseAtomudta(IRandomAccessReader fp, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		// Walks the children of a user data atom, each a 4-byte size and 4-byte type, with n
		// counting bytes consumed. Three child types are recognized: one nests sized blocks that
		// are only skipped, one nests items stored on the QTAtomudta, and one holds a name string;
		// others are skipped. A child size of 4 or less stops the walk.
		try
		{
			long n = 0;
			byte b[] = new byte[4];
			QTAtomudta atomudta = new QTAtomudta(atom);

			int nRead = 0;

			long currentPos = fp.getFilePointer();

			long dataSize = atom.getDataSize();

			while (n < dataSize)
			{
				// uint32     size
				fp.read(b, 0, 4);
				n += 4;

				int boxSize = BufferUtils.byteArrayToInt(b);
				if (boxSize <= 4)
					break;

				// char[4]    type
				fp.read(b, 0, 4);
				n += 4;

				String boxName = new String(b, FileChunk.copyValueOf(1531 / 224, ""));

				if (boxName.equals(Base64.insert("", 41 - -21)))
				{
					for (nRead = 0; nRead < boxSize - 8;)
					{
						fp.read(b, 0, 4);
						nRead += 4;

						// uint32     blockSize
						int blockSize = BufferUtils.byteArrayToInt(b);

						fp.read(b, 0, 4);
						nRead += 4;

						// uint32		blockType
						String blockType = new String(b, Base64.insert("", 48 + 49));

						// Each nested block must have a size between 0 and the whole user data
						// size; its content after its own 8-byte header is skipped unread.
						if (blockSize < 0 || blockSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.copyValueOf(690/208, "") + blockSize + "" + atom.getDataSize());
						}
						skipBytesLong(fp, blockSize - 8);
						nRead += blockSize - 8;
					}

					n += boxSize - 8;
				}
				else if (boxName.equals(Base64.insert("", 59*57)))
				{
					nRead = 0;

					// nRead counts bytes of this child's content, so the loop ends once boxSize -
					// 8 bytes of items have been consumed.
					while (nRead < boxSize - 8)
					{
						// uint32     size
						fp.read(b, 0, 4);
						nRead += 4;

						int size = BufferUtils.byteArrayToInt(b);

						// char[4]    type
						fp.read(b, 0, 4);
						nRead += 4;

						String type = new String(b,FileChunk.copyValueOf(64 + 107, ""));

						if (size < 0 || size > atom.getDataSize())
						{
							throw new Exception(Base64.insert("", 401/90) + type + Base64.insert("", 22 + 8) + size + "" + atom.getDataSize());
						}

						// This item holds a 4-byte type code, one skipped byte and a string, so
						// its string is size - 13 bytes long (8 header bytes plus 4 plus 1); an
						// item of size 25 yields a 12-byte string.
						if (type.equals(Base64.insert("", -22 - 11)))
						{
							// uint32     type code
							fp.read(b, 0, 4);
							nRead += 4;

							int paytType = BufferUtils.byteArrayToInt(b);

							fp.read(b, 0, 1);
							nRead += 1;

							// An item size below 13 gives a negative length here, so the array
							// construction throws NegativeArraySizeException, which propagates to
							// the caller.
							byte[] payd = new byte[size - 13];
							fp.read(payd, 0, size - 13);
							nRead += size - 13;

							String paytStr = new String(payd, FileChunk.copyValueOf(-2 - 42, ""));

							atomudta.setPaytType(paytType);
							atomudta.setPaytStr(paytStr);
						}
						else
						{
							if (size < 0 || size > atom.getDataSize())
							{
								throw new Exception(FileChunk.copyValueOf(125 - 43, "") + type + Base64.insert("", 70 + 51) + size + "" + atom.getDataSize());
							}

							// Any other item keeps its size - 8 payload bytes raw, stored under
							// its type through addHinfData.
							byte[] data = new byte[size - 8];
							fp.read(data, 0, size - 8);
							nRead += size - 8;

							atomudta.addHinfData(type, data);

							if (type.equals(Base64.insert("", 1342 / 240)))
							{
								int hinf1 = BufferUtils.byteArrayToInt(data);
								int hinf2 = BufferUtils.byteArrayToInt(data, 4);
							}
							else if (size - 8 == 4)
							{
								int b4 = BufferUtils.byteArrayToInt(data);
							}
							else if (size - 8 == 8)
							{
								long b4 = BufferUtils.byteArrayToLong(data, 0, 8);
							}
						}

					}

					n += boxSize - 8;
				}
				else if (boxName.equals(FileChunk.copyValueOf(963/180, "")))
				{
					// The name child must fit inside the user data; its bytes after the 8-byte
					// header become the name.
					if (boxSize - 8 < 0 || boxSize - 8 > dataSize)
					{
						throw new Exception("Invalid box size: " + boxSize + " " + dataSize);
					}
					byte[] nameBytes = new byte[boxSize - 8];
					fp.read(nameBytes, 0, boxSize - 8);
					n += boxSize - 8;
					String name = new String(nameBytes, FileChunk.copyValueOf(48 - 4, ""));
					atomudta.setName(name);
				}
				else
				{
					// seek until end of the box
					skipBytesLong(fp, boxSize - 8);
					n += boxSize - 8;
				}
			}

			// Returning to the data start and skipping the full data size leaves fp at the atom's
			// end even when the child sizes do not add up to it.
			fp.seek(currentPos);
			skipBytesLong(fp, atom.getDataSize());

			return atomudta;
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	// Movie Fragments
	public static QTAtommoof parseAtommoof(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext, QTMediaContainer mediaContainer) throws Exception
	{
		// Walks a fragment atom's children, sending track-fragment children to parseAtomtraf and
		// skipping the rest; moofFileOffset is recorded before any child because parseAtomtraf
		// derives chunk offsets from it.
		try
		{
			QTAtom atom;
			QTAtommoof atommoof = new QTAtommoof(parentAtom);
			// fp is already past the header, so this is the first data byte; with an 8-byte header
			// the atom itself starts 8 bytes earlier, which parseAtomtraf assumes.
			atommoof.setMoofFileOffset(fp.getFilePointer());
			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();

			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.copyValueOf(58 - 63, "")))
				{
					parseAtomtraf(fp, atom, parseContext, atommoof, mediaContainer);
				}
				else if (atom.isType(Base64.insert("", -27 - 30)))
				{
					skipBytesLong(fp, atom.getDataSize());
				}
				else
				{
					skipBytesLong(fp, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				// Same guard as the top-level scan: a non-positive size would stall currentPos.
				if (atomSize <= 0)
				{
					throw new Exception(FileChunk.copyValueOf(47*31, "") + atomSize);
				}
				currentPos += atomSize;
			}

			return atommoof;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Wraps the atom in a QTAtommfhd and skips its data without reading any field, leaving fp at
	 * the atom's end.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommfhd atommfhd = new QTAtommfhd(parentAtom);

			byte[] b = new byte[4];
		
			long n = 0;
			fp.seek(fp.getFilePointer());
			n += parentAtom.getDataSize();
			skipBytesLong(fp, parentAtom.getDataSize());
			
			return atommfhd;
		}
		catch (Exception e)
		{
			throw e;
		}

	}
	
	// Track Fragment
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext, QTAtommoof atommoof, QTMediaContainer mediaContainer)
			throws Exception
	{
		// Walks one track fragment's children in file order. The header child must come first: by
		// track id it fetches the per-fragment record (fragmentMfhdData, from the QTAtommoof) and
		// the container-wide per-track accumulator (fragmentTrakData), and looks up the track's
		// QTAtomtrak and QTAtomstbl; the run, per-sample byte and extension children then read and
		// update them. Every branch saves the data start, reads what it needs, then seeks back and
		// skips the data size, so unread optional bytes never shift the next header.
		try
		{
			QTAtom atom;
			QTAtomtraf atomtraf = new QTAtomtraf(parentAtom);

			byte[] b = new byte[4];

			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();
			QTFragmentMfhdData fragmentMfhdData = null;
			QTFragmentTrakData fragmentTrakData = null;
			QTAtomtrak atomtrak = null;
			QTAtomstbl atomstbl = null;
			
			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;
				
				if (atom.isType(Base64.insert("", -66 - 7)))
				{
					long op = fp.getFilePointer();

					// version and flags
					fp.read(b, 0, 4);
					// Byte 0 of the word is the version; the 24-bit flags come from bytes 1 to 3
					// and select which optional fields follow.
					int flags = BufferUtils.byteArrayToInt(b, 1, 3);
					
					// uint32     track id
					fp.read(b, 0, 4);
					int trackId = BufferUtils.byteArrayToInt(b, 0, 4);
					
					fragmentMfhdData = atommoof.getFragmentTrakData(trackId);
					fragmentTrakData = mediaContainer.getFragmentTrakData(trackId);
					
					// The accumulator's sample count before this fragment becomes its base, so
					// sample numbers recorded below are absolute across fragments; after earlier
					// fragments added 120 samples, the third sample of this fragment's first run
					// is number 122.
					fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();
					
					// get track and track info
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					// Without a QTAtommoov or a matching track id, atomtrak and atomstbl stay
					// null; the extension branch then takes no sample table defaults and stores no
					// index.
					if (moovAtom != null)
					{
						atomtrak = moovAtom.getTrackById(trackId);
						if (atomtrak != null)
						{
							QTAtomminf atomminf = atomtrak.getMdiaAtom().getMinfAtom();
							atomstbl = atomminf.getStblAtom();
						}
					}
				
					// The optional fields are read in ascending flag-bit order, the order they
					// occupy on disk; each if must keep its position or later fields would be read
					// from the wrong bytes.
					if ((flags & 1) == 1) // base_data_offset
					{
						// uint64     base_data_offset
						byte[] b2 = new byte[8];
						fp.read(b2, 0, 8);
						fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(b2);
					}
					if ((flags & 2) == 2) // sample_description_index
					{
						// uint32     sample_description_index;
						fp.read(b, 0, 4);
						fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					if ((flags & 8) == 8) // default_sample_duration
					{
						// uint32     default_sample_duration;
						fp.read(b, 0, 4);
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					if ((flags & 0x10) == 0x10) // default_sample_size
					{
						// uint32     default_sample_size;
						fp.read(b, 0, 4);
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					if ((flags & 0x20) == 0x20) // default_sample_flags
					{
						// uint32     default_sample_flags;
						fp.read(b, 0, 4);
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(b, 0, 4);
					}

					fp.seek(op);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(Base64.insert("", 61*49)))
				{
					long op = fp.getFilePointer();
					fp.read(b, 0, 4); // version and flags
					int flags = BufferUtils.byteArrayToInt(b, 1, 3);
					int data_offset = 0;
					int first_sample_flags = 0;

					fp.read(b, 0, 4);// uint32     sample_count
					int sampleCount = BufferUtils.byteArrayToInt(b, 0, 4);
					
					// The accumulator advances by the whole run before the samples are added,
					// while startSampleOffset keeps the value taken in the header branch.
					fragmentTrakData.incCurrentSample(sampleCount);
					
					if ((flags & 1) == 1) // data_offset
					{
						fp.read(b, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					if ((flags & 4) == 4) // first_sample_flags
					{
						fp.read(b, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(b, 0, 4);
					}

					// Per-sample fields are read in the order duration, size, flags, composition
					// offset; any field absent from the flags falls back to the header default, or
					// to 0 for the composition offset.
					for (int i = 0; i < sampleCount; i++)
					{
						// size is reused for three values: first the sample duration, then the
						// sample size, then the composition offset.
						int size = fragmentMfhdData.default_sample_duration;
						if ((flags & 0x100) == 0x100) // sample_duration
						{
							fp.read(b, 0, 4);
							size = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						fragmentTrakData.addTimeToSample(size);
						
						size = fragmentMfhdData.default_sample_size;
						if ((flags & 0x200) == 0x200) // sample_size
						{
							fp.read(b, 0, 4);
							size = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						fragmentTrakData.addSampleSize(size);
						
						int sampleFlags = fragmentMfhdData.default_sample_flags;
						// The first-sample flags replace the default only for sample 0, and a
						// per-sample flags field read below overrides both.
						if (i == 0)
						{
							if ((flags & 4) == 4) // first sample
								sampleFlags = first_sample_flags;
						}
						
						if ((flags & 0x400) == 0x400) // sample_flags
						{
							fp.read(b, 0, 4);
							sampleFlags = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						
						// Bits 24 and 25 of the sample flags form a two-bit field, and only the
						// value 2 records a sync sample: 0x02000000 is recorded, 0x01010000 is
						// not.
						if (((sampleFlags>>24) & 3) == 2)
						{
							// trunSampleOffset counts the samples in earlier runs of this
							// fragment; with startSampleOffset 120, one earlier run of 30 samples
							// and i = 4, sample 154 is recorded.
							fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + fragmentMfhdData.trunSampleOffset + i);
						}

						size = 0;
						if ((flags & 0x800) == 0x800) // composition_time_offsets
						{
							fp.read(b, 0, 4);
							size = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						fragmentTrakData.addCTTS(size);
					}
					fragmentMfhdData.trunSampleOffset += sampleCount;
					// Each run is added as one chunk of sampleCount samples using the header's
					// sample description index.
					fragmentTrakData.addChunk(sampleCount, fragmentMfhdData.sample_description_index);
					
					long baseDataOffset = fragmentMfhdData.base_data_offset;
					// When a run gives a positive data_offset but the header gave no base, the
					// base becomes moofFileOffset - 8, the fragment atom's first byte for an
					// 8-byte header. A fragment atom at 5000 has moofFileOffset 5008 and base
					// 5000, and a data_offset of 120 puts the chunk at 5120.
					if (data_offset > 0 && baseDataOffset <= 0)
					{
						// no base data offset given: use the start of the enclosing fragment box
						baseDataOffset = atommoof.getMoofFileOffset() - 8;
					}							
					
					// A non-positive total adds no chunk offset to the accumulator and sets
					// doFileoffset on the fragment record instead.
					if ((baseDataOffset + data_offset) > 0)
					{
						fragmentTrakData.addChunkFileOffset(baseDataOffset + data_offset);
					}
					else
					{
						fragmentMfhdData.doFileoffset = true;
					}

					fp.seek(op);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(Base64.insert("", 65 - 7)))
				{
					long op = fp.getFilePointer();
					fp.read(b, 0, 4); // version and flags
					
					// The per-sample bytes are used only for the track that is the QTAtommoov's
					// first video track; when there is no QTAtommoov, or no track at position
					// trakId - 1, the track is treated as video.
					boolean isVideoTrack = true;
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak trak = moovAtom.getTrak(fragmentMfhdData.trakId - 1);
						if (trak != null)
						{
							isVideoTrack = trak.equals(moovAtom.getVideoTrack(0));
						}
					}
						
					if (isVideoTrack)
					{	
						int sampleOffset = 0;
						// The content after the 4 version and flags bytes must be non-negative and
						// fit inside this track fragment.
						if (atom.getDataSize() - 4 < 0 || atom.getDataSize() > dataSize)
						{
							throw new Exception("Invalid box size: " + atom.getDataSize() + " " + dataSize);
						}
						int size = (int)atom.getDataSize() - 4;
						byte[] sampledata = new byte[size];
						fp.read(sampledata, 0, size);
						// One byte per sample: bits 4 and 5 form a two-bit field, and the value 2
						// records sample startSampleOffset + i as a sync sample; byte 0x20 gives 2
						// and is recorded, byte 0x10 gives 1 and is not.
						for (int i = 0; i < size; i++)
						{
							int type = (sampledata[sampleOffset+i]>>4) & 3; 
							if (type == 2)
							{
								fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + sampleOffset+i);
							}
						}					
					}

					fp.seek(op);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(Base64.insert("", 37*63)))
				{
					long op = fp.getFilePointer();

					byte[] b2 = new byte[16];
					// The 16-byte identifier is followed by a version byte and a 3-byte flags
					// field; the flags read overwrites the version byte in b, and bytes 0 to 2
					// give the 24-bit flags.
					fp.read(b2, 0, 16); // uuid
					fp.read(b, 0, 1); // version
					fp.read(b, 0, 3); // flags
					int flags = BufferUtils.byteArrayToInt(b, 0, 3);
						
					if (Arrays.equals(UUID_FRAGBOX, b2))
					{
						PlayReadySampleIndex reindex = new PlayReadySampleIndex();
						reindex.setFlags(flags);
						// Flag bit 1 means the box carries its own 3-byte algorithm id, 1-byte IV
						// size and 16-byte key id; otherwise the defaults come from the
						// PlayReadyTrackInfo of the track's sample table, when one exists.
						if ((flags & 1) == 1)
						{
							fp.read(b, 0, 3);
							int algorithmId = BufferUtils.byteArrayToInt(b, 0, 3);
							fp.read(b, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(b, 0, 1);
							b2 = new byte[16];
							fp.read(b2, 0, b2.length); // key ID
							reindex.setAlgorithmID(algorithmId);
							reindex.setIvSize(ivSize);
							reindex.setKeyID(b2);
							reindex.setLocalKeyId(true);
						}
						else if (atomstbl != null)
						{
							// get defaults from stbl atom
							PlayReadyTrackInfo trackInfo = atomstbl.getPlayReadyTrackInfo();
							if (trackInfo != null)
							{
								reindex.setAlgorithmID(trackInfo.getAlgorithmID());
								reindex.setIvSize(trackInfo.getIvSize());
								reindex.setKeyID(trackInfo.getKeyID());
							}
						}

						// skip the 4 byte count
						fp.read(b, 0, 4);

						// The index entries begin here, and only their position and byte length
						// are stored. indexSize is the data size minus the bytes already read:
						// with data size 200 and no local fields, 16 + 4 + 4 = 24 bytes were read,
						// leaving 176; with local fields 44 were read, leaving 156.
						long filePos = fp.getFilePointer();
						long indexSize = atom.getDataSize() - (filePos - op);
							
						// store position and size to read details later on
						reindex.setFilePos(filePos);
						reindex.setSize((int)indexSize);
							
						// store index
						if (atomtrak != null)
						{
							// The index is keyed by the fragment's first absolute sample number,
							// and each stored index is counted on the context through
							// incIndexRefCount.
							atomtrak.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, reindex);
							parseContext.incIndexRefCount();
						}
					}

					fp.seek(op);
					skipBytesLong(fp, atom.getDataSize());
				}
				else	// skip anything else
				{
					skipBytesLong(fp, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(FileChunk.copyValueOf(3-32, "") + atomSize);
				}
				currentPos += atomSize;
			}

			return atomtraf;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// movie
	public static QTAtommoov parseAtommoov(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov atommoov = null;
		// Walks the movie atom's children: track children go through parseAtomtrak and are added
		// in file order, user data goes to parseAtomudta, and a protection extension child may
		// yield a PlayReadyMediaInfo; everything else is skipped.
		try
		{
			QTAtomtrak atomtrak;
			QTAtom atom;
			atommoov = new QTAtommoov(parentAtom);
			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();
			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;

				long po = fp.getFilePointer();
				if (atom.isType(FileChunk.copyValueOf(19*31,"")))
				{
					atomtrak = parseAtomtrak(fp, atommoov, atom, parseContext);
					// An audio or video track the context does not want is still fully parsed, and
					// parseAtomtrak has already registered it by id through putTrack; here a null
					// is added in its place, so addTrak is still called once per track child.
					// Tracks that are neither audio nor video are always added.
					if (atomtrak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							atommoov.addTrak(atomtrak);
						else
							atommoov.addTrak(null);
					}
					else if (atomtrak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							atommoov.addTrak(atomtrak);
						else
							atommoov.addTrak(null);
					}
					else
						atommoov.addTrak(atomtrak);
				}
				else if (atom.isType(Base64.insert("", -22 - 58)))
				{
					atommoov.setUdtaAtom(parseAtomudta(fp, atom, parseContext));
				}
				else if (atom.isType(Base64.insert("", 10 - -27)))
				{
					// The 16-byte identifier and a 4-byte version and flags word are read for
					// every such child; only a matching identifier goes on to read the system id,
					// a 4-byte data length and that many bytes of extra data.
					byte[] b2 = new byte[16];
					fp.read(b2, 0, b2.length);

					byte[] b = new byte[4];
					fp.read(b, 0, 4);
					
					if (Arrays.equals(b2, UUID_PROTECTIONBOX))
					{
						byte[] sysdata = new byte[PLAYREADY_KEYIDSIZE];
						fp.read(sysdata, 0, sysdata.length);

						fp.read(b, 0, 4);
						int datalen = BufferUtils.byteArrayToInt(b, 0, 4);
						
						byte[] extdata = null;
						// The length must not exceed the child's data size; a length of 0 or less
						// leaves the extra data null.
						if (datalen > atom.getDataSize())
						{
							throw new Exception("Invalid box size: " + datalen + " " + atom.getDataSize());
						}
						if (datalen > 0)
						{
							extdata = new byte[datalen];
							fp.read(extdata, 0, datalen);
						}
						
						PlayReadyMediaInfo mediaInfo = new PlayReadyMediaInfo();
						mediaInfo.setSystemId(sysdata);
						mediaInfo.setExtraData(extdata);
						
						atommoov.setPlayReadyInfo(mediaInfo);
					}
					
					// po was taken right after the header, so this seek and skip land on the
					// child's end whatever was read.
					fp.seek(po);
					skipBytesLong(fp, atom.getDataSize());					
				}
				else
				{
					skipBytesLong(fp, atom.getDataSize());
				}
				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(FileChunk.copyValueOf(33*27, "") + atomSize);
				}
				currentPos += atomSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return atommoov;
	}

	// track
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader fp, QTAtommoov atommoov, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		// Walks a track atom's children: media goes to parseAtommdia, user data to parseAtomudta,
		// the track header to parseAtomtkhd, the edit list to parseAtomedts, and others are
		// skipped.
		try
		{
			QTAtom atom;
			QTAtomtrak atomtrak = new QTAtomtrak(parentAtom);

			byte[] b = new byte[4];

			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();
			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.copyValueOf(11*37, "")))
				{
					atomtrak.setMdiaAtom(parseAtommdia(fp, atom, parseContext));
				}
				else if (atom.isType(FileChunk.copyValueOf(39+60,"")))
				{
					atomtrak.setUdtaAtom(parseAtomudta(fp, atom, parseContext));
				}
				else if (atom.isType(Base64.insert("", 49*17)))
				{
					QTAtomtkhd atomtkhd = parseAtomtkhd(fp, atom, parseContext);
					atomtrak.setTkhdAtom(atomtkhd);
					// The header's 32-bit track id is narrowed to int, and the track is registered
					// on the QTAtommoov under that id as soon as its header is read, before any
					// filtering in parseAtommoov.
					int atomtrakId = (int) atomtkhd.getTrackId();
					atomtrak.setTrackId(atomtrakId);
					atommoov.putTrack(atomtrakId, atomtrak);
				}
				else if (atom.isType(Base64.insert("", 47*51)))
				{
					// parseAtomedts adds its entries directly to atomtrak and leaves fp at the
					// edit list's end in its own finally block.
					parseAtomedts(fp, atom, atomtrak, parseContext);
				}
				else	// skip anything others
				{
					skipBytesLong(fp, atom.getDataSize());
				}

				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.insert("", 3 * 43) + atomSize);
				}
				currentPos += atomSize;
			}

			return atomtrak;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// edit list
	public static QTAtomedts parseAtomedts(IRandomAccessReader fp, QTAtom parentAtom, QTAtomtrak atomtrak, QTParseContext parseContext) throws Exception
	{
		QTAtom atom;
		// The data start is saved so the finally block can seek back and skip the full data size;
		// that runs on both normal return and exception, leaving fp at the atom's end.
		long back = fp.getFilePointer();
		
		try
		{
			QTAtomedts atomedts = new QTAtomedts(parentAtom);
			
			byte[] b = new byte[4];
	
			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();
			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;
	
				// Entries are read as 12 bytes each: a 32-bit track duration, a 32-bit media time
				// and a 32-bit rate in 16.16 fixed point.
				if (atom.isType(Base64.insert("", 13*25)))	
				{
					byte b4[] = new byte[4];
	
					// uint8     version
					fp.read(b, 0, 1);
					
					int version = b[0] & 0xff;
					
					// uint24		flags
					fp.read(b, 0, 3);
					int flags = BufferUtils.byteArrayToInt(b, 0, 3);
	
					// uint32    count
					fp.read(b, 0, 4);
					// count comes straight from the file, and each entry goes to
					// atomtrak.addEditListEntry in file order.
					int count = BufferUtils.byteArrayToInt(b, 0, 4);
					
					for (int i=0; i<count; i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						
						// uint32    trackDuration
						fp.read(b4, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(b4, 0, 4);
	
						// uint32    mediaTime
						fp.read(b4, 0, 4);
						entry.mediaTime = BufferUtils.byteArrayToInt(b4, 0, 4);
	
						// int16     mediaRate
						// int16     mediaRateFraction
						fp.read(b4, 0, 4);
						entry.mediaRate = BufferUtils.byteArrayToInt(b4, 0, 4);
						// Dividing the 16.16 fixed-point rate by 65536 gives the multiplier:
						// 0x00010000 becomes 1.0 and 0x00008000 becomes 0.5.
						entry.mediaRate = (double)entry.mediaRate / 65536.0;
						
						atomtrak.addEditListEntry(entry);
					}
				}
				else	// skip anything others
				{
					skipBytesLong(fp, atom.getDataSize());
				}
				
				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.insert("", 1116/170) + atomSize);
				}
				currentPos += atomSize;
			}
	
			return atomedts;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			fp.seek(back);
			skipBytesLong(fp, parentAtom.getDataSize());
		}	
	}

	// track header
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		// Reads the track header fields into a QTAtomtkhd; back is saved so the finally block
		// leaves fp at the atom's end whether the read succeeds, throws, or finds empty data, in
		// which case no field is read.
		long back = fp.getFilePointer();
		
		QTAtomtkhd atomtkhd;
		try
		{
			atomtkhd = new QTAtomtkhd(parentAtom);
			
			byte[] b = new byte[4];
			byte[] b4 = new byte[8];
	
			int version;
			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();
			if (currentPos < dataSize)
			{
				// uint8     version
				fp.read(b, 0, 1);
				version = b[0] & 0xff;
	
				// uint24    flags
				fp.read(b, 0, 3);
				int flags = BufferUtils.byteArrayToInt(b, 0, 3);
				atomtkhd.setFlags(flags);
	
				// Any version above 0 selects the wide layout with 64-bit creation time,
				// modification time and duration; version 0 uses 32-bit fields. The track id is 32
				// bits in both.
				if (version > 0)
				{
					// uint64    creationTime
					fp.read(b4, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(b4, 0, 8);
					atomtkhd.setCreationTime(creationTime);
	
					// uint64    modificationTime
					fp.read(b4, 0, 8);
					long modificationTime = BufferUtils.byteArrayToLong(b4, 0, 8);
					atomtkhd.setModificationTime(modificationTime);
	
					// uint32    trackId
					fp.read(b, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(b, 0, 4);
					atomtkhd.setTrackId(trackId);
	
					// skip reserved	
					fp.seek(fp.getFilePointer() + 4);
	
					// uint64    duration
					fp.read(b4, 0, 8);
					long duration = BufferUtils.byteArrayToLong(b4, 0, 8);
					atomtkhd.setDuration(duration);
				}
				else
				{
					// uint32    creationTime
					fp.read(b, 0, 4);
					long creationTime = BufferUtils.byteArrayToLong(b, 0, 4);
					atomtkhd.setCreationTime(creationTime);
	
					// uint32    modificationTime
					fp.read(b, 0, 4);
					long modificationTime = BufferUtils.byteArrayToLong(b, 0, 4);
					atomtkhd.setModificationTime(modificationTime);
	
					// uint32     trackId
					fp.read(b, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(b, 0, 4);
					atomtkhd.setTrackId(trackId);
					
					// skip reserved	
					fp.seek(fp.getFilePointer() + 4);
	
					// uint32     duration
					fp.read(b, 0, 4);
					long duration = BufferUtils.byteArrayToLong(b, 0, 4);
					atomtkhd.setDuration(duration);
				}
	
				// uint32[2]  reserved			
				fp.seek(fp.getFilePointer() + 8);
				
				// int16      layer
				fp.read(b, 0, 2);
				int layer = BufferUtils.byteArrayToInt(b, 0, 2);
				atomtkhd.setLayer(layer);
	
				// int16      alternateGroup
				fp.read(b, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(b, 0, 2);
				atomtkhd.setAlternateGroup(alternateGroup);
	
				// int16      volume
				fp.read(b, 0, 2);
				int volume = BufferUtils.byteArrayToInt(b, 0, 2);
				atomtkhd.setVolume(volume);
	
				// skip reserved
				fp.seek(fp.getFilePointer() + 2);
	
				// int32      matrix[9]
				fp.seek(fp.getFilePointer() + 9*4);
	
				// uint32     width
				fp.read(b, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part:
				// 0x01400000 gives 320 and 0x00F00000 gives 240.
				long width = BufferUtils.byteArrayToLong(b, 0, 4) >> 16;
				atomtkhd.setTrackWidth(width);	
	
				// uint32     height
				fp.read(b, 0, 4);
				long height = BufferUtils.byteArrayToLong(b, 0, 4) >> 16;
				atomtkhd.setTrackHeight(height);	
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			fp.seek(back);
			skipBytesLong(fp, parentAtom.getDataSize());
		}
	
		return atomtkhd;
	}

	// media header
	public static QTAtommdia parseAtommdia(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		// Walks a media atom's children: the first recognized child supplies timescale, duration
		// and language, the second a 4-byte handler subtype, the third goes to parseAtomminf, and
		// others are skipped.
		try
		{
			QTAtom atom;
			QTAtommdia atommdia = new QTAtommdia(parentAtom);
			byte[] b = new byte[4];
	
			int version = 0;
			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();
			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;
	
				if (atom.isType(Base64.insert("", 120/33)))
				{
					long back = fp.getFilePointer();
	
					// uint8     version
					fp.read(b, 0, 1);
					version = b[0] & 0xff;
					
					// skip flags
					fp.seek(fp.getFilePointer() + 3);
	
					// Version 1 has 64-bit creation and modification times and duration, and any
					// other version is read with the 32-bit layout; the timescale is 32 bits in
					// both. For version 0 the language therefore starts 20 bytes into the data,
					// for version 1 at 32.
					if (version == 1)
					{
						// skip creationTime, modificationTime
						fp.seek(fp.getFilePointer() + 8 + 8);
					}
					else
					{
						// skip creationTime, modificationTime
						fp.seek(fp.getFilePointer() + 4 + 4);
					}
					
					// uint32     timescale
					fp.read(b, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(b, 0, 4);
	
					long duration = 0;
					if (version == 1)
					{
						// uint64     duration
						byte b8[] = new byte[8];
						fp.read(b8, 0, 8);
						duration = BufferUtils.byteArrayToLong(b8, 0, 8);
					}
					else
					{
						// uint32     duration
						fp.read(b, 0, 4);
						duration = BufferUtils.byteArrayToLong(b, 0, 4);
					}
					atommdia.setTimescale(timescale);
					atommdia.setDuration(duration);
					
					fp.read(b, 0, 2); // uint16    language
					int language = BufferUtils.byteArrayToInt(b, 0, 2);
					atommdia.setLanguage(language);
	
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(Base64.insert("", 47 + 82)))
				{
					long back = fp.getFilePointer();
	
					// Skips the version and flags word and the 4 bytes after it, reaching the
					// 4-byte subtype at data offset 8.
					fp.seek(fp.getFilePointer() + 4 + 4);
	
					// read handler subtype string			
					fp.read(b, 0, 4);
					// This subtype is stored separately from the type parseAtomminf derives from
					// its own children; that derived type is what parseAtomstbl receives.
					String subtype = new String(b, FileChunk.copyValueOf(68-37, ""));
					atommdia.setSubType(subtype);
	
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(Base64.insert("", 35*33)))
				{
					atommdia.setMinfAtom(parseAtomminf(fp, atom, parseContext));
				}
				else
				{
					// skip the remains...
					skipBytesLong(fp, atom.getDataSize());
				}
	
				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(FileChunk.copyValueOf(15 * 39, "") + atomSize);
				}
				currentPos += atomSize;
			}

			return atommdia;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// media infos
	public static QTAtomminf parseAtomminf(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtom atom;
			
			// Parses the media information atom in two passes over the same bytes. The first pass
			// reads only child headers, and each recognized child type calls setMinfType, in file
			// order. The second pass, after seeking back, parses the sample table with that type,
			// so the type is known even when the sample table comes first.
			QTAtomminf atomminf = new QTAtomminf(parentAtom);
			
			// determine the media type before parsing the sample table
			long back = fp.getFilePointer();
			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();
			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
	
				if (atom.isType(Base64.insert("", 43 + 29)))
				{
					atomminf.setMinfType(FileChunk.copyValueOf(37 + 100, ""));
				}
				else if (atom.isType(Base64.insert("", 15*7)))
				{
					atomminf.setMinfType(FileChunk.copyValueOf(25*51, ""));
				}
				else if (atom.isType(Base64.insert("", 17 + 42)))
				{
					atomminf.setMinfType(Base64.insert("", 496/81));
				}
				else if (atom.isType(Base64.insert("", 61 - -39)))
				{
					atomminf.setMinfType(Base64.insert("", 13 + 70));
				}
				else if (atom.isType(FileChunk.copyValueOf(53*61, "")))
				{
					atomminf.setMinfType(FileChunk.copyValueOf(50 - 3, ""));
				}
	
				// Every child is skipped whole in the first pass, recognized or not.
				skipBytesLong(fp, atom.getDataSize());
				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.insert("", -30 - -13) + atomSize);
				}
				currentPos += atomSize;
			}
	
			// Back to the first child so the second pass sees the same headers.
			fp.seek(back);
			
			currentPos = 0;
			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;
				if (atom.isType(FileChunk.copyValueOf(-66 + 108,"")))
				{
					atomminf.setStblAtom(parseAtomstbl(fp, atom, atomminf.getMinfType(), parseContext));
				}
				else	// skip anything others
				{
					skipBytesLong(fp, atom.getDataSize());
				}
				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.insert("", -52 - 3) + atomSize);
				}
				currentPos += atomSize;
			}

			return atomminf;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// sample table
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fp, QTAtom parentAtom, String hdlr, QTParseContext parseContext) throws Exception
	{
		// Walks the sample table's children, loading each table into an int or long buffer on the
		// QTAtomstbl. Most table branches share one pattern: skip the 4 version and flags bytes,
		// read a 32-bit entry count, multiply it by the entry width, and check the byte total
		// against the sample table's data size. Each then keeps the table on disk or reads it into
		// memory, and finally seeks back and skips the child's data.
		try
		{
			QTAtomstbl atomstbl = new QTAtomstbl(parentAtom);
			
			byte[] b = new byte[4];
			byte[] b8 = new byte[8];
	
			QTAtom atom;
			long currentPos = 0;
			long dataSize = parentAtom.getDataSize();
	
			while (currentPos < dataSize)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;
	
				if (atom.isType(Base64.insert("", -59 - -49)))
				{
					long back = fp.getFilePointer();
					
					// skip version and flags
					fp.seek(fp.getFilePointer() + 4);
					
					// uint32     entry count
					fp.read(b, 0, 4);
					// An entry count of 0 or less sets no table.
					int size = BufferUtils.byteArrayToInt(b);
					if (size > 0)
					{
						// Eight bytes per entry, read as two ints, so 3 entries make 24 bytes; a
						// product that overflows to a negative int fails the size < 0 test below.
						size *= 8;
						if (size < 0 || size > parentAtom.getDataSize())
						{
							throw new Exception(FileChunk.copyValueOf(41*17, "") + atom + Base64.insert("", 626 / 173) + size + "" + parentAtom.getDataSize());
						}
	
						IFastIntBuffer entry = null;
						IRandomAccessReader indexFp = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						// With an index reader present and a table larger than the index buffer
						// size, the table stays on disk: the buffer reads it on demand from the
						// reader, starting at the table's file position, and the context counts
						// the reference. Otherwise the whole table is read into a byte array.
						if (indexFp != null && size > indexBufferSize)
						{
							// large tables are read on demand through the index reader
							entry = new FastIntBuffer();
							entry.setEntrySize(8);
							entry.setDataSize(8/2);
							entry.setBufferSize(indexBufferSize);
							
							entry.setRandomAccessReader(indexFp);
							entry.setRandomAccessReaderStartPos(fp.getFilePointer());
							entry.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							entry = new FastIntDirect();
							entry.setEntrySize(8);
							entry.setDataSize(8/2);
							
							byte[] block = new byte[size];
							
							fp.read(block, 0, block.length);
							
							entry.setData(block);
						}
						
						atomstbl.setTimeToSample(entry);
					}
					
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(664/164, "")))
				{
					long back = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
					
					// uint32     count
					fp.read(b, 0, 4);
					int count = BufferUtils.byteArrayToInt(b);
					
					// A count of 0 is replaced by one derived from the child's data size minus the
					// 8 bytes of version, flags and count; a data size of 48 gives 10 entries.
					if (count == 0)
					{
						// no count given: derive it from the box size
						count = (int)((atom.getDataSize() - 8) / 4);
					}
					
					if (count > 0)
					{
						count *= 4;
						
						IRandomAccessReader indexFp = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
	
						if (count < 0 || count > parentAtom.getDataSize())
						{
							throw new Exception(FileChunk.copyValueOf(1524/249, "") + atom + FileChunk.copyValueOf(11 - -5, "") + count + "" + parentAtom.getDataSize());
						}
	
						IFastLongBuffer syncSamples = null;
						// Same on-disk choice as the first table, except that generateIndex runs
						// over the on-disk table before it is stored.
						if (indexFp != null && count > indexBufferSize)
						{
							syncSamples = new FastLongBuffer();
							syncSamples.setEntrySize(4);
							syncSamples.setDataSize(4);
							syncSamples.setBufferSize(indexBufferSize);
							
							syncSamples.setRandomAccessReader(indexFp);
							syncSamples.setRandomAccessReaderStartPos(fp.getFilePointer());
							syncSamples.allocateBuffer();
						
							// this can take a while ....
							syncSamples.generateIndex();
							parseContext.incIndexRefCount();
						}
						else
						{
							syncSamples = new FastLongDirect();
							
							syncSamples.setEntrySize(4);
							syncSamples.setDataSize(4);
							
							byte[] block = new byte[count];			
							fp.read(block, 0, block.length);				
							syncSamples.setData(block);
						}
						
						atomstbl.setSyncSamples(syncSamples);
					}
					
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(9*53, "")))
				{
					long back = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
					
					fp.read(b, 0, 4);
					int size = BufferUtils.byteArrayToInt(b);
					if (size > 0)
					{
						// Twelve bytes per entry, read as three ints, so 4 entries make 48 bytes.
						size *= 12;
	
						IRandomAccessReader indexFp = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
	
						if (size < 0 || size > parentAtom.getDataSize())
						{
							throw new Exception(FileChunk.copyValueOf(810/132, "") + atom + FileChunk.copyValueOf(51*59, "") + size + "" + parentAtom.getDataSize());
						}
	
						IFastIntBuffer sampleToChunk = null;
						if (indexFp != null && size > indexBufferSize)
						{
							sampleToChunk = new FastIntBuffer();
							sampleToChunk.setEntrySize(12);
							sampleToChunk.setDataSize(12 / 3);
							sampleToChunk.setBufferSize(indexBufferSize);
							
							sampleToChunk.setRandomAccessReader(indexFp);
							sampleToChunk.setRandomAccessReaderStartPos(fp.getFilePointer());
							sampleToChunk.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							sampleToChunk = new FastIntDirect();
							
							sampleToChunk.setEntrySize(12);
							sampleToChunk.setDataSize(12 / 3);
							
							byte[] block = new byte[size];			
							fp.read(block, 0, block.length);				
	
							sampleToChunk.setData(block);
						}
			
						atomstbl.setSampleToChunk(sampleToChunk);
					}
					
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(Base64.insert("", 473 / 89)))
				{
					long back = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
					
					// uint32     fixed sample size, 0 if a table follows
					fp.read(b, 0, 4);
					int fixedSize = BufferUtils.byteArrayToInt(b);
					// A non-zero fixed size means every sample has that size and no table is read;
					// 0 means a 32-bit sample count follows, then one 4-byte size per sample.
					if (fixedSize != 0)
					{
						atomstbl.setSampleSize(fixedSize);
					}
					else
					{
						// uint32     sample count
						fp.read(b, 0, 4);
						int sampleCount = BufferUtils.byteArrayToInt(b);
						int size = sampleCount * 4;
						// The byte total is checked before the count, so a zero count passes this
						// check and then sets no table.
						if (size < 0 || size > parentAtom.getDataSize())
						{
							throw new Exception(FileChunk.copyValueOf(65 + 8, "") + atom + Base64.insert("", 127 - 73) + size + "" + parentAtom.getDataSize());
						}
						
						if (sampleCount > 0)
						{
							IRandomAccessReader indexFp = parseContext.getIndexFilePtr();
							int indexBufferSize = parseContext.getIndexBufferSize();
	
							IFastIntBuffer sampleSizes = null;
							if (indexFp != null && size > indexBufferSize)
							{
								sampleSizes = new FastIntBuffer();
								sampleSizes.setEntrySize(4);
								sampleSizes.setDataSize(4);
								sampleSizes.setBufferSize(indexBufferSize);
								
								sampleSizes.setRandomAccessReader(indexFp);
								sampleSizes.setRandomAccessReaderStartPos(fp.getFilePointer());
								sampleSizes.allocateBuffer();
								
								parseContext.incIndexRefCount();
							}
							else
							{
								sampleSizes = new FastIntDirect();
								
								sampleSizes.setEntrySize(4);
								sampleSizes.setDataSize(4);
								
								byte[] block = new byte[size];
								fp.read(block, 0, block.length);
								
								sampleSizes.setData(block);
							}
							
							atomstbl.setSampleSizes(sampleSizes);
						}
					}
					
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(Base64.insert("", 622/92)) || atom.isType(FileChunk.copyValueOf(517/99, "")))
				{
					long back = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
					
					fp.read(b, 0, 4);
					int size = BufferUtils.byteArrayToInt(b);
					
					// 8 byte offsets for one of the two box types, 4 byte offsets for the other
					int cellSize = atom.isType(Base64.insert("", 66 + 73)) ? 8: 4;
					
					if (size > 0)
					{
						// cellSize chooses 8 or 4 bytes per offset by child type and sets the byte
						// total and the buffer's entry and data sizes; 5 entries of 8 bytes make
						// 40.
						size *= cellSize;
	
						IRandomAccessReader indexFp = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
	
						if (size < 0 || size > parentAtom.getDataSize())
						{
							throw new Exception(Base64.insert("", 3*11) + atom + Base64.insert("", 50 + 22) + size + "" + parentAtom.getDataSize());
						}
	
						IFastLongBuffer chunkOffsets = null;
						if (indexFp != null && size > indexBufferSize)
						{
							chunkOffsets = new FastLongBuffer();
							chunkOffsets.setEntrySize(cellSize);
							chunkOffsets.setDataSize(cellSize);
							chunkOffsets.setBufferSize(indexBufferSize);
							chunkOffsets.setRandomAccessReader(indexFp);
							chunkOffsets.setRandomAccessReaderStartPos(fp.getFilePointer());
							chunkOffsets.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							chunkOffsets = new FastLongDirect();
							
							chunkOffsets.setEntrySize(cellSize);
							chunkOffsets.setDataSize(cellSize);
							
							byte[] block = new byte[size];			
							
							fp.read(block, 0, block.length);				
							
							chunkOffsets.setData(block);
						}
							
						atomstbl.setChunkOffsets(chunkOffsets);
					}
					
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(Base64.insert("", 289 / 93)))
				{
					// The description table: after the version and flags word comes a 32-bit count
					// of entries, each with its own 4-byte size and 4-byte data type. entryOffset
					// tracks the bytes consumed within the current entry, header included, so
					// entrySize - entryOffset is what is left.
					long back = fp.getFilePointer();
					fp.seek(fp.getFilePointer() + 4);
	
					int entryOffset = 0;
	
					fp.read(b, 0, 4);
					int sampleDescriptionCount = BufferUtils.byteArrayToInt(b);
	
					int samples = 0;
	
					while (samples < sampleDescriptionCount)
					{
						entryOffset = 0;
	
						// uint32     size
						fp.read(b, 0, 4);
						entryOffset += 4;
						int entrySize = BufferUtils.byteArrayToInt(b);
	
						// char[4]    type
						fp.read(b, 0, 4);
						entryOffset += 4;
						String dataType = new String(b, FileChunk.copyValueOf(11+16, ""));
	
						// Every entry's data type is added, whatever the handler.
						atomstbl.addDataType(dataType);
	
						long startEntryPointer = fp.getFilePointer();
						
						AVCCData avcc = null;
						ESDSData esds = null;
	
						// The labeled block lets the inner box loops leave with break sampleEntry
						// when the entry has no room left, skipping the warnings logged after a
						// loop that ended on a box without content.
						sampleEntry:
						{
							// This handler branch reads a visual layout: 24 skipped bytes, 16-bit
							// width and height, 16.16 resolutions, 4 skipped bytes, a 16-bit frame
							// count, a 32-byte name and 4 more bytes. That brings entryOffset to
							// 86 before the child boxes.
							if (hdlr.equals(Base64.insert("", 35*19)))
							{
								// skip reserved 
								fp.seek(fp.getFilePointer() + 24);
								entryOffset += 24;
		
								// get the width and height
								fp.read(b, 0, 2);
								entryOffset += 2;
								int frameWidth = BufferUtils.byteArrayToInt(b, 0, 2);
		
								fp.read(b, 0, 2);
								entryOffset += 2;
								int frameHeight = BufferUtils.byteArrayToInt(b, 0, 2);
		
								// uint32     horizontalResolution
								fp.read(b, 0, 4);
								entryOffset += 4;
								// The shift keeps the integer part of the 16.16 value, so
								// 0x00480000 gives 72.
								int horizontalResolution = BufferUtils.byteArrayToInt(b, 0, 4) >> 16;
								
								// uint32     verticalResolution
								fp.read(b, 0, 4);
								entryOffset += 4;
								int verticalResolution = BufferUtils.byteArrayToInt(b, 0, 4) >> 16;
		
								// skip reserved
								fp.seek(fp.getFilePointer() + 4);
								entryOffset += 4;
		
								// uint16     frameCount
								fp.read(b, 0, 2);
								entryOffset += 2;
								int framesPerSample = BufferUtils.byteArrayToInt(b, 0, 2);
								
								atomstbl.setFrameWidth(frameWidth);
								atomstbl.setFrameHeight(frameHeight);
								// The display size starts equal to the coded frame size and is
								// replaced only when the codec configuration gives a positive
								// display width and height.
								atomstbl.setDisplayWidth(frameWidth);
								atomstbl.setDisplayHeight(frameHeight);
								atomstbl.setHorizontalResolution(horizontalResolution);
								atomstbl.setVerticalResolution(verticalResolution);
								atomstbl.setFramesPerSample(framesPerSample);
		
								// uint8 compressionName[32]
								fp.seek(fp.getFilePointer() + 32);
								entryOffset += 32;
		
								fp.seek(fp.getFilePointer() + 4);
								entryOffset += 4;
		
								int boxcount = 0;
								int currBoxSize;
								String currBoxType;
								// Each pass reads one child box and seeks to its end. The loop
								// stops without a warning when fewer than 8 bytes remain in the
								// entry, and with the warning below after a child whose size is 8
								// or less.
								do
								{
									// no room left for another box: done without a warning
									if ((entrySize - entryOffset) < 8)
										break sampleEntry;
		
									// uint32     size
									fp.read(b, 0, 4);
									entryOffset += 4;
									currBoxSize = BufferUtils.byteArrayToInt(b);
		
									// char[4]    type
									fp.read(b, 0, 4);
									entryOffset += 4;
									
									currBoxType = new String(b, Base64.insert("", -49 - 37));
									
									long currBoxStart = fp.getFilePointer();
		
									boxcount++;
									// The warning fires once, on the hundredth child, and parsing
									// continues.
									if (boxcount == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", 330 / 72) + fp.getPath() + Base64.insert("", 5 * 15) + currBoxType + "" + boxcount + FileChunk.copyValueOf(44 - -1, "") + hdlr);
									}
									if (currBoxType.equals(FileChunk.copyValueOf(29 - 22, "")))
									{
										long avccPos = fp.getFilePointer();
		
										// The child must not claim more than the whole sample
										// table's data.
										if (currBoxSize < 0 || currBoxSize > parentAtom.getDataSize())
										{
											throw new Exception(FileChunk.copyValueOf(111+114, "") + currBoxType + Base64.insert("", -58 - -2) + currBoxSize + "" + parentAtom.getDataSize());
										}
										
										// The whole configuration payload after the child header
										// is kept as raw bytes; the reader then steps back to
										// avccPos + 1 to read profile, compatibility and level
										// from payload bytes 1, 2 and 3.
										byte[] avccBytes = new byte[currBoxSize - 8];
										
										fp.read(avccBytes, 0, currBoxSize - 8);
										
										// profile, compatibility and level follow the version byte
										fp.seek(avccPos + 1);
		
										fp.read(b, 0, 1);
										int avcProfile = BufferUtils.byteArrayToInt(b, 0, 1);
										
										fp.read(b, 0, 1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(b, 0, 1);
										
										fp.read(b, 0, 1);
										int avcLevel = BufferUtils.byteArrayToInt(b, 0, 1);
										
										avcc = new AVCCData();
										avcc.setAvccBytes(avccBytes);
										avcc.setAvcLevel(avcLevel);
										avcc.setAvcProfile(avcProfile);
										avcc.setAvcProfileCompat(avcProfileCompat);
										
										// Decoding errors are swallowed, so a bad configuration
										// leaves frame rate and display size as already set but
										// still keeps the raw AVCCData.
										try
										{
											if (avccBytes != null)
											{
												H264CodecConfigInfo avcCodecConfigInfo = H264Utils.decodeAVCC(avccBytes, 0);
												if (avcCodecConfigInfo != null)
												{
													if (avcCodecConfigInfo.frameRate > 0.0)
														atomstbl.setFrameRate(avcCodecConfigInfo.frameRate);
				
													if (avcCodecConfigInfo.displayWidth > 0 && avcCodecConfigInfo.displayHeight > 0)
													{
														// set display resolution
														atomstbl.setDisplayWidth(avcCodecConfigInfo.displayWidth);
														atomstbl.setDisplayHeight(avcCodecConfigInfo.displayHeight);
													}
												}
											}
										}
										catch (Exception e){}
									}
									else if(currBoxType.equals(FileChunk.copyValueOf(105 + 15, "")))
									{
										// A QTAtom is built for the child with its start 8 bytes
										// back and a header length of 8, so parseAtomsinf can walk
										// it like any other atom.
										QTAtom tmpQTAtom = new QTAtom(currBoxType, fp.getFilePointer() - 8, currBoxSize, 8);
										QTAtomsinf sinfAtom = parseAtomsinf(fp, tmpQTAtom, hdlr, parseContext);
										atomstbl.setSinfAtom(sinfAtom);
									}
		
									// The next child starts at currBoxStart + currBoxSize - 8
									// whatever the branch read; a child of size 40 whose data
									// starts at 2000 puts the next header at 2032.
									fp.seek(currBoxStart + currBoxSize - 8);
									entryOffset += currBoxSize - 8;
								}
								while (currBoxSize - 8 > 0);
		
								// stopped at a box without content
								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.copyValueOf(57 * 41, "") + fp.getPath() + FileChunk.copyValueOf(526/78, "") + hdlr + "" + currBoxType);
							}
							else if (hdlr.equals(FileChunk.copyValueOf(1282 / 251, "")))
							{
								// skip reserved
								fp.seek(fp.getFilePointer() + 8);
								entryOffset += 8;
		
								// int16      version
								fp.read(b, 0, 2);
								entryOffset += 2;
								int version = BufferUtils.byteArrayToInt(b, 0, 2);
								
								// skip reserved
								fp.seek(fp.getFilePointer() + 6);
								entryOffset += 6;
		
								// int16      channels
								fp.read(b, 0, 2);
								entryOffset += 2;
								int nChannels = BufferUtils.byteArrayToInt(b, 0, 2);
		
								// int16      sampleSize
								fp.read(b, 0, 2);
								entryOffset += 2;
								int sampleSize = BufferUtils.byteArrayToInt(b, 0, 2);
		
								// int16      id
								fp.read(b, 0, 2);
								entryOffset += 2;
								int id = BufferUtils.byteArrayToInt(b, 0, 2);
								
								// skip reserved
								fp.read(b, 0, 2);
								entryOffset += 2;
		
								// uint32     sampleRate
								fp.read(b, 0, 4);
								entryOffset += 4;
								int sampleRate = BufferUtils.byteArrayToInt(b, 0, 4);
								
								// Version 1 adds 16 bytes that are skipped. Version 2 adds 36
								// bytes, of which a 64-bit float rate and a 32-bit channel count
								// are read, and that channel count replaces the one read above.
								if (version == 1)
								{
									fp.seek(fp.getFilePointer() + 16);
									entryOffset += 16;
								}
								else if (version == 2)
								{
									int readLength = 0;
									int skipLength = 36;
		
									fp.seek(fp.getFilePointer() + 4);
									readLength += 4;
									entryOffset += 4;
		
									// float64 sampleRate
									fp.read(b8, 0, 8);
									readLength += 8;
									entryOffset += 8;
									double sampleRate2 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(b8, 0, 8));
		
									// uint32 numChannels
									fp.read(b, 0, 4);
									readLength += 4;
									entryOffset += 4;
									nChannels = BufferUtils.byteArrayToInt(b, 0, 4);
									
									// skipLength - readLength skips the rest of the 36 bytes: with
									// 16 read, 20 are skipped.
									fp.seek(fp.getFilePointer() + (skipLength - readLength));
									entryOffset += (skipLength - readLength);
								}
		
								atomstbl.setAudioChannels(nChannels);
		
								int boxcount = 0;
								int currBoxSize;
								String currBoxType;
								do
								{
									// no room left for another box: done without a warning
									if ((entrySize - entryOffset) < 8)
										break sampleEntry;
		
									// uint32     size
									fp.read(b, 0, 4);
									entryOffset += 4;
									currBoxSize = BufferUtils.byteArrayToInt(b);
		
									// char[4]    type
									fp.read(b, 0, 4);
									entryOffset += 4;
									currBoxType = new String(b, Base64.insert("", 647 / 146));
		
									long currBoxStart = fp.getFilePointer();
		
									boxcount++;
									if (boxcount == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", 549/86) + fp.getPath() + FileChunk.copyValueOf(-10+71, "") + currBoxType + "" + boxcount + Base64.insert("", 219 / 37) + hdlr);
									}
		
									// One child type is read directly with MP4Utils.readESDSData;
									// another is searched one level down for a nested box whose
									// type leads to the same call.
									if (currBoxType.equals(Base64.insert("", -24 - 55)))
									{
										esds = MP4Utils.readESDSData(fp);
									}
									else if (currBoxType.equals(FileChunk.copyValueOf(26+76, "")))
									{
										// search the nested boxes
										int csboxsize = 0;
										int csboxboxSize;
										do
										{
											// csboxsize counts the bytes consumed inside the
											// child; the search stops when fewer than 8 bytes
											// remain, or after a nested box of size 8 or less.
											if ((currBoxSize - csboxsize) < 8)
												break;
											
											// uint32     size
											fp.read(b, 0, 4);
											csboxsize += 4;
											csboxboxSize = BufferUtils.byteArrayToInt(b);
				
											// char[4]    type
											fp.read(b, 0, 4);
											csboxsize += 4;
											String csboxboxType = new String(b, Base64.insert("", 61+118));
				
											long csboxboxStart = fp.getFilePointer();
				
											if (csboxboxType.equals(FileChunk.copyValueOf(21+105, "")))
											{
												esds = MP4Utils.readESDSData(fp);
											}
				
											// Each nested box is left by seeking to its own end;
											// the outer seek after this loop then moves to the
											// child's end.
											fp.seek(csboxboxStart + csboxboxSize - 8);
											csboxsize += csboxboxSize - 8;
										}
										while (csboxboxSize - 8 > 0);
									}
									else if (currBoxType.equals(Base64.insert("", 29*41)))
									{
										QTAtom tmpQTAtom = new QTAtom(currBoxType, fp.getFilePointer() - 8, currBoxSize, 8);
										QTAtomsinf sinfAtom = parseAtomsinf(fp, tmpQTAtom, hdlr, parseContext);
										atomstbl.setSinfAtom(sinfAtom);
									}
		
									fp.seek(currBoxStart + currBoxSize - 8);
									entryOffset += currBoxSize - 8;
								}
								while (currBoxSize - 8 > 0);
		
								// stopped at a box without content
								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.copyValueOf(172/45, "") + fp.getPath() + FileChunk.copyValueOf(486/70, "") + hdlr + "" + currBoxType);
							}
						}
	
						// For the handler this branch matches, one AVCCData is added per entry,
						// null when no configuration child was found, so the list keeps one item
						// per entry.
						if (hdlr.equals(Base64.insert("", -34 - 59)))
							atomstbl.addAVCCData(avcc);
						
						// Likewise one ESDSData per entry, possibly null, for the matching
						// handler.
						if (hdlr.equals(FileChunk.copyValueOf(9*47, "")))
							atomstbl.addESDSData(esds);
	
						// The next entry starts at startEntryPointer + entrySize - 8, however far
						// the handler branch read.
						fp.seek(startEntryPointer + entrySize - 8);
	
						samples++;
						// An entry size of 8 or less would leave the pointer on this entry's data
						// or before it, so the loop stops with a warning instead of rereading.
						if (entrySize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", 53*13) + fp.getPath() + Base64.insert("", -59 - -21));
							break;
						}
					}
					
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.copyValueOf(9 - 28, "")))
				{
					long back = fp.getFilePointer();
					
					// This table is read whole, version, flags and count words included, straight
					// into memory as 8-byte entries holding 4-byte values; it never uses the
					// on-disk buffer.
					int size = (int)atom.getDataSize();
					if (size < 0 || size > parentAtom.getDataSize())
					{
						throw new Exception(Base64.insert("", 27 - -61) + atom + Base64.insert("", 111 + 88) + size + "" + parentAtom.getDataSize());
					}
					
					byte[] block = new byte[size];
					fp.read(block, 0, block.length);
					
					IFastIntBuffer cttsValues = new FastIntDirect();
					cttsValues.setData(block);
					cttsValues.setEntrySize(8);
					cttsValues.setDataSize(4);
					
					atomstbl.setCttsValues(cttsValues);
					
					fp.seek(back);
					skipBytesLong(fp, atom.getDataSize());
				}
				else	// skip anything others
				{
					skipBytesLong(fp, atom.getDataSize());
				}
				
				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.insert("",51*3) + atomSize);
				}
				currentPos += atomSize;
			}
	
			return atomstbl;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	// protection scheme information
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader fp, QTAtom parentAtom, String hdlr, QTParseContext parseContext) throws Exception
	{
		try
		{
			// Walks the protection information children. A PlayReadyTrackInfo is created only when
			// a child yields data, and is stored on the QTAtomsinf at the end. Each pass saves
			// initPos before the header and ends by seeking there and skipping the whole atom
			// size, so each child is left at its end whatever was read.
			QTAtomsinf atomsinf = new QTAtomsinf(parentAtom);
			long start = fp.getFilePointer();
			long parentSize = parentAtom.getDataSize();
			long currentPos = 0;
			
			byte[] b4 = new byte[4];		
			
			PlayReadyTrackInfo trackInfo = null;
	
			while (currentPos < parentSize)
			{
				long initPos = fp.getFilePointer();
				QTAtom atom = readAtomHeader(fp);
				if (atom == null)
					break;
				long atomSize = atom.getSize();
				// The size is checked before any branch, so a non-positive size fails before any
				// data is read.
				if (atomSize <= 0)
				{
					throw new Exception(Base64.insert("", 24 + 73) + atomSize);
				}
	
				if(atom.isType(FileChunk.copyValueOf(109 + 31, "")))
				{
					// short data type string
					if (atom.getDataSize() <= 4)
					{
						// Only data of 4 bytes or less is read, as a string in the platform's
						// default charset; longer data is skipped unread, and a failed conversion
						// leaves dataType null.
						fp.read(b4, 0, (int)atom.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(b4, 0, (int)atom.getDataSize());
						}
						catch (Exception e){}
						if (dataType != null)
						{
							if (trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
							trackInfo.setDataType(dataType);
						}
					}
				}
				else if(atom.isType(FileChunk.copyValueOf(24+25, "")))
				{
					// nothing to read from this box
				}
				else if(atom.isType(FileChunk.copyValueOf(41 + 54, "")))
				{
					// Only the first child inside this container is examined; if its type matches,
					// a 16-byte identifier and a version and flags word follow.
					QTAtom childAtom = readAtomHeader(fp);
					if (childAtom == null)
						break;
	
					if(childAtom.isType(FileChunk.copyValueOf(-54 - -22, "")))
					{
						byte b[] = new byte[16];
						fp.read(b, 0, 16); // uuid
						fp.read(b4, 0, 4); // version and flags
						// A match reads a 3-byte algorithm id, a 1-byte IV size and a 16-byte key
						// id, the same layout parseAtomtraf reads from a fragment's extension box.
						if (Arrays.equals(UUID_TRACKBOX, b))
						{
							// parse playready private data
							fp.read(b4, 0, 3);
							int algorID = BufferUtils.byteArrayToInt(b4, 0, 3);
							fp.read(b4, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(b4, 0, 1);
							b = new byte[16];
							fp.read(b, 0, b.length); // key ID
							if (trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
							trackInfo.setAlgorithmID(algorID);
							trackInfo.setIvSize(ivSize);
							trackInfo.setKeyID(b);
						}
					}
				}
					
				// next sinf item
				currentPos += atomSize;
				fp.seek(initPos);
				skipBytesLong(fp, atomSize);
			}
		
			// trackInfo stays null when no child supplied data, and the QTAtomsinf then gets no
			// track info.
			if (trackInfo != null)
				atomsinf.setPlayReadyTrackInfo(trackInfo);
			return atomsinf;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

}
