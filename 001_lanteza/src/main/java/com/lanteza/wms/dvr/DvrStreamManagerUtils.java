package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Finding DVR stream managers and stores, and the versioned stream names of
 * stores: a versioned name is the base stream name followed by a separator
 * ('.' or '_') and the version number.
 */
public class DvrStreamManagerUtils
{
	/**
	 * @return the position of the separator in front of the trailing version
	 *         number, or -1 if the name carries no version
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

	/**
	 * @return the version of a versioned stream name, -1 if it has none
	 */
	public static int parseVersionedStreamForVersion(String versionedName)
	{
		int sep = findVersionSeparator(versionedName);
		if (sep < 0)
			return -1;
		return Integer.parseInt(versionedName.substring(sep + 1));
	}

	/**
	 * @return the base stream name of a versioned stream name (the name itself if it has no version)
	 */
	public static String parseVersionedStreamForBase(String versionedName)
	{
		int sep = findVersionSeparator(versionedName);
		if (sep < 0)
			return versionedName;
		return versionedName.substring(0, sep);
	}

	/**
	 * @param dvrId
	 *            name of the DVR packetizer
	 * @param create
	 *            true to create the manager if the stream has none yet
	 * @return the DVR stream manager of the stream, null if none
	 */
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
			if (!baseName.equals(streamName))
				packetizer = streams.getLiveStreamPacketizer(baseName, dvrId, false);
		}
		if (packetizer == null && create)
			packetizer = streams.getLiveStreamPacketizer(streamName, dvrId, true);

		if (packetizer instanceof IDvrStreamManager)
			return (IDvrStreamManager) packetizer;
		return null;
	}

	/**
	 * @return the store of a (versioned) stream name: the store of that version,
	 *         else the manager's default streaming store
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String dvrId, String streamVersionName)
	{
		IDvrStreamManager manager = getStreamManager(appInstance, dvrId, streamVersionName, false);
		if (manager == null)
			return null;

		IDvrStreamStore store = null;
		if (parseVersionedStreamForVersion(streamVersionName) >= 0)
			store = manager.getStreamStore(streamVersionName);
		if (store == null)
			store = manager.getDefaultStreamingStore();
		return store;
	}
}
