package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Streams with pending output. LinkedHashSet keeps insertion order and collapses repeated adds of
 * the same stream.
 */
public class ResponseStreams
{
	private Set<IMediaStream> streams = new LinkedHashSet<IMediaStream>();

	public ResponseStreams()
	{
	}

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized(this.streams)
		{
			this.streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized(this.streams)
		{
			return this.streams.size() > 0;
		}
	}

	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		if (out == null)
			return 0;

		List<IMediaStream> toSend;
		synchronized(this.streams)
		{
			// Snapshot and clear happen under one lock, so streams added during writing wait for
			// the next call.
			toSend = new ArrayList<IMediaStream>(this.streams);
			this.streams.clear();
		}

		int bytesWritten = 0;
		for (IMediaStream stream : toSend)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// A stream without a player is skipped, and it was already removed from the set.
				if (player == null)
					continue;
				// Fresh scratch array for each stream. The counts are not read back here.
				long[] sendCounts = new long[6];
				bytesWritten += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), sendCounts);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: "+e.toString());
			}
		}
		return bytesWritten;
	}
}
