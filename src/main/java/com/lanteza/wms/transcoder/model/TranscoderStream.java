/*
 * Models one transcoding stream as a single source, a name-keyed map of destinations and a
 * TranscoderStreamNameGroups object. init and shutdown only forward to the name groups, and close
 * does nothing. Every access to the destination map synchronizes on the map itself. Lookups and
 * updates work on it directly, but getDestinationNames and getDestinations return new collections,
 * so callers can iterate without holding the lock. The counting methods walk the map under that
 * lock and sort destinations by whether their audio or video part is pass-through.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	/**
	 * Each placeholder wraps its name in dollar-brace syntax, for example
	 * STREAMNAME_PLACEHOLDERNAME gives the literal text ${SourceStreamName}.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	/**
	 * The two negative values fall outside the non-negative implementation ids below;
	 * TranscoderStreamDestination compares a component's codec against them to detect pass-through
	 * or disabled output.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * QUICKSYNC and QUICKSYNC_AUTO share the value 1, so code comparing against either cannot tell
	 * them apart.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	// fitmode values
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	/*
		FOURCC codes
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int	FOURCC_I420 = 0x30323449;
	public static final int	FOURCC_NV12 = 0x3231564E;
	public static final int	FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;
	

 	private TranscoderStreamSource source = new TranscoderStreamSource();
 	/**
 	 * The map is keyed by destination name, so putDestination with an existing name replaces the
 	 * earlier destination.
 	 */
 	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
 	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		nameGroups.init(liveStreamTranscoder, stream);
	}
 
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}
 
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * Destinations with no audio part are left out of both audio counts, so the pass-through and
	 * true audio counts together can be smaller than the number of destinations; the video counts
	 * follow the same rule.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if (transcoderStreamDestinationAudio != null && transcoderStreamDestinationAudio.isPassTrough())
				{
					count++;
				}
			}
		}
		return count;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if (transcoderStreamDestinationAudio != null && !transcoderStreamDestinationAudio.isPassTrough())
				{
					count++;
				}
			}
		}
		return count;
	}
	
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				if (transcoderStreamDestinationVideo != null && transcoderStreamDestinationVideo.isPassTrough())
				{
					count++;
				}
			}
		}
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				if (transcoderStreamDestinationVideo != null && !transcoderStreamDestinationVideo.isPassTrough())
				{
					count++;
				}
			}
		}
		return count;
	}

	
	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public void putDestination(String name,TranscoderStreamDestination transcoderStreamDestination)
	{
		synchronized (destinations)
		{
			destinations.put(name,transcoderStreamDestination);
		}
	}
	
	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.get(name);
		}
	}

	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.remove(name);
		}
	}
	
	public Set<String> getDestinationNames()
	{
		Set<String> destinationNames = new HashSet<String>();
		synchronized (destinations)
		{
			destinationNames.addAll(destinations.keySet());
		}
		return destinationNames;
	}
	
	/**
	 * The local list shadows the field, so this.destinations is the shared map and the bare name
	 * is the copy handed to the caller.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> destinations = new ArrayList<TranscoderStreamDestination>();
		synchronized (this.destinations)
		{
			destinations.addAll(this.destinations.values());
		}
		return destinations;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.copyValueOf(120 + 113, ""));
		buff.append(FileChunk.copyValueOf(47 * 45, "") + source.toString() + Base64.insert("", 25 * 5));
		buff.append(FileChunk.copyValueOf(50 + 121, ""));
		int dstIndex = 0;
		// Iterates a snapshot from getDestinations, so the map lock is not held while each
		// destination builds its text. The order follows HashMap iteration and is unspecified.
		for(TranscoderStreamDestination destination : getDestinations())
		{
			// The separator goes before every destination except the first, so three destinations
			// produce two separators.
			if (dstIndex > 0)
				buff.append(FileChunk.copyValueOf(62 - 34, "0="));
			buff.append(destination.toString());
			dstIndex++;
		}
		buff.append("}");
		return buff.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
