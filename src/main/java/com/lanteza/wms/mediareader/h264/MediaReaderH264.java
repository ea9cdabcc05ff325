/*
 * Streams an MP4/QuickTime file with H.264 video as RTMP audio, video and data messages. open
 * parses the container into atoms and builds an H264Cursor over the selected video, audio and data
 * tracks, and readMetadata serializes an AMF metadata message from the track tables. The write
 * methods hold lock for each sample: they read the cursor's type and time and fetch payload bytes
 * through a read-ahead pipeline (getReadAheadPacket, tiggerNextReadAhead) that batches file reads
 * on the I/O scheduler. They then either encode RTMP chunks themselves (directOutput,
 * directOutputBuf) or build AMFPacket objects, resending codec configuration whenever a sample's
 * description changes. Calls run setMediaReaderItem, init, open, then seek and write calls, and
 * finally close.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Serves as both the media reader and its own IQTDataDataToAMF converter; the fields below hold
 * per-file state that open resets and that the write loops read and update while holding lock.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Starts as a private monitor; init swaps in the stream object when there is one, so open and
	 * every write-loop iteration synchronize with any other code that locks the same stream.
	 */
	protected Object lock = new Object();

	/**
	 * init lowercases this value and copies it into mediaReaderExt.
	 */
	protected String mediaReaderType = Base64.insert("",731/125);
	protected String mediaReaderExt = Base64.insert("",542/88);
	
	protected String basePath = "";
	protected String mediaName = "";
	/**
	 * Only a default; init overwrites it with the media reader item's extension, and both
	 * random-access readers are created with that value.
	 */
	protected String mediaExtension = Base64.insert("",31+112);
	
	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor built by open over the chosen tracks; seek, rewind and the write loops
	 * move it, and close sets it to null.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Separate cursor used only to plan read-ahead batches, so scanning ahead does not move the
	 * playback position held by cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Batch whose packets getReadAheadPacket is serving right now.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Prefetched batch, started once a served packet is flagged isAfterTrigger; it becomes
	 * currReadAhead when the current batch misses.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, spent requests go into readAheadCache and tiggerNextReadAhead reuses them instead
	 * of allocating new ones.
	 */
	protected boolean cacheReadAhead = false;
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget of one read-ahead batch: 0x10000 is 65536, and a batch keeps adding samples
	 * until their summed size is above it.
	 */
	protected int readAheadSize = 0x10000;
	/**
	 * Half the batch size by default (32768); it is handed to each request and decides when the
	 * next batch is prefetched.
	 */
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * 0x4000 is 16384, passed to the parse context when open parses the index.
	 */
	protected int indexBufferSize = 0x4000;

	/**
	 * Chooses whether the main width and height metadata entries come from the display size or the
	 * coded frame size.
	 */
	protected boolean useDisplaySize = true;
	
	/**
	 * Reader for sample payloads; read-ahead requests and the metadata scan read through it.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Reader used to parse the container; open may close it and set it to null once parsing no
	 * longer references it.
	 */
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * Holds the serialized metadata message wrapped in a ByteBuffer; null before open and after
	 * close.
	 */
	protected List metaData = null;
	/**
	 * Cached total duration in milliseconds, set by readMetadata; -1 means unknown, and then
	 * getDuration parses the file on its own.
	 */
	protected long duration = -1;
	protected long length = 0;
	
	/**
	 * Sample counts taken from the cursor at open and reset to -1 by close; writePackets uses
	 * videoSampleCount to find the final video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Shared staging buffer for chunk headers and tag bytes; checkWorkBuffer only ever replaces it
	 * with a larger one.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-sample header reused by every write loop under lock: [0] message type, [1] payload size
	 * filled in by directOutput, [2] timecode in ms, [3] first tag byte from getFirstByte.
	 */
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback and cleared by whichever of writeGeneratedKeyFrame or sendVideoTrakData
	 * reads it first, so the enhanced-seek commands go out at most once per start.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps open from logging the same failure again until an open of both readers succeeds.
	 */
	protected boolean errorReported = false;
	/**
	 * First byte of each audio tag; 0xaf goes with audioExtraSize 2 (tag byte plus packet type).
	 * readMetadata can switch them to 0x2f and 1.
	 */
	protected int audioType = 0xaf;
	protected int audioExtraSize = 2;
	
	protected String randomAccessReaderClass = FileChunk.copyValueOf(115+50,"");
	
	protected IApplicationInstance appInstance = null;
	/**
	 * These codec ids match the tag bytes used here: 7 is the low nibble of the 0x17 and 0x27
	 * video bytes and 10 the high nibble of 0xaf; audioCodec becomes 2 together with the 0x2f
	 * audio byte.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	/**
	 * Passed to the parse context so open can skip parsing one track kind.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Index, within its kind, of the video, audio and data track that open, readMetadata and the
	 * codec-config lookups use; set them before open.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	protected String trackDataCharSet = FileChunk.copyValueOf(1231/215,"");
	/**
	 * Sample number of the embedded data sample whose fields readMetadata merged into the
	 * generated metadata; the write loops skip it. -1 means none was found.
	 */
	protected long onMetadataSample = -1;
	/**
	 * Given to each newly built read-ahead request to convert data-track samples; by default it is
	 * this reader's dataDataToAMF.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	public MediaReaderH264()
	{
		super();
		
		chunkHeaderValues = new int[5];
	}

	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(Base64.insert("",100+10), readAheadSize);
		// The trigger is first recomputed from the new size, so without an explicit override it
		// stays at half: a size of 131072 gives 65536.
		readAheadTrigger = readAheadSize / 2;
		// An explicit trigger property replaces the derived half.
		readAheadTrigger = props.getPropertyInt(Base64.insert("",7-3), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(FileChunk.copyValueOf(977/150,""), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.insert("",1220/198), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.copyValueOf(63-(-46),""), randomAccessReaderClass);
		useDisplaySize = props.getPropertyBoolean(Base64.insert("",27-9), useDisplaySize);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(-26-(-58),"")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(-11-21,"")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(62+92,"")+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(28+93,"")+randomAccessReaderClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaParamsStr, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream, the stream object becomes the monitor; without one the private object
		// stays.
		this.lock = stream == null ? lock : stream;
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Requires setMediaReaderItem to have run; with a null item this call throws.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		// Two independent readers on the same file, one for parsing and one for sample reads, so
		// their seek positions stay apart.
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	public void open(String mediaName, String paramUri)
	{
		synchronized(lock)
		{
    		// The meta reader is null after an earlier open closed it, so it is recreated here
    		// from the values init stored.
    		if (metaFileStream == null)
    			metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
    		if (metaFileStream.isOpen())
    		{
    			// Opening again while open first runs close, which resets all per-file state and
    			// notifies the application.
    			close();
    		}
    		
        	try
        	{
        		// Both readers open together; a failure in either is logged once, and the check
        		// below returns if the meta reader is not open.
        		metaFileStream.open();
           		videoFileStream.open();
        		errorReported = false;
        	}
        	catch(Exception ex)
        	{
        		if (!errorReported)
        			WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.insert("",244/52) + ex.toString(), null, Base64.insert("",286/82),"", 404, this.mediaName);
        		errorReported = true;
        	}
		
			// Returns with container still null, so isOpen reports false.
			if (metaFileStream == null || !metaFileStream.isOpen())
				return;
        
    		try
    		{
    			length = metaFileStream.length();
    			// The parse context carries the client id, the index buffer size and which track
    			// kinds to parse into QTUtils.parseQTMediaContainer.
    			QTParseContext parseCxt = new QTParseContext();
    			parseCxt.setClientId(stream.getClientId());
    			parseCxt.setIndexBufferSize(indexBufferSize);
    			parseCxt.setParseAudioTrack(openAudioTrack);
    			parseCxt.setParseVideoTrack(openVideoTrack);
    			container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseCxt);
    			if (container != null)
    			{
    				// The application hears of the open before the cursor and metadata exist, and
    				// of metadata extraction only after readMetadata.
    				appInstance.notifyMediaReaderOpen(this, stream);
    				QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
    				QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
    				QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
    				// Any of the three tracks may be null when the file has no such track; the
    				// cursor is built over whichever exist.
    				cursor = new H264Cursor(videoTrack,audioTrack,dataTrack, 2);
    				
    				if (cursor != null)
    				{
    					videoSampleCount =  cursor.getVideoSampleCount();
    					audioSampleCount =  cursor.getAudioSampleCount();
    					dataSampleCount = cursor.getDataSampleCount();
    				}
    				
    				// Needs cursor to be set already, because readMetadata scans the first samples
    				// for an embedded metadata message.
    				readMetadata();

    				appInstance.notifyMediaReaderExtractMetaData(this, stream);
    		
    				// When the parse context reports no index references, the meta reader is
    				// closed and set to null; the null check at the top of open recreates it next
    				// time.
    				if (parseCxt.getIndexRefCount() <= 0)
    				{
    					metaFileStream.close();
    					metaFileStream = null;
    				}
    			}
    		
    			if (container == null)
    			{
    				// A null parse result is logged once and leaves container null.
    				if (!errorReported)
    					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.copyValueOf(37*33,""), null, FileChunk.copyValueOf(-2-(-28),""),"", 500, this.mediaName);
	
    				errorReported = true;
    			}
    		}
    		catch(Exception ex)
    		{
    			// A parse failure is logged once; setting container to null makes the reader
    			// report closed.
    			if (!errorReported)
    				WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.copyValueOf(25*31,"")+ex.toString(), null, FileChunk.copyValueOf(47*21,""),"", 404, this.mediaName);
    	    	errorReported = true;
    	    	container = null;
    		}
		}
	}
	
	public boolean isOpen()
	{
		// True only while a parsed container exists; close and a failed parse both clear it.
		return (container != null);
	}
	
	public void close()
	{
		// Cleared first so isOpen is false even if closing a reader throws below.
		container = null;
		
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch(Exception ex)
		{
			// A failure while closing is logged, and the state resets below still run.
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.copyValueOf(33-(-17),"")+ex.toString());
		}

		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		
		// Uses appInstance, so close requires init to have run.
		appInstance.notifyMediaReaderClose(this, stream);
	}
	
	protected void readMetadata()
	{
		// With no container there is no metadata, and getMetadata then returns null.
		if (container == null)
		{
			metaData = null;
			return;
		}
		
		metaData = new ArrayList();
		
		// Collects every metadata field; it is serialized as the second value of the message,
		// after the name string.
		AMFDataMixedArray clientBegin = new AMFDataMixedArray();
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak atomtrakVideo = moovAtom.getVideoTrack(this.trackIndexVideo);
		QTAtomstbl stblAtomVideo = atomtrakVideo==null ? null : atomtrakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak atomtrakAudio = moovAtom.getAudioTrack(this.trackIndexAudio);
		QTAtomstbl stblAtomAudio = atomtrakAudio==null ? null : atomtrakAudio.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// Only files with data samples are scanned for an embedded metadata sample; the position
		// is saved and restored around the scan so playback starts where it was.
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			IMediaReaderStreamPosition oldPos = getStreamPosition();
			// Looks at no more than 10 samples and stops at the first one whose time is above 0,
			// so only samples at time 0 qualify.
			for(int y=0; y<10; y++)
			{
				int dataType = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0)
					break;
				
				// 0x12 (18) and 15 are the two data message types the write loops also handle.
				if (dataType == 0x12 || dataType == 15)
				{
					try
					{
						long sampleLoc = cursor.getFileLoc();
						long sampleSize = cursor.getSize();
						if (sampleSize > 0)
						{
							// The sample is read straight from the payload reader at its file
							// offset; a short read skips the sample.
							byte[] dataBuff = new byte[(int)sampleSize];
							videoFileStream.seek(sampleLoc);
							long readSize = videoFileStream.read(dataBuff,0,(int)sampleSize);
							if (readSize == sampleSize)
							{
								// Parsed as an AMF list, where type 2 is a string, 3 an object and
								// 8 a mixed (ECMA) array.
								AMFDataList dataList = new AMFDataList(dataBuff);
								if (dataList != null && dataList.size() > 1)
								{
									// A leading string equal to one constant is dropped, so the
									// message name can move to index 0 with its fields at index 1.
									if (dataList.get(0).getType() == 2)
									{
										if (dataList.getString(0).equals(Base64.insert("",501/130)))
											dataList.remove(0);
									}
									if (dataList.size() > 1)
									{
										// The name is compared ignoring case, and only an object
										// or a mixed array at index 1 has its keys merged.
										if (dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.insert("",5-8)))
										{
											int dataClass = dataList.get(1).getType();
											if (dataClass == 3 || dataClass == 8)
											{
												if (dataClass == 3)
												{
                    								AMFDataObj dataItem = (AMFDataObj)dataList.get(1);
                    								Iterator metadataItem = dataItem.getKeys().iterator();
	                								while(metadataItem.hasNext())
                    								{
                    									String cmdkey = (String)metadataItem.next();
                    									AMFData metadata = dataItem.get(cmdkey);
                    									clientBegin.put(cmdkey, metadata);
                    								}
												}
												else if (dataClass == 8)
												{
                    								AMFDataMixedArray dataItem = (AMFDataMixedArray)dataList.get(1);
                    								Iterator metadataItem = dataItem.getKeys().iterator();
	                								while(metadataItem.hasNext())
                    								{
                    									String cmdkey = (String)metadataItem.next();
                    									AMFData metadata = dataItem.get(cmdkey);
                    									clientBegin.put(cmdkey, metadata);
                    								}
                    							}
    											// Remembering the sample lets the write loops skip
    											// it, since its fields now sit in the generated
    											// metadata; it also ends the scan.
    											onMetadataSample = cursor.getSample();
											}
										}
									}
								}
							}
						}
					}
					catch(Exception ex)
					{
					}
				}
				
				// Stops once a metadata sample is found; a read or parse failure above is
				// swallowed and the scan moves on to the next sample.
				if (onMetadataSample >= 0)
					break;
				else
				{
					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;
				}
			}
			// Puts the audio, video and data samples back where they were before the scan.
			setStreamPosition(oldPos);
		}

		
		// One entry per trak in file order, each holding timescale, duration, a fixed string value
		// and the track's sample data types.
		AMFDataArray trakArray = new AMFDataArray();
		int trackCount = (int)moovAtom.getTrakCount();
		for(int x=0; x<trackCount; x++)
		{
			QTAtomtrak trackItem = moovAtom.getTrak(x);
			if (trackItem != null)
			{
				AMFDataObj trakObj = new AMFDataObj();
				
				trakObj.put(Base64.insert("",109-73), new AMFDataItem(trackItem.getMdiaAtom().getTimescale()));
				trakObj.put(FileChunk.copyValueOf(68-1,""), new AMFDataItem(trackItem.getMdiaAtom().getDuration()));
				trakObj.put(Base64.insert("",3*23), new AMFDataItem(Base64.insert("",114+81)));
				
				AMFDataArray dataTypesArray = new AMFDataArray();
				
				// Each data type string becomes a one-key object in the track's array.
				Iterator trackTypes = trackItem.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes().iterator();
				while(trackTypes.hasNext())
				{
					AMFDataObj enumTracksObj = new AMFDataObj();
					
					String type = (String)trackTypes.next();
					enumTracksObj.put(FileChunk.copyValueOf(55-47,""), new AMFDataItem(type));
					
					dataTypesArray.add(enumTracksObj);
				}
				
				trakObj.put(Base64.insert("",80+103), dataTypesArray);
				
				trakArray.add(trakObj);
			}
		}

		clientBegin.put(Base64.insert("",1438/247), trakArray);

		
		if (stblAtomAudio != null)
		{
			// Channel count and timescale come from the selected audio track.
			clientBegin.put(Base64.insert("",124-62), new AMFDataItem(stblAtomAudio.getAudioChannels()));
			clientBegin.put(Base64.insert("",582/120), new AMFDataItem(atomtrakAudio.getMdiaAtom().getTimescale()));
		}
		
		if (stblAtomVideo != null)
		{
			long timescale = atomtrakVideo.getMdiaAtom().getTimescale();
			double videoFrameDuration = 0;
			if (stblAtomVideo.getTimeToSample() != null)
				videoFrameDuration = (double)timescale / (long)stblAtomVideo.getTimeToSample().get(0,1);
			clientBegin.put(Base64.insert("",2-(-36)), new AMFDataItem(videoFrameDuration));
		}
		
		// Fixed value 2.0 stored under its own key.
		clientBegin.put(FileChunk.copyValueOf(63*43,""), new AMFDataItem(2.0));

		if (stblAtomVideo != null)
		{
			AVCCData avccData = stblAtomVideo.getAVCCData();
			if (avccData != null)
			{
				// Level and profile come from the avcC record of the first sample description.
				clientBegin.put(Base64.insert("",7*33), new AMFDataItem(avccData.getAvcLevel()));
				clientBegin.put(FileChunk.copyValueOf(11-17,""), new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		
		if (stblAtomAudio != null)
		{
			// The first data type of the audio sample table, cast to String.
			clientBegin.put(FileChunk.copyValueOf(496/109,""), new AMFDataItem((String)stblAtomAudio.getDataTypes().get(0)));
		}
		
		if (stblAtomVideo != null)
		{
			clientBegin.put(Base64.insert("",52-10), new AMFDataItem((String)stblAtomVideo.getDataTypes().get(0)));
		}
		
		if (stblAtomVideo != null)
		{
			// The main width and height pair follows useDisplaySize; the coded and display sizes
			// are also both stored under keys of their own below.
			if (useDisplaySize)
			{
				clientBegin.put(Base64.insert("",993/247), new AMFDataItem(stblAtomVideo.getDisplayWidth()));
				clientBegin.put(Base64.insert("",34-24), new AMFDataItem(stblAtomVideo.getDisplayHeight()));
			}
			else
			{
				clientBegin.put(FileChunk.copyValueOf(11-(-54),""), new AMFDataItem(stblAtomVideo.getFrameWidth()));
				clientBegin.put(Base64.insert("",78+62), new AMFDataItem(stblAtomVideo.getFrameHeight()));
			}
			clientBegin.put(FileChunk.copyValueOf(31*35,""), new AMFDataItem(stblAtomVideo.getFrameWidth()));
			clientBegin.put(Base64.insert("",-31-(-23)), new AMFDataItem(stblAtomVideo.getFrameHeight()));
			clientBegin.put(FileChunk.copyValueOf(-18-(-52),""), new AMFDataItem(stblAtomVideo.getDisplayWidth()));
			clientBegin.put(FileChunk.copyValueOf(45+54,""), new AMFDataItem(stblAtomVideo.getDisplayHeight()));
			
			double frameRate = stblAtomVideo.getFrameRate();
			// Frame rate is added only when above 0.
			if (frameRate > 0)
            	clientBegin.put(Base64.insert("",669/101), new AMFDataItem(frameRate));
		}
		
		// moov offset plus 8, the size of an atom's size and type header, so the value points at
		// the atom's body.
		clientBegin.put(Base64.insert("",45-50), new AMFDataItem(container.getMoovAtom().getOffset()+8L));
		
		double audioDuration = 0;
		if (atomtrakAudio != null)
		{
			long timescale = atomtrakAudio.getMdiaAtom().getTimescale();
			long duration = atomtrakAudio.getMdiaAtom().getDuration();
			// Example: 441000 over timescale 44100 is 10.0 s of audio and 900900 over 90000 is
			// 10.01 s of video; the larger, 10.01, is used.
			audioDuration = (double)duration / (double)timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(18-11,"")+audioDuration+""+timescale+""+duration);
		}
		
		double videoDuration = 0;
		if (atomtrakVideo != null)
		{
			long timescale = atomtrakVideo.getMdiaAtom().getTimescale();
			long duration = atomtrakVideo.getMdiaAtom().getDuration();
			videoDuration = (double)duration / (double)timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(39*15,"")+videoDuration+""+timescale+""+duration);
		}
		
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("",-36-12)+Math.max(audioDuration, videoDuration));
		double duration = Math.max(audioDuration, videoDuration);
		// Kept as rounded milliseconds for getDuration (10.01 s gives 10010) and as seconds in the
		// metadata.
		this.duration = Math.round(duration * 1000);
		clientBegin.put(Base64.insert("",-49-8), new AMFDataItem(duration));
		
		// The message is the name string followed by clientBegin, serialized once into the
		// metadata list.
		AMFDataList onMetaDataList = new AMFDataList();
		onMetaDataList.add(new AMFDataItem(Base64.insert("",35+49)));
		onMetaDataList.add(clientBegin);
		byte[] metaDataBuff = onMetaDataList.serialize();
		metaData.add(ByteBuffer.wrap(metaDataBuff));

		if(stblAtomAudio!=null)
		{
			List listDataTypeAudio = stblAtomAudio.getDataTypes();
			// Configuration of the first audio sample description; null when the track has no ESDS
			// data.
			byte[] audioConfig = getAudioCodecConfig(0);
        	// When the audio types include one entry, or another entry with no ESDS configuration,
        	// audio tags switch to the single byte 0x2f with no packet-type byte, and audioCodec 2
        	// makes the AMFPacket writer skip AAC configuration packets.
        	if (listDataTypeAudio.contains(FileChunk.copyValueOf(28-16,"")) || (listDataTypeAudio.contains(FileChunk.copyValueOf(62-35,"")) && audioConfig == null))
        	{
        		audioType = 0x2f;
        		audioExtraSize = 1;
        		audioCodec = 2;
        	}
		}
	}
	
	public long getDuration()
	{
		// While open, the value cached by readMetadata is returned without touching the file.
		if (duration >= 0)
			return duration;
		
		// Otherwise the file is parsed through a temporary reader, leaving this reader's state
		// unchanged.
		double lDuration = 0;
		QTMediaContainer tmpContainer = null;
    	IRandomAccessReader tmpMetaFileStream = null;
    	try
    	{
        	tmpMetaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tmpMetaFileStream.open();
			
			QTParseContext parseCxt = new QTParseContext();
			// Only the client id is set on this parse context; the other parse settings keep
			// whatever QTParseContext starts with.
			parseCxt.setClientId(stream.getClientId());
			tmpContainer = QTUtils.parseQTMediaContainer(tmpMetaFileStream, tmpMetaFileStream.length(), parseCxt);

			QTAtomtrak videoTrack = tmpContainer.getMoovAtom().getVideoTrack(this.trackIndexVideo);
			QTAtomtrak audioTrack = tmpContainer.getMoovAtom().getAudioTrack(this.trackIndexAudio);
	
			double audioDuration = 0;
			if (audioTrack != null)
			{
				long timescale = audioTrack.getMdiaAtom().getTimescale();
				long duration = audioTrack.getMdiaAtom().getDuration();
				audioDuration = (double)duration / (double)timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(-56-(-55),"")+audioDuration+""+timescale+""+duration);
			}
			
			double videoDuration = 0;
			if (videoTrack != null)
			{
				long timescale = videoTrack.getMdiaAtom().getTimescale();
				long duration = videoTrack.getMdiaAtom().getDuration();
				videoDuration = (double)duration / (double)timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("",94-28)+videoDuration+""+timescale+""+duration);
			}
			
			// Same rule as readMetadata: the longer of the audio and video durations in seconds.
			lDuration = Math.max(audioDuration, videoDuration);
    	}
    	catch(Exception ex)
    	{
    	}
		// Any failure above, including a null parse result, is swallowed and leaves lDuration at
		// 0; the temporary reader is still closed.
		if (tmpMetaFileStream != null)
		{
			try{tmpMetaFileStream.close();}catch(Exception ex){}
		}

		return Math.round(lDuration * 1000);
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();

		// A data track at its end is encoded as data sample -1, which setStreamPosition turns back
		// into setDataAtEnd.
		return new H264StreamPosition(cursor.getAudioSample(),cursor.getVideoSample(),cursor.isAtDataEnd()?-1:cursor.getDataSample());
	}

	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		if (container == null)
			return;
		
		// Only positions made by this class can be cast here.
		H264StreamPosition streamPos = (H264StreamPosition) position;
		long audioSample = streamPos.getAudioSample();
		long videoSample = streamPos.getVideoSample();
		long dataSample = streamPos.getDataSample();
		
		// A negative audio or video sample leaves that track where it is.
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		// A negative data sample, by contrast, moves the data track to its end.
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}
	
	public String getPath()
	{
		return basePath;
	}

	public void rewind()
	{
		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
	public PlaylistSeekResult seek(long timecode, int seekMode)
	{
		// Negative timecodes clamp to 0 before the seek.
		if (timecode <= 0)
			timecode = 0;
		
		return internalSeek(timecode, seekMode);
	}
	
	
	protected PlaylistSeekResult internalSeek(long timecode, int seekMode)
	{
		// The result starts with the requested time and is returned that way when the reader is
		// closed.
		PlaylistSeekResult seekResult = new PlaylistSeekResult(timecode);
		
		if (container == null)
			return seekResult;
		
		// -1 means the file has no such track or no sample was found.
		long sampleNumberAudio = -1;
		long sampleNumberData = -1;
		long sampleNumberKeyVideo = -1;
		long sampleNumberVideo = -1;

		// calc audio sample number

		if (cursor.containsAudio())
		{
			// Milliseconds are converted into the track's own timecode units first, then to the
			// sample covering that time.
			long timecodeAudio = cursor.audioTimeMillisToTimecode(timecode);
			sampleNumberAudio = cursor.audioTimecodeToSample(timecodeAudio);
		}
		
		// calc data sample number
		
		if (cursor.containsData())
		{
			long timecodeData = cursor.dataTimeMillisToTimecode(timecode);
			sampleNumberData = cursor.dataTimecodeToSample(timecodeData);
			
			// Steps forward at most 10 samples to the first data sample starting at or after the
			// request, and gives -1 when the next sample is invalid. Example: request 5000 with
			// samples at 4800 and 5200 moves once, to 5200.
			if (sampleNumberData >= 0)
			{
				for(int i=0;i<10; i++)
				{
					long nextSampleDataTimecode = cursor.dataSampleToTimecode(sampleNumberData);
					long nextSampleDataTimeMills = cursor.dataTimecodeToTimeMillis(nextSampleDataTimecode);
					if (nextSampleDataTimeMills >= timecode)
						break;
					
					if (!cursor.getDataSampleValid(sampleNumberData+1))
					{
						sampleNumberData = -1;
						break;
					}
					
					sampleNumberData++;
				}
			}
		}
		
		// calc video sample number
		
		if (cursor.containsVideo())
		{
			long timecodeVideo = cursor.videoTimeMillisToTimecode(timecode);
			sampleNumberVideo = cursor.videoTimecodeToSample(timecodeVideo);
			// Mode 1 searches with flag value 1, mode 2 for the next key sample and mode 3 for the
			// nearest; any other mode leaves sampleNumberKeyVideo at -1 and skips the block below.
			switch(seekMode)
			{
				case 1 :
				{
					sampleNumberKeyVideo = cursor.videoFindKeySample(sampleNumberVideo, 1);
					break;
				}
				case 2 :
				{
					sampleNumberKeyVideo = cursor.videoFindKeySample(sampleNumberVideo, QTMediaCursor.FINDKEY_NEXT);
					break;
				}
				case 3 :
				{
					sampleNumberKeyVideo = cursor.videoFindKeySample(sampleNumberVideo, QTMediaCursor.FINDKEY_NEAREST);
					break;
				}
			}
		}

		// sync streams
		
		if (sampleNumberKeyVideo >= 0)
		{
			// Everything is realigned to the key frame's time videoMS, so audio and data resume
			// where the key frame starts.
			long videoTC = cursor.videoSampleToTimecode(sampleNumberKeyVideo);
			long videoMS = cursor.videoTimecodeToTimeMillis(videoTC);

			// Despite their names, these two values are the audio timecode and audio sample at
			// videoMS.
			long dataTimecodeVideoMills = cursor.audioTimeMillisToTimecode(videoMS);
			long dataSampleVideoMills = cursor.audioTimecodeToSample(dataTimecodeVideoMills);
			
			// get data index for video
			long dataTimecodeVideoSample = cursor.dataTimeMillisToTimecode(videoMS);
			// Data sample at videoMS, moved forward by the same 10-step rule as above.
			long dataSampleVideoTimecode = cursor.dataTimecodeToSample(dataTimecodeVideoSample);
			
			if (dataSampleVideoTimecode >= 0)
			{
				for(int i=0;i<10; i++)
				{
					long nextDataTimecode = cursor.dataSampleToTimecode(dataSampleVideoTimecode);
					long nextDataTimecodeMS = cursor.dataTimecodeToTimeMillis(nextDataTimecode);
					if (nextDataTimecodeMS >= videoMS)
						break;
					
					if (!cursor.getDataSampleValid(dataSampleVideoTimecode+1))
					{
						dataSampleVideoTimecode = -1;
						break;
					}
					
					dataSampleVideoTimecode++;
				}
			}

			// get audio index for video
			long timecodeVideo = dataSampleVideoMills;
			long audioTimecodeAudioTimecode = cursor.audioSampleToTimecode(timecodeVideo);
			long audioTimeMillisAudioTimecode = cursor.audioTimecodeToTimeMillis(audioTimecodeAudioTimecode);
			
			// If that audio sample starts before the key frame and the next one is valid, take the
			// next one. Example: key frame at 4000 ms and audio starting at 3990 ms moves to the
			// following audio sample.
			if (audioTimeMillisAudioTimecode < videoMS && cursor.getAudioSampleValid(timecodeVideo+1))
			{
				timecodeVideo++;
				audioTimecodeAudioTimecode = cursor.audioSampleToTimecode(timecodeVideo);
			}
			
			// Position for resuming at the key frame: audio, key video and data samples.
			seekResult.setVideoStreamPos(new H264StreamPosition(timecodeVideo,sampleNumberKeyVideo,dataSampleVideoTimecode));
			
			// sync real timecode
			if (sampleNumberAudio >= 0)
				seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTimecodeAudioTimecode),videoMS));
			else
				seekResult.setResultVideoTimecode(videoMS);
			
			cursor.resetVideoAtEnd();
		}
		else
			seekResult.setVideoStreamPos(new H264StreamPosition(-1,-1,-1));

		
		// sync audio timecode with video
		
		long resultTimecode = 0;
		
		// The result time is the earlier of the exact audio and video sample times, for example
		// audio 5010 ms and video 4980 ms give 4980.
		if (sampleNumberAudio >= 0 && sampleNumberVideo >= 0)
		{
			long adjustedAudioTimecode = cursor.audioSampleToTimecode(sampleNumberAudio);
			long adjustedAudioTimeMillis = cursor.audioTimecodeToTimeMillis(adjustedAudioTimecode);

			long videoTC = cursor.videoSampleToTimecode(sampleNumberVideo);
			long videoMS = cursor.videoTimecodeToTimeMillis(videoTC);
			
			// get timecode
			resultTimecode = Math.min(adjustedAudioTimeMillis, videoMS);
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (sampleNumberVideo >= 0)
		{
			long videoTC = cursor.videoSampleToTimecode(sampleNumberVideo);
			long videoMS = cursor.videoTimecodeToTimeMillis(videoTC);
			resultTimecode = videoMS;
			
			cursor.resetVideoAtEnd();
		}
		else if (sampleNumberAudio >= 0)
		{
			long adjustedAudioTimecode = cursor.audioSampleToTimecode(sampleNumberAudio);
			long adjustedAudioTimeMillis = cursor.audioTimecodeToTimeMillis(adjustedAudioTimecode);
			resultTimecode = adjustedAudioTimeMillis;
			
			cursor.resetAudioAtEnd();
		}
		
		// The data end state is cleared only when a data sample was found.
		if (sampleNumberData >= 0)
		{
			cursor.resetDataAtEnd();
		}
		
		// The main result uses the exact samples; the key-frame position is carried separately as
		// the video stream position.
		seekResult.setResults(new H264StreamPosition(sampleNumberAudio,sampleNumberVideo,sampleNumberData),resultTimecode,8,1);
		seekResult.setResultTimecode(resultTimecode);
		seekResult.setSearchTimecode(timecode);

		return seekResult;
	}
	
	protected void checkWorkBuffer(int writeChunkSize)
	{
		// Grows only, so a later smaller chunk size keeps the larger buffer. Header staging writes
		// up to index 11 and tag bytes are staged here too, so chunk sizes need at least 12 bytes.
		boolean doAllocate = false;
		if (chunkWorkBuffer == null)
			doAllocate = true;
		else if (chunkWorkBuffer.length < writeChunkSize)
			doAllocate = true;
		
		if (doAllocate)
			chunkWorkBuffer = new byte[writeChunkSize];
	}

	public void startPlayback()
	{
		// Sets all three flags at playback start; doSendEnhanceSeek is the one the send methods
		// read and clear.
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		// Capable only when a client exists and testFlashVersion returns 0 or more for an empty
		// version array.
		boolean isCapable = false;
		
		IClient client = stream.getClient();
		if (client != null)
		{
			int verInfo[] = new int[] {};
			int ver = client.testFlashVersion(verInfo);
			if(ver>=0)
				isCapable=true;
		}
		
		return isCapable;
	}
	
	protected long getSampleDesc(H264Cursor cursor, long videoSampleNumber, int streamType)
	{
		long sampleDesc = 0;
		
		// Prefers the description recorded in the read-ahead packet over the cursor's; the lookup
		// may start a read-ahead batch or wait for one.
		H264ReadAheadPacket readAheadSample = getReadAheadPacket(streamType, videoSampleNumber);
		if (readAheadSample != null)
			sampleDesc = readAheadSample.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		
		return sampleDesc;
	}
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream baos, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long totals[], FastPlaySettings fastPlaySettings, boolean offsetTime)
	{
		if (container == null)
			return 0;
		
		int dataWritten  = 0;
		int loopCounter = 0;
		// Read and cleared at once, so the enhanced commands are not repeated by later calls.
		boolean doEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		
		// Video sample where the seek started; -1 when the playlist cursor has no seek start
		// position.
		long seekSampleNumber = cursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = cursor.getSeekTarget();
		// The forced timecode is consumed: read here and reset to -1 on the playlist cursor.
		long forceVideoTC = cursor.getForceVideoTC();
		cursor.setForceVideoTC(-1);
		boolean isEnhancedSeekCapable = isEnhancedSeekCapable(stream);
		int writeChunkSize = cursor.getWriteControl().getChunkSize();
		
		checkWorkBuffer(writeChunkSize);
		
		videoFileStream.setDirecton(1);
		
		// Lets the opening enhanced command go out only before the first frame, and the closing
		// one only if a frame was written.
		boolean doFirstSend = true;
		while(true)
		{
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;
				
				// check if past end of file
				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				// read header info
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				// get file position
				long samplePos = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor,samplePos,chunkHeaderValues[0]);
				
				switch(chunkHeaderValues[0])
				{
					// Only video samples are written; other sample types are just passed over by
					// moveNextSample.
					case 9:
					{
						// ignore video data if not needed
						if (!stream.isReceiveVideo())
							break;
						
						// get video timecode;
						boolean sendAbsTC = cursor.isSendAbsVideoTC();
						// The first frame carries forceVideoTC plus the start offset as absolute
						// time; every later frame gets delta 0, so all generated frames share one
						// timestamp.
						if (sendAbsTC)
						{
							chunkHeaderValues[2] = (int) (forceVideoTC + cursor.getStartTCOffset());
							cursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}
						
						cursor.setLastVideoTC(forceVideoTC);
						cursor.incVideoPacketCount();
						
						if (offsetTime)
							chunkHeaderValues[2] = 0;
						
						if (doFirstSend)
						{
							if (isEnhancedSeekCapable && doEnhanceSeek)
							{
								dataWritten += writeEnhancedCmd(87,0,chunkHeaderValues[2],sendAbsTC,stream,baos,videoObj,totals,writeChunkSize);
							}
							
							doFirstSend = false;
						}
						
						// Codec configuration is resent when the description changes and its bytes
						// differ; a successful send already carried the time, so the frame itself
						// then drops the absolute flag and uses delta 0.
						if (sampleDesc != cursor.getVideoSampleDesc())
						{
							byte[] configData = getVideoCodecConfig(sampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(configData))
							{
								if (sendVideoTrakData(chunkHeaderValues[2],sendAbsTC,stream,baos,videoObj,cursor,writeControl,writeResults,totals,offsetTime,configData) > 0)
								{
									sendAbsTC = false;
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setVideoSampleDesc(sampleDesc);
						}
						
						// emptyData is false, so the full sample payload is sent.
						int dataSize = directOutput(chunkHeaderValues,samplePos,sendAbsTC,stream.getSrc(),baos,videoObj,chunkWorkBuffer,writeChunkSize,this.cursor,false);
						dataWritten += dataSize;
						loopCounter++;
						
						writeResults.incVideoPackets();
						writeResults.setLastTC(forceVideoTC);
						
						// set writecontrol totals
						totals[2] += dataSize;
						totals[3]++;
						
						break;
					}
				}
				
				// advance to next sample
				this.cursor.moveNextSample();

				// Unless seekTarget is 4, the call ends after the first written video frame.
				if (seekTarget != 4)
				{
					if (loopCounter > 0)
					{
						break;
					}
				}
				// stop once the video sample reaches the seek start position
				else if (this.cursor.getVideoSample() >= seekSampleNumber)
				{
					break;
				}
			}
		}
		if (!doFirstSend)
		{
			// The closing command, with param 1, goes out only when a frame was written.
			if (isEnhancedSeekCapable && doEnhanceSeek)
			{
				dataWritten += writeEnhancedCmd(87,1,0,false,stream,baos,videoObj,totals,writeChunkSize);
			}
		}

		writeResults.setTotalSize(dataWritten);
		
		return dataWritten;
	}

	public byte getFirstByte(H264Cursor currCursor)
	{
		// Builds the first tag byte: audio uses audioType (0xaf or 0x2f); video uses 0x17 for key
		// frames and 0x27 otherwise, whose high nibble is the frame type FLVUtils.getFrameType
		// tests against 1; data gets 0.
		byte firstByte = 0; // nothing
		
		switch(currCursor.getCurrentType())
		{
			case 8:
			{
				firstByte = (byte)audioType;
				break;
			}
			case 9:
			{
				firstByte = (byte)(currCursor.isKeyFrame() ? 0x17 : 0x27);
				break;
			}
			case 18:
			case 15:
			{
				firstByte = 0; // nothing
				break;
			}
		}
		
		return firstByte;
	}

	protected int writeEnhancedCmd(int codec, int param, int timecode, boolean doSendAbsTC, IMediaStream stream, OutputStream baos, AMFObj videoObj, long[] totals, int writeChunkSize)
	{
		// Sends a two-byte video message [codec, param] at the given time. Returns 0 without a
		// client; a failure is logged and the count so far returned.
		int dataWritten = 0;
		IClient client = stream.getClient();
		if (client == null)
			return 0;
		
		IFasterByteArrayWriteControl fbwc = baos instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)baos : null;

		try
		{
			// Output that supports IFasterByteArrayWriteControl is bracketed by start and end
			// calls, with mode 1 for param 0 and mode 2 for any other param.
			if (fbwc != null)
				fbwc.writeControl(stream.getSrc(), true, param==0 ? 1 : 2, null);

			int[] localHeaderValues = new int[5];
			localHeaderValues[1] = 0;
			localHeaderValues[2] = timecode;
			localHeaderValues[0] = 9;
			
			byte[] enhancedData = new byte[2];
			enhancedData[0] = ((byte) codec);
			enhancedData[1] = ((byte) (param & 0x0ff));
			localHeaderValues[1] = 2;

			int dataSize = directOutputBuf(localHeaderValues, doSendAbsTC, stream.getSrc(), baos, videoObj, chunkWorkBuffer, writeChunkSize, enhancedData);
			dataWritten += dataSize;
			// Counted with the video totals.
			totals[2] += dataSize;
			totals[3]++;
			
			if (fbwc != null)
				fbwc.writeControl(stream.getSrc(), false, param==0 ? 1 : 2, null);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("",29*35)+ex.toString());
		}

		return dataWritten;
	}
	
	public int sendZeroLengthPacket(int typecode, int timecode, boolean doSendAbsTC, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long totals[], boolean offsetTime)
	{
		int dataWritten  = 0;
		
		// Only typecode 9 writes anything; every other type returns 0.
		switch(typecode)
		{
			case 0x9:
			{
				byte[] avccBytes = null;
				AVCCData avccData = null;
				QTAtommoov moovAtom = container.getMoovAtom();
				if (moovAtom != null)
				{
					QTAtomtrak atomtrak = moovAtom.getVideoTrack(this.trackIndexVideo);
					if (atomtrak != null)
					{
						QTAtommdia atommdia = atomtrak.getMdiaAtom();
						if (atommdia != null)
						{
							QTAtomminf atomminf = atommdia.getMinfAtom();
							if (atomminf != null)
							{
								QTAtomstbl atomstbl = atomminf.getStblAtom();
								if (atomstbl != null)
								{
									long sampleDesc = cursor.getVideoSampleDesc();
									// A negative description means none has been recorded yet, so
									// description 0 is used.
									if (sampleDesc < 0)
										sampleDesc = 0;
									avccData = atomstbl.getAVCCData((int)sampleDesc);
									if (avccData != null)
									{
										avccBytes = avccData.getAvccBytes();
									}
								}
							}
						}
					}
				}

				int writeChunkSize = cursor.getWriteControl().getChunkSize();
				checkWorkBuffer(writeChunkSize);
				
				byte[] dataBuffer = new byte[5];
				
				int[] localHeaderValues = new int[5];
				localHeaderValues[1] = 0;
				localHeaderValues[2] = timecode;
				localHeaderValues[0] = 9;

				// A 5-byte key-frame packet: 0x17, packet type 1 and a zero composition time, with
				// no NAL data after it.
				dataBuffer[0] = 0x17;
				dataBuffer[1] = 0x01;
				dataBuffer[2] = 0x00;
				dataBuffer[3] = 0x00;
				dataBuffer[4] = 0x00;
				localHeaderValues[1] = 5;

				int dataSize = directOutputBuf(localHeaderValues,doSendAbsTC,stream.getSrc(),out,videoObj,chunkWorkBuffer,writeChunkSize,dataBuffer);
				dataWritten += dataSize;
				totals[2] += dataSize;
				totals[3]++;
				
				break;
			}
		}
		
		return dataWritten;
	}

	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		// Walks moov, trak, mdia, minf and stbl with null checks and returns the avcC bytes for
		// the given description index, or null. container itself must not be null.
		byte[] codecConfig = null;
		
		AVCCData avccData = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak atomtrak = moovAtom.getVideoTrack(this.trackIndexVideo);
			if (atomtrak != null)
			{
				QTAtommdia atommdia = atomtrak.getMdiaAtom();
				if (atommdia != null)
				{
					QTAtomminf atomminf = atommdia.getMinfAtom();
					if (atomminf != null)
					{
						QTAtomstbl atomstbl = atomminf.getStblAtom();
						if (atomstbl != null)
						{
							avccData = atomstbl.getAVCCData((int)sampleDesc);
							if (avccData != null)
							{
								codecConfig = avccData.getAvccBytes();
							}	
						}
					}
				}
			}
		}
		return codecConfig;
	}

	public int sendVideoTrakData(int timecode, boolean doSendAbsTC, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totals, boolean offsetTime, byte[] configData)
	{
		// Writes an end-of-sequence packet (0x17, 0x02) at the caller's time, then the AVC
		// sequence header (0x17, 0x00 plus config) at delta 0; enhanced commands 82 with param 0
		// and 1 wrap the first packet when the flag is set.
		int dataWritten  = 0;
		
		boolean doEnhanceSeek = this.doSendEnhanceSeek;
		// Read and cleared, like in writeGeneratedKeyFrame.
		this.doSendEnhanceSeek = false;

		int writeChunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(writeChunkSize);
		
		// Sized for the larger second packet; the first packet uses only its first 5 bytes.
		byte[] dataBuffer = new byte[5 + (configData == null ? 0 : configData.length)];
		
		if (doEnhanceSeek)
			dataWritten += writeEnhancedCmd(82,0,timecode,doSendAbsTC,stream,out,videoObj,totals,writeChunkSize);
		
		int[] localHeaderValues = new int[5];
		localHeaderValues[1] = 0;
		localHeaderValues[2] = timecode;
		localHeaderValues[0] = 9;

		dataBuffer[0] = 0x17;
		dataBuffer[1] = 0x02;
		dataBuffer[2] = 0x00;
		dataBuffer[3] = 0x00;
		dataBuffer[4] = 0x00;
		localHeaderValues[1] = 5;

		int dataSize = directOutputBuf(localHeaderValues,doSendAbsTC,stream.getSrc(),out,videoObj,chunkWorkBuffer,writeChunkSize,dataBuffer);
		dataWritten += dataSize;
		totals[2] += dataSize;
		totals[3]++;
		
		if (doEnhanceSeek)
			dataWritten += writeEnhancedCmd(82,1,timecode,doSendAbsTC,stream,out,videoObj,totals,writeChunkSize);

		if (configData != null)
		{
			dataBuffer[0] = 0x17;
			dataBuffer[1] = 0x00;
			dataBuffer[2] = 0x00;
			dataBuffer[3] = 0x00;
			dataBuffer[4] = 0x00;
			System.arraycopy(configData, 0, dataBuffer, 5, configData.length);
			// Length is the 5 tag bytes plus the config, and the time is a zero delta because the
			// first packet already set the time.
			localHeaderValues[1] = 5+configData.length;
			localHeaderValues[2] = 0;

			// With enhanced seek active the sequence header is written twice.
			int sendCount = doEnhanceSeek ? 2 : 1; 
			for(int i=0; i<sendCount; i++)
			{
				dataSize = directOutputBuf(localHeaderValues,false,stream.getSrc(),out,videoObj,chunkWorkBuffer,writeChunkSize,dataBuffer);
				dataWritten += dataSize;
				totals[2] += dataSize;
				totals[3]++;
			}
		}
		
		// Callers treat any value above 0 as the time already sent and zero their own delta.
		return dataWritten;
	}

	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		// Same walk as getVideoCodecConfig, returning the ESDS specific data for the description
		// index, or null.
		byte[] codecConfig = null;
		
		ESDSData esdsData = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak atomtrak = moovAtom.getAudioTrack(this.trackIndexAudio);
			if (atomtrak != null)
			{
				QTAtommdia atommdia = atomtrak.getMdiaAtom();
				if (atommdia != null)
				{
					QTAtomminf atomminf = atommdia.getMinfAtom();
					if (atomminf != null)
					{
						QTAtomstbl atomstbl = atomminf.getStblAtom();
						if (atomstbl != null)
						{
							esdsData = atomstbl.getESDSData((int)sampleDesc);
							if (esdsData != null)
							{
								codecConfig = esdsData.specData;
							}	
						}
					}
				}
			}
		}
		return codecConfig;
	}

    public int sendAudioTrakData(int timecode, boolean doSendAbsTC, IMediaStream stream, OutputStream out, AMFObj audioObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totals, boolean offsetTime, byte[] configData)
    {
    	// Writes an AAC sequence header, 0xaf then 0x00 then the config, whatever audioType is;
    	// nothing is written when configData is null. Counted in the audio totals.
    	int dataWritten  = 0;

		if (configData != null)
		{
			int writeChunkSize = cursor.getWriteControl().getChunkSize();
			checkWorkBuffer(writeChunkSize);

			int[] localHeaderValues = new int[5];
			localHeaderValues[1] = 0;
			localHeaderValues[2] = timecode;
			localHeaderValues[0] = 8;
			byte[] dataBuffer = new byte[2+configData.length];
			
			dataBuffer[0] = (byte) 0xaf;
			dataBuffer[1] = (byte) 0x00;
			System.arraycopy(configData, 0, dataBuffer, 2, configData.length);
			localHeaderValues[1] = 2+configData.length;
			
			int dataSize = directOutputBuf(localHeaderValues,doSendAbsTC,stream.getSrc(),out,audioObj,chunkWorkBuffer,writeChunkSize,dataBuffer);
			dataWritten += dataSize;
			totals[0] += dataSize;
			totals[1]++;
		}

    	return dataWritten;
    }

	public int writePackets(IMediaStream stream, OutputStream baos, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long totals[], FastPlaySettings fastPlaySettings, boolean offsetTime)
	{
		if (container == null)
			return 0;

		// Without fast-play settings, or with a negative direction, the plain forward writer runs;
		// otherwise the fast-play writer.
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, baos, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, totals, offsetTime);
			return writePacketsFastPlay(stream, baos, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, totals, fastPlaySettings, offsetTime);
		}
		return writePackets(stream, baos, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, totals, offsetTime);
	}
	
	public int writePackets(IMediaStream stream, OutputStream baos, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long totals[], boolean offsetTime)
	{
		int dataWritten  = 0;
		int packetCount = 0;
		boolean keyFrameSent = false;
		
		boolean doSendAbsTC = false;
		
		// Slots in totals: 0 and 1 audio bytes and packets, 2 and 3 video, 4 and 5 data, 6 and 7
		// video frames dropped by testVideoFrame.
		long maxTC = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
		
		int writeChunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(writeChunkSize);

		while(true)
		{
			// The lock is taken for each sample rather than for the whole call.
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;
				
				// check if past end of file
				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				// read header info
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				// get file position
				long samplePos = this.cursor.getSample();
				
				long sampleDesc = getSampleDesc(this.cursor,samplePos,chunkHeaderValues[0]);
				
				// calc timecode
				long abstimecode = chunkHeaderValues[2] & 0x0ffffffffL;
				
				// A sample at or past maxTC ends the call before it is written, so the cursor
				// stays on it for the next call.
				if (maxTC > 0 && abstimecode >= maxTC)
					break;
						
				
				switch(chunkHeaderValues[0])
				{
					case 8:
					{
						// ignore audio data if not needed
						if (!stream.isReceiveAudio())
							break;
						
						if (writeControl.isSkipAudio())
							break;

						if (writeControl.isAudioFilter())
							break;

						// The first audio after a reset gets absolute time plus the start offset;
						// later packets carry the delta from the last audio time masked to 32
						// bits. Example: last 1000, now 1040 gives 40; now 990 gives 0xFFFFFFF6,
						// which casts to -10, and the sample is skipped.
						doSendAbsTC = cursor.isSendAbsAudioTC();
						if (cursor.isSendAbsAudioTC())
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							// A negative absolute time skips the sample and keeps the absolute
							// flag set for the next one.
							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setSendAbsAudioTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (abstimecode - cursor.getLastAudioTC() & 0x0ffffffffL);
						}

						if (chunkHeaderValues[2] < 0)
							break;

						if (offsetTime)
							chunkHeaderValues[2] = 0;

						if (sampleDesc != cursor.getAudioSampleDesc())
						{
							byte[] configData = getAudioCodecConfig(sampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(configData))
							{
								if (sendAudioTrakData(chunkHeaderValues[2],doSendAbsTC,stream,baos,audioObj,cursor,writeControl,writeResults,totals,offsetTime,configData) > 0)
								{
									doSendAbsTC = false;
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setAudioSampleDesc(sampleDesc);
						}

						// The last audio time is updated only for packets that are written.
						cursor.setLastAudioTC(abstimecode);
						cursor.incAudioPacketCount();
						
						// write packet data for audio
						int dataSize = directOutput(chunkHeaderValues,samplePos,doSendAbsTC,stream.getSrc(),baos,audioObj,chunkWorkBuffer,writeChunkSize,this.cursor,false);
						dataWritten += dataSize;
						writeResults.incAudioPackets();
						
						// set writecontrol totals
						totals[0] += dataSize;
						totals[1]++;

						break;
					}
					case 9:
					{
						// ignore video data if not needed
						boolean receiveVideo = stream.isReceiveVideo();
						
						// When video is not wanted, non-AVC video is skipped; AVC goes on and is
						// written without payload further down.
						if (!receiveVideo)
							if (videoCodec != 7)
								break;
						
						// skip video if we need a key frame
						if (cursor.isWaitForKeyFrame())
						{
							// Frame type 1 is a key frame; until one arrives, video is skipped.
							if (FLVUtils.getFrameType(this.chunkHeaderValues[3]) != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}
						
						doSendAbsTC = cursor.isSendAbsVideoTC();
						if (cursor.isSendAbsVideoTC())
						{
							// A forced video time replaces the sample's own time and also becomes
							// the new last video time.
							long tcOffset = cursor.getForceVideoTC();
							if (tcOffset >= 0)
							{
								chunkHeaderValues[2] = (int) (tcOffset + cursor.getStartTCOffset());
								abstimecode = tcOffset;
							}
							else
								chunkHeaderValues[2] += cursor.getStartTCOffset();

							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (abstimecode - cursor.getLastVideoTC() & 0x0ffffffffL);
						}

						// skip if frame is disabled or packet would start at a negative tc
						boolean enableByType = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
						// Frames refused by testVideoFrame are tallied in slots 6 and 7; frames
						// with a negative delta are skipped without a tally.
						if (chunkHeaderValues[2] >= 0 && enableByType)
						{
							if (offsetTime)
								chunkHeaderValues[2] = 0;
							
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] configData = getVideoCodecConfig(sampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(configData))
								{
									int dataWrittenTmp = sendVideoTrakData(chunkHeaderValues[2],doSendAbsTC,stream,baos,videoObj,cursor,writeControl,writeResults,totals,offsetTime,configData);
									if (dataWrittenTmp > 0)
									{
										doSendAbsTC = false;
										chunkHeaderValues[2] = 0;
									}
									dataWritten += dataWrittenTmp;
								}
								cursor.setVideoSampleDesc(sampleDesc);
							}

							cursor.setLastVideoTC(abstimecode);
							cursor.incVideoPacketCount();
							
							// When set, directOutput sends only the 5 tag bytes, keeping the video
							// timeline with no picture data.
							boolean enableNegTS = !stream.isReceiveVideo() && videoCodec == 7;

							int dataSize = directOutput(chunkHeaderValues,samplePos,doSendAbsTC,stream.getSrc(),baos,videoObj,chunkWorkBuffer,writeChunkSize,this.cursor,enableNegTS);
							dataWritten += dataSize;
							
							writeResults.incVideoPackets();
							
							// repeat the last video sample as an empty packet
							if (videoSampleCount > 0 && samplePos == videoSampleCount -1)
							{
								dataWritten += directOutput(chunkHeaderValues,samplePos,doSendAbsTC,stream.getSrc(),baos,videoObj,chunkWorkBuffer,writeChunkSize,this.cursor,true);
								
								writeResults.incVideoPackets();
							}

							// Set for any written video frame, key or not, and it ends the call
							// when there is no seek target.
							keyFrameSent=true;
							
							// set writecontrol totals
							totals[2] += dataSize;
							totals[3]++;
						}
						else if (!enableByType)
						{
							totals[6] += chunkHeaderValues[1];
							totals[7]++;
						}
						break;
					}
					case 18:
					case 15:
					{
						
						// The embedded metadata sample is not resent, since readMetadata already
						// merged its fields.
						if (onMetadataSample >= 0 && samplePos == onMetadataSample)
							break;
							
						// Data timing follows the same absolute-then-delta rule as audio, using
						// the broadcast time fields.
						doSendAbsTC = cursor.isSendAbsBroadcastTC();
						if (cursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] = (int) (abstimecode + cursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setSendAbsBroadcastTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (abstimecode - cursor.getLastBroadcastTC() & 0x0ffffffffL);
						}

						cursor.setLastBroadcastTC(abstimecode);
						cursor.incDataPacketCount();
						
						if (offsetTime)
							chunkHeaderValues[2] = 0;

						// write packet data for data
						int dataSize = directOutput(chunkHeaderValues,samplePos,doSendAbsTC,stream.getSrc(),baos,dataObj,chunkWorkBuffer,writeChunkSize,this.cursor,false);
						dataWritten += dataSize;
						
						// set writecontrol totals
						totals[4] += dataSize;
						totals[5]++;
						break;
					}
				}
				
				// set last timecode
				writeResults.setLastTC(abstimecode);
				
				// Counts every sample visited, including skipped ones, toward the limit of 20.
				packetCount++;

				// advance to next sample
				this.cursor.moveNextSample();
				
				// ignore seek timecode
				if (maxTC == 0)
				{
					if (keyFrameSent || packetCount > 20)
						break;
				}
				// if key frame is past seek time
				else if (abstimecode >= maxTC)
				{
					break;
				}
			}
		}

		writeResults.setTotalSize(dataWritten);
		
		return dataWritten;
	}

	public int writePacketsFastPlay(IMediaStream stream, OutputStream baos, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long totals[], FastPlaySettings fastPlaySettings, boolean offsetTime)
	{

		int dataWritten  = 0;

		double advanceMultiplier = fastPlaySettings.getMultiplier();
		int playDirection = fastPlaySettings.getDirection();
		long startTC = fastPlaySettings.getStartTC();
		
		// The payload reader's direction follows the play direction.
		videoFileStream.setDirecton(playDirection);
		if (playDirection < 0)
		{
			// Backward play turns off P and D frames on the playlist cursor.
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}
		
		int writeChunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(writeChunkSize);
		
		boolean keyFrameSent = false;
		
		boolean doSendAbsTC = false;
		
		long maxTC = writeControl.getMaxTC();
		
		while(true)
		{
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;
				
				// check if past end of file
				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				// read header info
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				// get file position
				long samplePos = this.cursor.getSample();
				
				long sampleDesc = getSampleDesc(this.cursor,samplePos,chunkHeaderValues[0]);
				
				// calc timecode
				long abstimecode = chunkHeaderValues[2] & 0x0ffffffffL;
				
				if (maxTC > 0 && abstimecode >= maxTC)
					break;
				
				switch(chunkHeaderValues[0])
				{
					// Only video and data are handled; audio samples are passed over.
					case 9:
					{
						boolean doFPSkip = false;
						
						// get frame type
						int frametype = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
						
						// skip video if we need a key frame
						if (cursor.isWaitForKeyFrame())
						{
							if (frametype != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						doSendAbsTC = cursor.isSendAbsVideoTC();
						// 0 for the first, absolute frame; otherwise the last fast-play time.
						long lastVideoTC = cursor.isSendAbsVideoTC() ? 0 : cursor.getLastVideoFastTC();
						long sendTC = 0;
						if (cursor.isSendAbsVideoTC())
						{
							long tcOffset = cursor.getForceVideoTC();
							if (tcOffset >= 0)
							{
								chunkHeaderValues[2] = (int) (tcOffset + cursor.getStartTCOffset());
								abstimecode = tcOffset;
							}
							else
								chunkHeaderValues[2] += cursor.getStartTCOffset();

							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
							cursor.setLastVideoFastTC(abstimecode);
						}
						else
						{
							// Elapsed media time is scaled down by the multiplier. Example:
							// startTC 10000, multiplier 4, sample at 18000, last fast time 10500:
							// 500 from start, round(8000 / 4) = 2000, delta 2000 - 500 = 1500, and
							// the last fast time becomes 12000.
							lastVideoTC -= startTC;
							sendTC = Math.abs(startTC - abstimecode);
							sendTC = Math.round(sendTC / advanceMultiplier);
							sendTC = sendTC - lastVideoTC;
							// Non-key frames are skipped, so fast play sends key frames only.
							doFPSkip = frametype != 1;
							if (!doFPSkip) {
								chunkHeaderValues[2] = (int) (sendTC & 0x0ffffffffL);
								cursor.incLastVideoFastTC(sendTC);
							}
						}
							
						int dataSize = 0;

						// only key frames are sent in fast play
						if (doFPSkip)
						{
							// In forward play a skipped frame marks P frames as unavailable on the
							// playlist cursor.
							if (playDirection > 0)
							{
								cursor.setVideoCanPFrame(false);
								if (frametype == 1)
								{
									cursor.setVideoCanDFrame(false);
								}
							}
						}
						else
						{
							if (offsetTime)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] configData = getVideoCodecConfig(sampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(configData))
								{
									if (sendVideoTrakData(chunkHeaderValues[2],doSendAbsTC,stream,baos,videoObj,cursor,writeControl,writeResults,totals,offsetTime,configData) > 0)
									{
										doSendAbsTC = false;
										chunkHeaderValues[2] = 0;
									}
								}
								cursor.setVideoSampleDesc(sampleDesc);
							}

							cursor.setLastVideoTC(abstimecode);
							cursor.incVideoPacketCount();

							// write packet data for video
							dataSize = directOutput(chunkHeaderValues,samplePos,doSendAbsTC,stream.getSrc(),baos,videoObj,chunkWorkBuffer,writeChunkSize,this.cursor,false);
							dataWritten += dataSize;
							keyFrameSent=true;
							
							// set writecontrol totals
							totals[2] += dataSize;
							totals[3]++;

							writeResults.incVideoPackets();
							
							// After a sent frame P frames are marked available again, and D frames
							// too when it was a key frame.
							if (playDirection > 0)
							{
								cursor.setVideoCanPFrame(true);
								if (frametype == 1)
								{
									cursor.setVideoCanDFrame(true);
								}
							}
						}
						break;
					}
					case 18:
					case 15:
					{
						if (onMetadataSample >= 0 && samplePos == onMetadataSample)
							break;
						
						boolean doTest = true;
						if (doTest)
						{
							// Data timing is always absolute: start offset added, adjusted by
							// calcTCAdj, and sent with the absolute flag set.
							long broadcastTC = (chunkHeaderValues[2] & 0x0ffffffffL) + cursor.getStartTCOffset();
							if (broadcastTC < 0)
								break;

							// set timestamp for the broadcast packet
							chunkHeaderValues[2] = (int) (cursor.calcTCAdj(broadcastTC) & 0x0ffffffffL);

							if (offsetTime)
								chunkHeaderValues[2] = 0;

							// write packet data for metadata
							int dataSize = directOutput(chunkHeaderValues,samplePos,true,stream.getSrc(),baos,dataObj,chunkWorkBuffer,writeChunkSize,this.cursor,false);
							dataWritten += dataSize;
							cursor.setLastBroadcastTC(abstimecode);
							cursor.incDataPacketCount();
							
							// set writecontrol totals
							totals[4] += dataSize;
							totals[5]++;
							break;
						}
					}
				}
				
				// set last timecode
				writeResults.setLastTC(abstimecode);

				// advance to next sample
				if (playDirection < 0)
					this.cursor.movePrevSample();
				else
				{
					this.cursor.moveNextSample();
				}

				// Only a sent video frame can end the loop: right away when there is no target,
				// otherwise once its adjusted time reaches maxTC.
				if (keyFrameSent)
				{
					// ignore seek timecode
					if (maxTC == 0)
					{
						if (keyFrameSent)
							break;
					}
					// if key frame is past seek time
					else if (cursor.calcTCAdj(abstimecode) >= maxTC)
					{
						break;
					}
				}
			}
		}

		writeResults.setTotalSize(dataWritten);
		
		return dataWritten;
	}
	
	
	protected int directOutput(int[] headerValues, long samplePos, boolean doSendAbsTC, int streamSrc, OutputStream baos, AMFObj outbufAMFObj, byte[] writeChunkBuffer, int writeChunkSize, H264Cursor cursor, boolean emptyData)
	{
		// Encodes one sample as RTMP chunks: a header sized by what changed since the last message
		// on outbufAMFObj, tag bytes, then the payload split by writeChunkSize. Returns the bytes
		// counted, header bytes included.
		int writeCount = 0;
		try
		{
			long timecode = headerValues[2] & 0x0ffffffffL;
			int typecode = headerValues[0];
			H264ReadAheadPacket readAheadPacket = null;
			int dataSize = 0;
			int ioffset = 0;
			byte[] ibuff = null;
			
			// The payload comes from the read-ahead batch; without a packet the payload size stays
			// 0 and only tag bytes are sent.
			readAheadPacket = getReadAheadPacket(typecode,samplePos);
			if (readAheadPacket != null)
			{
				ibuff = readAheadPacket.getBuffer();
				ioffset = readAheadPacket.getBufferOffet();
				dataSize = (int)readAheadPacket.getSize();
				// A data sample whose first payload byte is 0 is sent with type 15.
				if (dataSize > 0)
					if ((typecode == 18 || typecode == 15) && ibuff[ioffset] == 0)
						typecode = 15;
			}
			
			// send the packet without payload
			if (emptyData)
			{
				dataSize = 0;
			}

			// Records the payload size without tag bytes for the caller.
			headerValues[1] = dataSize;

			// audio and video payloads are preceded by their tag header bytes
			int extraSize = 0;
			// Audio gets audioExtraSize tag bytes and video 5; data has none.
			if (typecode == 8)
				extraSize = this.audioExtraSize;
			else if (typecode == 9)
				extraSize = 5;
			dataSize += extraSize;
			
			// build first byte
			int id = outbufAMFObj.getId();
			// A fresh output object or an absolute-time request forces a full header.
			boolean checkAbsTC = outbufAMFObj.isNew() | doSendAbsTC;
			outbufAMFObj.setNew(false);
			int headerSize = 1;
			
			writeChunkBuffer[0] = (byte) (id & 0x0ff);
			
			// message stream id
			if (checkAbsTC || outbufAMFObj.getSrc() != streamSrc)
			{
				writeChunkBuffer[8] = (byte) (streamSrc & 0x0ff);
				writeChunkBuffer[9] = (byte) ((streamSrc >> 8) & 0x0ff);
				writeChunkBuffer[10] = (byte) ((streamSrc >> 16) & 0x0ff);
				writeChunkBuffer[11] = (byte) ((streamSrc >> 24) & 0x0ff);
				outbufAMFObj.setSrc(streamSrc);
				headerSize += 4;
				checkAbsTC = true;
			}
			
			// message length and type
			if (checkAbsTC || outbufAMFObj.getSize() != dataSize || outbufAMFObj.getType() != typecode)
			{
				// Message length as 24-bit big-endian plus one type byte.
				writeChunkBuffer[4] = (byte) ((dataSize >> 16) & 0x0ff);
				writeChunkBuffer[5] = (byte) ((dataSize >> 8) & 0x0ff);
				writeChunkBuffer[6] = (byte) (dataSize & 0x0ff);
				writeChunkBuffer[7] = (byte) typecode;

				outbufAMFObj.setSize(dataSize);
				outbufAMFObj.setType(typecode);
				headerSize += 4;

				checkAbsTC = true;
			}
			
			// timestamp
			boolean tcShrunk=false;
			// This method always writes the timestamp field. At 0xffffff or more the field is
			// 0xffffff and the full 4-byte time follows the header; 20,000,000 ms takes that path.
			if (timecode >= 0xffffff)
			{
				writeChunkBuffer[1] = (byte) 0xff;
				writeChunkBuffer[2] = (byte) 0xff;
				writeChunkBuffer[3] = (byte) 0xff;
				tcShrunk = true;
			}
			else
			{
				writeChunkBuffer[1] = (byte) ((timecode >> 16) & 0x0ffL);
				writeChunkBuffer[2] = (byte) ((timecode >> 8) & 0x0ffL);
				writeChunkBuffer[3] = (byte) (timecode & 0x0ffL);
			}
			outbufAMFObj.setTimecode(timecode);
			headerSize += 3;
			
			// header type and first byte check
			if (id >= 64)
			{
				// Chunk ids of 64 and up use a 2-byte basic header (low bits 0, then id - 64) or 3
				// bytes (low bits 1, then id - 64 little-endian) when id - 64 is above 255. The
				// top bits come from the header size: 12 gives 0, 8 gives 64, 4 gives 128, 1 gives
				// 192.
				int newID = id - 64;
				int idSize = newID > 255 ? 3 : 2;
				
				byte[] tmpBuffer = new byte[idSize];

				switch(headerSize)
				{
					case 1:
						tmpBuffer[0] = (byte) (192 + (idSize - 2));
						break;
					case 4:
						tmpBuffer[0] = (byte) (128 + (idSize - 2));
						break;
					case 8:
						tmpBuffer[0] = (byte) (64 + (idSize - 2));
						break;
					case 12:
						tmpBuffer[0] = (byte) (0 + (idSize - 2));
						break;
					default:
				}

				tmpBuffer[1] = (byte) (newID & 0x0ff);
				if (idSize == 3)
					tmpBuffer[2] = (byte) ((newID >> 8) & 0x0ff);

				// The basic header is written first, then the staged header bytes from index 1.
				baos.write(tmpBuffer,0,idSize);
				baos.write(writeChunkBuffer,1,headerSize - 1);

				writeCount += (headerSize + 1);
			}
			else
			{
				// A one-byte basic header holds the id with the header format in its two top bits.
				switch(headerSize)
				{
					case 1:
						writeChunkBuffer[0] |= 192;
						break;
					case 4:
						writeChunkBuffer[0] |= 128;
						break;
					case 8:
						writeChunkBuffer[0] |= 64;
						break;
					default:
				}

				baos.write(writeChunkBuffer,0,headerSize);

				writeCount += headerSize;
			}

			// write extended timestamp
			if (tcShrunk)
			{
				writeChunkBuffer[0] = (byte) ((timecode >> 24) & 0x0ffL);
				writeChunkBuffer[1] = (byte) ((timecode >> 16) & 0x0ffL);
				writeChunkBuffer[2] = (byte) ((timecode >> 8) & 0x0ffL);
				writeChunkBuffer[3] = (byte) (timecode & 0x0ffL);
				baos.write(writeChunkBuffer,0,4);
				writeCount += 4;
			}
			
			// write message data
			if (dataSize > 0)
			{
				int wroteData = 0;
				int sendSize = dataSize;
				boolean typeSet = false;
				
				// Splits the payload by chunk size: 300 bytes with size 128 go out as 128, 128 and
				// 44, with a one-byte-format (192) header, and the extended time if used, before
				// the second and third parts.
				do
				{
					if (wroteData > 0)
					{
						// writeType
						if (id >= 64)
						{
							int newID = id - 64;
							int idSize = newID > 255 ? 3 : 2;
							
							writeChunkBuffer[0] = (byte) (192 + (idSize - 2));
							writeChunkBuffer[1] = (byte) (newID & 0x0ff);
							if (idSize == 3)
								writeChunkBuffer[2] = (byte) ((newID >> 8) & 0x0ff);
							
							baos.write(writeChunkBuffer,0,idSize);
							writeCount += idSize;
						}
						else
						{
							writeChunkBuffer[0] = (byte) ((id & 0x0ff) | 192);
							baos.write(writeChunkBuffer,0,1);
							writeCount++;
						}
						
						if (tcShrunk)
						{
							writeChunkBuffer[0] = (byte) ((timecode >> 24) & 0x0ffL);
							writeChunkBuffer[1] = (byte) ((timecode >> 16) & 0x0ffL);
							writeChunkBuffer[2] = (byte) ((timecode >> 8) & 0x0ffL);
							writeChunkBuffer[3] = (byte) (timecode & 0x0ffL);
							baos.write(writeChunkBuffer,0,4);
							writeCount += 4;
						}
					}
					
					int writeBytes = writeChunkSize;
					if (writeBytes > sendSize - wroteData)
						writeBytes = sendSize - wroteData;
					
					try
					{
						// Tag bytes go only into the first part and count toward its writeBytes.
						if (extraSize > 0 && !typeSet)
						{
							writeChunkBuffer[0] = getFirstByte(cursor);
							writeChunkBuffer[1] = 1; // AAC raw / AVC NALU packet type

							if (extraSize >= 5 && cursor.getCurrentType() == H264Cursor.TYPE_VIDEO)
							{
								// Composition time offset from the playback cursor, sent as 24
								// bits.
								int compTime = cursor.getCTTSMillis();
								writeChunkBuffer[2] = (byte) ((compTime >> 16) & 0x0FF);
								writeChunkBuffer[3] = (byte) ((compTime >> 8) & 0x0FF);
								writeChunkBuffer[4] = (byte) ((compTime >> 0) & 0x0FF);
							}
							baos.write(writeChunkBuffer,0,extraSize);
						}

						if (ibuff != null)
						{
							// the first chunk also carries the tag header bytes
							int payloadBytes = typeSet ? writeBytes : writeBytes - extraSize;
							baos.write(ibuff,ioffset,payloadBytes);
							ioffset += payloadBytes;
						}
						typeSet = true;
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("",116-95)+ex.toString());
						ex.printStackTrace();
					}
					
					// A failed write is logged but the bytes are still counted, so the loop still
					// reaches dataSize and ends.
					writeCount += writeBytes;
					wroteData += writeBytes;
				}
				while(wroteData != dataSize);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("",1717/248)+ex.toString());
			ex.printStackTrace();
		}
		
		return writeCount;
	}
	
	protected int directOutputBuf(int[] headerValues, boolean doSendAbsTC, int streamSrc, OutputStream baos, AMFObj outbufAMFObj, byte[] writeChunkBuffer, int writeChunkSize, byte[] buffer)
	{
		// Same chunk encoding as directOutput, but the payload comes from the caller's buffer with
		// its size taken from headerValues[1], and the timestamp field is omitted when unchanged.
		int writeCount  = 0;
		
		try
		{
			long timecode = headerValues[2] & 0x0ffffffffL;
			int dataSize = (int) headerValues[1];
			int typecode = (int) headerValues[0];
			
			// build first byte
			int id = outbufAMFObj.getId();
			boolean checkAbsTC = outbufAMFObj.isNew() | doSendAbsTC;
			outbufAMFObj.setNew(false);
			int headerSize = 1;
			
			writeChunkBuffer[0] = (byte) (id & 0x0ff);
			
			// message stream id
			if (checkAbsTC || outbufAMFObj.getSrc() != streamSrc)
			{
				writeChunkBuffer[8] = (byte) (streamSrc & 0x0ff);
				writeChunkBuffer[9] = (byte) ((streamSrc >> 8) & 0x0ff);
				writeChunkBuffer[10] = (byte) ((streamSrc >> 16) & 0x0ff);
				writeChunkBuffer[11] = (byte) ((streamSrc >> 24) & 0x0ff);
				outbufAMFObj.setSrc(streamSrc);
				headerSize += 4;
				checkAbsTC = true;
			}
			
			// message length and type
			if (checkAbsTC || outbufAMFObj.getSize() != dataSize || outbufAMFObj.getType() != typecode)
			{
				writeChunkBuffer[4] = (byte) ((dataSize >> 16) & 0x0ff);
				writeChunkBuffer[5] = (byte) ((dataSize >> 8) & 0x0ff);
				writeChunkBuffer[6] = (byte) (dataSize & 0x0ff);
				writeChunkBuffer[7] = (byte) typecode;
				outbufAMFObj.setSize(dataSize);
				outbufAMFObj.setType(typecode);
				headerSize += 4;
				checkAbsTC = true;
			}
			
			// timestamp
			boolean tcShrunk=false;
			// With nothing forced and the same time as last message, the timestamp is left out and
			// the header can be 1 byte; a changed time alone gives 4.
			if (checkAbsTC || outbufAMFObj.getTimecode() != timecode)
			{
				if (timecode >= 0xffffff)
				{
					writeChunkBuffer[1] = (byte) 0xff;
					writeChunkBuffer[2] = (byte) 0xff;
					writeChunkBuffer[3] = (byte) 0xff;
					tcShrunk = true;
				}
				else
				{
					writeChunkBuffer[1] = (byte) ((timecode >> 16) & 0x0ffL);
					writeChunkBuffer[2] = (byte) ((timecode >> 8) & 0x0ffL);
					writeChunkBuffer[3] = (byte) (timecode & 0x0ffL);
					tcShrunk = false;
				}
				outbufAMFObj.setTimecode(timecode);
				headerSize += 3;
			}
			
			// header type and first byte check
			if (id >= 64)
			{
				int newID = id - 64;
				int idSize = newID > 255 ? 3 : 2;
				
				byte[] tmpBuffer = new byte[idSize];

				switch(headerSize)
				{
					case 1:
						tmpBuffer[0] = (byte) (192 + (idSize - 2));
						break;
					case 4:
						tmpBuffer[0] = (byte) (128 + (idSize - 2));
						break;
					case 8:
						tmpBuffer[0] = (byte) (64 + (idSize - 2));
						break;
					case 12:
						tmpBuffer[0] = (byte) (0 + (idSize - 2));
						break;
					default:
				}
				
				tmpBuffer[1] = (byte) (newID & 0x0ff);
				if (idSize == 3)
					tmpBuffer[2] = (byte) ((newID >> 8) & 0x0ff);

				baos.write(tmpBuffer,0,idSize);
				baos.write(writeChunkBuffer,1,headerSize - 1);

				writeCount += (headerSize + 1);
			}
			else
			{
				switch(headerSize)
				{
					case 1:
						writeChunkBuffer[0] |= 192;
						break;
					case 4:
						writeChunkBuffer[0] |= 128;
						break;
					case 8:
						writeChunkBuffer[0] |= 64;
						break;
					default:
				}

				baos.write(writeChunkBuffer,0,headerSize);

				writeCount += headerSize;
			}
			

			// write extended timestamp
			if (tcShrunk)
			{
				writeChunkBuffer[0] = (byte) ((timecode >> 24) & 0x0ffL);
				writeChunkBuffer[1] = (byte) ((timecode >> 16) & 0x0ffL);
				writeChunkBuffer[2] = (byte) ((timecode >> 8) & 0x0ffL);
				writeChunkBuffer[3] = (byte) (timecode & 0x0ffL);
				baos.write(writeChunkBuffer,0,4);
				writeCount += 4;
			}
			
			// write message data
			if (dataSize > 0)
			{
				int wroteData = 0;
				int sendSize = dataSize;
				
				do
				{
					if (wroteData > 0)
					{
						// writeType
						if (id >= 64)
						{
							int newID = id - 64;
							int idSize = newID > 255 ? 3 : 2;
							
							writeChunkBuffer[0] = (byte) (192 + (idSize - 2));
							writeChunkBuffer[1] = (byte) (newID & 0x0ff);
							if (idSize == 3)
								writeChunkBuffer[2] = (byte) ((newID >> 8) & 0x0ff);
							
							baos.write(writeChunkBuffer,0,idSize);
							writeCount += idSize;
						}
						else
						{
							writeChunkBuffer[0] = (byte) ((id & 0x0ff) | 192);
							baos.write(writeChunkBuffer,0,1);
							writeCount++;
						}
						
						if (tcShrunk)
						{
							writeChunkBuffer[0] = (byte) ((timecode >> 24) & 0x0ffL);
							writeChunkBuffer[1] = (byte) ((timecode >> 16) & 0x0ffL);
							writeChunkBuffer[2] = (byte) ((timecode >> 8) & 0x0ffL);
							writeChunkBuffer[3] = (byte) (timecode & 0x0ffL);
							baos.write(writeChunkBuffer,0,4);
							writeCount += 4;
						}
					}
					
					int writeBytes = writeChunkSize;
					if (writeBytes > sendSize - wroteData)
						writeBytes = sendSize - wroteData;
					
					try
					{
						// The caller's buffer is read from wroteData onward, so the parts follow
						// each other.
						baos.write(buffer,wroteData,writeBytes);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("",108+18)+ex.toString());
					}
					
					writeCount += writeBytes;
					wroteData += writeBytes;
				}
				while(wroteData != dataSize);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.copyValueOf(63*63,"")+ex.toString());
			ex.printStackTrace();
		}
		
		return writeCount;
	}

	public void debugPackets(int maxSize)
	{
		// Needs an open container; uses its own cursor, so playback position is not moved.
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(this.trackIndexData);
		H264Cursor cursor = new H264Cursor(videoTrack,audioTrack,dataTrack, 1);
		int packetCount = 0;
		while(true)
		{
			int sampleSize = (int)cursor.getSize();
			long sampleTimecode = cursor.getTimeMillis();
			// Logs samples whose size is 0 or less, or maxSize or more.
			if (sampleSize <= 0 || sampleSize >= maxSize)
				logger.info(Base64.insert("",33-22)+sampleSize+""+maxSize);
			
			
			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;
			// The count leaves out the final sample, since the loop breaks before counting it.
			packetCount++;
		}
		logger.info(Base64.insert("",4+98)+packetCount);
	}
	
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currentRequest)
	{
		// Plans one batch of consecutive samples from cursorReadAhead and submits it for reading;
		// returns null when that cursor is at the end.
		H264ReadAheadRequest readAheadRequest = null;
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(this.trackIndexData);
		
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrack,audioTrack,dataTrack);
		
		// Continues where the previous batch ended, or starts at the playback cursor when there is
		// none.
		if (currentRequest != null)
			cursorReadAhead.setCurrentPosition(currentRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if (!cursorReadAhead.isAtEnd())
		{
			// A recycled request is cleared and keeps its earlier data track and handler; a new
			// one gets them here.
			if (readAheadCache.size() > 0)
			{
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			}
			else
			{
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dataTrack);
				readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);
			
    		long size = 0;
    		long seekBytes = 0;
    		// At least one sample is added. Example with a 65536 budget and 30000-byte samples:
    		// 30000 and 60000 keep going, 90000 stops, giving three samples.
    		do
    		{
        		size = cursorReadAhead.getSize();
        		int typeCode = cursorReadAhead.getCurrentType();
        		long samplePos = cursorReadAhead.getSample();
        		long sampleDesc = cursorReadAhead.getSampleDesc();
        		readAheadRequest.addPacket(typeCode,samplePos,cursorReadAhead.getFileLoc(),size,sampleDesc);
        		seekBytes += size;
        		cursorReadAhead.moveNextSample();
    		}
    		while(seekBytes <= readAheadSize && !cursorReadAhead.isAtEnd());

			if (readAheadRequest != null)
			{
				// The end position is saved so the next batch can continue from it.
				readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
				if (stream != null)
				{
					// Run on the virtual host's I/O scheduler; without a stream the request is not
					// submitted.
					stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
				}
			}
    	}
		
		return readAheadRequest;
	}
	
	protected H264ReadAheadPacket getReadAheadPacket(int typeCode, long samplePos)
	{
		// Looks in the current batch, then the prefetched one, then a new batch at the playback
		// cursor, waiting for each to finish reading before the lookup.
		H264ReadAheadPacket readAheadPacket = null;

		// look in the current read ahead request
		if (currReadAhead != null)
		{
    		//wait for the read ahead request to complete
			currReadAhead.waitForComplete();
			readAheadPacket = currReadAhead.getReadAheadPacket(typeCode, samplePos);
			// A miss retires the batch: it is kept for reuse when caching is on, otherwise
			// dropped.
			if (readAheadPacket == null)
			{
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
		}
		
		// fall back to the queued read ahead request
		if (readAheadPacket == null)
		{
			currReadAhead = nextReadAhead;
			nextReadAhead = null;
			if (currReadAhead != null)
			{
				//wait for the read ahead request to complete
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(typeCode, samplePos);
				if (readAheadPacket == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
		}
		
		// start a new read ahead request
		if (readAheadPacket == null)
		{
			// Last resort: a batch starting at the playback cursor, waited on at once.
			currReadAhead = tiggerNextReadAhead(null);
			if (currReadAhead != null)
			{
				//wait for the read ahead request to complete
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(typeCode, samplePos);
				if (readAheadPacket == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
		}

		// Once a served packet is past the trigger point, the next batch starts from where the
		// current one ended, unless one is already queued.
		if (readAheadPacket != null && nextReadAhead == null && readAheadPacket.isAfterTrigger)
		{
			nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
		
		return readAheadPacket;
	}
	
	public int writePackets(List<AMFPacket> playList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long totals[], FastPlaySettings fastPlaySettings)
	{
		// Builds AMFPacket objects into playList instead of writing bytes; in this method cursor
		// is the playlist cursor, and this.cursor the sample cursor.
		int dataWritten  = 0;
		int packetCount = 0;
		int loopCounter = 0;
		
		long maxTC = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
		
		while(true)
		{
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;
				
				// A closed reader has no sample cursor, so nothing is added.
				if (this.cursor == null)
					break;
				
				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				long samplePos = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor,samplePos,chunkHeaderValues[0]);
				long abstimecode = chunkHeaderValues[2] & 0x0ffffffffL;
				
				if (maxTC > 0 && abstimecode >= maxTC)
					break;
				
				switch(chunkHeaderValues[0])
				{
					case 8:
					{
						// ignore audio data if not needed
						if (!stream.isReceiveAudio())
							break;
						
						if (writeControl.isSkipAudio())
							break;
						
						if (writeControl.isAudioFilter())
							break;

						cursor.setLastAudioTC(abstimecode);
						cursor.incAudioPacketCount();

						// Audio configuration packets are made only for audioCodec 10.
						if (audioCodec == 10 && sampleDesc != cursor.getAudioSampleDesc())
						{
							byte[] configData = getAudioCodecConfig(sampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(configData))
							{
								AMFPacket audioPacket = createAudioConfigPacket(chunkHeaderValues[2],configData);
								if (audioPacket != null)
								{
									audioPacket.setAbsTimecode(abstimecode);
									playList.add(audioPacket);
									packetCount++;
									dataWritten += audioPacket.getSize();

									totals[0] += audioPacket.getSize();
									totals[1]++;
									// The description is recorded only when a packet was made, so
									// a missing config is looked up again for the next sample.
									cursor.setAudioSampleDesc(sampleDesc);
								}
							}
						}

						AMFPacket packet = getFramePacket(chunkHeaderValues, samplePos);
						if (packet != null)
						{
							packet.setAbsTimecode(abstimecode);
							playList.add(packet);
							packetCount++;
							dataWritten += packet.getSize();
							loopCounter=0;
							writeResults.incAudioPackets();
							
							totals[0] += packet.getSize();
							totals[1]++;
						}
						break;
					}
					case 9:
					{
						// ignore video data if not needed
						if (!stream.isReceiveVideo())
							break;
						
						// skip video if we need a key frame
						if (cursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(this.chunkHeaderValues[3]) != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						boolean enableByType = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
						if (enableByType)
						{
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] configData = getVideoCodecConfig(sampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(configData))
								{
									AMFPacket videoPacket = createVideoConfigPacket(chunkHeaderValues[2],configData);
									if (videoPacket != null)
									{
										videoPacket.setAbsTimecode(abstimecode);
										playList.add(videoPacket);
										packetCount++;
										dataWritten += videoPacket.getSize();
										writeResults.incVideoPackets();
										
										totals[2] += videoPacket.getSize();
										totals[3]++;
										cursor.setVideoSampleDesc(sampleDesc);
									}
								}
							}

							cursor.setLastVideoTC(abstimecode);
							cursor.incVideoPacketCount();

							AMFPacket packet = getFramePacket(chunkHeaderValues, samplePos);
							if (packet != null)
							{
								packet.setAbsTimecode(abstimecode);
								playList.add(packet);
								packetCount++;
								dataWritten += packet.getSize();
								// Marks that a video packet was added, which ends the call when
								// there is no seek target.
								loopCounter=1;
								writeResults.incVideoPackets();
								
								totals[2] += packet.getSize();
								totals[3]++;
							}
						}
						else
						{
							totals[6] += chunkHeaderValues[1];
							totals[7]++;
						}
						break;
					}
					case 18:
					case 15:
					{
						if (onMetadataSample >= 0 && samplePos == onMetadataSample)
							break;

						cursor.incDataPacketCount();
						AMFPacket packet = getFramePacket(chunkHeaderValues, samplePos);
						if (packet != null)
						{
							packet.setAbsTimecode(abstimecode);
							playList.add(packet);
							packetCount++;
							dataWritten += packet.getSize();
							loopCounter=0;
							writeResults.incDataPackets();
							
							totals[4] += packet.getSize();
							totals[5]++;
						}
						break;
					}
				}
				
				// set last timecode
				writeResults.setLastTC(abstimecode);

				// advance to next sample
				this.cursor.moveNextSample();

				// ignore seek timecode
				if (maxTC == 0)
				{
					// Without a target the call ends after a video packet or after more than 20
					// added packets.
					if (loopCounter != 0 || packetCount > 20)
						break;
				}
				// if key frame is past seek time
				else if (abstimecode >= maxTC)
				{
					break;
				}
			}
		}

		writeResults.setTotalSize(dataWritten);
		
		return dataWritten;
	}
	
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] configData)
	{
		AMFPacket videoConfigPacket = null;
		
		if (configData != null)
		{
			// Video message type 9 sized as the 5 tag bytes (0x17 then 0x00, 0, 0, 0) plus the
			// config, which is copied in after them.
			videoConfigPacket = new AMFPacket(9,0,configData.length + 5);
			
			byte[] packetData = videoConfigPacket.getData();

			packetData[0] = 0x17;
			packetData[1] = 0x00;
			packetData[2] = 0x00;
			packetData[3] = 0x00;
			packetData[4] = 0x00;

			videoConfigPacket.addDataEx(configData, 0, 5, configData.length);
		}

		return videoConfigPacket;
	}

	private final AMFPacket createAudioConfigPacket(int timecode, byte[] configData)
	{
		AMFPacket audioConfigPacket = null;
		
		if (configData != null)
		{
			// Audio message type 8: 0xaf, 0x00, then the config.
			audioConfigPacket = new AMFPacket(8,0,configData.length + 2);
			
			byte[] packetData = audioConfigPacket.getData();
			packetData[0] = (byte) 0xaf;
			packetData[1] = (byte) 0x00;
			audioConfigPacket.addDataEx(configData, 0, 2, configData.length);
		}

		return audioConfigPacket;
	}

	protected AMFPacket getFramePacket(int[] headerValues, long samplePos)
	{
		// Returns null when the read-ahead batch has no packet or its size is 0.
		AMFPacket framePacket = null;
		
		try
		{
			int typecode = headerValues[0];
			int dataSize = 0;
			
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(typecode,samplePos);
			if (readAheadPacket != null)
			{
				dataSize = (int)readAheadPacket.getSize();
			}
			
			
			if (dataSize > 0)
			{
				// Tag bytes: 5 for video, audioExtraSize for audio, none for data.
				int extraSize = 5;
				if (typecode == 8)
					extraSize = audioExtraSize;
				else if (typecode == 18 || typecode == 15)
					extraSize = 0;

				framePacket = new AMFPacket(headerValues[0],0,dataSize + extraSize);
				
				byte[] packetData = framePacket.getData();
				// The first byte comes from the shared chunkHeaderValues slot 3 set by the
				// caller's loop.
				packetData[0] = (byte) chunkHeaderValues[3];
				if (extraSize > 1)
					packetData[1] = 1;
				if (extraSize == 5)
				{
					// Composition time offset from the playback cursor, as 24 bits.
					int compTime = cursor.getCTTSMillis();
					packetData[2] = (byte) ((compTime >> 16) & 0x0FF);
					packetData[3] = (byte) ((compTime >> 8) & 0x0FF);
					packetData[4] = (byte) ((compTime >> 0) & 0x0FF);
				}
				
				byte[] ibuff = null;
				int ioffset = 0;
				
				if (readAheadPacket != null)
				{
					ibuff = readAheadPacket.getBuffer();
					ioffset = readAheadPacket.boffset;
				}
				
				// The payload is placed after the tag bytes.
				framePacket.addDataEx(ibuff, ioffset, extraSize, dataSize);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("",66-40)+ex.toString());
			ex.printStackTrace();
		}
		
		return framePacket;
	}

	
	public int getTrackIndexVideo()
	{
		return this.trackIndexVideo;
	}

	public void setTrackIndexVideo(int index)
	{
		this.trackIndexVideo = index;
	}

	public int getTrackIndexAudio()
	{
		return this.trackIndexAudio;
	}

	public void setTrackIndexAudio(int index)
	{
		this.trackIndexAudio = index;
	}

	public int getTrackIndexData()
	{
		return this.trackIndexData;
	}

	public void setTrackIndexData(int index)
	{
		this.trackIndexData = index;
	}

	/**
	 * The track count methods return 0 when the reader is closed.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getVideoTrackCount();
		}
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getAudioTrackCount();
		}
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getDataTrackCount();
		}
		return trackCount;
	}
	
	/**
	 * Returns an empty string when closed.
	 */
	public String getTrackLanguageAudio(int index)
	{
		String lang = "";
		if (container != null)
		{
			lang = container.getMoovAtom().getAudioTrackLanguage(index);
		}
		return lang;
	}

	public String getTrackLanguageData(int index)
	{
		String lang = "";
		if (container != null)
		{
			lang = container.getMoovAtom().getDataTrackLanguage(index);
		}
		return lang;
	}

	/**
	 * -1 when closed or when there is no data track at that index.
	 */
	public long getTrackDataTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trackItem = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,index);
			if (trackItem != null)
				trackId = trackItem.getTkhdAtom().getTrackId();
		}
		return trackId;
	}
	
	public long getTrackAudioTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trackItem = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,index);
			if (trackItem != null)
				trackId = trackItem.getTkhdAtom().getTrackId();
		}
		return trackId;
	}
	
	/**
	 * null when closed or no such track.
	 */
	public QTAtomtrak getTrackDataAtom(int index)
	{
		QTAtomtrak trackItem = null;
		if (container != null)
		{
			trackItem = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,index);
		}
		return trackItem;
	}

	public QTAtomtrak getTrackAudioAtom(int index)
	{
		QTAtomtrak trackItem = null;
		if (container != null)
		{
			trackItem = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,index);
		}
		return trackItem;
	}

	public QTAtomtrak getTrackVideoAtom(int index)
	{
		QTAtomtrak trackItem = null;
		if (container != null)
		{
			trackItem = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
		}
		return trackItem;
	}


	public long getTrackVideoTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trackItem = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if (trackItem != null)
				trackId = trackItem.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Width comes from the track header; -1 when closed or no such track.
	 */
	public long getTrackVideoWidth(int index)
	{
		long trackWidth = -1;
		if (container != null)
		{
			QTAtomtrak trackItem = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if (trackItem != null)
				trackWidth = trackItem.getTkhdAtom().getTrackWidth();
		}
		return trackWidth;
	}

	public long getTrackVideoHeight(int index)
	{
		long trackHeight = -1;
		if (container != null)
		{
			QTAtomtrak trackItem = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if (trackItem != null)
				trackHeight = trackItem.getTkhdAtom().getTrackHeight();
		}
		return trackHeight;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String charSet)
	{
		this.trackDataCharSet = charSet;
	}

	public byte[] dataDataToAMF(QTAtomtrak atomtrakData, byte[] dataBuff, int dataOffset, int dataSize)
	{
		// Converts a sample of a data track whose type is 0x02 into a serialized AMF list: a name
		// string, then an object with an empty string field, the selected data track's id, the
		// track language and, when it fits, the decoded text. Returns null for other tracks.
		byte[] amfData = null;
		AMFDataList dataList = null;

		QTAtomstbl atomstbl = atomtrakData==null ? null : atomtrakData.getMdiaAtom().getMinfAtom().getStblAtom();
		
		if (atomstbl != null && atomstbl.getDataTrackType() == 0x02)
		{
			dataList = new AMFDataList();
			AMFDataObj trackInfo = new AMFDataObj();
			dataList.add(new AMFDataItem(Base64.insert("",-17-(-41))));
			dataList.add(trackInfo);
			
			String language = atomtrakData.getLanguageStr();
			
			trackInfo.put(Base64.insert("",28-10), new AMFDataItem(""));
			// Uses the track id of trackIndexData, not of the atomtrakData argument.
			trackInfo.put(FileChunk.copyValueOf(751/125,""), new AMFDataItem(getTrackDataTrackId(this.trackIndexData)));
			trackInfo.put(FileChunk.copyValueOf(9*3,""), new AMFDataItem(language));
			
			// Payload layout is a 2-byte length and then that many text bytes. Example: dataSize 7
			// with length 5 fits (5 is at most 7 - 2), while length 6 does not, and then no text
			// field is added.
			if (dataSize >= 2)
			{
				int pos = 0;
				int strLen = BufferUtils.byteArrayToInt(dataBuff, dataOffset, 2);
				pos += 2;
				if (strLen > 0 && strLen <= dataSize - pos)
				{
					String str = "";
					try
					{
						// Decoded with trackDataCharSet; an unknown charset leaves the text empty,
						// and the field is still added.
						str = new String(dataBuff, dataOffset + pos, strLen, trackDataCharSet);
					}
					catch(Exception ex){}
					trackInfo.put(Base64.insert("",-24-(-14)), new AMFDataItem(str));
				}
				
			}
		}
		
		if (dataList != null)
		{
			amfData = dataList.serialize(0);
		}
		
		return amfData;
	}
}
