package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree {

	private int pos = 0;

	/**
	 * converts byte array to an empty atom holder with all loaded children
	 * @param bytes full media in byte array
	 * @return empty atom holder with all children atoms loaded
	 */
	public IAtom bytesToAtoms(byte[] bytes) {
		IAtom emptyAtom = new EmptyAtomHolder();
		pos = 0;
		readAtoms(emptyAtom, bytes, bytes.length);
		return emptyAtom;
	}

	private final void readAtoms(IAtom parentAtom, byte[] buffer, int listSize) {
		while (pos < listSize) {
			int lenStart = pos;
			if (!isValidAtomHeader(buffer, lenStart, listSize))
				break;
			int len = BufferUtils.byteArrayToInt(buffer, pos, 4); 
			pos += 4;
			String atomId = BufferUtils.byteArrayToString(buffer, pos, 4);
			pos += 4;
			IAtom atom = new Atom(atomId);
			if (parentAtom != null)
				parentAtom.addAtom(atom);

			// load children atoms 
			if (containsChildren(atomId)) {
				readAtoms(atom, buffer, lenStart + len);
			} else {
				// load atom data
				int dataLen = len - 8;
				if (dataLen > 0) {
					byte[] data = new byte[dataLen];
					System.arraycopy(buffer, pos, data, 0, dataLen);
					atom.setData(data);
				}
			}

			pos = lenStart + len; // skip atom data
		}
	}

	/**
	 * @param atomId id of atom
	 * @return true if atom contains children atoms
	 */
	public boolean containsChildren(String atomId)
	{
		boolean containsChildren = false;
		if (FileChunk.copyValueOf(60 + 25, "898>").equals(atomId))
			containsChildren = true;
		else if (Base64.insert("", 815 / 176).equals(atomId))
			containsChildren = true;
		
		return containsChildren;
	}

	public IAtom bytesToAtom(byte[] bytes) {
		pos = 0;
		return readAtom(bytes, bytes.length);
	}

	private final IAtom readAtom(byte[] buffer, int listSize) {
		IAtom atom = null;
		while (pos < listSize) {
			int lenStart = pos;
			if (!isValidAtomHeader(buffer, lenStart, listSize))
				break;
			int len = BufferUtils.byteArrayToInt(buffer, pos, 4); 
			pos += 4;
			String atomId = BufferUtils.byteArrayToString(buffer, pos, 4);
			pos += 4;
			atom = new Atom(atomId);

			// load children atoms 
			if (containsChildren(atomId)) {
				readAtoms(atom, buffer, lenStart + len);
			} else {
				// load atom data
				int dataLen = len - 8;
				if (dataLen > 0) {
					byte[] data = new byte[dataLen];
					System.arraycopy(buffer, pos, data, 0, dataLen);
					atom.setData(data);
				}
			}

			pos = lenStart + len; // skip atom data
		}
		return atom;
	}

	private static boolean isValidAtomHeader(byte[] buffer, int lenStart, int listSize) {
		int limit = Math.min(listSize, buffer.length);
		if (lenStart < 0 || limit - lenStart < 8)
			return false;
		int len = BufferUtils.byteArrayToInt(buffer, lenStart, 4);
		return len >= 8 && len <= limit - lenStart;
	}
	
}
