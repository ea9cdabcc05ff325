/*
 * Contract for a tree of atoms tagged by id, each carrying bytes and child atoms, found or removed
 * by id, with overloads that also take a dataPrefix byte array.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] dataPrefix);

	public void removeAtom(String atomId, byte[] dataPrefix);
}
