/*
 * Contract for a media-file reader. MediaReaderFactory creates one by reflection, calls
 * setMediaReaderItem and then setProperties, and only then notifies the application. The other
 * methods cover opening, seeking and writing packets, while a PlaylistCursor carries playback
 * state from call to call.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String extension, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public void close();
	public boolean isOpen();
	public List<ByteBuffer> getMetadata();
	public void rewind();
	/**
	 * Returns a PlaylistSeekResult whose result timecode equals the requested timecode until
	 * setResults or setResultTimecode changes it.
	 */
	public PlaylistSeekResult seek(long timecode, int seekMode);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition position);
	public void startPlayback();
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean playReset);
	/**
	 * There are two overloads: this one writes to an OutputStream using the given audio, video and
	 * data AMF objects, and the next one works on a List of packets. Both take the cursor's write
	 * control and results, a long[] stats array and the FastPlaySettings.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean playReset);
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings);
	public int sendZeroLengthPacket(int type, int timecode, boolean doSendAbsTC, IMediaStream stream, OutputStream out, AMFObj obj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean restart);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
