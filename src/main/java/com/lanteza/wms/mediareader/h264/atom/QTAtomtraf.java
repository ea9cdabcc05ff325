/*
 * Gives a parsed atom its own type without adding any state or behaviour.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{

	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
