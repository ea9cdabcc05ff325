/*
 * Declares a type with no fields or methods of its own.
 */
package com.lanteza.wms.mediareader.mp3;

public class MediaReaderMP3NodeData
{
}
