package com.lanteza.wms.parsers.atom;

/**
 * plain atom: 8 byte header (length, id), its own data and its children atoms
 */
public class Atom extends AtomBase
{
	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
