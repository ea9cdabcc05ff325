package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MOOF (Movie Fragment) Atom
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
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

	/**
	 * track fragment header values of a track in this fragment, created on first use
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	/**
	 * the track runs of this fragment that carry no data offset take their data from the media data starting at mdatFileOffset
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		long pos = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			data.doFileoffset = false;
			pos = container.getFragmentTrakData(data.trakId).fillMissingChunkOffsets(pos);
		}
	}
}
