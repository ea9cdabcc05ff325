package com.lanteza.wms.stream.mediacaster;

/**
 * Plain holder for a mapped stream name with its old name, extension, query string, and play
 * start, length and transition; length starts at -1.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	public double playLen = -1.0;
	public int playTransition = 0;

	@Override
	public String toString()
	{
		return "{name: " + this.name + ", oldName: " + this.oldName + ", ext: " + this.ext + "}";
	}
}
