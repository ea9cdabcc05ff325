/*
 * Maps a stream to a File for reading or for writing; in MediaStreamFileMapperBase each
 * one-argument form equals the four-argument form called with nulls.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String fileOverride, String ext, String query);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String fileOverride, String ext, String query);
}
