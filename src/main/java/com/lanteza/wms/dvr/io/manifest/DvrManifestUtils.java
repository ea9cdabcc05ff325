/*
 * Names a container's manifest file from the last segment of the container path plus ".manifest",
 * splitting on either the file-system separator or '/'. For example, "a/b/c1" gives "c1.manifest",
 * and a null name gives ".manifest".
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrManifestUtils
{
	public static final String CONTAINER_MANIFEST_EXTENSION = ".manifest";

	public static String createContainerManifestName(String containerName)
	{
		String name = containerName == null ? "" : containerName;
		int pos = Math.max(name.lastIndexOf(IDvrFileSystem.separator), name.lastIndexOf('/'));
		if (pos >= 0)
			name = name.substring(pos + 1);
		return name + CONTAINER_MANIFEST_EXTENSION;
	}
}
