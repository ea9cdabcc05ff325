package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Names of the manifest artifacts of a DVR stream.
 */
public class DvrManifestUtils
{
	public static final String CONTAINER_MANIFEST_EXTENSION = ".manifest";

	/**
	 * @return the file name of the manifest that lists the entries of a chunk
	 *         container: the container's own name (without any parent path)
	 *         plus the manifest extension
	 */
	public static String createContainerManifestName(String containerName)
	{
		String name = containerName == null ? "" : containerName;
		int pos = Math.max(name.lastIndexOf(IDvrFileSystem.separator), name.lastIndexOf('/'));
		if (pos >= 0)
			name = name.substring(pos + 1);
		return name + CONTAINER_MANIFEST_EXTENSION;
	}
}
