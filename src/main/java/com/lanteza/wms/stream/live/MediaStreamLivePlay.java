/*
 * A live play object that forwards nearly every playback call to an ILivePlayer, which begins as a
 * LivePlayer built with this object. When live-stream repeating is set up with a packetizer whose
 * definition names a repeater player class, that class is loaded by reflection, initialised and
 * swapped in, so later calls go to it. init and setBufferTime update both the base class and the
 * current player, while the other calls reach only the player.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.OutputStream;

public class MediaStreamLivePlay extends MediaStreamPlay
{
	/**
	 * Receives every forwarded call. Only initLiveStreamRepeating replaces it, so calls made
	 * before the swap went to the first player.
	 */
	protected ILivePlayer livePlayer = null;

	public MediaStreamLivePlay()
	{
		super();
		this.livePlayer = new LivePlayer(this);
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		// The player is initialised after the base class, with the same stream and map.
		this.livePlayer.init(stream, streams);
	}

	@Override
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		super.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);

		// Without a packetizer name or a stream map there is no definition to look up, so the
		// current player stays.
		if (liveStreamPacketizer == null || this.streams == null)
			return;

		try
		{
			IApplicationInstance appInstance = this.streams.getAppInstance();
			LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(liveStreamPacketizer);
			// A missing definition or an empty class name also keeps the current player.
			String playerClass = item == null ? null : item.getLiveRepeaterPlayerClass();
			if (playerClass != null && playerClass.length() > 0)
			{
				// The class needs an accessible no-argument constructor and must implement
				// ILivePlayer, or the cast fails.
				ILivePlayer repeaterPlayer = (ILivePlayer)Class.forName(playerClass).getDeclaredConstructor().newInstance();
				// The new player is initialised with the parent stream before the field is
				// assigned, so a failure here leaves the previous player in place.
				repeaterPlayer.init(this.parent, this.streams);
				this.livePlayer = repeaterPlayer;
			}
		}
		catch (Throwable e)
		{
			// Every failure, including class loading and cast errors, is caught as a Throwable and
			// logged, and the current player is kept.
			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).error("MediaStreamLivePlay.initLiveStreamRepeating: " + e.toString());
		}
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return this.livePlayer.play(stream, out, audioObj, videoObj, dataObj, sendCounts);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return this.livePlayer.play(out, audioObj, videoObj, dataObj, sendCounts);
	}

	public boolean play(IMediaStream stream)
	{
		return this.livePlayer.play(stream);
	}

	public boolean play()
	{
		return this.livePlayer.play();
	}

	/**
	 * The last argument is named playReset here but is passed to the player as its transition
	 * value; the same holds for switchName and stopName.
	 */
	public void setName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playReset)
	{
		this.livePlayer.setName(streamName, playName, streamExt, queryString, playStart, playLen, playReset);
	}

	public void switchName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playReset)
	{
		this.livePlayer.switchName(streamName, playName, streamExt, queryString, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playReset)
	{
		this.livePlayer.stopName(streamName, playName, streamExt, queryString, playStart, playLen, playReset);
	}

	public void seek(int timecode)
	{
		this.livePlayer.seek(timecode);
	}

	public void pause(int pauseCmd, long timecode)
	{
		this.livePlayer.pause(pauseCmd, timecode);
	}

	public void pauseRaw(int pauseCmd, long timecode)
	{
		this.livePlayer.pauseRaw(pauseCmd, timecode);
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		// Both the base class and the player keep their own copy of the buffer time.
		this.livePlayer.setBufferTime(bufferTime);
	}

	public void reset(boolean preserve)
	{
		this.livePlayer.reset(preserve);
	}

	public void resetNoLookup()
	{
		this.livePlayer.resetNoLookup();
	}

	public void startPlay()
	{
		this.livePlayer.startPlay();
	}

	public void interruptPlay()
	{
		this.livePlayer.interruptPlay();
	}

	public void close()
	{
		this.livePlayer.close();
	}

	public void shutdown()
	{
		this.livePlayer.shutdown();
	}

	public void updateLoggingValues()
	{
		this.livePlayer.updateLoggingValues();
	}

	public double length()
	{
		return this.livePlayer.length();
	}

	public long size()
	{
		return this.livePlayer.size();
	}
}
