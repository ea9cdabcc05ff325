/*
 * Movie atom node that keeps the parsed tracks in two independent forms: a list in insertion order
 * and a map keyed by track id, each filled by its own method. Tracks are classified by their minf
 * type against the audio, video and data type arrays. The counting methods tally matches, while
 * the getters pick the tx-th match and drop it if its sample table reports an invalid format for
 * that kind. The node also carries a user data atom and DRM media information.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MOOV (Movie) Atom - top level of the movie metadata in the QT file.
 */
public class QTAtommoov extends QTAtom
{
	/**
	 * Each array lists the minf types that count as that kind; data accepts two.
	 */
	public static final String[] MINFTYPES_AUDIO = new String[]{Base64.insert("whnc", 689/161)};
	public static final String[] MINFTYPES_VIDEO = new String[]{Base64.insert("%9=2", 37 * 23)};
	public static final String[] MINFTYPES_DATA = new String[]{FileChunk.copyValueOf(-3 - 9, ":8>3"), FileChunk.copyValueOf(19 * 23, "r{\u007f|")};
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type,long offset,long size, long headerSize)
	{
		super(type,offset,size,headerSize);
	}
	
	public QTAtommoov(QTAtom atom)
	{
		super(atom.atomType,atom.atomOffset,atom.atomSize,atom.headerSize);
	}
	
	/**
	 * Only the id map is updated; addTrak must be called separately for the track to appear in the
	 * list-based lookups.
	 */
	public void putTrack(int id, QTAtomtrak trakAtom)
	{
		tracksById.put(new Integer(id), trakAtom);
	}

	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}

	public void addTrak(QTAtomtrak trakAtom)
	{
		tracks.add(trakAtom);
	}
	
	/**
	 * Removing shifts later tracks down one index and leaves the id map untouched.
	 */
	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}
	
	public QTAtomtrak getTrak(int index)
	{
		// An index past the end returns null rather than throwing.
		if (index < tracks.size())
			return tracks.get(index);
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Returns the mtx-th (0-based) matching track; with matches A and B, mtx 1 returns B, and mtx
	 * 5 also returns B because the last match is kept when the list runs out. No match gives null.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfType,int mtx)
	{
		Set<String> minfTypeSet = new HashSet<String>();
		for(int x=0;x<minfType.length;x++)
			minfTypeSet.add(minfType[x]);
		QTAtomtrak trackAtom = null;
		int btx = 0;
		for (QTAtomtrak a : tracks)
		{
			// Null list entries are skipped.
			if (a != null && minfTypeSet.contains(a.getMinfType()))
			{
				trackAtom = a;
				if (mtx!=btx)
					btx++;
				else
					break;
			}
		}
		return trackAtom;
	}

	public int getTrackCountByMinf(String[] minfType)
	{
		Set<String> minfTypeSet = new HashSet<String>();
		for(int x=0;x<minfType.length;x++)
			minfTypeSet.add(minfType[x]);
		int trackCount = 0;
		for (QTAtomtrak a : tracks)
		{
			if (a != null && minfTypeSet.contains(a.getMinfType()))
			{
				trackCount++;
			}
		}
		return trackCount;
	}
		
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	public String getAudioTrackLanguage(int tx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO,tx);
		try
		{
			// A null track makes stblAtom null, and the exception that follows is caught with
			// track already null, giving an empty string. Any other exception while walking mdia,
			// minf and stbl leaves the track as found; only a false format check clears it.
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track=null;
		} catch (Exception e) {}
		return track==null?"":track.getLanguageStr();
	}

	public String getDataTrackLanguage(int tx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA,tx);
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				track=null;
		} catch (Exception e) {}
		return track==null?"":track.getLanguageStr();
	}

	public QTAtomtrak getVideoTrack(int tx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO,tx);
		try
		{
			// Same check as the audio getters, against the video format; an invalid video track
			// yields null.
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidVideoFormat())
				track=null;
		} catch (Exception e) {}
		return track;
	}

	public QTAtomtrak getAudioTrack(int tx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO,tx);
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track=null;
		} catch (Exception e) {}
		return track;
	}
	
	public QTAtomtrak getDataTrack(int tx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA,tx);
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				track=null;
		} catch (Exception e) {}
		return track;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}
	
	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
	
}
