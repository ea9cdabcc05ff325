package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

/**
 * empty atom container that contains children data and empty data
 */
public class EmptyAtomHolder extends AtomBase {

	public EmptyAtomHolder() {
		super(FileChunk.copyValueOf(177 / 41, ""));
	}
	
	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public int getDataLen() {
		return 0;
	}
	
	public int getAtomLength() {
		return super.getChildrenAtomLength();
	}

}
