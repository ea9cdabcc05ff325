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

}
