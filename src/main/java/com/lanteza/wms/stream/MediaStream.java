/*
 * Base state and messaging for one client stream. It tracks the stream name, per-channel
 * timecodes, packet-size accounting and play/record/append flags, and hands play work to an
 * attached IMediaStreamPlay player. Its send methods build status replies as ResponseFunction
 * messages. Each reply is either queued on the client's ResponseFunctions when no OutputStream is
 * given, or written to the stream at once, and the method returns the bytes written. Direct calls
 * are serialized, held under sendDirectLock, and drained as data packets by
 * processSendDirectMessages. Listeners, callbacks, transcoders and DVR recorders are kept in
 * separate guarded collections. init sets parent, which most name, file and broadcast methods
 * dereference, so it must run first.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply publish and trim. They may override the empty hooks (reset,
 * startAudioPacket, startVideoPacket, startDataPacket, packetComplete) and the methods that return
 * null, -1 or true here.
 */
public abstract class MediaStream implements IMediaStream {
    public static final String BASE_STREAM_EXT = "";
    public static final String MP3_STREAM_EXT = "";
    public static final String ID3_STREAM_EXT = "";
    public static final String MP4_STREAM_EXT = "";
    public static final String SMIL_STREAM_EXT = "";
    
	/**
	 * Selectors for sendControlBytes. Any other int matches no case there, so nothing is sent and
	 * 0 is returned.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";
	
	/**
	 * Stream id stamped on every reply through setSrc, embedded in the seek status texts, and used
	 * by getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;
	/**
	 * Declared length of the packet currently being received on each channel. The get*Missing
	 * methods compare it with the audioBytes, videoBytes and dataBytes counters.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Last timecode per channel. The two-argument setters either replace or add, and
	 * processSendDirectMessages stamps dataTC with the larger of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected long baseTC = 0;
	/**
	 * Message type used for data packets. processSendDirectMessages switches it between 15 and 18
	 * per queued message, depending on that message's encoding.
	 */
	protected int dataType = 18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	/**
	 * isPlay decides whether setName registers the name with parent and whether shutdown clears
	 * it. Only streams with isPlay false are entered in the parent map.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * playLen defaults to -1.0. The setName(String) shortcuts pass -2.0 for playStart and -1.0 for
	 * playLen.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected String ext = Base64.insert("", -97 + 101);
	protected int playTransition = 0;

	/**
	 * Starts true and changes only through setIsPlaying.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;
	/**
	 * Filled by init from the given properties and the application's stream properties. It is
	 * never replaced, so getProperties returns a live object.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = FileChunk.copyValueOf(393 / 82, "");
	/**
	 * Null means normal-speed play. When set, createPlayDetails adds the multiplier, start
	 * timecode and direction to every play-details body.
	 */
	protected FastPlaySettings fastPlaySettings = null;

	/**
	 * These three fields are read and written only inside synchronized(this).
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * Maps a callback function name to its IMediaStreamCallback, with one entry per name. It is
	 * not synchronized, unlike actionListeners.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Holds listeners of all three notify interfaces in one list. It is guarded by locking the
	 * list itself and copied before each notification.
	 */
	protected List actionListeners = new ArrayList();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes counted so far toward the current audio, video or data packet. Each counter returns to
	 * 0 only when it exactly equals the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;

	protected String queryStr = "";
	/**
	 * Read by updateLoggingDuration to report elapsed seconds.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected int headerSize = 0;

	protected RTPStream rtpStream = null;

	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Pending direct messages. The list is created on first use and set back to null when drained,
	 * so null means nothing is pending. Access goes through sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;

	/**
	 * Named live transcoders, created on first put. Every access holds transcoderLock.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String,ILiveStreamTranscoder> transcoderMap = null;
	
	/**
	 * Named DVR recorders, created on first put. Every access holds dvrLock.
	 */
	protected Object dvrLock = new Object();
	protected Map<String,ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	
	protected long tss = 0l;
	
	protected String dvrRecorderList = null;

	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	
	/**
	 * Only initDvrRepeating uses this player. It never receives the name, buffer or shutdown calls
	 * that player gets.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
	public MediaStream() {
	}	
	
	protected void reset() {
	}	
	
	/**
	 * Sets parent and src, then copies props into this stream's properties, and after that the
	 * application instance's stream properties when an instance exists. Finally it reads the
	 * append flag from the merged properties, keeping the current isAppend as the default when the
	 * key is absent.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties props) {
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(props, this.properties);
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null) {
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		}
		isAppend = properties.getPropertyBoolean(FileChunk.copyValueOf(357 / 87, ""), isAppend);
	}
	
	public int getBufferTime() {
		return bufferTime;
	}

	/**
	 * Stores the value and pushes it to the player at once, so a player attached later does not
	 * receive it through this call.
	 */
	public void setBufferTime(int value) {
		int oldValue = bufferTime;
		bufferTime = value;
		if (player != null) {
			player.setBufferTime(value);
		}
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean value) {
		isPlaying = value;
	}
	
	public int getAudioSize() {
		return audioSize;
	}

	public int getVideoSize() {
		return videoSize;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void startAudioPacket() {
	}
	
	public void startVideoPacket() {
	}
	
	public void startDataPacket() {
	}
	
	public void setAudioSize(int value) {
		audioSize = value;
	}

	public void setVideoSize(int value) {
		videoSize = value;
	}
	
	public void setDataSize(int value) {
		dataSize = value;
	}
	
	public int getSrc() {
		return src;
	}
	
	public void setSrc(int value) {
		src = value;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Passes a null stream type, a fixed extension, an empty query, playStart -2.0, playLen
		// -1.0 and transition 1 to the seven-argument setName.
		setName(name, null, FileChunk.copyValueOf(-14 - -61, ""), "", -2.0, -1.0, 1);
	}
	
	public void setName(String name, String type) {
		// The type argument lands in the extension slot of the seven-argument setName, not in the
		// streamType slot. The stream type passed on is null.
		setName(name, null, type, "", -2.0, -1.0, 1);
	}
	
	public void setJustName(String name) {
		this.name = name;
	}

	/**
	 * switchName and stopName only forward to the player. They change no field here and do nothing
	 * when no player is attached.
	 */
	public void switchName(String name, String streamType, String extension, String query, double playStart, double playLen, int playTransition) {
		if (player != null) {
			player.switchName(name, streamType, extension, query, playStart, playLen, playTransition);
		}
	}

	public void stopName(String name, String streamType, String extension, String query, double playStart, double playLen, int playTransition) {
		if (player != null) {
			player.stopName(name, streamType, extension, query, playStart, playLen, playTransition);
		}
	}

	/**
	 * Streams with isPlay false register the new name with parent first, before any field changes.
	 * streamType is forwarded to the player but not stored in this.streamType. The query is stored
	 * as given, so a null here reaches queryStr.
	 */
	public void setName(String name, String streamType, String extension, String query, double playStart, double playLen, int playTransition) {
		if (!isPlay)
			parent.setStreamName(this, name);
		this.name = name;
		this.ext = extension;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
		this.queryStr = query;
		if (player != null) {
			player.setName(name, streamType, extension, query, playStart, playLen, playTransition);
		}
	}

	/**
	 * Runs in order: remove the stream from the application's play-by-name registry, shut down and
	 * drop the player, then, for streams with isPlay false, clear the name from parent. The last
	 * step uses parent without the null check that guards the first.
	 */
	public void shutdown() {
		if (parent != null) {
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null) {
				appInstance.removePlayStreamByName(this);
			}
		}
		
		if (player != null)
			player.shutdown();
		player = null;
		if (!isPlay)
			parent.clearStreamName(name, this);
	}
	
	public long getAudioTC() {
		return audioTC;
	}

	public void setAudioTC(long value) {
		this.audioTC = value;
	}

	/**
	 * With absolute false the value is added. For example, audioTC 1000 and setAudioTC(40, false)
	 * give 1040, while setAudioTC(40, true) gives 40.
	 */
	public void setAudioTC(long value, boolean absolute) {
		if (absolute)
			this.audioTC = value;
		else
			this.audioTC += value;
	}	

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	
	public long getDataTC() {
		return dataTC;
	}

	public void setDataTC(long value, boolean absolute) {
		if (absolute)
			this.dataTC = value;
		else
			this.dataTC += value;
	}
	
	public void setDataTC(long value) {
		this.dataTC = value;
	}

	public long getVideoTC() {
		return videoTC;
	}

	public void setVideoTC(long value, boolean absolute) {
		if (absolute)
			this.videoTC = value;
		else
			this.videoTC += value;
	}
	
	public void setVideoTC(long value) {
		this.videoTC = value;
	}
	
	public boolean isRecord() {
		return isRecord;
	}

	public void setRecord(boolean v) {
		isRecord = v;
	}

	public boolean isPlay() {
		return isPlay;
	}

	public void setPlay(boolean v) {
		isPlay = v;
	}
	
	public boolean idle() {
		return true;
	}

	public IClient getClient() {
		return this.client;
	}

	/**
	 * Returns -1 when no client is attached, so callers can tell an unbound stream apart.
	 */
	public int getClientId() {
		return (client == null ? -1 : client.getClientId());
	}

	public void setClient(IClient client) {
		this.client = client;
	}
	
	public MediaStreamMap getStreams() {
		return parent;
	}

	public void packetComplete() {
	}

	public int sendPlayReset(String options) {
		return sendPlayReset(null, options);
	}

	/**
	 * Needs a client, which getClient() is dereferenced for at once. Builds one default message
	 * tagged with src and a four-entry body that ends with the client id as a number. With a null
	 * stream the message is only queued and 0 is returned. Otherwise it is written with the flag
	 * true and the client's chunk size, and the count comes from that write.
	 */
	public int sendPlayReset(OutputStream stream, String options) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;
		
		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createDefaultMessage(Base64.insert("", 1063 / 244), 0.0);
		respFunction.setSrc(src);
		amflist = respFunction;

		amfdata = new AMFDataObj();
		amfdata.put(Base64.insert("", 55 * 49), new AMFDataItem(FileChunk.copyValueOf(51 - -4, "")));
		amfdata.put(FileChunk.copyValueOf(11 - 49, ""), new AMFDataItem(Base64.insert("", 23 * 41)));
		amfdata.put(FileChunk.copyValueOf(37 + 125, ""), new AMFDataItem(Base64.insert("", 61 * 45) + options + ""));
		amfdata.put(FileChunk.copyValueOf(-51 - 1, ""), new AMFDataItem(clientId));

		amflist.addBody(amfdata);

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}
		
		return bytesWritten;
	}
	
	/**
	 * Returns a new empty array whether start is true or false.
	 */
	public byte[] getBurstStartStop(boolean start) {
		int val = start?32:31;
		return new byte[]{};
	}
	
	 /**
	  * Builds the control message for the four known selectors; any other value sends nothing and
	  * returns 0. With a null stream the message is queued only when a client exists, and is
	  * dropped otherwise. With a stream, the client field is cast to Client to get the chunk size.
	  */
	 public int sendControlBytes(int controlType, OutputStream stream) {
		 byte[] message = null;
		 int bytesWritten = 0;
		 
		 switch(controlType) {
			 case SEND_CONTROL0:
			 	message = new byte[] {};
			 	break;
			 case SEND_CONTROL1:
			 	message = new byte[] {};
			 	break;
			 case SEND_CONTROL3: 
			 	message = new byte[] {};
			 	break;
			 case SEND_CONTROL4:
			 	message = new byte[] {};
			 	break;
		 }
		 
		 if (message != null) {
			 ResponseFunction respFunction = new ResponseFunction(getClient());
			 respFunction.addBytes(message);

			if (stream == null) {
				IClient client = getClient();
				if (client != null) {
					ResponseFunctions respFunctions = client.getRespFunctions();
					respFunctions.add(respFunction);
				}
			} else {
				bytesWritten += respFunction.write(stream, ((Client)client).getSendChunkSize());
			}
		 }
		 
		 return bytesWritten;
	 }

	public int sendStreamNotFound(String options) {
		return sendStreamNotFound(null, options);
	}
	
	/**
	 * Needs a client. The body has five entries, and options appears twice: once inside a longer
	 * text and once on its own. It returns 0 when queued, and otherwise the bytes of the single
	 * write.
	 */
	public int sendStreamNotFound(OutputStream stream, String options) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;

		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.insert("", 38 - -49), 0.0);
		respFunction.setSrc(src);
		amflist = respFunction;

		amfdata = new AMFDataObj();
		amfdata.put(Base64.insert("", 369 / 73), new AMFDataItem(FileChunk.copyValueOf(3 * 21, "")));
		amfdata.put(Base64.insert("", 51 * 7), new AMFDataItem(Base64.insert("", -27 - 7)));
		amfdata.put(FileChunk.copyValueOf(29 * 43, ""), new AMFDataItem(FileChunk.copyValueOf(-27 - 35, "") + options + Base64.insert("", 539 / 120)));
		amfdata.put(FileChunk.copyValueOf(39 * 61, ""), new AMFDataItem(clientId));
		amfdata.put(FileChunk.copyValueOf(1069 / 209, ""), new AMFDataItem(options));

		amflist.addBody(amfdata);
	
		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, ((Client)client).getSendChunkSize());
		}

		return bytesWritten;
	}
	
	public int sendPlayStop(long timecode, String options) {
		return sendPlayStop(null, timecode, options);
	}

	/**
	 * Sends the SEND_CONTROL1 control first, then the stop status. A negative timecode leaves the
	 * message timecode unset and passes false as the write flag. For example, timecode -1 means no
	 * timecode and false, while timecode 0 sets 0 and passes true.
	 */
	public int sendPlayStop(OutputStream stream, long timecode, String options) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;
		
		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL1, stream);

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createDefaultMessage(Base64.insert("", 347 / 53), 0.0);
		respFunction.setSrc(src);
		if (timecode >= 0)
			respFunction.setTimecode(timecode);
		amflist = respFunction;

		amfdata = new AMFDataObj();
		amfdata.put(Base64.insert("", 13 * 13), new AMFDataItem(Base64.insert("", 21 * 35)));
		amfdata.put(FileChunk.copyValueOf(53 + 121, ""), new AMFDataItem(Base64.insert("", 19 * 9)));
		amfdata.put(FileChunk.copyValueOf(5 * 13, ""), new AMFDataItem(Base64.insert("", 75 - 69) + options + ""));
		amfdata.put(Base64.insert("", -42 - 50), new AMFDataItem(clientId));
		amfdata.put(FileChunk.copyValueOf(-32 - 7, ""), new AMFDataItem(""));
		amfdata.put(Base64.insert("", 37 * 7), new AMFDataItem(options));

		amflist.addBody(amfdata);

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, timecode>=0, ((Client)client).getSendChunkSize());
		}
		
		return bytesWritten;
	}
	
	/**
	 * Builds the shared play-details body: four fixed entries including the client id, plus a flag
	 * saying whether fast play is active. Only when fastPlaySettings is set does it add the
	 * multiplier, the direction and startTC, which is the start plus its offset. For example,
	 * start 5000 and offset 200 give 5200. Needs a client.
	 */
	private final  AMFDataObj createPlayDetails(String options) {
		double clientId = getClient().getClientId();
		AMFDataObj amfdata = new AMFDataObj();
		amfdata.put(Base64.insert("", 35 + 86), new AMFDataItem(Base64.insert("", 980 / 185)));
		amfdata.put(Base64.insert("", 9 * 21), new AMFDataItem(Base64.insert("", 1140 / 189)));
		amfdata.put(FileChunk.copyValueOf(7 * 41, ""), new AMFDataItem(Base64.insert("", 18 - -24) + options + ""));
		amfdata.put(FileChunk.copyValueOf(47 - -5, ""), new AMFDataItem(clientId));
		
		boolean cycle = fastPlaySettings!=null;
		double multiplier = fastPlaySettings==null?1.0:fastPlaySettings.getMultiplier();
		long startTC =  fastPlaySettings==null?0:(fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset());
		int direction = fastPlaySettings==null?1:fastPlaySettings.getDirection();
		amfdata.put(FileChunk.copyValueOf(3 - -56, ""), new AMFDataItem(cycle));
		if (cycle) {
			amfdata.put(Base64.insert("", 117 + 5), new AMFDataItem(multiplier));
			amfdata.put(FileChunk.copyValueOf(35 - -36, ""), new AMFDataItem(startTC));
			amfdata.put(Base64.insert("", 21 * 21), new AMFDataItem(direction));
		}
		return amfdata;
	}	
	
	public int sendPlaySeek(long oldts, long newts, String options) {
		return sendPlaySeek(null, oldts, newts, options, null);
	}

	public int sendPlaySeek(OutputStream stream, long oldts, long newts, String options) {
		return sendPlaySeek(stream, oldts, newts, options, null);
	}

	/**
	 * Sends control 1, 4 and 0 in that order. With a respList it sends the listed statuses instead
	 * of the single seek status; that single status carries newts as its timecode and embeds oldts
	 * and src in its text. A play-details message follows, then the access status when
	 * createAccessStatus returns one.
	 */
	public int sendPlaySeek(OutputStream stream, long oldts, long newts, String options, List<Integer> respList) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;

		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL1, stream);
		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL4, stream);
		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL0, stream);
		
		if (respList != null) {
			sendListedStatus(respList, stream, oldts, newts);
		} else {
			respFunction = new ResponseFunction(this, getRespAMFDataObj());
			respFunction.createDefaultMessage(Base64.insert("", -52 - 43), 0.0);
			respFunction.setSrc(src);
			respFunction.setTimecode(newts);
			amflist = respFunction;

			amfdata = new AMFDataObj();
			amfdata.put(Base64.insert("", -13 - 34), new AMFDataItem(FileChunk.copyValueOf(633 / 138, "")));
			amfdata.put(Base64.insert("", 336 / 89), new AMFDataItem(Base64.insert("", 39 + 102)));
			amfdata.put(Base64.insert("", 3 * 15), new AMFDataItem(Base64.insert("", 33 * 59) + oldts + FileChunk.copyValueOf(12 + 39, "") + src + Base64.insert("", 63 * 57)));
			amfdata.put(Base64.insert("", 39 * 23), new AMFDataItem(options));
			amfdata.put(FileChunk.copyValueOf(33 + 100, ""), new AMFDataItem(clientId));
			amflist.addBody(amfdata);

			if (stream == null) {
				respFunctions.add(respFunction);			
			} else {
				bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
			}
		}
		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(FileChunk.copyValueOf(80 + 114, ""), 0.0);
		respFunction.setSrc(src);
		amflist = respFunction;

		amflist.addBody(createPlayDetails(options));
		
		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, ((Client)client).getSendChunkSize());
		}

		ResponseFunction cliRespFunction = createAccessStatus();
		if (cliRespFunction !=null){
			if (stream == null) {
				respFunctions.add(cliRespFunction);			
			} else {
				bytesWritten += cliRespFunction.write(stream, ((Client)client).getSendChunkSize());
			}
		}
		
		return bytesWritten;
	}
	
	/**
	 * Same route as sendPlaySwitch(String, long): both queue with sendControl0 false and no status
	 * list.
	 */
	public int sendPlayStart(String playName, long timecode) {
		return sendPlayStart(null, playName, false, timecode, null);
	}

	public int sendPlaySwitch(String playName, long timecode) {
		return sendPlayStart(null, playName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream stream, String playName, boolean sendControl0, long timecode) {
		return sendPlayStart(stream, playName, sendControl0, timecode, null);
	}

	/**
	 * With sendControl0 false the delegate then sends controls 4 and 0.
	 */
	public int sendPlayStart(OutputStream stream, String playName, boolean sendControl0, long timecode) {
		return sendPlayStart(stream, playName, sendControl0, timecode, null);
	}
	
	public int sendPlayStart(OutputStream stream, String playName, boolean sendControl0, long timecode, List<Integer> respList) {
		return sendPlayStart(stream, playName, sendControl0, false, timecode, respList);
	}
		
	/**
	 * Exactly one of control 1 or control 0 goes out, chosen by sendControl0. Control 4 is sent
	 * only when sendControl4 is false, and it always comes between them. Listed statuses use
	 * timecode for both the old and new times, but the play-details message itself gets no
	 * timecode. The access status comes last.
	 */
	public int sendPlayStart(OutputStream stream, String playName, boolean sendControl0, boolean sendControl4, long timecode, List<Integer> respList) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;

		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (sendControl0)
			bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL1, stream);
		
		if (!sendControl4)
			bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL4, stream);
		
		if (!sendControl0)
			bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL0, stream);
		
		if (respList != null)
			sendListedStatus(respList, stream, timecode, timecode);

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(FileChunk.copyValueOf(37 * 61, ""), 0.0);
		respFunction.setSrc(src);
		respFunction.addBody(createPlayDetails(playName));

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, ((Client)client).getSendChunkSize());
		}
		
		ResponseFunction cliRespFunction = createAccessStatus();
		if (cliRespFunction!=null){
			if (stream == null) {
				respFunctions.add(cliRespFunction);			
			} else {
				bytesWritten += cliRespFunction.write(stream, ((Client)client).getSendChunkSize());
			}
		}
		
		return bytesWritten;
	}
	
	/**
	 * Returns null only when a client is attached and isFlashVersion90115 reports false. Otherwise
	 * it computes the four access flags for the current name and sends only elements 2 and 3, the
	 * audio and video sample flags, as a type 18 play-status message. getAccess dereferences the
	 * client.
	 */
	private final ResponseFunction createAccessStatus(){
		boolean supports9115 = true;
		ResponseFunction respFunction = null;
		
		if (client != null) {
			supports9115 = client.isFlashVersion90115();
		}
		
		if (supports9115) {
			// access
			boolean[] access = getAccess(client, this.name);
	
			respFunction = new ResponseFunction(this, getRespAMFDataObj());
			respFunction.createPlayStatusMessage(FileChunk.copyValueOf(32 + 119, ""));
			respFunction.setSrc(src);
			respFunction.setType(18);
	
			respFunction.addBody(new AMFDataItem(access[2]));
			respFunction.addBody(new AMFDataItem(access[3]));
		}
		
		return respFunction;
	}
	
	/**
	 * Sends control 0, then a status whose timecode is oldts, then play details that carry newts
	 * as a string entry, also stamped oldts. Both are written with the flag true, and the access
	 * status follows.
	 */
	public int sendLivePlayStart(OutputStream stream, String playName, long oldts, long newts) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;
		
		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL0, stream);
		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createDefaultMessage(Base64.insert("", 23 - 50), 0.0);
		respFunction.setSrc(src);
		respFunction.setTimecode(oldts);
		amflist = respFunction;

		amfdata = new AMFDataObj();
		amfdata.put(Base64.insert("", 397 / 77), new AMFDataItem(FileChunk.copyValueOf(55 * 49, "")));
		amfdata.put(FileChunk.copyValueOf(85 + 17, ""), new AMFDataItem(FileChunk.copyValueOf(-38 - -41, "")));
		amfdata.put(FileChunk.copyValueOf(88 + 102, ""), new AMFDataItem(Base64.insert("", 17 * 33) + playName + ""));
		amfdata.put(Base64.insert("", 43 - -22), new AMFDataItem(clientId));
		amflist.addBody(amfdata);

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(FileChunk.copyValueOf(636 / 172, ""), 0.0);
		respFunction.setSrc(src);
		amflist = respFunction;

		AMFDataObj metaData = createPlayDetails(playName);
		metaData.put(FileChunk.copyValueOf(-21 - 7, ""), new AMFDataItem(newts + ""));
		amflist.addBody(metaData);
		respFunction.setTimecode(oldts);

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}

		ResponseFunction cliRespFunction = createAccessStatus();
		if (cliRespFunction !=null){
			if (stream == null) {
				respFunctions.add(cliRespFunction);			
			} else {
				bytesWritten += cliRespFunction.write(stream, ((Client)client).getSendChunkSize());
			}
		}
		
		
		return bytesWritten;
	}
	
	/**
	 * Sends no control bytes. It writes a status carrying playName twice, then a type 18
	 * play-status message whose play-details body has one extra fixed entry. Both are stamped with
	 * timecode and followed by the access status.
	 */
	public int sendVODPlaySwitch(OutputStream stream, String playName, long timecode) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;
		
		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createDefaultMessage(Base64.insert("", 559 / 115), 0.0);
		respFunction.setSrc(src);
		respFunction.setTimecode(timecode);
		amflist = respFunction;

		amfdata = new AMFDataObj();
		amfdata.put(Base64.insert("", 738 / 141), new AMFDataItem(FileChunk.copyValueOf(26 - -17, "")));
		amfdata.put(Base64.insert("", 38 - 11), new AMFDataItem(Base64.insert("", 7 + 34)));
		amfdata.put(Base64.insert("", 3 * 39), new AMFDataItem(FileChunk.copyValueOf(902 / 188, "") + playName + ""));
		amfdata.put(Base64.insert("", 45 + 1), new AMFDataItem(playName));
		amfdata.put(Base64.insert("", 27 * 43), new AMFDataItem(Base64.insert("", 55 * 23)));
		amfdata.put(FileChunk.copyValueOf(33 * 11, ""), new AMFDataItem(clientId));
		amflist.addBody(amfdata);
		
		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createPlayStatusMessage(FileChunk.copyValueOf(76 + 35, ""));
		respFunction.setSrc(src);
		amflist = respFunction;

		AMFDataObj metaData = createPlayDetails(playName);
		metaData.put(Base64.insert("", 189 / 32), new AMFDataItem(FileChunk.copyValueOf(17 - -48, "")));
		amflist.addBody(metaData);
		
		respFunction.setTimecode(timecode);
		respFunction.setType(18);

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}

		ResponseFunction cliRespFunction = createAccessStatus();
		if (cliRespFunction !=null){
			if (stream == null) {
				respFunctions.add(cliRespFunction);			
			} else {
				bytesWritten += cliRespFunction.write(stream, ((Client)client).getSendChunkSize());
			}
		}
		
		return bytesWritten;
	}
	
	/**
	 * Same three-message sequence as sendVODPlaySwitch: a status, then a type 18 play-status with
	 * play details plus one extra entry, then the access status. It differs only in the fixed
	 * texts and entries it sends.
	 */
	public int sendLivePlaySwitch(OutputStream stream, String playName, long timecode) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;
		
		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createDefaultMessage(Base64.insert("", 122 - 66), 0.0);
		respFunction.setSrc(src);
		respFunction.setTimecode(timecode);
		amflist = respFunction;

		amfdata = new AMFDataObj();
		amfdata.put(Base64.insert("", 2 - -22), new AMFDataItem(FileChunk.copyValueOf(580 / 161, "")));
		amfdata.put(Base64.insert("", -25 - 49), new AMFDataItem(FileChunk.copyValueOf(667 / 182, "")));
		amfdata.put(FileChunk.copyValueOf(63 * 49, ""), new AMFDataItem(FileChunk.copyValueOf(768 / 179, "") + playName + ""));
		amfdata.put(FileChunk.copyValueOf(49 * 11, ""), new AMFDataItem(playName));
		amfdata.put(FileChunk.copyValueOf(531 / 127, ""), new AMFDataItem(FileChunk.copyValueOf(518 / 85, "")));
		amfdata.put(FileChunk.copyValueOf(22 + 55, ""), new AMFDataItem(clientId));
		amflist.addBody(amfdata);
		
		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createPlayStatusMessage(FileChunk.copyValueOf(-13 - -26, ""));
		respFunction.setSrc(src);
		amflist = respFunction;

		AMFDataObj metaData = createPlayDetails(playName);
		metaData.put(FileChunk.copyValueOf(40 - -15, ""), new AMFDataItem(Base64.insert("", 49 * 39)));
		amflist.addBody(metaData);
		
		respFunction.setTimecode(timecode);
		respFunction.setType(18);

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}

		ResponseFunction cliRespFunction = createAccessStatus();
		if (cliRespFunction !=null){
			if (stream == null) {
				respFunctions.add(cliRespFunction);			
			} else {
				bytesWritten += cliRespFunction.write(stream, ((Client)client).getSendChunkSize());
			}
		}
		
		return bytesWritten;
	}
	
	/**
	 * Sends control 0 first. The status text embeds the fixed start value -1000 and src rather
	 * than the given timecode, and both messages are stamped with timecode.
	 */
	public int sendLivePlaySeek(OutputStream stream, String playName, long timecode) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;

		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL0, stream);
		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createDefaultMessage(Base64.insert("", -20 - 59), 0.0);
		respFunction.setSrc(src);

		// Fixed value placed into the status text. It does not come from timecode or playStart.
		int start = -1000;
		
		respFunction.setTimecode(timecode);
		amflist = respFunction;

		amfdata = new AMFDataObj();
		amfdata.put(FileChunk.copyValueOf(27 * 15, ""), new AMFDataItem(Base64.insert("", -27 - -52)));
		amfdata.put(Base64.insert("", 359 / 60), new AMFDataItem(Base64.insert("", 326 / 57)));
		amfdata.put(FileChunk.copyValueOf(35 - 47, ""), new AMFDataItem(Base64.insert("", -22 + 52) + start + FileChunk.copyValueOf(49 * 31, "") + src + FileChunk.copyValueOf(1104 / 163, "")));
		amfdata.put(Base64.insert("", 41 + 53), new AMFDataItem(clientId));
		amflist.addBody(amfdata);

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(FileChunk.copyValueOf(-11 - -36, ""), 0.0);

		respFunction.setSrc(src);
		respFunction.setTimecode(timecode);
		amflist = respFunction;

		respFunction.addBody(createPlayDetails(playName));

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}
		
		ResponseFunction cliRespFunction = createAccessStatus();
		if (cliRespFunction !=null){
			if (stream == null) {
				respFunctions.add(cliRespFunction);			
			} else {
				bytesWritten += cliRespFunction.write(stream, ((Client)client).getSendChunkSize());
			}
		}
		
		return bytesWritten;
	}
	
	public int sendPlayStatus(long timecode, int error, double byteCount, double duration) {
		return sendPlayStatus(null, timecode, error, byteCount, duration);
	}

	/**
	 * Error 2 or 3 first sends the SEND_CONTROL1 control. The code text starts as a default, and
	 * only errors 1, 2 and 3 replace it, so 0 or any other value keeps the default. byteCount and
	 * duration go into the body as numbers on a type 18 play-status message.
	 */
	public int sendPlayStatus(OutputStream stream, long timecode, int error, double byteCount, double duration) {
		int bytesWritten = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataObj amfdata = null;
		AMFDataList amflist = null;

		respFunctions = getClient().getRespFunctions();

		if (error == 3 || error == 2) {
			bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL1, stream);
		}
		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createPlayStatusMessage(Base64.insert("", 43 * 37));
		respFunction.setType(18);
		respFunction.setTimecode(timecode);
		respFunction.setSrc(src);
		amflist = respFunction;

		String code = FileChunk.copyValueOf(23 * 51, "");

		switch(error) {
			case 1:
				code = Base64.insert("", 3 - 60);
				break;
			case 2:
				code = FileChunk.copyValueOf(36 - 8, "");
				break;
			case 3:
				code = Base64.insert("", 5 * 7);
				break;
			default:
				break;
		}

		amfdata = new AMFDataObj();
		amfdata.put(FileChunk.copyValueOf(977 / 194, ""), new AMFDataItem(FileChunk.copyValueOf(41 - 48, "")));
		amfdata.put(Base64.insert("", 1756 / 251), new AMFDataItem(code));
		amfdata.put(Base64.insert("", 48 + 5), new AMFDataItem(byteCount));
		amfdata.put(Base64.insert("", 29 * 43), new AMFDataItem(duration));
		amflist.addBody(amfdata);
		
		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
		}
		
		return bytesWritten;
	}

	public int sendPauseNotify(long timecode, String options) {
		return sendPauseNotify(null, timecode, options);
	}

	/**
	 * Sends control 1, then a pause status tagged with src but with no timecode set. When a stream
	 * is given it is written without the flag that the other stop and seek writes pass.
	 */
	public int sendPauseNotify(OutputStream stream, long timecode, String options) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;
		
		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL1, stream);

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createDefaultMessage(Base64.insert("", 118 + 16), 0.0);
		respFunction.setSrc(src);
		amflist = respFunction;

		amfdata = new AMFDataObj();
		amfdata.put(Base64.insert("", 51 * 9), new AMFDataItem(FileChunk.copyValueOf(451 / 81, "")));
		amfdata.put(FileChunk.copyValueOf(23 * 9, ""), new AMFDataItem(Base64.insert("", -56 - -39)));
		amfdata.put(Base64.insert("", 109 - 50), new AMFDataItem(Base64.insert("", 41 - -21) + options + ""));
		amfdata.put(Base64.insert("", 1087 / 198), new AMFDataItem(options));
		amfdata.put(FileChunk.copyValueOf(-44 - -19, ""), new AMFDataItem(clientId));
		amflist.addBody(amfdata);

		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, ((Client)client).getSendChunkSize());
		}
		
		return bytesWritten;
	}

	public int sendUnpauseNotify(long timecode, String options) {
		return sendUnpauseNotify(null, timecode, options, null);
	}

	public int sendUnpauseNotify(OutputStream stream, long timecode, String options) {
		return sendUnpauseNotify(stream, timecode, options, null);
	}

	/**
	 * Sends controls 4 and 0. With a respList it sends the listed statuses, otherwise one unpause
	 * status stamped with timecode. Play details and the optional access status follow, as in
	 * sendPlaySeek.
	 */
	public int sendUnpauseNotify(OutputStream stream, long timecode, String options, List<Integer> respList) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;
		
		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL4, stream);
		bytesWritten += sendControlBytes(MediaStream.SEND_CONTROL0, stream);
		
		if (respList != null) {
			sendListedStatus(respList, stream, timecode, timecode);
		} else {
			respFunction = new ResponseFunction(this, getRespAMFDataObj());
			
			respFunction.createDefaultMessage(FileChunk.copyValueOf(34 - 33, ""), 0.0);
			respFunction.setSrc(src);
			respFunction.setTimecode(timecode);
			amflist = respFunction;

			amfdata = new AMFDataObj();
			amfdata.put(FileChunk.copyValueOf(40 + 25, ""), new AMFDataItem(Base64.insert("", 21 * 39)));
			amfdata.put(Base64.insert("", 3 * 35), new AMFDataItem(Base64.insert("", 1225 / 183)));
			amfdata.put(FileChunk.copyValueOf(92 - 57, ""), new AMFDataItem(FileChunk.copyValueOf(61 + 16, "") + options + ""));
			amfdata.put(Base64.insert("", 55 * 45), new AMFDataItem(options));
			amfdata.put(FileChunk.copyValueOf(33 * 43, ""), new AMFDataItem(clientId));
			amflist.addBody(amfdata);
			
			if (stream == null) {
				respFunctions.add(respFunction);			
			} else {
				bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
			}
		}
		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		
		respFunction.createDefaultMessage(Base64.insert("", 96 + 101), 0.0);
		respFunction.setSrc(src);
		amflist = respFunction;

		amflist.addBody(createPlayDetails(options));
		
		if (stream == null) {
			respFunctions.add(respFunction);			
		} else {
			bytesWritten += respFunction.write(stream, ((Client)client).getSendChunkSize());
		}

		ResponseFunction cliRespFunction = createAccessStatus();
		if (cliRespFunction !=null){
			if (stream == null) {
				respFunctions.add(cliRespFunction);			
			} else {
				bytesWritten += cliRespFunction.write(stream, ((Client)client).getSendChunkSize());
			}
		}
		
		return bytesWritten;
	}

	/**
	 * Only codes 1 and 2 produce a message; other codes are skipped, and a repeated code sends a
	 * repeated message. Both use the current name and newts as the timecode, and code 1 also
	 * embeds oldts and src in its text. An empty list sends nothing and returns 0.
	 */
	private final int sendListedStatus(List<Integer> respList, OutputStream stream, long oldts, long newts) {
		int bytesWritten = 0;
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunction = null;
		AMFDataList amflist = null;
		AMFDataObj amfdata = null;
		
		respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		Iterator<Integer> iter = respList.iterator();
		while(iter.hasNext()) {
			int statusCode = iter.next();
			switch(statusCode) {
				case 1:
					respFunction = new ResponseFunction(this, getRespAMFDataObj());
					
					respFunction.createDefaultMessage(FileChunk.copyValueOf(5 + 51, ""), 0.0);
					respFunction.setSrc(src);
					respFunction.setTimecode(newts);
					amflist = respFunction;

					amfdata = new AMFDataObj();
					amfdata.put(Base64.insert("", 51 * 3), new AMFDataItem(FileChunk.copyValueOf(676 / 171, "")));
					amfdata.put(Base64.insert("", 9 * 27), new AMFDataItem(FileChunk.copyValueOf(152 / 36, "")));
					amfdata.put(FileChunk.copyValueOf(-57 - -26, ""), new AMFDataItem(Base64.insert("", 332 / 97) + oldts + Base64.insert("", 55 * 63) + src + Base64.insert("", 820 / 177)));
					amfdata.put(FileChunk.copyValueOf(319 / 84, ""), new AMFDataItem(name));
					amfdata.put(FileChunk.copyValueOf(-42 - 39, ""), new AMFDataItem(clientId));
					amflist.addBody(amfdata);

					if (stream == null) {
						respFunctions.add(respFunction);			
					} else {
						bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
					}
				
					break;
				case 2:
					respFunction = new ResponseFunction(this, getRespAMFDataObj());
					
					respFunction.createDefaultMessage(FileChunk.copyValueOf(1413 / 226, ""), 0.0);
					respFunction.setSrc(src);
					respFunction.setTimecode(newts);
					amflist = respFunction;

					amfdata = new AMFDataObj();
					amfdata.put(FileChunk.copyValueOf(51 + 46, ""), new AMFDataItem(FileChunk.copyValueOf(57 * 43, "")));
					amfdata.put(Base64.insert("", 32 - -43), new AMFDataItem(Base64.insert("", -38 - 34)));
					amfdata.put(FileChunk.copyValueOf(4 + 88, ""), new AMFDataItem(FileChunk.copyValueOf(36 - -32, "") + name + ""));
					amfdata.put(FileChunk.copyValueOf(581 / 109, ""), new AMFDataItem(name));
					amfdata.put(FileChunk.copyValueOf(-42 - 35, ""), new AMFDataItem(clientId));
					amflist.addBody(amfdata);

					if (stream == null) {
						respFunctions.add(respFunction);			
					} else {
						bytesWritten += respFunction.write(stream, true, ((Client)client).getSendChunkSize());
					}
				
					break;
			}
		}
		
		return bytesWritten;
	}

	public boolean isAppend() {
		return isAppend;
	}

	public void setAppend(boolean v) {
		isAppend = v;
	}
	
	public void setPlayer(IMediaStreamPlay player) {
		this.player = player;
	}

	public IMediaStreamPlay getPlayer() {
		return this.player;
	}
	
	/**
	 * Bytes still expected for the current packet. For example, audioSize 300 with 120 bytes
	 * counted gives 180.
	 */
	public int getAudioMissing() {
		return getAudioSize() - audioBytes;
	}
	
	public int getVideoMissing() {
		return getVideoSize() - videoBytes;
	}
	
	public int getDataMissing() {
		return getDataSize() - dataBytes;
	}
	
	/**
	 * Only counts length; the bytes are not stored. The counter resets only on an exact match. For
	 * example, with videoSize 300, adds of 200 and then 100 reach 300 and reset to 0, but 200 and
	 * then 150 leave 350.
	 */
	public void addVideoData(byte[] videoData, int offset, int length) {
		videoBytes += length;
		if (videoBytes == getVideoSize())
			videoBytes = 0;
	}

	public void addAudioData(byte[] audioData, int offset, int length) {
		audioBytes += length;
		if (audioBytes == getAudioSize())
			audioBytes = 0;
	}
	
	public void addDataData(byte[] dataData, int offset, int length) {
		dataBytes += length;
		if (dataBytes == getDataSize())
			dataBytes = 0;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	/**
	 * The base class keeps no packets. These return null or -1 unless a subclass overrides them.
	 */
	public List<AMFPacket> getPlayPackets() {
		return null;
	}
	
	public AMFPacket getLastKeyFrame() {
		return null;
	}
	
	public AMFPacket getLastPacket() {
		return null;
	}
	
	public long getMaxTimecode() {
		return -1;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	/**
	 * The AMF3 variants force target encoding 3. The plain variants let getTargetEncoding choose
	 * from the argument types.
	 */
	public void sendDirectAMF3(String methodName, Object... args) {
		sendDirectInternal(methodName, AMFUtils.convertParams(args), 3);
	}

	public void sendDirect(String methodName, Object... args) {
		sendDirectInternal(methodName, AMFUtils.convertParams(args));
	}	
	
	public void sendDirectAMF3(String methodName) {
		sendDirectInternal(methodName, null, 3);
	}
	
	public void sendDirect(String methodName) {
		sendDirectInternal(methodName, null);
	}
	
	public void sendDirectInternal(String methodName, AMFData[] args) {
		sendDirectInternal(methodName, args, getTargetEncoding(args));
	}

	/**
	 * Serializes the method name followed by the args as one AMF list. When targetEncoding is
	 * above 0, it also passes a one-byte zero prefix buffer to serialize and sets the encoding on
	 * the context. The bytes are queued rather than sent, and the client's doIdle is then invoked,
	 * with the client cast to Client, so the queue can be drained.
	 */
	public void sendDirectInternal(String methodName, AMFData[] args, int targetEncoding) {
		AMFDataList amflist = new AMFDataList();

		amflist.add(new AMFDataItem(methodName));

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				amflist.add(args[i]);
			}
		}
		
		byte[] objback = null;
		AMFDataContextSerialize amfctx = AMFData.createContextSerialize(0);

		if (targetEncoding > 0) {
			objback = new byte[1];
			objback[0] = 0;
			amfctx.setTargetEncoding(targetEncoding);
		}
		
		byte[] buff = amflist.serialize(amfctx, objback);
		
		addSendDirectMessage(new SendDirectMessage(buff, targetEncoding));
		
		IClient client = getClient();
		if (client != null) {
			((Client)client).doIdle();
		}
	}
	
	/**
	 * Creates the list lazily under the lock, so isSendDirectMessages reports false until the
	 * first message.
	 */
	private final void addSendDirectMessage(SendDirectMessage m) {
		synchronized(sendDirectLock) {
			if (sendDirectMessages == null) {
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			}
			sendDirectMessages.add(m);
		}
	}
	
	/**
	 * True means at least one message is pending, because the drain sets the list back to null.
	 */
	public boolean isSendDirectMessages() {
		synchronized(sendDirectLock) {
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Drains only between data packets: when nothing is missing, or when nothing of the current
	 * packet has arrived yet. For example, with dataSize 100, 0 counted bytes leaves 100 missing,
	 * which equals the size, so it drains; 40 counted leaves 60 missing, so messages wait. The
	 * list is swapped out under the lock so new sends start a fresh list.
	 */
	public void processSendDirectMessages() {
		int missing = getDataMissing();
		int size = getDataSize();
		if (missing == 0 || size == missing) {
			List<SendDirectMessage> m = null;
			synchronized(sendDirectLock) {
				if (sendDirectMessages != null) {
					m = new ArrayList<SendDirectMessage>();
					m.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			if (m != null) {
				// Every drained message gets the later of the two media timecodes, which keeps
				// injected data in step with the audio or video already sent.
				long tc = Math.max(getAudioTC(), getVideoTC());
				for (SendDirectMessage message : m) {
					// Messages with encoding above 0 use data type 15, the rest use 18. Setting
					// the size to the message length lets addDataData reach an exact match and
					// reset dataBytes to 0 after each message.
					setDataType(message.encoding>0?15:18);
					setDataTC(tc, true);
					setDataSize(message.bytes.length);
					
					startDataPacket();
					addDataData(message.bytes, 0, message.bytes.length);
				}
				
				m.clear();
				m = null;
			}
		}
	}
	
	/**
	 * One queued direct call: its serialized bytes and the target encoding that decides its data
	 * type when drained.
	 */
	class SendDirectMessage {
		byte[] bytes = null;
		int encoding = 0;
		
		public SendDirectMessage(byte[] bytes,int encoding) {
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}
		
	public void sendAMF3(String methodName, Object... args) {
		sendInternal(methodName, AMFUtils.convertParams(args), 3);
	}

	public void send(String methodName, Object... args) {
		sendInternal(methodName, AMFUtils.convertParams(args));
	}
	
	public void sendAMF3(String methodName) {
		sendInternal(methodName, null, 3);
	}

	public void send(String methodName) {
		sendInternal(methodName, null);
	}
	
	/**
	 * Returns 3 when any non-null argument is an AMFDataByteArray, and 0 otherwise. Null or empty
	 * args also give 0. For example, a string and a byte array give 3.
	 */
	private final int getTargetEncoding(AMFData[] args) {
		int targetEncoding = 0;

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] != null) {
					if (args[i] instanceof AMFDataByteArray) {
						targetEncoding = 3;
					}
				}
			}
		}
		
		return targetEncoding;
	}

	public void sendInternal(String methodName, AMFData[] args) {
		sendInternal(methodName, args, getTargetEncoding(args));
	}

	/**
	 * Serializes the call the same way sendDirectInternal does. Instead of queueing it on this
	 * stream, it broadcasts through parent with timecode 0, so parent must be set.
	 */
	public void sendInternal(String methodName, AMFData[] args, int targetEncoding) {
		MediaStreamMap streams = parent;
		
		AMFDataList amflist = new AMFDataList();

		amflist.add(new AMFDataItem(methodName));

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				amflist.add(args[i]);
			}
		}
		
		byte[] objback = null;
		AMFDataContextSerialize amfctx = AMFData.createContextSerialize(0);

		if (targetEncoding > 0) {
			objback = new byte[1];
			objback[0] = 0;
			amfctx.setTargetEncoding(targetEncoding);
		}
		
		byte[] buff = amflist.serialize(amfctx, objback);

		streams.broadcasePlayMessage(this, 0l, ByteBuffer.wrap(buff), targetEncoding);
	}

	/**
	 * Clears the open flag, closes the player, then runs the reset hook, which is empty in this
	 * class.
	 */
	public void close() {
		isOpen = false;
		if (player != null)
			player.close();
		reset();
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
	public void setOpen(boolean value) {
		isOpen = value;
	}
	
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings() {
		this.fastPlaySettings = null;
	}
	
	public boolean isReceiveAudio() {
		synchronized(this) {
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean v) {
		synchronized(this) {
			receiveAudio = v;
		}
	}

	public boolean isReceiveVideo() {
		synchronized(this) {
			return receiveVideo;
		}
	}
	
	public void setReceiveVideo(boolean v) {
		synchronized(this) {
			receiveVideo = v;
		}
	}

	public int getReceiveVideoFPS() {
		synchronized(this) {
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int v) {
		synchronized(this) {
			receiveVideoFPS = v;
		}
	}
	
	public INetConnection getNetConnection() {
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection) {
		this.netConnection = netConnection;
	}

	/**
	 * Only a first element of type 2 is taken as a function name, and its value is cast to String.
	 * Names with no registered callback are ignored. The callback receives this stream, the
	 * request and the full message list.
	 */
	public void handleCallback(RequestFunction request) {
		AMFDataList amfDataList = request.getMessage();
		AMFData amfData = amfDataList.get(0);		
		if (amfData.getType() == 2) {
			String fName = (String)amfData.getValue();
			IMediaStreamCallback cb = (IMediaStreamCallback)callbacks.get(fName);
			if (cb != null) {
				cb.onCallback(this, request, amfDataList);
			}
		}
	}
	
	public void unregisterCallback(String fname) {
		callbacks.remove(fname);
	}	
	
	/**
	 * A second registration under the same name replaces the first.
	 */
	public void registerCallback(String fname, IMediaStreamCallback callback) {
		callbacks.put(fname, callback);
	}

	/**
	 * Removes whatever is registered under its fixed name; the callback argument is not consulted.
	 * unregisterOnPlayStatus works the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback) {
		unregisterCallback(Base64.insert("", 170 / 34));
	}	
	
	public void registerOnStatus(IMediaStreamCallback callback) {
		registerCallback(FileChunk.copyValueOf(127 - 2, ""), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback) {
		unregisterCallback(Base64.insert("", 8 + 116));
	}	
	
	public void registerOnPlayStatus(IMediaStreamCallback callback) {
		registerCallback(FileChunk.copyValueOf(35 * 11, ""), callback);
	}

	/**
	 * All three overloads add to the same list, and duplicates are kept, so a listener added twice
	 * is notified twice. The remove overloads take out one occurrence per call.
	 */
	public void addClientListener(IMediaStreamActionNotify listener) {
		synchronized(actionListeners){
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify2 listener) {
		synchronized(actionListeners){
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener) {
		synchronized(actionListeners){
			actionListeners.add(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify listener) {
		synchronized(actionListeners){
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener) {
		synchronized(actionListeners){
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener) {
		synchronized(actionListeners){
			actionListeners.remove(listener);
		}
	}

	/**
	 * Copies the list under its lock and notifies from the copy. Listeners can then add or remove
	 * themselves during the callback without disturbing iteration, and the lock is not held while
	 * they run. Every stored listener is cast to IMediaStreamActionNotify.
	 */
	public void notifyActionPlay(String streamName, double inPoint, double length, int playReset) {	
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners){
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()){
			((IMediaStreamActionNotify)iter.next()).onPlay(this, streamName, inPoint, length, playReset);
		}
	}
	
	public void notifyActionPause(boolean isPause, long timecode) {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners){
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()){
			((IMediaStreamActionNotify)iter.next()).onPause(this, isPause, timecode);
		}
	}
	
	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive onPauseRaw; the others
	 * are skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timecode) {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners){
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()){
			IMediaStreamActionNotify action = (IMediaStreamActionNotify)iter.next();
			if (action instanceof IMediaStreamActionNotify2) {
				((IMediaStreamActionNotify2)action).onPauseRaw(this, isPause, timecode);
			}
		}
	}
	
	public void notifyActionSeek(double timecode) {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners){
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()){
			((IMediaStreamActionNotify)iter.next()).onSeek(this, timecode);
		}
	}
	
	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend) {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners){
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()){
			((IMediaStreamActionNotify)iter.next()).onPublish(this, streamName, isRecord, isAppend);
		}
	}
	
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend) {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners){
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()){
			((IMediaStreamActionNotify)iter.next()).onUnPublish(this, streamName, isRecord, isAppend);
		}
	}
	
	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket) {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners) {
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()) {
			IMediaStreamActionNotify action = (IMediaStreamActionNotify)iter.next();
			if (action instanceof IMediaStreamActionNotify2) {
				((IMediaStreamActionNotify2)action).onMetaData(this, metaDataPacket);
			}
		}
	}

	/**
	 * Codec info goes only to IMediaStreamActionNotify3 listeners, both here and in the audio
	 * variant.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners) {
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()) {
			IMediaStreamActionNotify action = (IMediaStreamActionNotify)iter.next();
			if (action instanceof IMediaStreamActionNotify3) {
				((IMediaStreamActionNotify3)action).onCodecInfoVideo(this, codecInfoVideo);
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners) {
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()) {
			IMediaStreamActionNotify action = (IMediaStreamActionNotify)iter.next();
			if (action instanceof IMediaStreamActionNotify3) {
				((IMediaStreamActionNotify3)action).onCodecInfoAudio(this, codecInfoAudio);
			}
		}
	}


	public void notifyActionStop() {
		ArrayList actionListenersCopy = null;
		synchronized(actionListeners) {
			actionListenersCopy = new ArrayList(actionListeners);
		}
		Iterator iter = actionListenersCopy.iterator();
		while(iter.hasNext()){
			((IMediaStreamActionNotify)iter.next()).onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance() {
		return mediaIOPerformance;
	}

	/**
	 * These three delegate to the shared counter and return its result.
	 */
	public long incrementMediaOutBytes(long tcpBytes, long udpBytes) {
		return mediaIOPerformance.incrementMessagesOut(tcpBytes, udpBytes);
	}

	public long incrementMediaLossBytes(long tcpBytes, long udpBytes) {
		return mediaIOPerformance.incrementMessagesLoss(tcpBytes, udpBytes);
	}	
	
	public long incrementMediaInBytes(long bytes) {
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}
	
	public boolean isClustered() {
		return isClustered;
	}

	public void setClustered(boolean isClustered) {
		this.isClustered = isClustered;
	}
	
	/**
	 * Joins the vhost name, application name, a marker that differs between play and publish
	 * streams, the application instance name and the stream name. A play stream and a published
	 * stream with the same name therefore get different keys.
	 */
	public String getCacheName() {
		return parent.getVHost().getName() + "" + parent.getAppName() + "" 
			+ (isPlay?Base64.insert("", 373 / 82):FileChunk.copyValueOf(29 * 15, "")) + "" + parent.getAppInstanceName() + "" 
			+ name;
	}
	
	public void startPublishing() {
		
	}
	
	public void stopPublishing() {
		
	}
	
	/**
	 * All four file lookups need parent and its application instance, and leave name-to-file
	 * mapping to that instance's stream file mapper. The override variants pass the file,
	 * extension and query through.
	 */
	public File getStreamFileForWrite() {
		IApplicationInstance appInstance = this.parent.getAppInstance();
		return appInstance.getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String fileOverride,String ext,String query) {
		IApplicationInstance appInstance = this.parent.getAppInstance();
		return appInstance.getStreamFileMapper().streamToFileForWrite(this,fileOverride,ext,query);
	}

	public File getStreamFileForRead() {
		IApplicationInstance appInstance = this.parent.getAppInstance();
		return appInstance.getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String fileOverride,String ext,String query) {
		IApplicationInstance appInstance = this.parent.getAppInstance();
		return appInstance.getStreamFileMapper().streamToFileForRead(this,fileOverride,ext,query);
	}
	
	public abstract void publish();
	public abstract void trim();
	
	public AMFObj getRespAMFAudioObj() {
		return client!=null?client.getRespAMFAudioObj(this):null;
	}
	
	public AMFObj getRespAMFVideoObj() {
		return client!=null?client.getRespAMFVideoObj(this):null;
	}
	
	/**
	 * Prefers the client's per-stream data object and falls back to the client's response object
	 * 3. Returns null without a client, and every send method passes this to its ResponseFunction.
	 */
	public AMFObj getRespAMFDataObj() {
		AMFObj amfObj = null;
		if (client!=null) {
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);
		}
		return amfObj;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * Converts the timer's milliseconds to seconds. For example, 2500 is logged as 2.5.
	 */
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 26 - -63), new Double(elapsedTime.getTime()/1000.0));
	}

	/**
	 * Removes thirteen global log keys in one pass, so a later log line does not carry this
	 * stream's stale values.
	 */
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(29*59, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-32 - 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(61 - 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(1105 / 174, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 21 - 6));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(578 / 146, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(9 * 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(19 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(33 + 113, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -32 - -15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 37 - 7));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-19 - 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -24 - -53));
	}
	
	/**
	 * Publishes the byte totals, src and name. It builds a URL from the client URI plus the name
	 * when the name is non-empty. A non-empty query is stored under two keys and appended before
	 * the final URL is stored; an empty one removes those two keys. queryStr must not be null
	 * here. Play streams then let the player add its own values.
	 */
	public void updateLoggingValues() {
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(79 + 102, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 84 - 3), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45 * 5), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 6 - -24), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 117 - 113), getName());
		IClient client = getClient();
		String name = getName();
		if (name == null)
			name = "";
		String tcUrl = ((client == null ? "" : client.getUri()) + (name.length() > 0 ? "" + getName() : ""));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(49 + 89, ""), tcUrl);
		if (queryStr.length() > 0) {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-44 - -46, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 27 * 23), queryStr);
			tcUrl += ("" + queryStr);
		} else {
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-33 - 10, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 7 - -11));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(39 * 9, ""), tcUrl);
		
		if (isPlay()) {
			if (player != null)
				player.updateLoggingValues();
		}
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	/**
	 * Returns 0 for non-play streams or when no player is attached; otherwise it returns the
	 * player's value. size follows the same rule.
	 */
	public double length() {
		double duration = 0;
		if (isPlay) {
			if (player != null)
				duration = player.length();
		}
		return duration;
	}

	public long size() {
		long size = 0;
		if (isPlay) {
			if (player !=  null)
				size = player.size();
		}
		return size;
	}

	/**
	 * Deletes the file that read mapping points to, if it exists. An exception is logged and not
	 * rethrown, and the boolean result of delete is not checked.
	 */
	public void clear() {
		// Remove the file
		File file = getStreamFileForRead();
		if (file != null && file.exists())
		{
			try {
				file.delete();
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.copyValueOf(47 * 21, "") + e.toString());
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent() {
		return this.sendPlayStopLogEvent;
	}
	
	public void setSendPlayStopLogEvent(boolean v) {
		this.sendPlayStopLogEvent = v;
	}
	
	public boolean isSendRecordStopLogEvent() {
		return this.sendRecordStopLogEvent;
	}
	
	public void setSendRecordStopLogEvent(boolean v) {
		this.sendRecordStopLogEvent = v;
	}

	public boolean isSendPublishStopLogEvent() {
		return this.sendPublishStopLogEvent;
	}
	
	public void setSendPublishStopLogEvent(boolean v) {
		this.sendPublishStopLogEvent = v;
	}

	/**
	 * Returns four flags: read, write, audio sample and video sample. An empty access string
	 * allows everything. Otherwise the string is split into IDs, each ID is trimmed, blank IDs are
	 * skipped, and the flag is true when streamName starts with any ID. For example, ID cam grants
	 * both cam1 and camera2. The client, its four strings and streamName must be non-null.
	 */
	public boolean[] getAccess(IClient client, String streamName) {
		boolean[] access = new boolean[4];
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();
		
		if (readAccess.equals("")){
			access[0] = true;
		} else if (!readAccess.equals("")){
			access[0]=false;
			String readIDs[] = readAccess.split(Base64.insert("", -61 - 22));
			for (int i=0; i<readIDs.length;i++){
				String readID = readIDs[i].trim();
				if (readID.length() > 0){
					if (streamName.startsWith(readID)) {
						access[0]=true;
						break;
					}
				}
			}
		} else {
			access[0]=false;
		}

		if (writeAccess.equals("")){
			access[1] = true;
		} else if (!writeAccess.equals("")){
			access[1]=false;
		    String writeIDs[] = writeAccess.split(FileChunk.copyValueOf(46 - 18, ""));
		    for (int i=0; i<writeIDs.length;i++){
		        String writeID = writeIDs[i].trim();
		        if (writeID.length() > 0){
					if (streamName.startsWith(writeID)) {
					    access[1]=true;
					    break;
					}
		        }
		    }
		} else {
			access[1]=false;
		}

		if (audioSampleAccess.equals("")){
			access[2] = true;
		} else if (!audioSampleAccess.equals("")){
			access[2]=false;
		    String audioSampleIDs[] = audioSampleAccess.split(FileChunk.copyValueOf(4 + 80, ""));
		    for (int i=0; i<audioSampleIDs.length;i++){
		        String audioSampleID = audioSampleIDs[i].trim();
		        if (audioSampleID.length() > 0){
					if (streamName.startsWith(audioSampleID)) {
					    access[2]=true;
					    break;
					}
		        }
		    }
		} else {
			access[2]=false;
		}

		if (videoSampleAccess.equals("")){
			access[3] = true;
		} else if (!videoSampleAccess.equals("")){
			access[3]=false;
		    String videoSampleIDs[] = videoSampleAccess.split(Base64.insert("", 87 - 74));
		    for (int i=0; i<videoSampleIDs.length;i++){
		        String videoSampleID = videoSampleIDs[i].trim();
		        if (videoSampleID.length() > 0){
					if (streamName.startsWith(videoSampleID)) {
					    access[3]=true;
					    break;
					}
		        }
		    }
		} else {
			access[3]=false;
		}
		
		return access;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider() {
		return metaDataProvider;
	}

	public void setMetaDataProvider(
			IMediaStreamMetaDataProvider metaDataProvider) {
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}
	
	public AMFPacket getAudioCodecConfigPacket(long ts) {
		return null;
	}
	
	public void addAudioCodecConfigPacket(long ts,AMFPacket packet) {
	}	

	public AMFPacket getVideoCodecConfigPacket(long ts) {
		return null;
	}
	
	public void addVideoCodecConfigPacket(long ts,AMFPacket packet) {
	}		

	public RTPStream getRTPStream() {
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession() {
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		this.httpStreamerSession = httpStreamerSession;
	}	
	
	public void flush() {
		// nothing to do
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String s) {
		liveStreamPacketizerList = s;
	}	

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String s) {
		liveStreamTranscoderList = s;
	}

	/**
	 * The base class has no packetizers and returns null for any name.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name) {
		return null;
	}
	
	/**
	 * Puts the client id in front of src when a client is attached, so the same src on different
	 * clients gives different strings. Without a client it is src alone.
	 */
	public String getUniqueStreamIdStr() {
		if (client != null)
			return client.getClientId() + "" + src;
		else
			return src + "";
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names and forwards them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater) {
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null) {
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
		}
	}

	public int getPublishVideoCodecId() {
		return -1;
	}

	public void setPublishVideoCodecId(int codecId) {
	}

	public int getPublishAudioCodecId() {
		return -1;
	}
	
	public void setPublishAudioCodecId(int codecId) {
	}	

	public boolean isPublishStreamReady(boolean isAudioBase, boolean isVideoBase) {
		return true;
	}

	/**
	 * Puts the application instance's context in front of the stream name when an instance exists,
	 * and otherwise returns the name alone.
	 */
	public String getContextStr() {
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null) {
			contextStr = appInstance.getContextStr() + "" + contextStr; 
		}
		return contextStr;
	}

	public boolean isMediaCasterPlay() {
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay) {
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata() {
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean v) {
		mergeOnMetadata = v;
	}
	
	public String getDvrRecorder() {
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder) {
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater() {
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater) {
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * Same pattern as initLiveStreamRepeating, but it forwards to dvrPlayer and not player.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater) {
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (dvrPlayer != null) {
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
		}
	}
	
	public String getDvrRecorderList() {
		return dvrRecorderList;
	}
	
	public void setDvrRecorderList(String dvrRecorderList) {
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * The same guarded lookup as getLiveStreamDvr. It returns null when the map was never created
	 * or the key is absent.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dest) {
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock) {
			if (dvrMap != null) {
				dvrRecorder = dvrMap.get(dest);
			}
		}
		return dvrRecorder;
	}

	/**
	 * Callers must hold dvrLock. putDvrRecorder calls it inside that lock.
	 */
	private final void initDvrMap() {
		if (dvrMap == null) {
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		}
	}
	
	/**
	 * Returns a fresh copy, so changes to the returned map do not reach this stream. It is empty
	 * when no recorder was ever put.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs() {
		Map<String, ILiveStreamDvrRecorder> m = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock) {
			if (dvrMap != null) {
				m.putAll(dvrMap);
			}
		}
		return m;
	}
	
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String name) {
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock) {
			if (dvrMap != null) {
				dvrRecorder = dvrMap.get(name);
			}
		}
		return dvrRecorder;
	}
	
	/**
	 * Returns the removed recorder, or null. The map stays allocated even when it becomes empty.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String name) {
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock) {
			if (dvrMap != null) {
				dvrRecorder = dvrMap.remove(name);
			}
		}
		return dvrRecorder;
	}

	/**
	 * A second put under the same name replaces the earlier recorder.
	 */
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder) {
		synchronized(dvrLock) {
			initDvrMap();
			dvrMap.put(name, dvrRecorder);
		}
	}

	/**
	 * Callers must hold transcoderLock, as putLiveStreamTranscoder does.
	 */
	private final void initTranscoderMap() {
		if (transcoderMap == null) {
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		}
	}
	
	/**
	 * A copy taken under the lock, empty when no transcoder was put. Later puts and removes do not
	 * affect it.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders() {
		Map<String, ILiveStreamTranscoder> m = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock) {
			if (transcoderMap != null) {
				m.putAll(transcoderMap);
			}
		}
		return m;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name) {
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock) {
			if (transcoderMap != null) {
				transcoder = transcoderMap.get(name);
			}
		}
		return transcoder;
	}
	
	/**
	 * Returns the removed transcoder, or null when the name or the map is absent.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name) {
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock) {
			if (transcoderMap != null) {
				transcoder = transcoderMap.remove(name);
			}
		}
		return transcoder;
	}

	/**
	 * Creates the map on first use and replaces any transcoder already stored under the same name.
	 */
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder) {
		synchronized(transcoderLock) {
			initTranscoderMap();
			transcoderMap.put(name, transcoder);
		}
	}
	
	public boolean isTranscodeResult() {
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult) {
		this.isTranscodeResult = isTranscodeResult;
	}	
	
	public long getTss() {
		return tss;
	}

	public void setTss(long timestampsize) {
		this.tss = timestampsize;
	}
	
}
