/*
 * Concrete atom whose length is 8 plus its data length plus its children's lengths: 8 + 100 + 0 =
 * 108.
 */
package com.lanteza.wms.parsers.atom;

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
