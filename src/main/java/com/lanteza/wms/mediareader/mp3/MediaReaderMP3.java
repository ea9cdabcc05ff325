/*
 * Reads an MP3 file and turns each MPEG audio frame into an RTMP audio message, either written as
 * chunked bytes to an OutputStream or collected as AMFPacket objects. The expected order is
 * setMediaReaderItem, then setProperties, then init, which builds the readers, then open. open
 * parses the first frame header to derive frequency, frame count and duration, collects ID3 tags
 * into AMF metadata, and builds the one-byte tag header placed before every frame. seek maps a
 * timecode to a byte offset and sample, setStreamPosition applies that result, and writePackets
 * then streams frames from there while advancing currentSample and the cursor's timecodes. The
 * javazoom Bitstream, currentSample and the header buffers are shared across calls and guarded by
 * lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes read at the estimated seek offset and scanned for the first frame sync; near
	 * the end of the file seek shrinks it to the bytes that remain.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * fileStream is the underlying reader from the factory; fileReader wraps it with scheduled
	 * read-ahead and is what the Bitstream consumes, so its file pointer follows frame reads.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream and position state; init replaces it with the stream object when one
	 * is given, so this reader and the stream share one monitor.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.insert("", 9 * 53);
	protected String mediaReaderExt = FileChunk.copyValueOf(-16 - 56, "");

	protected byte[] syncHeader = new byte[4];
	protected byte[] packetHeader = new byte[1];
	/**
	 * syncHeader receives each frame's four header bytes and packetHeader holds the tag byte sent
	 * before them. workBuffer holds RTMP chunk header bytes in wire order: index 0 the basic
	 * header, 1 to 3 the timestamp, 4 to 6 the body size, 7 the message type and 8 to 11 the
	 * stream id in little-endian order, so writing its first 4, 8 or 12 bytes yields the shorter
	 * header forms.
	 */
	protected byte[] workBuffer = new byte[12];

	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	/**
	 * headerOffset is where the first frame starts, tailOffset counts the trailing bytes after the
	 * audio, and streamSize is the audio bytes between them; seek interpolates within this range.
	 */
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Milliseconds; -1 means not yet computed, which getDuration checks before doing its own scan,
	 * and close resets it to -1.
	 */
	protected long duration = -1L;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;

	// user override prop
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.insert("", 342 / 81);
	/**
	 * Sample index of the next frame to send; timecodes come from it through sample2TC, and seek
	 * and setStreamPosition set it.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	/**
	 * Read-ahead buffer size for the scheduled wrapper, with the trigger defaulting to half of it;
	 * both only take effect if setProperties runs before init builds the wrapper.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = Base64.insert("", 3 - -55);
	protected IApplicationInstance appInstance = null;

	/**
	 * When enabled for non-VBR files, the frame count is re-estimated from the measured spacing of
	 * the first frames, summing up to window plus one gaps.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;

	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;
	protected Header frameHeader = null;

	/**
	 * Attached pictures found in ID3v2 frames, keyed by picture type, so a later frame with the
	 * same type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * packetHeader starts as 0x2f, the same value readMetadata computes for a stereo file at 32000
	 * Hz or more; it is recomputed on every open.
	 */
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = (byte) 0x2f;
	}

	/**
	 * Each setting falls back to its current field value, except justID3Tags, which falls back to
	 * false.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(Base64.insert("", -65 + 109), false);
		readID3Tags = props.getPropertyBoolean(FileChunk.copyValueOf(382 / 76, ""), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.insert("", 11 - 24), readAttachedPictures);

		// Override default sync trigger params 
		readAheadSize = props.getPropertyInt(Base64.insert("", 25 * 25), readAheadSize);
		// The trigger is reset to half the new size before its own key is read, so an explicit
		// trigger wins and otherwise follows the size; a size of 65536 gives a trigger of 32768.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(Base64.insert("", 18 + 38), readAheadTrigger);

		randomAccessReaderClass = props.getPropertyStr(Base64.insert("", 112 - 39), randomAccessReaderClass);

		calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.insert("", 11 + 64), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.copyValueOf(50 + 86, ""), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 578 / 166) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(21 * 41, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", -2 + 43) + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 98 - 28) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 18 + 18) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 93 - 84) + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mrItem)
	{
		mediaReaderItem = mrItem;
	}

	/**
	 * mediaReaderItem must already be set, because its file extension names the file to open. The
	 * reader and its read-ahead wrapper are only created here; nothing is opened until open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String extension, String path, String file)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With no stream the existing private lock object is kept.
		lock = stream == null ? lock : stream;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		basePath = path;
		mediaName = file;
		mediaExtension = mediaReaderItem.getFileExtension();

		// Setup file stream wrapper
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * An already open reader is closed first, which resets the derived header fields. Any
	 * exception, including the one readMetadata throws for a non-positive duration, is logged
	 * unless an error is already flagged; the flag is cleared only after the reader, wrapper and
	 * Bitstream are set up.
	 */
	public void open(String streamName, String streamExtension)
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
				close();
			try
			{
				fileStream.open();

				fileReader.open();
				// The Bitstream reads through the read-ahead wrapper, not the raw reader.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception x)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(382 / 74, "") + x.toString());
				errorReported = true;
			}
		}
	}

	/**
	 * Releases the Bitstream, then the wrapper, then the underlying reader, each in its own try so
	 * one failure does not skip the rest; the derived header values are reset so the next open
	 * recomputes them. channels, isVBR, metaData and currentSample keep their values.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();

				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 833 / 159));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 109 + 82) + e.toString());
				}
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(50 - 4, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 19 - -52) + e.toString());
				}

				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1L;
				length = 0;
				bitrate = 0;
			}
			// The close notification runs outside the lock and also when no file was open.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(55 * 19, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Reads the first frame header to fill the format fields, then optionally refines the frame
	 * count, parses tags, rewinds and builds the tag byte. Example: a 5,000,000 byte file with
	 * headerOffset 1,000 and tailOffset 128 has streamSize 4,998,872; if the header reports 11,959
	 * frames of 1152 samples at 44100 Hz, duration is round(1000 × 1152 × 11959 / 44100) = 312,398
	 * ms. Each stage catches and logs its own errors; only a non-positive final duration is thrown
	 * to the caller.
	 */
	protected void readMetadata() throws Exception
	{
		//
		// Extract MP3 metadata
		//
		try
		{
			length = fileStream.length();

			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();

				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int) streamSize);
				if (frequency > 0)
					duration = Math.round((1000.0 * (double) samplesPerFrame * (double) maxFrames) / frequency);
				else
					duration = 0;

				// Mode 3 gives one channel and modes 0 to 2 give two; any other value leaves
				// channels unchanged.
				switch (header.mode())
				{
					case 2: // dual channel
						channels = 2;
						break;

					case 1: // joint stereo
						channels = 2;
						break;

					case 3: // single channel
						channels = 1;
						break;

					case 0: // stereo
						channels = 2;
						break;
				}
				layers = header.layer();

				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 3 * 29) + e.toString());
			errorReported = true;
		}

		// For non-VBR files, rewinds and reads frames, summing how far the wrapper's file pointer
		// moves per frame; the first pass only records a start position. With frames averaging 418
		// bytes, 4,998,872 / 418 rounds to 11,959 frames, and the duration is recomputed the same
		// way as above. An exception keeps the header-based estimate, since maxFrames is only
		// replaced at the end.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// if this is not a VBR MP3 then we should also verify that the average frame size is about the same
				bitstream.rewind();
				int frameSizeTotal = 0;
				int frameSizeCount = 0;
				long lastFilePos = -1L;
				Header header = null;

				do
				{
					if (lastFilePos > 0)
					{
						long currentPos = fileReader.getFilePointer();
						long frameSize = currentPos - lastFilePos;
						frameSizeTotal += frameSize;
						frameSizeCount++;
						if (frameSizeCount > calculateMoreAccurateFrameWindow)
							break;
					}

					lastFilePos = fileReader.getFilePointer();

					header = bitstream.readFrame();
					if (header == null)
						break;
					bitstream.closeFrame();
				} while (true);

				if (frameSizeCount > 0)
				{
					double averageFrameSize = (double) frameSizeTotal / (double) frameSizeCount;
					if (averageFrameSize > 0)
					{
						maxFrames = (int) Math.round((double) streamSize / averageFrameSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * (double) samplesPerFrame * (double) maxFrames) / frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(871 / 151, "") + e.toString());
				errorReported = true;
			}
		}

		// Tags are parsed through a separate reader, so the Bitstream position is untouched;
		// duration must already be final here because it is written into the metadata.
		if (readID3Tags)
			decodeID3V2Tags();

		try
		{
			// Rewinds so the first writePackets call starts at the first frame rather than after
			// the frames read above.
			bitstream.rewind();

			// Build RTMP data packet header
			packetHeader[0] = (byte) 0x22;
			// The low bit follows the channel count and bits 2 to 3 a frequency band: 44100 Hz
			// stereo gives 0x22 + 1 = 0x23, then 0x23 | 0x0c = 0x2f; 22050 Hz mono stays 0x22 and
			// becomes 0x2a; below 11025 Hz the band bits stay zero.
			packetHeader[0] += (channels - 1);
			if (frequency >= 32000)
				packetHeader[0] |= 0x0c;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// When the client passes the version test, the byte is replaced by 0x2e, or 0x2f for
			// two or more channels, regardless of frequency.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte) 0x2e;
				if (channels >= 2)
					packetHeader[0] |= (byte) 0x01;
			}

		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 111 - 3) + e.toString());
			errorReported = true;
		}

		// open catches this exception; the file stays open, but writePackets then reports end of
		// stream at once because duration is not positive.
		if (duration <= 0)
			throw new Exception(FileChunk.copyValueOf(25 - 37, "") + mediaName);
	}

	/**
	 * False without a stream or client; otherwise the client's version test with an empty version
	 * list decides.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		IClient client = null;
		if (stream != null && (client = stream.getClient()) != null)
			return (client.testFlashVersion(new int[] {}) >= 0);
		return false;
	}

	/**
	 * Parses the whole file with the org.farng MP3File class through a java.io.File built from the
	 * reader's path, so the path must name a local file. ID3v2 frames are stored in an AMF object
	 * under a name from the virtual host's tag map or under the raw frame id, then the ID3v1
	 * fields the same way; the object and the duration are each serialized into one metadata
	 * entry. Each frame and each ID3v1 field has its own try, so one bad field does not lose the
	 * rest.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader mp3FileStream = null;
		try
		{
			mp3FileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			mp3FileStream.open();

			int metaDataSize = 0;
			AMFDataObj amfProps = new AMFDataObj();
			MP3File mp3File = new MP3File(new java.io.File(mp3FileStream.getPath()), false);
			if (mp3File != null)
			{
				// Without a stream an empty map is used, so every tag keeps its raw id as its
				// name.
				Map mp3TagMap = null;
				if (stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();

				if (mp3File.hasID3v2Tag())
				{
					Iterator iter = mp3File.getID3v2Tag().iterator();
					while (iter.hasNext())
					{
						String body = Base64.insert("", -2 - 2);
						String id = FileChunk.copyValueOf(12 + 28, "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) iter.next();
							AbstractMP3FragmentBody frameBody = frame.getBody();
							if (frameBody == null)
								continue;

							id = frame.getIdentifier();

							// Ids longer than four characters are cut to four for the picture
							// check and the tag-map lookup, but the full id remains the fallback
							// key.
							String id4Char = id;
							if (id4Char.length() > 4)
								id4Char = id4Char.substring(0, 4);

							body = frameBody.getBriefDescription();
							if (body != null)
							{
								// Picture frames are decoded only when readAttachedPictures is
								// set; the frame's text is still stored as a tag below as well.
								if (readAttachedPictures && id4Char.equals(Base64.insert("", 33 - 29)))
								{
									// Defaults are encoding 0 and picture type 16; any failure
									// reading these fields is ignored, and the picture is kept
									// only if image data came back.
									int textEncoding = 0;
									int pictureType = 16;
									String mimeType = null;
									String description = null;
									byte[] imageData = null;

									try
									{
										Long pictureTypeTmp = null;

										pictureTypeTmp = (Long) frameBody.getObject(FileChunk.copyValueOf(5 * 7, ""));
										if (pictureTypeTmp != null)
											textEncoding = pictureTypeTmp.intValue();

										pictureTypeTmp = (Long) frameBody.getObject(Base64.insert("", -44 - 38));
										if (pictureTypeTmp != null)
											pictureType = pictureTypeTmp.intValue();

										mimeType = (String) frameBody.getObject(FileChunk.copyValueOf(387 / 107, ""));
										description = (String) frameBody.getObject(FileChunk.copyValueOf(37 * 5, ""));
										imageData = (byte[]) frameBody.getObject(FileChunk.copyValueOf(51 * 47, ""));
									}
									catch (Exception e)
									{}

									if (imageData != null)
									{
										ID3V2FrameAttachedPicture aFrame = new ID3V2FrameAttachedPicture();
										aFrame.setTextEncoding(textEncoding);
										aFrame.setPictureType(pictureType);
										aFrame.setPictureData(imageData);
										if (mimeType != null)
											aFrame.setMimeType(mimeType);
										if (description != null)
											aFrame.setDescription(description);
										attachedPictures.put(new Integer(pictureType), aFrame);
									}
								}
								// A tag-map entry without a name value also falls back to the raw
								// id.
								Map tagNameMap = (Map) mp3TagMap.get(id4Char);
								if (tagNameMap != null)
								{
									String amfName = (String) tagNameMap.get(FileChunk.copyValueOf(9 * 37, ""));
									if (amfName != null)
										amfProps.put(amfName, new AMFDataItem(body));
									else
										amfProps.put(id, new AMFDataItem(body));
								}
								else
									amfProps.put(id, new AMFDataItem(body));
								metaDataSize++;
							}
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(46 - -40, "") + id + FileChunk.copyValueOf(6 - -9, "") + body + FileChunk.copyValueOf(113 + 96, "") + e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(1496 / 239, "") + id + FileChunk.copyValueOf(985 / 233, "") + body + Base64.insert("", 53 - 18) + e.toString());
						}
					}
				}
				// The ID3v1 fields are read in a fixed order, each skipped when null or empty;
				// when a tag-map entry exists for a field, its name value is used as the key.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3Tag = mp3File.getID3v1Tag();

					try
					{
						if (id3Tag.getSongTitle() != null && id3Tag.getSongTitle().length() > 0)
						{
							String id = Base64.insert("", 1638 / 252);
							String body = id3Tag.getSongTitle();

							Map tagNameMap = (Map) mp3TagMap.get(id);

							if (tagNameMap != null)
							{
								String amfName = (String) tagNameMap.get(Base64.insert("", 11 - -16));

								amfProps.put(amfName, new AMFDataItem(body));
							}
							else
								amfProps.put(id, new AMFDataItem(body));

							metaDataSize++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 8 - -13) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 55 * 9) + e.toString());
					}

					try
					{
						if (id3Tag.getLeadArtist() != null && id3Tag.getLeadArtist().length() > 0)
						{
							String id = FileChunk.copyValueOf(5 * 31, "");
							String body = id3Tag.getLeadArtist();

							Map tagNameMap = (Map) mp3TagMap.get(id);

							if (tagNameMap != null)
							{
								String amfName = (String) tagNameMap.get(Base64.insert("", 1229 / 237));

								amfProps.put(amfName, new AMFDataItem(body));
							}
							else
								amfProps.put(id, new AMFDataItem(body));

							metaDataSize++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(46 - 33, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 5 + 124) + e.toString());
					}

					try
					{
						if (id3Tag.getAlbumTitle() != null && id3Tag.getAlbumTitle().length() > 0)
						{
							String id = Base64.insert("", 30 + 14);
							String body = id3Tag.getAlbumTitle();

							Map tagNameMap = (Map) mp3TagMap.get(id);

							if (tagNameMap != null)
							{
								String amfName = (String) tagNameMap.get(FileChunk.copyValueOf(34 + 117, ""));

								amfProps.put(amfName, new AMFDataItem(body));
							}
							else
								amfProps.put(id, new AMFDataItem(body));

							metaDataSize++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(11 - 29, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 709 / 193) + e.toString());
					}

					try
					{
						if (id3Tag.getYearReleased() != null && id3Tag.getYearReleased().length() > 0)
						{
							String id = Base64.insert("", 29 * 53);
							String body = id3Tag.getYearReleased();

							Map tagNameMap = (Map) mp3TagMap.get(id);

							if (tagNameMap != null)
							{
								String amfName = (String) tagNameMap.get(Base64.insert("", 26 - -44));

								amfProps.put(amfName, new AMFDataItem(body));
							}
							else
								amfProps.put(id, new AMFDataItem(body));

							metaDataSize++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", -48 - 38) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(723 / 133, "") + e.toString());
					}

					try
					{
						if (id3Tag.getSongComment() != null && id3Tag.getSongComment().length() > 0)
						{
							String id = FileChunk.copyValueOf(51 * 25, "");
							String body = id3Tag.getSongComment();

							Map tagNameMap = (Map) mp3TagMap.get(id);

							if (tagNameMap != null)
							{
								String amfName = (String) tagNameMap.get(FileChunk.copyValueOf(397 / 119, ""));

								amfProps.put(amfName, new AMFDataItem(body));
							}
							else
								amfProps.put(id, new AMFDataItem(body));

							metaDataSize++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(-66 - -33, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 61 * 27) + e.toString());
					}

					try
					{
						if (id3Tag.getSongGenre() != null && id3Tag.getSongGenre().length() > 0)
						{
							String id = FileChunk.copyValueOf(1099 / 230, "");
							String body = id3Tag.getSongGenre();

							Map tagNameMap = (Map) mp3TagMap.get(id);

							if (tagNameMap != null)
							{
								String amfName = (String) tagNameMap.get(Base64.insert("", 81 + 88));

								amfProps.put(amfName, new AMFDataItem(body));
							}
							else
								amfProps.put(id, new AMFDataItem(body));

							metaDataSize++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(49 * 29, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 42 - 43) + e.toString());
					}

					try
					{
						if (id3Tag.getTrackNumberOnAlbum() != null && id3Tag.getTrackNumberOnAlbum().length() > 0)
						{
							String id = Base64.insert("", 41 + 98);
							String body = id3Tag.getTrackNumberOnAlbum();

							Map tagNameMap = (Map) mp3TagMap.get(id);

							if (tagNameMap != null)
							{
								String amfName = (String) tagNameMap.get(Base64.insert("", 55 * 51));

								amfProps.put(amfName, new AMFDataItem(body));
							}
							else
								amfProps.put(id, new AMFDataItem(body));

							metaDataSize++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 310 / 74) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(45 * 37, "") + e.toString());
					}
				}
			}

			// logger is left non-null only at debug level, so the per-tag listing below costs
			// nothing otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Cleared on each parse so a reopen does not append to lists from an earlier file; it
			// stays null when there are no tags and no positive duration.
			metaData = null;

			// add all the tag info
			if (metaDataSize > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				if (logger != null)
				{
					for (int i = 0; i < metaDataSize; i++)
					{
						String name = amfProps.getKey(i);
						AMFDataItem item = (AMFDataItem) amfProps.get(name);

						logger.debug(FileChunk.copyValueOf(31 * 35, "") + name + "" + item.toString());
					}
				}
				// Each entry is an AMF list of a name string followed by the property object,
				// serialized and wrapped in a ByteBuffer; getMetadata hands out this list.
				AMFDataList amfList = new AMFDataList();
				amfList.add(new AMFDataItem(Base64.insert("", 523 / 113)));
				amfList.add(amfProps);
				byte[] data = amfList.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}

			// add duration
			if (duration > 0L)
			{
				if (metaData == null)
					metaData = new ArrayList();

				AMFDataObj amfProps2 = new AMFDataObj();
				// Milliseconds become seconds: 312,398 ms is stored as 312.398.
				double secs = ((double) duration) / (double) 1000.00;
				amfProps2.put(Base64.insert("", 370 / 61), new AMFDataItem(secs));
				if (logger != null)
					logger.debug(Base64.insert("", -18 - -46) + secs);

				AMFDataList amfList = new AMFDataList();
				amfList.add(new AMFDataItem(Base64.insert("", 101 / 33)));
				amfList.add(amfProps2);
				byte[] data = amfList.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 2 + 4) + e.toString());
			e.printStackTrace();
		}

		// The temporary reader is closed whether or not parsing failed.
		try
		{
			if (mp3FileStream != null)
				mp3FileStream.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 31 - 46) + e.toString());
		}
	}

	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * No-op when the reader is not open.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Integer milliseconds, rounded down; frequency must be positive, since long division by zero
	 * throws ArithmeticException. At 44100 Hz sample 9216 maps to 208 ms and sample 10368 to 235
	 * ms, so frame deltas are usually 26 ms with an occasional 27 ms.
	 */
	protected long sample2TC(long sample)
	{
		return (sample * 1000) / frequency;
	}

	/**
	 * Inverse of sample2TC, also rounded down: 1000 ms at 44100 Hz is sample 44100.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency) / 1000;
	}

	/**
	 * Calls touch on the stream's client when there is one; seek calls it around its blocking read
	 * and sync scan.
	 */
	public void touchClient()
	{
		if (stream == null)
			return;
		IClient c = stream.getClient();
		if (c != null)
			c.touch();
	}

	/**
	 * A missing file returns null. With a known duration the target is clamped to 0..duration and
	 * mapped to a byte offset in proportion to streamSize, then a block read there is scanned for
	 * the first frame sync. When no position results, because duration is not positive, the scan
	 * found nothing short of 95%, or an exception was swallowed, the result is the first frame at
	 * sample 0.
	 */
	public PlaylistSeekResult seek(long destTimecode, int endPacketTS)
	{
		if (destTimecode <= 0)
			destTimecode = 0;

		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			if (destTimecode > duration)
				destTimecode = duration;
			long filePos = -1;
			long curSample = 0;
			IRandomAccessReader mp3FileStream = null;
			if (destTimecode <= 0)
			{
				filePos = headerOffset;
				curSample = 0;
			}
			else
			{
				// Example: with headerOffset 1,000, streamSize 4,998,872 and duration 312,398 ms,
				// a target of 60,000 ms gives 1,000 + 4,998,872 × 60,000 / 312,398 = 961,096,
				// computed in long arithmetic.
				long seekPos = headerOffset + ((streamSize * destTimecode) / duration);
				if (seekPos >= (headerOffset + streamSize))
				{
					filePos = headerOffset + streamSize;
					curSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						mp3FileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						mp3FileStream.open();
						long syncBlockSize = SYNCBLOCKSIZE;
						// When the block would run past the end, its start moves back by one
						// average frame (streamSize / maxFrames, or 256 with no frame count) so a
						// whole frame can still be found, and the block shrinks to the bytes that
						// remain.
						if (seekPos + syncBlockSize > mp3FileStream.length())
						{
							long avgFrameSize = maxFrames > 0 ? (streamSize / maxFrames) : 256;
							if (avgFrameSize > 0 && avgFrameSize < seekPos)
							{
								seekPos -= avgFrameSize;
							}
							syncBlockSize = mp3FileStream.length() - seekPos;
						}
						mp3FileStream.seek(seekPos);
						byte[] buffer = new byte[(int) syncBlockSize];
						touchClient();
						mp3FileStream.read(buffer, 0, buffer.length);
						touchClient();
						// A non-negative result is taken as the offset of the first frame within
						// the block.
						int syncPos = MP3Utils.decodeFirstChunkMP3(buffer, 0, buffer.length, bitrate);
						touchClient();

						if (syncPos >= 0)
						{
							filePos = seekPos + syncPos;
							// The sample is proportional to the target time, not aligned to the
							// frame found: 11,959 × 1152 × 60,000 / 312,398 = 2,646,003, which
							// sample2TC turns back into 60,000 ms.
							curSample = (maxFrames * samplesPerFrame * destTimecode) / duration;
						}
						else
						{
							// With no sync found, only targets past 95% of the duration snap to
							// the end of the audio; others fall through to the start result below.
							double percentDone = ((double) destTimecode * (double) 100.00) / (double) duration;
							if (percentDone > 95.00)
							{
								filePos = headerOffset + streamSize;
								curSample = maxFrames * samplesPerFrame;
							}
						}
					}
					catch (Exception e)
					{}
				}
			}
			try
			{
				if (mp3FileStream != null)
					mp3FileStream.close();
			}
			catch (Exception e)
			{}

			mp3FileStream = null;

			// The reported timecode is recomputed from the sample, so it can differ slightly from
			// the requested target; the result carries no video position.
			if (filePos >= 0)
			{
				PlaylistSeekResult sr = new PlaylistSeekResult(0);
				sr.setResults(new MP3StreamPosition(filePos, curSample), sample2TC(curSample), 8, 0);
				sr.setVideoStreamPos(null);
				return sr;
			}
		}

		PlaylistSeekResult sr = new PlaylistSeekResult(0);
		sr.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
		sr.setVideoStreamPos(null);
		return sr;
	}

	/**
	 * Captures currentSample and the read-ahead wrapper's file pointer; on error the position is
	 * returned with whatever was already set.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileReader.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 22 + 84) + e.toString());
		}
		return streamPos;
	}

	/**
	 * The position must be an MP3StreamPosition; the cast is outside the try, so another type
	 * reaches the caller as ClassCastException. Moves the read-ahead wrapper to the saved file
	 * offset and restores currentSample.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		MP3StreamPosition streamPos = (MP3StreamPosition) pos;
		try
		{
			if (fileReader != null)
				fileReader.seek(streamPos.getFilePos());

			currentSample = streamPos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(683 / 133, "") + e.toString());
		}
	}

	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int rewriteLastPacket(int sendDest, long sendLen, boolean newPacket, IMediaStream stream, OutputStream os, AMFObj packetConfig, PlaylistCursor cursor, long[] stats, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj packetObj, AMFObj config, AMFObj lastConfig, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long stats[], FastPlaySettings fastPlaySettings, boolean flush)
	{
		return 0;
	}

	public void startPlayback()
	{}

	/**
	 * Sends frames from the current Bitstream position as RTMP audio messages and returns the
	 * bytes written. It stops on a cursor break request, a non-positive frame size, after one
	 * frame when the write control's maximum timecode is 0, or once lastTC reaches that maximum;
	 * running out of frames sets hitEnd. Cursor timecodes, currentSample and stats are updated per
	 * frame.
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj config, AMFObj configData, AMFObj lastConfig, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean restart)
	{
		int outCount = 0;

		if (justID3Tags)
		{
			// End of stream
			writeResults.setHitEnd(true);
			return outCount;
		}

		// readMetadata sets a positive duration only with a positive frequency, so passing this
		// check also keeps sample2TC from dividing by zero.
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return outCount;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return outCount;
			}
		}

		int packetCount = 0;
		long segTimecode = writeControl.getMaxTC();

		Header header = null;
		long lastTC = cursor.getLastAudioTC();

		// Works on local copies of the sample and lastTC, publishing both to the fields and the
		// cursor after each frame.
		long curSample = currentSample;

		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					// newSrc forces a full chunk header; it is set when the cursor wants an
					// absolute timecode or the config is new, and the config's new flag is cleared
					// after one use.
					boolean newSrc = cursor.isSendAbsAudioTC();
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(1097 / 172, "") + bitstream.framesize + Base64.insert("", 49 - 29));
							bitrateErrorSent = true;
						}
						break;
					}

					int sendDest = config.getId();
					int src = this.stream.getSrc();
					// The body is the tag byte, the four frame header bytes and framesize data
					// bytes; a framesize of 413 gives 418.
					int bodySize = bitstream.framesize + 1 + 4;
					int packetType = 0x08;
					newSrc = config.isNew() | newSrc;
					config.setNew(false);

					// Calculate packet timecode
					long timecode = 0;
					// In absolute mode the timecode is the sample time plus the cursor's start
					// offset, and the flag is cleared after one frame; otherwise it is the delta
					// from lastTC.
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						timecode = sample2TC(curSample) + cursor.getStartTCOffset();
						// A negative absolute timecode drops this frame; the flag is already
						// cleared, so the next frame uses a delta.
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						timecode = sample2TC(curSample) - lastTC;
					// In delta mode lastTC ends equal to sample2TC(curSample), so rounding in each
					// delta never accumulates.
					lastTC += timecode; // Update timecode
					curSample += samplesPerFrame;

					cursor.setLastAudioTC(lastTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastTC);
					currentSample = curSample;
					writeResults.setLastTC(lastTC);
					writeResults.incAudioPackets();
					packetCount++;

					// restart sends a zero timestamp on the wire while the cursor keeps the real
					// lastTC.
					if (restart)
						timecode = 0;

					// Write RTMP packet header
					int hdrSize = 1;
					// Each changed field sets newSrc, which forces every later field to be written
					// too, so hdrSize is only ever 1, 4, 8 or 12: a timestamp change alone gives
					// 4, a size change 8, and a stream id change 12.
					workBuffer[0] = (byte) (0xff & sendDest);

					if (newSrc || config.getSrc() != src)
					{
						workBuffer[8] = (byte) (0xff & src);
						workBuffer[9] = (byte) (0xff & (src >> 8));
						workBuffer[10] = (byte) (0xff & (src >> 16));
						workBuffer[11] = (byte) (0xff & (src >> 24));
						config.setSrc(src);
						hdrSize += 4;
						newSrc = true;
					}

					if (newSrc || config.getSize() != bodySize)
					{
						workBuffer[4] = (byte) (0xff & (bodySize >> 16));
						workBuffer[5] = (byte) (0xff & (bodySize >> 8));
						workBuffer[6] = (byte) (0xff & bodySize);
						workBuffer[7] = (byte) packetType;
						config.setSize(bodySize);
						config.setType(packetType);
						hdrSize += 4;
						newSrc = true;
					}

					boolean useExtendedTS = false;
					if (newSrc || config.getTimecode() != timecode)
					{
						// Timestamps of 0xffffff or more put 0xffffff in the three-byte field and
						// the full value in a four-byte extended timestamp after the header.
						if (timecode >= 0x00ffffff)
						{
							workBuffer[1] = (byte) 0xff;
							workBuffer[2] = (byte) 0xff;
							workBuffer[3] = (byte) 0xff;
							useExtendedTS = true;
						}
						else
						{
							workBuffer[1] = (byte) (0xff & (timecode >> 16));
							workBuffer[2] = (byte) (0xff & (timecode >> 8));
							workBuffer[3] = (byte) (0xff & timecode);
						}
						config.setTimecode(timecode);
						hdrSize += 3;
						newSrc = true;
					}

					// Channel ids of 64 and up use a two-byte basic header whose second byte is
					// the id minus 64; the rest of workBuffer follows from index 1, so the count
					// is hdrSize + 1. Format bits 0x00, 0x40, 0x80 and 0xc0 select the 12, 8, 4
					// and 1-byte forms.
					if (sendDest >= 64)
					{
						// Write packet header for 2-byte ID
						byte[] header2byte = new byte[2];
						switch (hdrSize)
						{
							case 1:
								// 1-byte header for 2-byte ID
								header2byte[0] = (byte) (0xc0);
								break;
							case 4:
								// 4-byte header for 2-byte ID
								header2byte[0] = (byte) (0x80);
								break;
							case 8:
								// 8-byte header for 2-byte ID
								header2byte[0] = (byte) (0x40);
								break;
							case 12:
								// 12-byte header for 2-byte ID
								header2byte[0] = (byte) (0x00);
								break;
						}

						header2byte[1] = (byte) (sendDest - 64 & 0xFF);
						os.write(header2byte, 0, 2);
						os.write(workBuffer, 1, hdrSize - 1);
						outCount += hdrSize + 1;
					}
					else
					{
						// Write packet header for 1-byte ID
						switch (hdrSize)
						{
							case 1:
								// 1-byte header
								workBuffer[0] = (byte) (0xff & sendDest);
								workBuffer[0] |= (byte) (0xc0);
								break;
							case 4:
								// 4-byte header
								workBuffer[0] = (byte) (0xff & sendDest);
								workBuffer[0] |= (byte) (0x80);
								break;
							case 8:
								// 8-byte header
								workBuffer[0] = (byte) (0xff & sendDest);
								workBuffer[0] |= (byte) (0x40);
								break;
							case 12:
								// 12-byte header
								workBuffer[0] = (byte) (0xff & sendDest);
								break;
						}

						os.write(workBuffer, 0, hdrSize);
						outCount += hdrSize;
					}

					// Write extended timestamp
					if (useExtendedTS)
					{
						workBuffer[0] = (byte) (0xffL & (timecode >> 24L));
						workBuffer[1] = (byte) (0xffL & (timecode >> 16L));
						workBuffer[2] = (byte) (0xffL & (timecode >> 8L));
						workBuffer[3] = (byte) (0xffL & timecode);
						os.write(workBuffer, 0, 4);
						outCount += 4;
					}

					// Write RTMP data packet
					header.getSyncHeader(syncHeader);
					// The tag byte and frame header fill the first five body bytes of the first
					// chunk.
					os.write(packetHeader, 0, 1);
					outCount += 1;
					os.write(syncHeader, 0, 4);
					outCount += 4;

					stats[1]++;

					// Write packet chunks
					if (bodySize > 0)
					{
						// Frame data is split by the write control's chunk size, with five bytes
						// of the first chunk already used: a chunk size of 128 and framesize 413
						// give pieces of 123, 128, 128 and 34 bytes. Each piece after the first
						// gets a one or two-byte continuation header and, when extended, the
						// four-byte timestamp again.
						int sendSize = bitstream.framesize;
						int sendOffset = 0;
						int sendOfs = 5; // packet and sync header already fill the first chunk

						do
						{
							if (sendOfs == 0)
							{
								// Write RTMP chunk header
								if (sendDest >= 64)
								{
									workBuffer[0] = (byte) (0xc0);
									workBuffer[1] = (byte) (sendDest - 64 & 0xFF);
									os.write(workBuffer, 0, 2);
									outCount += 2;
								}
								else
								{
									workBuffer[0] = (byte) (0xff & sendDest);
									workBuffer[0] |= (byte) (0xc0);
									os.write(workBuffer, 0, 1);
									outCount += 1;
								}

								// Write extended timestamp
								if (useExtendedTS)
								{
									workBuffer[0] = (byte) (0xffL & (timecode >> 24L));
									workBuffer[1] = (byte) (0xffL & (timecode >> 16L));
									workBuffer[2] = (byte) (0xffL & (timecode >> 8L));
									workBuffer[3] = (byte) (0xffL & timecode);
									os.write(workBuffer, 0, 4);
									outCount += 4;
								}

							}

							// Calculate chunk length
							int partSize = cursor.getWriteControl().getChunkSize() - sendOfs;
							// The last piece is clipped to the bytes that remain.
							if (partSize > sendSize - sendOffset)
								partSize = sendSize - sendOffset;

							// Write chunk data
							try
							{
								os.write(bitstream.frame_bytes, sendOffset, partSize);
								outCount += partSize;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(9 - -50, "") + sendOffset + "" + partSize + FileChunk.copyValueOf(423 / 100, "") + e.toString());
							}
							sendOffset += partSize;
							sendOfs = 0;
						} while (sendOffset != sendSize);
					}

					// Releases the frame in the Bitstream before the next readFrame.
					bitstream.closeFrame();

					if (segTimecode == 0)
					{
						if (packetCount > 0)
							break;
					}
					else
					{
						if (lastTC >= segTimecode)
							break;
					}
				}
			}

			// header is null only when readFrame ran out of frames; a break leaves it set, so
			// hitEnd is not raised.
			if (header == null)
			{
				// End of stream
				writeResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", -45 - -5) + e.toString());
			e.printStackTrace();
		}
		// stats[0] accumulates bytes and stats[1] frames across calls.
		writeResults.setTotalSize(outCount);
		stats[0] += outCount;
		return outCount;
	}

	/**
	 * Returns the cached duration whenever open has computed one, even 0. Otherwise opens a
	 * temporary reader and repeats the first-frame estimate with local variables that shadow the
	 * fields, without storing the result; a failure before the estimate gives 0.
	 */
	public long getDuration()
	{
		long calculatedDuration = 0;
		if (duration >= 0)
			return duration;

		// handle where we don't have an open file and have to get the duration the hard way!
		long duration = 0;
		boolean isVBR = false;
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		IRandomAccessReader mp3FileStream = null;
		Bitstream mp3Bitstream = null;
		try
		{
			mp3FileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			mp3FileStream.open();

			mp3Bitstream = new Bitstream(mp3FileStream);
			Header header = mp3Bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();

				long headerOffset = mp3Bitstream.header_pos();
				long tailOffset = mp3Bitstream.tail_size();
				streamSize = mp3FileStream.length() - headerOffset - tailOffset;
				isVBR = header.vbr();
				int maxFrames = header.max_number_of_frames((int) streamSize);
				if (frequency > 0)
					duration = Math.round((1000.0 * (double) samplesPerFrame * (double) maxFrames) / frequency);
				else
					duration = 0;

				mp3Bitstream.closeFrame();
			}
			mp3Bitstream.close();
			mp3FileStream.close();
			calculatedDuration = duration;
		}
		catch (Exception e)
		{}

		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// if this is not a VBR MP3 then we should also verify that the average frame size is about the same
				mp3Bitstream.rewind();
				int frameSizeTotal = 0;
				int frameSizeCount = 0;
				long lastFilePos = -1L;
				Header header = null;

				do
				{
					if (lastFilePos > 0)
					{
						long currentPos = mp3FileStream.getFilePointer();
						long frameSize = currentPos - lastFilePos;
						frameSizeTotal += frameSize;
						frameSizeCount++;
						if (frameSizeCount > calculateMoreAccurateFrameWindow)
							break;
					}

					lastFilePos = mp3FileStream.getFilePointer();

					header = mp3Bitstream.readFrame();
					if (header == null)
						break;
					mp3Bitstream.closeFrame();
				} while (true);

				if (frameSizeCount > 0)
				{
					double averageFrameSize = (double) frameSizeTotal / (double) frameSizeCount;
					if (averageFrameSize > 0)
					{
						int maxFrames = (int) Math.round((double) streamSize / averageFrameSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * (double) samplesPerFrame * (double) maxFrames) / frequency);
						calculatedDuration = duration;
					}
				}
			}
			catch (Exception e)
			{}
		}

		try
		{
			if (mp3FileStream != null)
				mp3FileStream.close();
		}
		catch (Exception e)
		{}

		mp3FileStream = null;
		return calculatedDuration;
	}

	public long getLength()
	{
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	/**
	 * init must have run, since the path comes from the reader it creates.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int sendZeroLengthPacket(int sendDest, int sendLen, boolean keyframe, IMediaStream stream, OutputStream os, AMFObj config, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long stats[], boolean restart)
	{
		return 0;
	}

	/**
	 * Same frame loop and stop conditions as the stream writer, but each frame becomes an
	 * AMFPacket stamped with the absolute lastTC and added to packets; there is no chunking or
	 * header compression, restart is not applied, and the returned count is the sum of packet
	 * sizes.
	 */
	@Override
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long stats[], FastPlaySettings fastPlaySettings)
	{
		int outCount = 0;

		if (justID3Tags)
		{
			// End of stream
			writeResults.setHitEnd(true);
			return outCount;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return outCount;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return outCount;
			}
		}

		int packetCount = 0;
		long segTimecode = writeControl.getMaxTC();

		Header header = null;
		long lastTC = cursor.getLastAudioTC();

		long curSample = currentSample;

		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(11 * 31, "") + bitstream.framesize + FileChunk.copyValueOf(52 - 3, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					// Calculate packet timecode
					long timecode = 0;
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						timecode = sample2TC(curSample) + cursor.getStartTCOffset();
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						timecode = sample2TC(curSample) - lastTC;
					lastTC += timecode; // Update timecode
					curSample += samplesPerFrame;

					cursor.setLastAudioTC(lastTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastTC);
					currentSample = curSample;
					writeResults.setLastTC(lastTC);
					writeResults.incAudioPackets();
					packetCount++;

					// createPacket copies the current frame, so it must run before closeFrame.
					AMFPacket ap = createPacket(header);
					ap.setAbsTimecode(lastTC);
					packets.add(ap);
					int currSize = ap.getSize();
					outCount += currSize;
					stats[1] += 1;

					bitstream.closeFrame();

					if (segTimecode == 0)
					{
						if (packetCount > 0)
							break;
					}
					else
					{
						if (lastTC >= segTimecode)
							break;
					}
				}
			}

			if (header == null)
			{
				// End of stream
				writeResults.setHitEnd(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 830 / 127) + e.toString());
			e.printStackTrace();
		}
		writeResults.setTotalSize(outCount);
		stats[0] += outCount;
		return outCount;
	}

	/**
	 * Builds a type 8 packet of framesize + 5 bytes laid out like the chunked body: the tag byte
	 * at index 0, the four frame header bytes at 1 to 4 and the frame data from 5. Errors are
	 * logged and the partly filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header header) {
		AMFPacket ap = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);

		try {
			// Write RTMP data packet
			ap.getData()[0] = packetHeader[0];

			header.getSyncHeader(syncHeader);
			ap.addDataEx(syncHeader, 0, 1, 4);
			ap.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(41 * 7, "") + e.toString());
			e.printStackTrace();
		}
		return ap;
	}
}
