/*
 * Holds the media caster definitions keyed by name. Lookups synchronize on the map, and
 * getMediaCasterDef returns null for a null or unknown name.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public MediaCasterList()
	{
	}

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return this.mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		if (name == null)
			return null;
		synchronized (this.mediaCasterDefs)
		{
			return this.mediaCasterDefs.get(name);
		}
	}
}
