/*
 * Resolves a stream to a file under the application's storage path. It uses the override name or
 * the stream name and appends the extension if it is missing. It then rejects any result whose
 * canonical path falls outside the storage directory. Every read and write form delegates to the
 * same routine.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;
import java.io.IOException;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public MediaStreamFileMapperBase()
	{
	}

	protected File streamToFile(IMediaStream stream, String fileOverride, String ext, String query)
	{
		if (stream == null || stream.getStreams() == null)
			return null;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String storagePath = appInstance == null ? null : appInstance.getStreamStoragePath();

		String name = fileOverride != null ? fileOverride : stream.getName();
		if (name == null)
			return null;

		if (ext == null)
			ext = stream.getExt();
		// The extension is compared ignoring case, with a dot added if needed: name "clip" with
		// ext "mp4" gives "clip.mp4", while "Clip.MP4" stays as it is.
		if (ext != null && ext.length() > 0)
		{
			String dotExt = ext.startsWith(".") ? ext : "." + ext;
			if (!name.toLowerCase().endsWith(dotExt.toLowerCase()))
				name += dotExt;
		}

		// With no storage path, the bare name comes back as a relative File and no containment
		// check is done.
		if (storagePath == null || storagePath.length() == 0)
			return new File(name);
		File file = new File(storagePath, name);
		try
		{
			String base = new File(storagePath).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/media2/x" from passing as a prefix
			// match for the base "/media".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String path = file.getCanonicalPath();
			if (!path.equals(base) && !path.startsWith(prefix))
				return null;
		}
		catch (IOException e)
		{
			return null;
		}
		return file;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFile(stream, null, null, null);
	}

	public File streamToFileForRead(IMediaStream stream, String fileOverride, String ext, String query)
	{
		return streamToFile(stream, fileOverride, ext, query);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFile(stream, null, null, null);
	}

	public File streamToFileForWrite(IMediaStream stream, String fileOverride, String ext, String query)
	{
		return streamToFile(stream, fileOverride, ext, query);
	}
}
