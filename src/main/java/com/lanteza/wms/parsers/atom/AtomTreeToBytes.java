package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytes {

	/**
	 * converts atom tree root to media byte buffer
	 * @param rootAtom root atom of atom tree
	 * @return byte buffer to be used as mp4 media
	 */
	public byte[] toBytes(IAtom rootAtom) {
		byte[] outputBytes = new byte[rootAtom.getAtomLength()];
		int pos = 0;
		for (IAtom atom : rootAtom.getAtoms()) {
			pos = writeAtom(atom, outputBytes, pos);
		}

		return outputBytes;
	}

	private final int writeAtom(IAtom atom, byte[] outputBytes, int pos) {
		int lenStart = pos;
		pos += 4; // skip 4 bytes for len
		System.arraycopy(atom.getId().getBytes(), 0, outputBytes, pos, 4);
		pos += 4;
		int len = atom.getDataLen();
		if (len > 0) {
			System.arraycopy(atom.getData(), 0, outputBytes, pos, len);
			pos += len;
		}

		// write children
		for (IAtom subAtom : atom.getAtoms()) {
			pos = writeAtom(subAtom, outputBytes, pos);
		}

		int atomLen = pos-lenStart;
		// go back and insert length of atom
		BufferUtils.intToByteArray(atomLen, outputBytes, lenStart, 4);
		return pos;
	}

}
