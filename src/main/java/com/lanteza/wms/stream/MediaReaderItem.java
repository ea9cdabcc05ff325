/*
 * Describes one reader definition: a lookup name, the class to instantiate, an optional file
 * extension that findItem matches, a content type and a properties set. The name and class are
 * fixed at construction; the properties start empty and the factories hand them to readers.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	private int contentType = 0;
	/**
	 * Returned by reference, so callers add entries straight into this item's set.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return this.name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return this.baseClass;
	}

	public String getFileExtension()
	{
		return this.fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return this.contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public String toString()
	{
		return "{" + this.name + ": " + this.baseClass + " " + this.properties + "}";
	}
}
