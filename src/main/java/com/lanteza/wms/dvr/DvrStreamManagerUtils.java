/*
 * Splits versioned stream names and finds the DVR manager and store for a stream. A versioned name
 * ends in '.' or '_' followed by one to nine digits. getStreamManager tries the exact name in the
 * application's stream map, then the base name, and creates a packetizer only when asked.
 * getDvrStore then picks a version-specific store or falls back to the manager's default.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	/**
	 * Returns the separator's position, or -1 when there are no trailing digits, more than nine
	 * digits, no character before the separator, or a separator other than '.' or '_'. For
	 * example, "live_12" gives 4 and "_12" gives -1. The nine-digit limit keeps Integer.parseInt
	 * within int range.
	 */
	private static int findVersionSeparator(String versionedName)
	{
		if (versionedName == null)
			return -1;
		int end = versionedName.length();
		int pos = end;
		while (pos > 0 && Character.isDigit(versionedName.charAt(pos - 1)))
			pos--;
		if (pos == end || pos < 2)
			return -1;
		char sep = versionedName.charAt(pos - 1);
		if (sep != '.' && sep != '_')
			return -1;
		if (end - pos > 9)
			return -1;
		return pos - 1;
	}

	public static int parseVersionedStreamForVersion(String versionedName)
	{
		int sep = findVersionSeparator(versionedName);
		if (sep < 0)
			return -1;
		// For example, "cam.0042" gives 42.
		return Integer.parseInt(versionedName.substring(sep + 1));
	}

	public static String parseVersionedStreamForBase(String versionedName)
	{
		int sep = findVersionSeparator(versionedName);
		// An unversioned name is returned unchanged.
		if (sep < 0)
			return versionedName;
		return versionedName.substring(0, sep);
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrId, String streamName, boolean create)
	{
		if (appInstance == null || dvrId == null || streamName == null)
			return null;

		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;

		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, dvrId, false);
		if (packetizer == null)
		{
			String baseName = parseVersionedStreamForBase(streamName);
			// The base name is retried only when the name actually carried a version.
			if (!baseName.equals(streamName))
				packetizer = streams.getLiveStreamPacketizer(baseName, dvrId, false);
		}
		if (packetizer == null && create)
			packetizer = streams.getLiveStreamPacketizer(streamName, dvrId, true);

		// A packetizer that is not a DVR manager yields null.
		if (packetizer instanceof IDvrStreamManager)
			return (IDvrStreamManager) packetizer;
		return null;
	}

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String dvrId, String streamVersionName)
	{
		IDvrStreamManager manager = getStreamManager(appInstance, dvrId, streamVersionName, false);
		if (manager == null)
			return null;

		IDvrStreamStore store = null;
		// Only versioned names are looked up as their own store; if that lookup fails, the
		// manager's default store is used.
		if (parseVersionedStreamForVersion(streamVersionName) >= 0)
			store = manager.getStreamStore(streamVersionName);
		if (store == null)
			store = manager.getDefaultStreamingStore();
		return store;
	}
}
