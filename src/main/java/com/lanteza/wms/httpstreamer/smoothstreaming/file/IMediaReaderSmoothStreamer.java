/*
 * Media reader extended with switches for audio and video, a major and a minor version number, the
 * owning session, and methods that fill an index entry and return the video or audio fragment for
 * an entry and timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean smoothVideo);

	public void setSmoothAudio(boolean smoothAudio);

	public void setSmoothStreamingMediaMajorVersion(int majorVersion);

	public void setSmoothStreamingMediaMinorVersion(int minorVersion);

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode);

	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode);
}
