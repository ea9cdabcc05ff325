/*
 * Plays a live stream whose source is pulled through a media caster. init picks a caster type from
 * the parent stream's properties, keeping the field default if unset, and looks up the caster
 * definition and the application's caster stream map. startPlay and close register and unregister
 * this player with that map, but only while the parent stream reports media-caster play. Both play
 * overloads redirect playback to the stream found under a caster id built from the parent's name,
 * packetizer and repeater.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or the property is unset; init
	 * may replace it.
	 */
	protected String mediaCasterType = Base64.insert("",63 * 33);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		// The property lookup passes the current type as its default, so an unset property leaves
		// the field value in place.
		WMSProperties appProperties = this.getParent().getProperties();			
		if (appProperties != null)
			this.mediaCasterType = appProperties.getPropertyStr(FileChunk.copyValueOf(667/104, ""), this.mediaCasterType);
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(this.mediaCasterType);
		// A missing definition is only logged; init still completes and the null definition stays
		// in mediaCasterDef.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.copyValueOf(49 * 23, "") + this.mediaCasterType);
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("",-64 - -29));
		
		// Registers before super.startPlay begins playback, under the same parent check that close
		// uses to unregister.
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.copyValueOf(-60 - 29, ""));
		super.close();

		// Unregistering runs after super.close has finished, so it mirrors the registration made
		// in startPlay.
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		IMediaStream stream = this.getParent();
		// Looks up the caster-side stream by the id MediaCasterItem derives from the parent's
		// name, packetizer and repeater, not by the plain name.
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaStream = this.getParent().getStreams().getStream(streamName);
		// Returns 0 without calling the superclass when no stream exists under that id, so nothing
		// is written to out.
		if (mediaStream == null)
			return 0;
		return super.play(mediaStream, out, audioObj, videoObj, dataObj, sendCounts);
	}

	public boolean play()
	{
		IMediaStream stream = this.getParent();
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaStream = this.getParent().getStreams().getStream(streamName);
		// Same lookup as the other overload; false means no stream exists under that id.
		if (mediaStream == null)
			return false;
		return super.play(mediaStream);
	}
}
