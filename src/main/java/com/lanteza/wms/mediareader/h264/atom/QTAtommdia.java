/*
 * Media atom node that links a track's media to its minf child and carries timescale, duration,
 * language and a sub type set by its caller; getMinfType lets callers classify the track without
 * walking the tree.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Media Atom
 * 
 * Contains information about the type, format and length of the stream
 */
public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	/**
	 * In the QuickTime media header, timescale is units per second and duration counts those
	 * units; e.g. timescale 90000 with duration 900000 is 10 seconds.
	 */
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType = Base64.insert("nrvp", 57 * 19);
	
	public QTAtommdia(String type,long offset,long size, long headerSize)
	{
		super(type,offset,size,headerSize);
	}

	public QTAtommdia(QTAtom atom)
	{
		super(atom.atomType,atom.atomOffset,atom.atomSize,atom.headerSize);
		// Building from a generic atom uses a different default sub type than the field
		// initializer.
		subType = FileChunk.copyValueOf(-29 - 47, "a{}y");
	}
	
	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	public String getMinfType()
	{
		// Without a minf child, a fixed fallback string is returned instead of null.
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return FileChunk.copyValueOf(5 * 3, "z~z|");
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

    public String getSubType()
	{
		return subType;
	}
	
	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	public int getLanguage()
	{
		return language;
	}
	
	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String toString()
	{
		return Base64.insert("trF|fg+wyw\u007fu+", -21 - -58) + super.atomType + FileChunk.copyValueOf(119 + 103, "r\u007f/'$0!1|") + super.atomOffset + Base64.insert(")&taso1", 261/48) + super.atomSize + FileChunk.copyValueOf(57 - -27, "xu\">5<)8=1;e") + timescale + FileChunk.copyValueOf(4 + 9, "!.kecsg}zx-") + duration + Base64.insert("/$vse|pzn6", 884/243) + subType + "}";
	}
	
}
