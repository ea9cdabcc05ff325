/*
 * Parses a fragment-style file URL into a list of integer types and a start/end index range.
 * parseURL strips a marker, splits the URL, and hands the second-to-last segment to parseTypes and
 * the last segment to parseIndices. Each parser catches its own number failures, so a malformed
 * URL yields an object holding whatever did parse, or the defaults.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId
{
	/**
	 * Stays null unless the types segment is longer than 12 characters and parsing succeeds, so
	 * callers of getTypes must handle null.
	 */
	private ArrayList<Integer> types = null;
	private int startIndex;
	private int endIndex;
	
	public static DvrChunkFragmentId parseURL(String fileUrl)
	{
		DvrChunkFragmentId fragmentId = new DvrChunkFragmentId();

		fileUrl = fileUrl.replace(Base64.insert("", 39 + 61), "");
		
		String parts[] = fileUrl.split(Base64.insert("", 45 * 43));
		
		// With fewer than two segments, types stays null and both indices keep their default of 0.
		if (parts.length >= 2)
		{
			if (parts[parts.length - 2].length() > 12)
			{
				try {
					ArrayList<Integer> t = parseTypes(parts[parts.length - 2]);
					fragmentId.types = t;
				} catch (Exception e) {
				}
			}
			
			if (parts[parts.length - 1].length() > 14)
			{
				int[] t;
				try {
					t = parseIndices(parts[parts.length - 1]);
					// A single parsed index sets start and end to the same value, so index 7 gives
					// the range 7..7; a second parsed value then replaces only the end.
					if (t.length > 0 && t[0] != -1)
					{
						fragmentId.startIndex = t[0];
						fragmentId.endIndex = t[0];
					}
					if (t.length > 1 && t[1] != -1)
					{
						fragmentId.endIndex = t[1];
					}
				} catch (Exception e) {
				}
				
			}
		}
		
		return fragmentId;
	}
	
	public ArrayList<Integer> getTypes()
	{
		return types;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}

	private static ArrayList<Integer> parseTypes(String type)
	{
		ArrayList<Integer> os = new ArrayList<Integer>();
		try 
		{
			type = type.replace(Base64.insert("", 22 - -8), "");
			type = type.replace("", "");

			String[] typeArr = splitOnDelimiter(type, "");

			for (String t:typeArr)
			{
				try {
					os.add(Integer.parseInt(t));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		return os;
	}
	
	private static int[] parseIndices(String values)
	{
		// -1 marks a slot that was absent or failed to parse, and parseURL treats it as "keep the
		// current value".
		int[] indices={-1, -1};
		try 
		{
			values = values.replace(FileChunk.copyValueOf(279 / 76, ""), "");
			values = values.replace("", "");
			
			String[] valuesArr = splitOnDelimiter(values, "");
						
			if (valuesArr.length >= 1)
			{
				try {
					indices[0] = Integer.parseInt(valuesArr[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}					
			if (valuesArr.length >= 2)
			{
				try {
					indices[1] = Integer.parseInt(valuesArr[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}					
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return indices;		
	}
	
	private static String[] splitOnDelimiter(String source, String delimeter)
	{
		String[] srcarr = null;
		// When the delimiter does not occur, returns a one-element array holding the whole source,
		// so callers can always read element 0.
		if (!source.contains(delimeter))
		{
			srcarr = new String[] {source};
		}
		else
		{
			srcarr = source.split(delimeter);
		}
		return srcarr;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(1191 / 202, ""), types, startIndex, endIndex);
	}
}
