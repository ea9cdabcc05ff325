package com.lanteza.wms.stream.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a plain text playlist into a Playlist: one item a line, "name [start [length]]" with start and length
 * in seconds (length -1 plays to the end); empty lines and lines that start with '#' are skipped.
 * Other formats subclass it (PlaylistParserFactory creates a parser by class name).
 */
public class PlaylistParser
{
	public PlaylistParser()
	{
	}

	public Playlist parse(Reader reader) throws IOException
	{
		Playlist playlist = new Playlist();
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null)
		{
			PlaylistNode node = parseLine(line.trim());
			if (node != null)
				playlist.add(node);
		}
		return playlist;
	}

	protected PlaylistNode parseLine(String line)
	{
		if (line.length() == 0 || line.startsWith("#"))
			return null;

		String[] parts = line.split("\\s+");
		PlaylistNode node = new PlaylistNode();
		node.setName(parts[0]);
		node.setPlayStart(parts.length > 1 ? parseDouble(parts[1], 0.0) : 0.0);
		node.setPlayLen(parts.length > 2 ? parseDouble(parts[2], -1.0) : -1.0);
		return node;
	}

	private static double parseDouble(String value, double defaultValue)
	{
		try
		{
			return Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
