/*
 * Describes one media caster definition (name, stream type, base class, connection timeout,
 * keep-alive time and extra properties). It also converts between a stream name with an optional
 * packetizer and repeater and a single id string joined with '|'. getIdString builds the id, and
 * parseIdString splits it back into an item that carries only those three parts.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

public class MediaCasterItem
{
	public static final char ID_SEPARATOR = '|';

	private String name = null;
	private String streamType = null;
	private String baseClass = null;
	private String description = null;
	private String packetizer = null;
	private String repeater = null;
	private int connectionTimeout = 12000;
	/**
	 * MediaCasterStreamItem.doWatchdog compares this with elapsed milliseconds, so 15000 keeps an
	 * unused stream item for 15 seconds.
	 */
	private int keepAliveTime = 15000;
	private WMSProperties properties = new WMSProperties();

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public static String getIdString(String streamName, String packetizer, String repeater)
	{
		// With neither packetizer nor repeater the id is just the stream name, so a plain name
		// round-trips unchanged.
		if (packetizer == null && repeater == null)
			return streamName;
		// Empty slots keep both separators: getIdString("cam", "pkt", null) gives "cam|pkt|",
		// which parseIdString turns back into name cam, packetizer pkt and repeater null.
		return streamName + ID_SEPARATOR + (packetizer == null ? "" : packetizer) + ID_SEPARATOR + (repeater == null ? "" : repeater);
	}

	public static MediaCasterItem parseIdString(String idString)
	{
		String streamName = idString;
		String packetizer = null;
		String repeater = null;
		if (idString != null)
		{
			int pos1 = idString.indexOf(ID_SEPARATOR);
			if (pos1 >= 0)
			{
				streamName = idString.substring(0, pos1);
				String rest = idString.substring(pos1 + 1);
				int pos2 = rest.indexOf(ID_SEPARATOR);
				// Only the first separator after the name is split, so "cam|pkt" gives packetizer
				// pkt with repeater null, and any later '|' stays inside the repeater text.
				packetizer = pos2 >= 0 ? rest.substring(0, pos2) : rest;
				repeater = pos2 >= 0 ? rest.substring(pos2 + 1) : null;
				// Empty slots become null, so an id built from null parts parses back to null
				// parts.
				if (packetizer != null && packetizer.length() == 0)
					packetizer = null;
				if (repeater != null && repeater.length() == 0)
					repeater = null;
			}
		}
		// Stream type and base class stay null on a parsed item, and a null id gives an item whose
		// name is null.
		MediaCasterItem item = new MediaCasterItem(streamName, null, null);
		item.packetizer = packetizer;
		item.repeater = repeater;
		return item;
	}

	/**
	 * Uses none of this item's own state; it returns only the name part of the given id.
	 */
	public String idStringToName(String idString)
	{
		return parseIdString(idString).getName();
	}

	public String getName()
	{
		return this.name;
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public String getBaseClass()
	{
		return this.baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getConnectionTimeout()
	{
		return this.connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return this.keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public String toString()
	{
		return "MediaCasterItem[name:" + this.name + " streamType:" + this.streamType + " baseClass:" + this.baseClass + " connectionTimeout:" + this.connectionTimeout + " keepAliveTime:" + this.keepAliveTime + " properties:" + this.properties + "]";
	}
}
