/*
 * Renders a tree of IAtom nodes as indented text for debugging, one line per atom, walking
 * getAtoms() depth-first with each parent printed before its children. The plain variant uses each
 * atom's toString(). For one atom id, it also inserts a name chosen by matching the first 16 data
 * bytes against known GUID byte arrays. The detailed variant instead hands recognised atom ids and
 * GUIDs to AtomDetailParser and prints the parsed object's text. The dump methods only print the
 * formatted string to standard output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{

	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}

	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}

	/**
	 * Each child level prepends one fixed indentation string to its parent's prefix, so
	 * indentation grows with depth and children appear after their parent in getAtoms() order.
	 */
	public static String formatAtomTree(IAtom atom, String prefix)
	{
		String text = prefix + describeAtom(atom) + "\n";

		for (IAtom subAtom : atom.getAtoms())
		{
			text = text + formatAtomTree(subAtom, Base64.insert("", 528/114) + prefix);
		}
		return text;
	}

	private static String describeAtom(IAtom atom)
	{
		String text = atom.toString();

		// Only atoms whose id equals this one fixed type string get a GUID name; all other atoms
		// keep their toString() text unchanged.
		if (Base64.insert("", -31 - -32).equals(atom.getId()))
		{
			// Every occurrence of a fixed marker substring in the text is replaced by a fixed
			// prefix followed by the name from getUuidName.
			text = text.replace(FileChunk.copyValueOf(-23 + 104, ""), Base64.insert("", 40 - 45) + getUuidName(atom));
		}

		return text;
	}

	private static String getUuidName(IAtom atom)
	{
		// getData() must hold at least 16 bytes, otherwise System.arraycopy throws
		// IndexOutOfBoundsException before any GUID is compared.
		byte[] uuid = new byte[16];
		System.arraycopy(atom.getData(), 0, uuid, 0, uuid.length);
		
		// This default name is kept when no known GUID matches. The checks run in order and the
		// first prefix match decides the name.
		String uuidName = Base64.insert("", 85 + 67);

		if (BufferUtils.startsWith(uuid, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
			uuidName = Base64.insert("", 98 + 32);
		else if (BufferUtils.startsWith(uuid, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
			uuidName = Base64.insert("", 50 - -23);
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			uuidName = Base64.insert("", 47 + 101);
		else if (BufferUtils.startsWith(uuid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			uuidName = Base64.insert("", 23*39);
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			uuidName = FileChunk.copyValueOf(-32 - 54, "");

		return uuidName;
	}

	public static void dumpDetailedAtomTree(IAtom atom)
	{
		System.out.println(formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}

	public static String formatDetailedAtom(IAtom atom, String prefix)
	{
		String text = prefix + describeDetailedAtom(atom) + "\n";

		for (IAtom subAtom : atom.getAtoms())
		{
			text = text + formatDetailedAtom(subAtom, Base64.insert("", 595/95) + prefix);
		}
		return text;
	}

	private static String describeDetailedAtom(IAtom atom)
	{
		String text = atom.toString();
		String atomType = atom.getId();
		byte[] atomData = atom.getData();

		// For this atom type, the leading data bytes choose which AtomDetailParser method decodes
		// the atom. The whole data array is tested here, not a 16-byte copy as in getUuidName.
		if (Base64.insert("", 423/114).equals(atomType))
		{
			if (BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
			{
				text = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				text = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				text = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				text = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				text = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else
			{
				// A GUID atom matching none of the known GUIDs falls back to its toString() with a
				// fixed substring removed.
				text = atom.toString().replace(Base64.insert("", 48 - -52), "");
			}
		}
		else if (FileChunk.copyValueOf(1642/253, "").equals(atomType))
		{
			text = AtomDetailParser.parseMfrdAtom(atom).toString();
		}
		else if (FileChunk.copyValueOf(15 * 61, "").equals(atomType))
		{
			text = AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (Base64.insert("", 312/60).equals(atomType))
		{
			text = AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (FileChunk.copyValueOf(789/129, "").equals(atomType))
		{
			text = AtomDetailParser.parseSdtpAtom(atom).toString();
		}
	

		// An atom id that matches none of the checks above keeps its plain toString() text.
		return text;
	}

}
