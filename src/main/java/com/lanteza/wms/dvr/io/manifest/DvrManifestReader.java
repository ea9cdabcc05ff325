/*
 * Rebuilds an in-memory DVR manifest from the files under a DVR file system.
 * loadManifestFromFileSystem first reads the primary manifest, then visits each container in
 * sorted name order and reads that container's manifest file line by line. Each line is split into
 * key=value pairs and turned into a DvrEntryHolder, and createEntry turns that into a typed entry:
 * a time map, codec, metadata or media chunk entry. The entries of one container are added to the
 * manifest together. currentContainer holds the container being read, so chunk paths that name no
 * directory are placed in it.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
	/**
	 * Matches name=value pairs whose value is double-quoted, single-quoted, or a bare token that
	 * stops at whitespace or any of , ; < > /. Groups 3, 4 and 5 hold those three forms. For
	 * example, a=1 b="x y" gives a→1 and b→x y. A path that contains '/' must be quoted to be kept
	 * whole.
	 */
	private static final Pattern PAIR = Pattern.compile("([A-Za-z0-9_]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s,;<>/]+))");

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected DvrManifestHolder mainManifestInfo = null;
	protected DvrInternalManifest manifest = new DvrInternalManifest();
	/**
	 * Set for each container before its lines are parsed, and read by createArtifact.
	 */
	private String currentContainer = "";

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return this.mainManifestInfo;
	}

	public boolean loadManifestFromFileSystem()
	{
		if (this.fileSystem == null)
			return false;

		// Without a primary manifest no container is loaded and the method reports failure.
		this.mainManifestInfo = new DvrPrimaryManifestParser(this.appInstance, this.fileSystem).retrieveManifest();
		if (this.mainManifestInfo == null)
			return false;

		String[] containers = this.fileSystem.listContainers();
		if (containers != null)
		{
			// Sorting loads containers in name order, which fixes the order in which their entries
			// reach the manifest.
			Arrays.sort(containers);
			for (String container : containers)
				loadContainerManifest(container);
		}
		return true;
	}

	protected void loadContainerManifest(String containerName)
	{
		// The container's manifest file sits inside the container directory. Its name is the last
		// segment of the container name plus ".manifest".
		File file = new File(new File(this.fileSystem.getBasePath(), containerName), DvrManifestUtils.createContainerManifestName(containerName));
		// A container without a manifest file adds nothing.
		if (!file.isFile())
			return;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		this.currentContainer = containerName;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Lines that fail to parse, or whose type maps to no entry, are skipped, and
				// reading goes on.
				DvrEntryHolder holder = parseEntryLine(containerName, line);
				DvrManifestEntry entry = holder == null ? null : createEntry(holder);
				if (entry != null)
					entries.add(entry);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestReader.loadContainerManifest[" + file + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}

		// Entries read before an I/O error are still added, because this call comes after the try.
		this.manifest.addToManifest(entries);
	}

	protected DvrEntryHolder parseEntryLine(String containerName, String line)
	{
		if (line == null || line.trim().length() == 0)
			return null;

		Map<String, String> values = new HashMap<String, String>();
		Matcher matcher = PAIR.matcher(line);
		while (matcher.find())
		{
			// Exactly one of the three value groups is set. If a key repeats on a line, the last
			// value wins.
			String value = matcher.group(3) != null ? matcher.group(3) : (matcher.group(4) != null ? matcher.group(4) : matcher.group(5));
			values.put(matcher.group(1), value);
		}

		// Index and type are the only required keys. Every other key falls back to a default.
		if (!values.containsKey(DvrManifestEntry.MANIFESTFILE_KEY_INDEX) || !values.containsKey(DvrManifestEntry.MANIFESTFILE_KEY_TYPE))
			return null;

		int index = toInt(values.get(DvrManifestEntry.MANIFESTFILE_KEY_INDEX), -1);
		int type = toInt(values.get(DvrManifestEntry.MANIFESTFILE_KEY_TYPE), -1);
		long start = toLong(values.get(DvrManifestEntry.MANIFESTFILE_KEY_START), 0);
		// A missing stop defaults to start, which makes a zero-length span.
		long stop = toLong(values.get(DvrManifestEntry.MANIFESTFILE_KEY_STOP), start);
		int size = toInt(values.get(DvrManifestEntry.MANIFESTFILE_KEY_SIZE), 0);
		long packetTime = toLong(values.get(DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME), 0);
		// Without an explicit 90 value, it is derived as packetTime × 90, so 1000 gives 90000.
		long packetTime90 = toLong(values.get(DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME90), packetTime * 90);
		long utcTime = toLong(values.get(DvrManifestEntry.MANIFESTFILE_KEY_UTCTIME), 0);

		// Missing artifact, codec, metadata and name keys pass through as null.
		return new DvrEntryHolder(index, type, start, stop, size, values.get(DvrManifestEntry.MANIFESTFILE_KEY_ARTIFACT),
				values.get(DvrManifestEntry.MANIFESTFILE_KEY_AUDIO_CODEC), values.get(DvrManifestEntry.MANIFESTFILE_KEY_VIDEO_CODEC),
				values.get(DvrManifestEntry.MANIFESTFILE_KEY_METADATA), start, packetTime, packetTime90, utcTime,
				values.get(DvrManifestEntry.MANIFESTFILE_KEY_NAME), null);
	}

	protected DvrManifestEntry createEntry(DvrEntryHolder holder)
	{
		// An index that is missing or unparsable arrives as -1 and drops the line.
		if (holder.index < 0)
			return null;

		switch (holder.type)
		{
			case DvrManifestBase.TYPE_TIMEMAP:
				return new DvrManifestTimeMapEntry(holder.index, holder.start, new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.packetTime90, holder.utcTime, holder.name));
			case DvrManifestBase.TYPE_CODEC:
			{
				MediaCodecInfoAudio audioCodec = null;
				MediaCodecInfoVideo videoCodec = null;
				// Codec blobs are Base64. A missing or undecodable blob leaves that codec null, so
				// an entry can carry audio only, video only, or neither.
				byte[] audioBytes = decode(holder.audioCodec);
				if (audioBytes != null)
				{
					audioCodec = new MediaCodecInfoAudio();
					audioCodec.deserialize(audioBytes, 0, audioBytes.length);
				}
				byte[] videoBytes = decode(holder.videoCodec);
				if (videoBytes != null)
				{
					videoCodec = new MediaCodecInfoVideo();
					videoCodec.deserialize(videoBytes, 0, videoBytes.length);
				}
				return new DvrManifestCodecEntry(holder.index, holder.start, audioCodec, videoCodec);
			}
			case DvrManifestBase.TYPE_ONMETADATA:
				// Metadata bytes are kept raw after decoding, and are null when absent.
				return new DvrManifestOnMetadataEntry(holder.index, holder.start, createArtifact(holder), decode(holder.metadata));
			// Audio, video and data chunks share one entry class, told apart by holder.type.
			case DvrManifestBase.TYPE_AUDIO:
			case DvrManifestBase.TYPE_VIDEO:
			case DvrManifestBase.TYPE_DATA:
			{
				DvrEncryptionInfoHolder encryptions = null;
				byte[] encBytes = decode(holder.encBase64);
				if (encBytes != null)
				{
					encryptions = new DvrEncryptionInfoHolder();
					encryptions.deserialize(encBytes);
				}
				return new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, createArtifact(holder), encryptions);
			}
			// Unknown types drop the line.
			default:
				return null;
		}
	}

	private DvrChunkArtifact createArtifact(DvrEntryHolder holder)
	{
		// Entries without a path get no artifact.
		if (holder.path == null)
			return null;
		String container = this.currentContainer;
		String name = holder.path;
		// Splits at whichever comes last, the file-system separator or '/'. For example, "c1/seg5"
		// gives container c1 and name seg5, while a bare name stays in currentContainer.
		int pos = Math.max(name.lastIndexOf(IDvrFileSystem.separator), name.lastIndexOf('/'));
		if (pos >= 0)
		{
			container = name.substring(0, pos);
			name = name.substring(pos + 1);
		}
		return new DvrChunkArtifact(container, name, holder.size);
	}

	/**
	 * Empty input, undecodable text and empty output all map to null, so callers only test for
	 * null.
	 */
	private static byte[] decode(String value)
	{
		if (value == null || value.length() == 0)
			return null;
		try
		{
			byte[] data = Base64.decode(value);
			return data == null || data.length == 0 ? null : data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Null or unparsable text gives the default. Trimming lets padded numbers such as " 42 "
	 * parse.
	 */
	private static int toInt(String value, int defaultValue)
	{
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static long toLong(String value, long defaultValue)
	{
		try
		{
			return value == null ? defaultValue : Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
