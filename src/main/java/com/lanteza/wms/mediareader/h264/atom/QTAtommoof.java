/*
 * Fragment atom that collects per-track fragment data keyed by track id. Once the fragment's media
 * data offset is known, each pending track fills in its chunk offsets in turn.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * The linked map keeps tracks in first-requested order, which is the order setMdatFileOffset
	 * places their data.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		// Creates and stores an entry on the first request, so it never returns null.
		QTFragmentMfhdData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		long pos = mdatFileOffset;
		// Each pending track fills its offsets starting at pos, and the value it returns becomes
		// the start for the next track; the cleared flag makes a later call skip tracks already
		// placed.
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			data.doFileoffset = false;
			pos = container.getFragmentTrakData(data.trakId).fillMissingChunkOffsets(pos);
		}
	}
}
