/*
 * Atom subtype built from a generic atom; it adds no state or behaviour of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{

	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
