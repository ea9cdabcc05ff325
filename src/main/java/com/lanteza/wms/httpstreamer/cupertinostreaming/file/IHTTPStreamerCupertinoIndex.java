/*
 * Contract for a per-stream index behind Cupertino playback. HTTPStreamerSessionCupertino drives
 * the setup in a fixed order: init with the context, session, stream name, extension, resolved
 * path and play window, then open, then indexFile. close is called when the session shuts down or
 * when any setup step throws. After setup, the index answers playlist and chunk requests and
 * collects index items. It also exposes the stream's bitrate, codec, resolution, ID3 and
 * encryption details.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String indexPath, long playStart, long playDuration);

	public void open();

	public void close();

	public void indexFile(IHTTPStreamerSession httpStreamerSession);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public WMSProperties getProperties();

	public String getStreamName();

	public List<String> getStreamNames();

	public List<String> getStreamNamesRaw();

	public String getPlaylistStr(boolean audioOnly);

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkPathname, boolean audioOnly);

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);

	public int getIndexCount();

	public CupertinoEncInfo getEncInfo();

	public void setStreamMode(int streamMode);

	public int getAudioBitrate();

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	public int getID3Bitrate(boolean audioOnly);

	public void setAudioCodec(int audioCodec);

	public ID3Frames getID3FramesHeader();

	public ID3Frames getID3FramesFooter();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();

	public String getCodecsStr();

	public String getCodecsAudioStr();

	public String getResolutionStr();

	public void setDuration(double duration);

	public long getPlayStart();

	public long getPlayDuration();
}
