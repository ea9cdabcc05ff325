/*
 * Reader that builds a Cupertino index from a media source and later fills the chunk for a given
 * index item. Each fill receives a reset flag and the ID3 header and footer frames. close releases
 * the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex);

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem,
			LiveStreamPacketizerCupertinoChunk chunk, boolean isReset, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter);

	public void close();
}
