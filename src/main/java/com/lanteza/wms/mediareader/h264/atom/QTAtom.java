/*
 * Base node for a parsed QuickTime atom, holding its type string, file offset, total size and
 * header size; typed atoms extend it and take over a generic node's fields through the copy
 * constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * QTAtom Node
 */
public class QTAtom
{
	/**
	 * Both constructors overwrite this initial type.
	 */
	String atomType=FileChunk.copyValueOf(-44 - 46, "sicg");
	long atomOffset=0;
	long atomSize=0;
	long headerSize=0;
	
	public QTAtom(String type,long offset,long size, long headerSize)
	{
		this.atomType = type;
		this.atomOffset = offset;
		this.atomSize = size;
		this.headerSize = headerSize;
	}
	
	public QTAtom(QTAtom atom)
	{
		this.atomType = atom.atomType;
		this.atomOffset = atom.atomOffset;
		this.atomSize = atom.atomSize;
		this.headerSize = atom.headerSize;
	}
	
	public String getType()
	{
		return atomType;
	}
	public void setType(String type)
	{
		this.atomType = type;
	}
	public long getSize()
	{
		return atomSize;
	}
	public void setSize(long size)
	{
		this.atomSize = size;
	}
	public long getOffset()
	{
		return atomOffset;
	}
	public void setOffset(long offset)
	{
		this.atomOffset = offset;
	}
	
	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	public long getDataSize()
	{
		// Payload length after the header; e.g. a 1024-byte atom with an 8-byte header has 1016
		// data bytes.
		return atomSize - headerSize;
	}
	
	public String toString()
	{
		return FileChunk.copyValueOf(15 - 20, "*(\u001c*0m!yw}uc=") + atomType + Base64.insert("#0~tugpb-", 59 * 61) + atomOffset + Base64.insert(" -}fjt(", 59 - 15) + atomSize + "}";
	}
	
	public boolean isType(String mediaType)
	{
		// Exact, case-sensitive string match against the stored type.
		return atomType.equals(mediaType);
	}
	
	public static final String ATOM_UNKNOWN = "unkn";
}
