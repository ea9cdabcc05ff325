/*
 * Prints DVR manifests to standard output channel by channel for debugging. Long channels can be
 * shortened to their first and last entries with one elision line between them.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	public static void dumpManifest(String prefix, IDvrManifest manifest)
	{
		dumpManifest(prefix, manifest,true);
	}
	
	/**
	 * Dumps five fixed channel ids in a set order. Each getManifestChannel result is used
	 * directly, so a null channel would throw when its index map is read.
	 */
	public static void dumpManifest(String prefix, IDvrManifest manifest, boolean allowSummary)
	{
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(0),allowSummary);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(999),allowSummary);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(998),allowSummary);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(9),allowSummary);
		DvrManifestDebugUtils.dumpChannelManifest(prefix, manifest.getManifestChannel(8),allowSummary);
	}
	
	public static void dumpChannelManifest(String prefix, DvrChannelManifest channel)
	{
		dumpChannelManifest(prefix, channel,true);
	}	

	/**
	 * Example: with summary on and 5 entries, j=0 is dumped, j=1 prints a single elision line, j=2
	 * and j=3 are skipped, and j=4 is dumped. Channels with two or fewer entries, or calls with
	 * allowSummary false, print every entry. The order follows the index map's iteration order.
	 */
	public static void dumpChannelManifest(String prefix, DvrChannelManifest channel, boolean allowSummary)
	{
		boolean summary = false;
		Set<Map.Entry<Integer, DvrManifestEntry>> indexSet = channel.getIndexMap().entrySet();
		int size = indexSet.size();
		if (allowSummary && size>2)
			summary = true;
		int j = -1;
		for (Map.Entry<Integer, DvrManifestEntry> entry : indexSet)
		{
			j++;
			// In summary mode only the first and last entries are dumped
			if (summary)
			{
				if (j == 1)
				{
					System.out.printf(Base64.insert("", 348 / 82), prefix);
					continue;
				}
				if (j >= 1 && j < size-1)
					continue;
			}

			dumpManifestEntry(prefix, entry.getValue());
		}
	}	

	/**
	 * The printed content comes from the entry's toString, after the prefix.
	 */
	public static void dumpManifestEntry(String prefix, DvrManifestEntry manifestEntry)
	{	
		System.out.printf(Base64.insert("", -58 - 44),prefix,manifestEntry);
	}
}
