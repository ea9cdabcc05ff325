/*
 * Holds an atom's id, its raw payload and an ordered list of child atoms, and finds or removes the
 * first child whose id matches, optionally also requiring its payload to begin with given bytes.
 * Lookups scan children in insertion order and stop at the first hit, so with duplicate ids only
 * the earliest child is found or removed. Subclasses supply getAtomLength, and
 * getChildrenAtomLength sums the children's lengths for that use.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom {

	private String atomId;
	private byte[] data;
	/**
	 * Children in insertion order; getAtoms returns this list itself, so callers that change it
	 * change this atom.
	 */
	private List<IAtom> atoms = new ArrayList<IAtom>();

	public AtomBase(String atomId) {
		this.atomId = atomId;
	}

	public String getId() {
		return atomId;
	}
	
	public byte[] getData() {
		return data;
	}

	/**
	 * Zero when no payload is set, so prefix length checks work without a null test.
	 */
	public int getDataLen() {
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Sums each child's full length only; this atom's own header and payload are not counted.
	 */
	public int getChildrenAtomLength() {
		int len = 0;
		for (IAtom atom : atoms) {
			len += atom.getAtomLength();
		}
		return len;
	}

	public List<IAtom> getAtoms() {
		return atoms;
	}

	public void addAtom(IAtom atom) {
		atoms.add(atom);
	}

	public IAtom getAtom(String atomId) {
		IAtom atom = null;
		for (IAtom a : atoms) {
			if (atomId.equals(a.getId())) {
				atom=a;
				break;
			}
		}
		return atom;
	}

	/**
	 * A null prefix gives null and an empty prefix falls back to getAtom(atomId). The length test
	 * keeps startsWith off payloads shorter than the prefix, e.g. a 3-byte prefix never matches a
	 * 2-byte payload.
	 */
	public IAtom getAtom(String atomId, byte[] dataPrefix) {
		if (dataPrefix == null)
			return null;
		
		int dataPrefixLen = dataPrefix.length;
		if (dataPrefixLen == 0)
		{
			return getAtom(atomId);
		}
		
		IAtom atom = null;
		
		for (IAtom a : atoms) {
			if (atomId.equals(a.getId())) {
				if (dataPrefixLen <= a.getDataLen() && BufferUtils.startsWith(a.getData(), dataPrefix))
				{
					atom = a;
					break;
				}
			}
		}
		return atom;
	}

	public void removeAtom(String atomId) {
		int atomIdx = -1;
		for (int i = 0; i < atoms.size(); i++) {
			IAtom atom = atoms.get(i);
			if (atomId.equals(atom.getId())) {
				atomIdx = i;
				break;
			}
		}
		if (atomIdx != -1) {
			atoms.remove(atomIdx);
		}
	}

	/**
	 * Same matching rules as getAtom(atomId, dataPrefix); only the first match is removed, and a
	 * null prefix removes nothing.
	 */
	public void removeAtom(String atomId, byte[] dataPrefix) { 

		if (dataPrefix == null)
			return;
		
		int dataPrefixLen = dataPrefix.length;
		if (dataPrefixLen == 0) {
			removeAtom(atomId);
			return;
		}

		int atomIdx = -1;
		for (int i = 0; i < atoms.size(); i++) {
			IAtom a = atoms.get(i);
			if (atomId.equals(a.getId())) {
				if (dataPrefixLen <= a.getDataLen() && BufferUtils.startsWith(a.getData(), dataPrefix))
				{
					atomIdx = i;
					break;
				}
			}
		}
		if (atomIdx != -1) {
			atoms.remove(atomIdx);
		}
	}
	
	@Override
	public String toString() {
		return String.format(FileChunk.copyValueOf(-48 - 49, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	/**
	 * Shows at most the first 16 bytes, with line breaks stripped so toString stays on one line;
	 * null yields an empty string.
	 */
	protected String getDebugAtomBytes(byte[] inBytes)
	{
		if (inBytes == null)
			return "";
		return DebugUtils.formatBytes(inBytes, 0, Math.min(inBytes.length, 16)).replaceAll("\n", "");
	}
	
}
