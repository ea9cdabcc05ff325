package com.lanteza.wms.mediareader.mp3;

/**
 * Per playlist item data of the MP3 reader (the reader keeps a reference; nothing is stored in it yet).
 */
public class MediaReaderMP3NodeData
{
}
