/*
 * Reads one track's metadata and per-sample PlayReady encryption records. The track holds its
 * mdia, udta and tkhd child atoms, an edit list, and a TreeMap of PlayReadySampleIndex blocks
 * keyed by the sample number each block starts at. getPlayReadySampleInfo finds the block covering
 * a requested sample, walks its records through an IRandomAccessReader and parses that sample's IV
 * and subsample sizes. A cursor (currentSampleKey, currentFilePos, currentIndex) remembers where
 * the next record starts, so requests for consecutive samples skip both the map lookup and the
 * walk. getLanguageStr turns the mdia language code into a string.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Keyed by the first sample number each index block covers; the TreeMap ordering lets the
	 * lookup find the nearest block at or below a sample.
	 */
	private TreeMap<Long,PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long,PlayReadySampleIndex>();
	private int trackId = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

	/**
	 * Cursor into the current block: -1 and null mean no cursor, which makes the next lookup start
	 * from the map again.
	 */
	private long currentSampleKey = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	public QTAtomtrak(String type, long position, long size, long headerSize)
	{
		super(type, position, size, headerSize);
	}

	/**
	 * Builds a track from a generic atom's type, offset, size and header size, so a parsed header
	 * can be promoted to a track atom.
	 */
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.atomType, atom.atomOffset, atom.atomSize, atom.headerSize);
	}
	

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}
	
	public void setMdiaAtom(QTAtommdia matom)
	{
		mdiaAtom = matom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}

	/**
	 * Without an mdia atom this returns a fixed default, so isVideo and isAudio still have a value
	 * to compare.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();

		return FileChunk.copyValueOf(1182 / 205, "");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta matom)
	{
		udtaAtom = matom;
	}

	/**
	 * True only when the minf type appears in the moov atom's video type list; isAudio does the
	 * same with the audio list.
	 */
	public boolean isVideo()
	{
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}
	
	public boolean isAudio()
	{
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}
	
	public void setTkhdAtom(QTAtomtkhd matom)
	{
		tkhdAtom = matom;
	}

	/**
	 * Taken from the tkhd atom; -1 when no tkhd atom has been set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}	
	
	/**
	 * A second block with the same starting sample replaces the first.
	 */
	public void addPlayReadyIndex(long sampleIdx,PlayReadySampleIndex playReadySampleIndex)
	{
		if (playReadyIndexes == null)
		{
			playReadyIndexes = new TreeMap<Long,PlayReadySampleIndex>();
		}
		
		playReadyIndexes.put(new Long(sampleIdx), playReadySampleIndex);
	}
    
	/**
	 * Called when a block is exhausted or a sample cannot be matched.
	 */
	private final void resetSampleState()
	{
		currentSampleKey = -1;
		currentFilePos = -1;
		currentIndex = null;
	}
	
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;

		if (playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Returns the decryption info for one sample, or null when the track has no PlayReady blocks
	 * or the sample is not found.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleKey)
	{
		if (playReadyIndexes == null)
			return null;

		if (playReadyIndexes.size() <= 0)
			return null;
		
		PlayReadySampleInfo playReadySampleInfo = null;

		try
		{
			// Scratch buffer reused for the 2-byte subsample counts and the 2- and 4-byte size
			// fields.
			byte[] bytes = new byte[4];
			// When the requested sample equals the cursor, reading starts straight at
			// currentFilePos.
			if (sampleKey != currentSampleKey)
			{
				PlayReadySampleIndex targetIndex = null;
				long targetSampleKey = -1;
				// Picks the block starting exactly at sampleKey, else the nearest block starting
				// below it, else the first block.
				SortedMap<Long,PlayReadySampleIndex> tailMap = playReadyIndexes.tailMap(new Long(sampleKey));
				if (tailMap.size() > 0 && tailMap.firstKey() == sampleKey)
				{
					targetSampleKey = tailMap.firstKey();
					targetIndex = (PlayReadySampleIndex) tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long,PlayReadySampleIndex> headMap = playReadyIndexes.headMap(new Long(sampleKey));
					if (headMap.size() > 0)
					{
						targetSampleKey = headMap.lastKey();
						targetIndex = (PlayReadySampleIndex) headMap.get(headMap.lastKey());
					}
					else
					{
						// Reached only when sampleKey is below every key; the walk then cannot
						// meet sampleKey before the block ends, so the warning branch runs.
						targetSampleKey = playReadyIndexes.firstKey();
						targetIndex = (PlayReadySampleIndex) playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if (targetIndex != null)
				{
					currentSampleKey = targetSampleKey;
					currentIndex = targetIndex;
							   
					currentFilePos = currentIndex.getFilePos();
							    
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
			    
					// Steps record by record from the block start until the cursor reaches
					// sampleKey. Example: ivSize 8, flags 0x02, block key 10 at file position
					// 1000, target 12. The first record has 1 subsample, so it takes 8+2+6=16
					// bytes and the cursor moves to 1016, key 11. The second has 0 subsamples and
					// takes 10 bytes, so the cursor ends at 1026, key 12.
					reader.seek(currentFilePos);

					long fadd = 0;
					
				    while (currentSampleKey != sampleKey)
				    {
				    	fadd += ivSize;
				    	reader.seek(currentFilePos+fadd);

				    	// Flag 0x02 means each record carries, after its IV, a 2-byte subsample
				    	// count and 6 bytes per subsample.
				    	if ((flags&0x02)==0x02)
				    	{
				    		reader.read(bytes, 0, 2);
				    		int nSubSamples = BufferUtils.byteArrayToInt(bytes, 0, 2);
				    		fadd += 2 + 6*nSubSamples;
				    	}
				    	
			    		reader.seek(currentFilePos+fadd);
	
				    	
						// check if we are at the end of the index
						if (reader.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
							break;
						
				        currentSampleKey++;
				    }
				   
				    // fadd counts from the block start, so it is added only once, after the loop.
				    currentFilePos += fadd;

				}
			}
			
			// False when the walk stopped at the end of the block before reaching sampleKey.
			if (sampleKey == currentSampleKey)
			{
				playReadySampleInfo = new PlayReadySampleInfo();
			
				// algorithm
				playReadySampleInfo.algorithmID = currentIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = currentIndex.getIvSize();
				playReadySampleInfo.keyID = currentIndex.getKeyID();
		    
				// The IV length comes from the block, so every sample in a block has the same IV
				// size.
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
				reader.seek(currentFilePos);
				reader.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);
				
		    	// Each subsample has 2 bytes of clear length, then 4 bytes of encrypted length.
		    	if ((currentIndex.getFlags()&0x02)==0x02)
		    	{
					reader.read(bytes, 0, 2);
					int nSubSamples = BufferUtils.byteArrayToInt(bytes, 0, 2);
					if (nSubSamples >0 )
					{
			    		playReadySampleInfo.subSample = new PlayReadySubSampleInfo[nSubSamples];
			    		for (int i=0;i<nSubSamples;i++)
			    		{
			    			playReadySampleInfo.subSample[i] = new PlayReadySubSampleInfo();
			    			reader.read(bytes, 0, 2);
			    			playReadySampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(bytes, 0, 2);
			    			reader.read(bytes, 0, 4);
			    			playReadySampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(bytes, 0, 4);
			    		}
					}
		    	}

		    	// check if we are at the end of the index
				if (reader.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
					resetSampleState();
				else
				{
					// Leaves the cursor on the next record, so a request for sampleKey+1 reads
					// without walking.
					currentFilePos = reader.getFilePointer();
					currentSampleKey++;
				}
			}
			else
			{
				// The requested sample lies beyond the block's records; the cursor is cleared and
				// null is returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.insert("", -59 - 58)+sampleKey+FileChunk.copyValueOf(1122 / 188, ""));
				resetSampleState();
			}
		}
		catch (Exception e)
		{
			// A reader failure is logged and whatever playReadySampleInfo holds at that point is
			// returned, possibly partly filled. The cursor is not reset here.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(FileChunk.copyValueOf(3 * 35, "")+e.toString());
			e.printStackTrace();
		}

		return playReadySampleInfo;
	}
	
	
	/**
	 * Indexed directly by small language codes in getLanguageStr; empty entries yield an empty
	 * string.
	 */
	static String[] languageCodes = { Base64.insert("", 234 / 47), Base64.insert("", 39 + 66), Base64.insert("", 96 + 33),
			FileChunk.copyValueOf(-37 + 63, ""), Base64.insert("", 1289 / 208),
			FileChunk.copyValueOf(12 + 67, ""), Base64.insert("", 42 - -11), Base64.insert("", 24 + 94),
			FileChunk.copyValueOf(36 - 41, ""), FileChunk.copyValueOf(51 * 9, ""), Base64.insert("", 17 * 5),
			Base64.insert("", -41 - -48), FileChunk.copyValueOf(470 / 72, "gui"), Base64.insert("", 314 / 57),
			FileChunk.copyValueOf(9 * 31, ""), Base64.insert("", 58 + 4), FileChunk.copyValueOf(22 + 71, ""),
			Base64.insert("", 100 + 53), Base64.insert("", 302 / 76), Base64.insert("", 51 + 20),
			FileChunk.copyValueOf(888 / 220, ""), FileChunk.copyValueOf(67 - 20, ""),
			Base64.insert("", 23 * 31), FileChunk.copyValueOf(676 / 99, ""), Base64.insert("", 41 * 35),
			Base64.insert("", 3 * 35), FileChunk.copyValueOf(31 - 18, ""), Base64.insert("", 43 * 61),
			FileChunk.copyValueOf(537 / 108, ""), "", Base64.insert("", -25 - 17), "",
			FileChunk.copyValueOf(165 / 44, ""), FileChunk.copyValueOf(99 + 100, ""), "",
			FileChunk.copyValueOf(45 - -7, ""), FileChunk.copyValueOf(25 * 37, ""),
			Base64.insert("", 83 + 36), FileChunk.copyValueOf(1380 / 251, ""),
			FileChunk.copyValueOf(1387 / 229, ""), FileChunk.copyValueOf(42 + 118, ""),
			Base64.insert("", 859 / 168), Base64.insert("", 25 - 59), Base64.insert("", -61 - -32),
			FileChunk.copyValueOf(-50 - 61, ""), FileChunk.copyValueOf(720 / 106, ""),
			Base64.insert("", -44 - 32), FileChunk.copyValueOf(1316 / 241, ""),
			FileChunk.copyValueOf(66 + 79, ""), Base64.insert("", 41 - -60),
			FileChunk.copyValueOf(53 * 25, ""), FileChunk.copyValueOf(653 / 107, ""),
			FileChunk.copyValueOf(61 * 59, ""), Base64.insert("", 35 * 61), Base64.insert("", 484 / 161),
			Base64.insert("", -5 - -51), Base64.insert("", 9 - -26), FileChunk.copyValueOf(51 * 15, ""), "",
			FileChunk.copyValueOf(47 * 57, ""), FileChunk.copyValueOf(-43 - 35, ""),
			FileChunk.copyValueOf(35 * 29, ""), FileChunk.copyValueOf(53 * 43, ""),
			FileChunk.copyValueOf(187 / 35, ""), Base64.insert("", 705 / 108),
			FileChunk.copyValueOf(81 - 63, ""), Base64.insert("", 6 - -54), Base64.insert("", 30 - 7),
			FileChunk.copyValueOf(551 / 126, ""), FileChunk.copyValueOf(11 + 81, ""),
			FileChunk.copyValueOf(-50 + 95, ""), FileChunk.copyValueOf(-54 + 113, ""),
			Base64.insert("", 121 + 45), Base64.insert("", 61 - -6), Base64.insert("", 23 + 106),
			Base64.insert("", 26 + 98), "", Base64.insert("", 38 + 38), Base64.insert("", 7 * 33),
			Base64.insert("", -19 - 18), FileChunk.copyValueOf(600 / 111, ""),
			FileChunk.copyValueOf(987 / 177, ""), FileChunk.copyValueOf(61 * 45, ""),
			FileChunk.copyValueOf(61 - 19, ""), FileChunk.copyValueOf(448 / 66, ""),
			FileChunk.copyValueOf(7 * 53, ""), FileChunk.copyValueOf(5 + 77, ""), Base64.insert("", 519 / 89),
			FileChunk.copyValueOf(15 * 11, ""), FileChunk.copyValueOf(9 * 47, ""), "",
			Base64.insert("", 402 / 123), "", Base64.insert("", -64 - 6), Base64.insert("", 286 / 94), "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", FileChunk.copyValueOf(57 * 5, ""), FileChunk.copyValueOf(1210 / 209, ""),
			Base64.insert("", -65 - 22), Base64.insert("", -25 - 16), FileChunk.copyValueOf(389 / 66, ""),
			Base64.insert("", 853 / 160), Base64.insert("", 25 - -8), Base64.insert("", 35 * 3),
			FileChunk.copyValueOf(-63 - 28, ""), FileChunk.copyValueOf(-66 - -10, ""),
			Base64.insert("", 700 / 143) };

	/**
	 * Returns "" for codes that are at most 138 but not below the table length.
	 */
	public String getLanguageStr()
	{
		String language = "";
		int langCode = getMdiaAtom().getLanguage();
		// codes above the table are three packed 5-bit letters
		if (langCode > 138)
		{
			byte[] chars = new byte[3];
			int i = 2;
			while (i >= 0)
			{
				// Each 5-bit group is offset from 0x60. Example: code 5575 gives groups 5, 14 and
				// 7, which become the bytes 0x65, 0x6E and 0x67, the string "eng".
				chars[i] = (byte) (0x60 + (langCode & 0x1F));
				langCode >>= 5;
				i--;
			}
			language = new String(chars);
		}
		else if (langCode < languageCodes.length)
		{
			language = languageCodes[langCode];
		}
		return language;
	}

	
}
