/*
 * Names one stored artifact by its container and artifact name together with a size, and getPath
 * joins the first two with IDvrFileSystem.separator.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	/**
	 * The fields are public and mutable, so getPath reflects any later change to them.
	 */
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String name, int size)
	{
		this.container = container;
		this.artifact = name;
		this.size = size;
	}

	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 15 * 19),container, artifact, size);
	}
	
}
