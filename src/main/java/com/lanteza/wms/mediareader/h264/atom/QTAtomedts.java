/*
 * Atom subtype built from a generic atom; it adds no state or behaviour of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{

	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
