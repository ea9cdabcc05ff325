/*
 * Contract for an index over on-demand media: init binds session, context, extension, name and a
 * play window; after open and indexFile it gives stream names, playlist text and fragments chosen
 * by type, id and start timecode, optionally index only.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext context, String streamExt, String streamName, long playStart, long playDuration);

	public void open();

	public void indexFile();

	public void close();

	public List<String> getStreamNames();

	public String getPlaylistStr();

	public RTPPacketFragmentList getFragment(int fragType, int id, long startTimecode, boolean indexOnly);

}
