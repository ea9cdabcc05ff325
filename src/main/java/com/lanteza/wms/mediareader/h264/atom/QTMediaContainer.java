/*
 * Acts as the top-level container of a parsed file, holding the moov atom, a fragmented flag and
 * one QTFragmentTrakData per track id. When the file is fragmented, flush writes each track's
 * gathered tables into that track's sample-table atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates and stores the data the first time an id is requested, so later calls with that id
	 * return the same object.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;

		// The LinkedHashMap walks tracks in first-request order; tracks missing from moov, or
		// lacking mdia or minf, are skipped.
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
