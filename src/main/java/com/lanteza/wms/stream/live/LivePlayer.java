/*
 * Streams a live source's cached packets to one client's output over repeated play calls,
 * remembering the last sequence number sent so each call writes only packets that arrived since. A
 * call with playLen 0 goes to playKeyFrame, which writes the newest key frame with its codec setup
 * and then the play-complete and stop messages. Any other playLen goes through playAll and
 * playAllInternal, which wait for buffer fill, pick a start point, rebase timecodes to the first
 * packet sent, drop frames when the client lags, and write each packet through packetOutput inside
 * burst start and end markers. Client lag is measured with LiveTracker records left in the
 * client's write listener and read back on later calls. switchName queues a LivePlayerSwitch that
 * playAllInternal prepares and playAll completes; all per-play state is guarded by lock and
 * restored by reset or resetNoLookup.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Support class for writing live data. 
 */
public class LivePlayer implements ILivePlayer
{
	// to create a unique write key
	protected long trackerSeqSource = 0; 

	// media stream for this player
	protected IMediaStreamPlay stream = null;
	
	// work buffer for packet output
	protected byte[] workBuffer = null; 
			
	// debug logging flag
	protected boolean isDebugLog = false;

	// the last sequence number played
	protected long lastSeq = -1;
	
	// timecodes
	protected long lastAudioTC = -1;
	/**
	 * Each last*TC value holds the rebased timecode (packet timecode minus firstPacketTC) of the
	 * last packet of that kind queued for writing. It is -1 until one is sent and after
	 * resetInternal; lastTC covers all kinds and feeds the logging values.
	 */
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent since reset, which later packets subtract to
	 * start the client's timeline at zero. When sendOriginalTimecodes is on it is forced to 0, so
	 * every later packet keeps its absolute timecode.
	 */
	protected long firstPacketTC = -1;
	
	// client capabilities
	protected boolean isEnhancedSeekCapable = false;
	/**
	 * Only refreshed when useBurstCapability is set; sendBurstStart and sendBurstEnd write nothing
	 * while it is false.
	 */
	protected boolean isBurstCapable = false;
	
	// needed to send extra packet before first key frame
	protected boolean sendFirstKeyFrame = true;
	/**
	 * Makes playAllInternal query client capabilities and live-repeater status once after each
	 * reset rather than on every call.
	 */
	protected boolean checkStreamProperties = true;
	/**
	 * Cleared once the video codec config has gone out. playAll sets it again when a switch
	 * completes so the new source's config is sent.
	 */
	protected boolean sendFirstVideoFrame = true;
	/**
	 * Same role as sendFirstVideoFrame for audio: the next sent audio packet is preceded by an
	 * empty audio packet and the stream's audio config.
	 */
	protected boolean sendFirstAudioFrame = true;
	
	// for sending the play log
	protected boolean sentPlayStart = false;
	/**
	 * True after a play start went out, so the next play start, or the end of the key-frame path,
	 * first writes a stop.
	 */
	protected boolean sendPlayStop = false;
	/**
	 * Set by playAll when a switch completes; playAllInternal then writes a live play switch
	 * message before the first packet of the new source.
	 */
	protected boolean sendPlaySwitch = false;
    
    // write interval stats
    protected long lastSendTime = -1;
    /**
     * While true, video frames are skipped until a key frame arrives. It is raised after reset,
     * after gaps in the cache, when video is turned back on, and after heavy filtering.
     */
    protected boolean waitForKeyFrame = true;
    /**
     * Copy of the last client lag computed by playAllInternal, or 0 when no acknowledged tracker
     * was available; exposed through getLastTimecodeOffset.
     */
    protected long lastTCOffset = 0;
    /**
     * Last video filter chosen from the client lag; 7 means no dropping. It is compared with the
     * new filter to log changes and returned by getLastVideoFilter.
     */
    protected int lastTCFilter = 7;
    
    /**
     * Describes the packets written in one playAllInternal call: their first and last absolute
     * timecodes and the bytes reported for the call. The record is left on the client write
     * listener's pending tracker, and a later call reads back an acknowledged one to work out how
     * far behind the client is.
     */
    protected class LiveTracker
    {
    	public long totalLen = 0;
    	public long firstTC = -1;
    	public long lastTC = -1;
    	public long trackerSeq = 0;
    	
    	public LiveTracker()
    	{
    		// Pre-increment of the player-wide counter, so the first tracker gets 1 and later
    		// trackers always compare greater; trackerStartSeq relies on this ordering.
    		trackerSeq = ++trackerSeqSource;
    	}
    }
    
    // save stats across tracker updates
    protected LiveTracker lastSentLiveTracker = null;
    /**
     * Time span in milliseconds measured by the instant-on scan; it is subtracted from the lag so
     * the start buffer isn't mistaken for backlog.
     */
    protected long trackerBufferTime = 0;
    /**
     * trackerSeq of the tracker created at the first send after reset. Acknowledged trackers with
     * a lower value come from before the restart and are ignored.
     */
    protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;	// send the notify only once per play
	protected boolean waitForBufferFill = true;		// live filter setting
	protected boolean waitForBufferKeyFrame = false;		// live filter setting
	/**
	 * Wall-clock milliseconds when the buffer-fill wait began; -1 means the wait hasn't started
	 * since reset.
	 */
	protected long waitForBufferFillStarTime = -1;

	// these values can be set through the stream properties
	protected int maximumLiveLatency = 8000;	
	/**
	 * When true, the measured lag is still recorded but never used to drop audio or filter video.
	 */
	protected boolean disableLowBandwidthThrottling = false;
	/**
	 * Enables choosing the start point from the buffered window on the first send instead of from
	 * the newest packets.
	 */
	protected boolean instantOn = false;
	/**
	 * For enhanced-seek clients, how far back from the newest packet the instant-on scan keeps
	 * looking for an older key frame; 0 or less accepts the first one found.
	 */
	protected int instantOnBufferTime = 0;

	// each frame has a target for dropping when playback is behind the live edge
	protected int behindDropDFrames = 500;
	/**
	 * Thresholds in milliseconds of client lag. Above 500 the filter becomes 3, above 1500 it
	 * becomes 1, above 3000 it becomes 0; the first matching threshold from the highest down wins.
	 */
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	/**
	 * Audio is dropped entirely while the lag exceeds this value; init makes it default to
	 * behindDropKFrames unless it has its own property.
	 */
	protected int behindDropAudio = 3000;

	// save receiving values for doing updates when they change
	protected boolean lastReceiveAudio = true;
	/**
	 * Snapshots of the client's receive flags from the last send, compared on later calls to react
	 * to changes.
	 */
	protected boolean lastReceiveVideo = true;
	/**
	 * Saved for comparison; -2 and -3 read from the client tighten the video filter in
	 * playAllInternal.
	 */
	protected int lastReceiveVideoFPS = -1;

	// play values
	protected double playStart = 0.0;
	/**
	 * 0 selects playKeyFrame; a positive value ends playout once a packet's rebased timecode
	 * reaches it rounded, e.g. 5000.4 stops at tc 5000 or later; negative plays without limit.
	 */
	protected double playLen = -1.0;
	/**
	 * Passed unchanged to notifyActionPlay with playStart and playLen.
	 */
	protected int playTransition = 0;
	/**
	 * Once true, playKeyFrame and playAllInternal return at once until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	
	// indicates that playback has met and passed the live buffer fill requirements. 
	protected boolean bufferEmptyOnce = false;
	
	// switching support
	protected Object lock = new Object();
	/**
	 * Pending switch published by switchName without taking the lock; playAll clears it once the
	 * switch completes and resetInternal clears it on reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	// sending rewritten timecodes
	protected boolean sendOriginalTimecodes = false;
	
	// checking for burst starts
	protected int packetsSent = 0;
	/**
	 * packetsSent as it was at the start of a play call. packetOutput writes the burst start when
	 * the two are equal, and the play methods write the burst end only when they differ
	 * afterwards.
	 */
	protected int startPacketsSent = 0;

	// turning on referenced write to avoid having small packets
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight counted packet sizes; avgPacketSizeTotal is kept as their sum by
	 * subtracting the slot's old value before overwriting it.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	/**
	 * Average packet size in bytes at or above which referenced writes stay on; 0 or less leaves
	 * referenceWrite as configured.
	 */
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, isBurstCapable is never refreshed from the client.
	 */
	private boolean useBurstCapability = true;
	
	/**
	 * The parent play object supplies, through getParent, the stream this player writes to: its
	 * client, name, properties and message senders.
	 */
	public LivePlayer(IMediaStreamPlay parent)
	{
		this.stream = parent;
	}
	
	/**
	 * Every method that touches play state synchronizes on this object.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Replacing the lock lets players share one monitor, but a thread already inside
	 * synchronized(lock) holds the old object, so this belongs before play calls start.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Check for enhanced seek support.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		// No client means the capability is reported as absent.
		IClient client = stream.getClient();
		if (client != null)
		{
			// True when the client's testFlashVersion result for an empty version array is zero or
			// more.
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}
	
	/**
	 * Check for burst support.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		// Same client test as isEnhancedSeekCapable; a missing client gives false.
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}
	
	/**
	 * Send burst start messages.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		// Write errors are swallowed so a failed marker never stops the packets that follow.
		if (isBurstCapable)
		{
			byte[] data = stream.getBurstStartStop(true);
			try 
			{
				out.write(data);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Send burst end messages.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		// Mirror of sendBurstStart with the stop marker from getBurstStartStop(false).
		if (isBurstCapable)
		{
			byte[] data = stream.getBurstStartStop(false);
			try 
			{
				out.write(data);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Every media write in this class goes through here, so packetsSent counts them. The byte
	 * count comes from StreamUtils.packetOutput, with referenceWrite chosen by the average packet
	 * size.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj lastCache, byte[] workBuffer, int sendChunkSize)
	{
		// Equal counts mean nothing has been written in this play call yet, so the burst start
		// goes out just before the first packet.
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);

		packetsSent++;
		
		return StreamUtils.packetOutput(out, stream, packet, timecode, lastCache, workBuffer, sendChunkSize, referenceWrite);
	}
	
	/**
	 * Switch the playback to a different stream.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioCacheObj, AMFObj videoCacheObj, AMFObj dataCacheObj, long[] sendCounts, long timecode, byte firstByte, AMFPacket aPacketSwitchPacket, AMFPacket audioConfigPacket, AMFPacket vPacketSwitchPacket)
	{
		// reset the audio and video
		
		int send = 0;
		
		// The cast to Client throws ClassCastException for any other IClient implementation;
		// getSendChunkSize sizes the work buffer.
		Client wowzaClient = (Client) stream.getClient();
		int sendChunkSize = wowzaClient.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		// empty audio packet
		AMFPacket aPacketSwitchConfig = new AMFPacket(8, stream.getSrc(), 0);
		// A zero-length audio packet, counted in sendCounts as one audio message of 0 bytes.
		// sendCounts holds audio bytes and count at 0 and 1, video at 2 and 3, data at 4 and 5,
		// and filtered-out video at 6 and 7.
		if (aPacketSwitchConfig != null)
		{
			sendCounts[0] += 0;
			sendCounts[1] += 1;
			send += packetOutput(out, stream, aPacketSwitchConfig, timecode, audioCacheObj, workBuffer, sendChunkSize);
			audioCacheObj.setNew(true);
		}

		// AVC (codec 7) sequence header
		AMFPacket vPacketSwitchConfig = null;
		// The low nibble of a video tag's first byte holds the codec id; only codec 7 gets the
		// five-byte marker.
		if ((firstByte & 0x0F) == 7)
		{
			vPacketSwitchConfig = new AMFPacket(9, stream.getSrc(), 5);
			if (vPacketSwitchConfig != null)
			{
				byte[] avcConfig = new byte[5];

				// For codec 7 byte 0 is 16 + 7 = 23 (0x17): frame type 1 in the high nibble, codec
				// in the low. Bytes 1 to 4 are 2, 0, 0, 0, which in the FLV video tag layout is
				// AVC packet type 2 with zero composition time.
				avcConfig[0] = (byte)( 16 + (byte)(firstByte & 0x0F) );
				avcConfig[1] = 2;
				avcConfig[2] = 0;
				avcConfig[3] = 0;
				avcConfig[4] = 0;
				
				vPacketSwitchConfig.addData(avcConfig, 0, avcConfig.length);
			}
		}

		if (vPacketSwitchConfig != null)
		{
			sendCounts[2] += vPacketSwitchConfig.getSize();
			sendCounts[3] += 1;
			send += packetOutput(out, stream, vPacketSwitchConfig, timecode, videoCacheObj, workBuffer, sendChunkSize);
			videoCacheObj.setNew(true);
		}
		
		// Writes play status 1 and then a play start for the stream's current name, both at the
		// switch timecode, between the two empty audio packets.
		send += stream.sendPlayStatus(out, timecode, 1, 0, 0);
		send += stream.sendPlayStart(out, stream.getName(), true, true, timecode, null);

		if (aPacketSwitchConfig != null)
		{
			sendCounts[0] += 0;
			sendCounts[1] += 1;
			send += packetOutput(out, stream, aPacketSwitchConfig, timecode, audioCacheObj, workBuffer, sendChunkSize);
			audioCacheObj.setNew(true);
		}
		
		
		if (aPacketSwitchPacket != null)
		{
	    	AMFDataObj metaDataSeek = null;
			ResponseFunction send_rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			// Builds a type-18 data message holding one single-entry object at the switch timecode
			// and writes it just before the data packet of the new source.
			send_rf.createSeekMessage(FileChunk.copyValueOf(42 + 17, ""));
			send_rf.setSrc(stream.getSrc());
			send_rf.setType(18);
			send_rf.setTimecode(timecode);
			metaDataSeek = new AMFDataObj();
	    	metaDataSeek.put(Base64.insert("", 63 - 52), new AMFDataItem(FileChunk.copyValueOf(6 - 43, "")));
	    	send_rf.addBody(metaDataSeek);
	    	send += send_rf.write(out, true, sendChunkSize);
	    	
			send += packetOutput(out, stream, aPacketSwitchPacket, timecode, dataCacheObj, workBuffer, sendChunkSize);
		}
		
		if (vPacketSwitchPacket != null)
		{
			// The first byte of the new source's video packet decides whether a codec-7 marker is
			// built. The enhanced-seek markers then bracket the marker and the video packet only
			// when that marker exists.
			byte firstByte1 = (byte) vPacketSwitchPacket.getFirstByte();
			
			AMFPacket vPacketConfig = null;
			if ((firstByte1 & 0x0F) == 7)
			{
				vPacketConfig = new AMFPacket(9, stream.getSrc(), 5);
				if (vPacketConfig != null)
				{
					byte[] avcConfig = new byte[5];

					avcConfig[0] = (byte)( 16 + (byte)(firstByte1 & 0x0F) );
					avcConfig[1] = 2;
					avcConfig[2] = 0;
					avcConfig[3] = 0;
					avcConfig[4] = 0;
					
					vPacketConfig.addData(avcConfig, 0, avcConfig.length);
				}
			}

			if (isEnhancedSeekCapable && vPacketConfig != null)
			{
				send += packetOutput(out, stream, getEnhanceSeekPacket(stream, firstByte1, true), timecode, videoCacheObj, workBuffer, sendChunkSize);
			}
			
			if (vPacketConfig != null)
			{
				sendCounts[2] += vPacketConfig.getSize();
				sendCounts[3] += 1;
				send += packetOutput(out, stream, vPacketConfig, timecode, videoCacheObj, workBuffer, sendChunkSize);				
			}
			
			sendCounts[2] += vPacketSwitchPacket.getSize();
			sendCounts[3] += 1;			
			send += packetOutput(out, stream, vPacketSwitchPacket, timecode, videoCacheObj, workBuffer, sendChunkSize);
			
			if (isEnhancedSeekCapable && vPacketConfig != null)
			{
				send += packetOutput(out, stream, getEnhanceSeekPacket(stream, firstByte1, false), timecode, videoCacheObj, workBuffer, sendChunkSize);
			}
			
			if (audioConfigPacket != null)
			{
				// The audio config packet is written through the video cache object, after the
				// video switch packet.
				send += packetOutput(out, stream, audioConfigPacket, timecode, videoCacheObj, workBuffer, sendChunkSize);
			}
		}
		
		return send;		
	}
		
	/**
	 * Each property getter takes the current field as its default, so a missing property keeps the
	 * value from the field initializer. Properties come from the parent stream, not from the
	 * stream argument.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		// read properties
		WMSProperties props = this.stream.getParent().getProperties();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.copyValueOf(793 / 189, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.insert("", 276 / 46), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.insert("", 19 - -1), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(FileChunk.copyValueOf(59 * 19, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.copyValueOf(113 + 69, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(Base64.insert("", 63 * 59), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.copyValueOf(55 * 53, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.copyValueOf(120 + 26, ""), behindDropKFrames);
			// Copying the key-frame threshold first makes it the default for the audio threshold
			// read on the next line.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.insert("", 312 / 57), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.copyValueOf(844 / 217, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.insert("", 1075 / 226), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.insert("", 42 + 11), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.copyValueOf(-18 - -38, ""), referenceWrite);
			useBurstCapability = props.getPropertyBoolean(Base64.insert("", 2 - -10), useBurstCapability);
		}
		
		// check logging
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
	}


	/**
	 * Test if this frame should be output based on the desired frame types. 
	 */
	protected boolean testVideoFrame(int videoFrameFilter, int firstByte)
	{
		// Bits 4 and 5 of the first byte give the frame type, and bit (type - 1) of the filter
		// must be set. For example 0x17 is type 1 and passes filters 1 and 3; 0x27 is type 2 and
		// passes 3 but not 1; filter 0 passes no frame.
		int frameType = (firstByte & 0x30) >> 4;
		return (videoFrameFilter & (0x01<<(frameType-1))) != 0;
	}

	/**
	 * Check that the intermediary buffer is at least this big.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		// The buffer only grows: a larger existing buffer is kept when the chunk size shrinks, and
		// a new one replaces it only when it is missing or too small.
		boolean createNew = false;
		if (workBuffer == null)
		{
			createNew = true;
		}
		else if (workBuffer.length < sendChunkSize)
		{
			createNew = true;
		}
		
		if (createNew)
		{
	        workBuffer = new byte[sendChunkSize];
		}
	}
	
	/**
	 * Generate a packet to indicate that enhanced seek is starting or ending. 
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean seekStart)
	{
		// A two-byte video packet whose first byte is 0x50 plus the codec, e.g. 0x57 for codec 7,
		// which is frame type 5 in the FLV layout. The second byte is 0 to start and 1 to end the
		// seek, so callers bracket the first frames they send.
		AMFPacket firstPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] data = new byte[2];
		
		data[0] = (byte) (0x50 | (byte) (firstByte & 0x0F));
		data[1] = (byte) (seekStart ? 0 : 1);
		firstPacket.addData(data, 0, data.length);
		
		return firstPacket;
	}
	
	/**
	 * Play live from the last key frame only.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioCacheObj, AMFObj videoCacheObj, AMFObj dataCacheObj, long[] sendCounts)
	{
		int send = 0;
		// A closed parent or a finished playout writes nothing and returns 0.
		if (!this.stream.getParent().isOpen())
			return send;
		
		if (playlistEnd)
			return send;
		
		// checking for bursts
		startPacketsSent = packetsSent;
		
		// The key-frame path runs under the same lock as playAllInternal, so it never interleaves
		// with a regular play call or a reset.
		synchronized(lock)
		{
			// This path re-queries client capabilities on each call instead of using
			// checkStreamProperties.
			Client wowzaClient = (Client) this.stream.getParent().getClient();
			int sendChunkSize = wowzaClient.getSendChunkSize();
			checkWorkBuffer(sendChunkSize);			

			// check for enhanced seek support
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			
			// test for burst
			if(useBurstCapability)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			// The key frame is read from the source stream passed in, while every write and
			// message goes through the parent stream.
			AMFPacket lastFlVideoStartPacket = getLastKeyFrame(stream);	// get the last video Key packet
	
			// With no key frame cached yet nothing is written and playlistEnd stays false, so the
			// next call tries again.
			if (lastFlVideoStartPacket != null)
			{	
				// Every message and packet on this path is stamped with timecode 0.
				long curTimecode = 0;
				int codec = FLVUtils.getVideoCodec(lastFlVideoStartPacket.getFirstByte());
				
				// send a play start log entry
				if (!sentPlayStart)
				{
					// A stop still owed from an earlier start goes out first, so the client never
					// sees two starts in a row.
					if (this.sendPlayStop)
					{
						send += this.stream.getParent().sendPlayStop(out, curTimecode, this.stream.getParent().getName());
						this.sendPlayStop = false;
					}
					// firstPacketTC is passed as it stands, which is -1 if no packet has been
					// rebased since reset.
					send += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), curTimecode, firstPacketTC);	
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -53 - -63), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.insert("", 987 / 177), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					// After the start messages the three channel caches are marked new with
					// setNew(true), as the other first-send paths also do.
					dataCacheObj.setNew(true);					
					audioCacheObj.setNew(true);
					videoCacheObj.setNew(true);
				}
				
				// The setup block runs only once per reset; later calls on this path skip straight
				// to setting playlistEnd.
				if (sendFirstKeyFrame)
				{
					// send IMediaStreamMetaDataProvider data
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
				    	List<AMFPacket> sendMetaDataPackets = new ArrayList<AMFPacket>();
				    	// The provider adds its packets to the list for timecode 0. When it adds
				    	// any, a type-18 message with one single-entry object is written first,
				    	// followed by each provider packet on the data channel.
				    	metaDataProvider.onStreamStart(sendMetaDataPackets, 0);
				    	if (sendMetaDataPackets.size() > 0)
				    	{
					    	AMFDataObj metaDataObjSeek = null;
							ResponseFunction send_rf = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							send_rf.createSeekMessage(FileChunk.copyValueOf(-38 - -64, ""));
							send_rf.setSrc(this.stream.getParent().getSrc());
							send_rf.setType(18);
							send_rf.setTimecode(curTimecode);
							metaDataObjSeek = new AMFDataObj();
					    	metaDataObjSeek.put(Base64.insert("", 44 - 61), new AMFDataItem(Base64.insert("", 325 / 95)));
					    	send_rf.addBody(metaDataObjSeek);
					    	send += send_rf.write(out, true, sendChunkSize);
					    	
					    	for(AMFPacket curPacket : sendMetaDataPackets)
					    	{
					    		send += packetOutput(out, this.stream.getParent(), curPacket, curTimecode, dataCacheObj, workBuffer, sendChunkSize);
					    	}
				    	}
					}

					boolean sendVideoConfigPacket = false;
					// The stream's video config for the key frame's absolute timecode is written
					// when available; the flag is set either way so the enhanced-seek markers are
					// sent.
					if (sendFirstVideoFrame)
					{
						
						// send first frame video config
						AMFPacket vPacketConfig = stream.getVideoCodecConfigPacket(lastFlVideoStartPacket.getAbsTimecode());
						if (vPacketConfig != null)
						{
							send += packetOutput(out, this.stream.getParent(), vPacketConfig, curTimecode, videoCacheObj, workBuffer, sendChunkSize);
						}
						
						sendFirstVideoFrame = false;
						sendVideoConfigPacket = true;
					}
					
					// Start and end enhanced-seek markers bracket the key frame only when a config
					// step happened in this call.
					if (sendVideoConfigPacket && isEnhancedSeekCapable)
					{
						send += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastFlVideoStartPacket.getFirstByte(), true), curTimecode, videoCacheObj, workBuffer, sendChunkSize);
					}
					
					sendCounts[2] += lastFlVideoStartPacket.getSize();
					sendCounts[3] += 1;
					send += packetOutput(out, this.stream.getParent(), lastFlVideoStartPacket, curTimecode, videoCacheObj, workBuffer, sendChunkSize);
					
					if (sendVideoConfigPacket && isEnhancedSeekCapable)
					{
						send += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastFlVideoStartPacket.getFirstByte(), false), curTimecode, videoCacheObj, workBuffer, sendChunkSize);
					}

					// force audio codec setup packet
					AMFPacket flAudioSendPacket = new AMFPacket(8, stream.getSrc(), 0);	
					if (flAudioSendPacket != null)
					{
						sendCounts[0] += 0;
						sendCounts[1] += 1;
						send += packetOutput(out, this.stream.getParent(), flAudioSendPacket, curTimecode, audioCacheObj, workBuffer, sendChunkSize);
						audioCacheObj.setNew(true);
					}
				
					// force video codec setup packet (AVC)
					if (codec == 7)
					{
						AMFPacket vPacketConfig = new AMFPacket(9, stream.getSrc(), 5);
						if (vPacketConfig != null)
						{
							sendCounts[2] += 5;
							sendCounts[3] += 1;
							byte[] avcConfig = new byte[5];
							avcConfig[0] = 23;
							avcConfig[1] = 2;
							avcConfig[2] = 0;
							avcConfig[3] = 0;
							avcConfig[4] = 0;
							vPacketConfig.addData(avcConfig, 0, avcConfig.length);
							
							send += packetOutput(out, this.stream.getParent(), vPacketConfig, curTimecode, videoCacheObj, workBuffer, sendChunkSize);
						}
					}
					
					// The stop log entry and notifyActionStop happen once per play start, because
					// the parent flag is cleared here.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.insert("", 1383 / 232), "", 200, this.stream.getParent().getName());								
						this.stream.getParent().notifyActionStop();
					}
					
					// send play complete status
					send += this.stream.getParent().sendPlayStatus(out, curTimecode, 2, 0, 0);
	
					// send last play stop
					send += this.stream.getParent().sendPlayStop(out, curTimecode, this.stream.getParent().getName());					
					this.sendPlayStop = false;

					sendFirstKeyFrame = false;
				}

				// Set whenever a key frame was found, so every later call on either path returns
				// at once until reset.
				playlistEnd = true;
			}
		}
		
		// checking for bursts
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return send;
	}
	
	/**
	 * Get the cache of packets.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		// Kept as a separate method so subclasses can supply another packet list to
		// playAllInternal.
		return stream.getPlayPackets();
	}
	
	/**
	 * Get the last cached key frame.
	 */
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		// Hook used by playKeyFrame, the first-send key frame fallback, and nothing else.
		return stream.getLastKeyFrame();
	}

	/**
	 * Get the last cached packet.
	 */
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		// Used by resetInternal to resume after the newest cached packet.
		return stream.getLastPacket();
	}

	/**
	 * Get the last audio and video timecodes for a list of packets.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		// Index 0 receives the newest audio timecode and index 1 the newest video timecode; a slot
		// stays -1 when no packet of that kind exists, including for an empty list.
		long[] timecodes = new long[]{-1, -1};
		
		// work backwards looking for the last timecodes
		int curInd = playPackets.size() - 1;
		// Scans from the newest packet backwards and stops as soon as both slots are filled. For
		// types 9, 8, 9, 18 at 100, 120, 140, 150 it skips the data packet, takes video 140, then
		// audio 120, and stops.
		while(curInd >= 0)
		{
			AMFPacket curPacket = playPackets.get(curInd);
			int curType = curPacket.getType();
			long timecode = curPacket.getAbsTimecode();
		
			if (curType == 8)
			{
				if (timecodes[0] == -1)
				{
					timecodes[0] = timecode;
				}
			}
			else if (curType == 9)
			{
				if (timecodes[1] == -1)
				{
					timecodes[1] = timecode;
				}
			}
			
			// exit if we have what we need
			if (timecodes[0] >= 0 && timecodes[1] >= 0)
			{
				break;
			}
			
			curInd--;
		}
		
		return timecodes;
	}
	
	/**
	 * Play from the cache.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioCacheObj, AMFObj videoCacheObj, AMFObj dataCacheObj, long[] sendCounts)
	{
		int send = 0;

		// checking for bursts
		startPacketsSent = packetsSent;
		
		// play the first media stream
		send += playAllInternal(stream, out, audioCacheObj, videoCacheObj, dataCacheObj, sendCounts);

		// check for switching
		LivePlayerSwitch livePlayerSwitch = liveSwitch.get();
		
		IMediaStream lastStream = null;
		if (livePlayerSwitch != null)
		{
			// when the switch is ready
			if (livePlayerSwitch.switchTimecodeFound)
			{
				// The new source needs its own switch message and codec configs, so those flags
				// are raised again.
				sendPlaySwitch = true;
				sendFirstAudioFrame = true;
				sendFirstVideoFrame = true;
				// switchVideoKeyFrameSeq is the key frame's sequence minus one, so the next pass
				// computes a start index that lands on the key frame. For example, with the new
				// cache starting at seq 400 and the key frame at 410, lastSeq 409 gives index 10.
				lastSeq = livePlayerSwitch.switchVideoKeyFrameSeq;
		
				((MediaStream) this.stream.getParent()).setJustName(livePlayerSwitch.getName());
		
				// Renaming the parent first makes this lookup, and every later play(out, ...)
				// lookup by name, resolve the new source. The pending switch is cleared even if
				// the lookup finds nothing.
				lastStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				liveSwitch.set(null);
			}
		}
		
		// play the next media stream
		if (lastStream != null)
		{
			// Continuing from the new source in the same call leaves no gap between the last old
			// packet and the key frame of the new one.
			send += playAllInternal(lastStream, out, audioCacheObj, videoCacheObj, dataCacheObj, sendCounts);
		}
		
		// One burst end covers packets from both passes.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return send;
	}
	
	/**
	 * Internal implementation of the play logic.
	 */
	@SuppressWarnings("unchecked")
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioCacheObj, AMFObj videoCacheObj, AMFObj dataCacheObj, long[] sendCounts)
	{
		int send = 0;

		// Same early exits as playKeyFrame: a closed parent or a finished playout writes nothing.
		if (!this.stream.getParent().isOpen())
			return send;

		if (playlistEnd)
			return send;
		
		// get the audio/video/vfps flags
		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;
		// The three receive settings are read together under the parent's monitor so one call sees
		// a consistent combination.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		// Everything from here to the tracker save runs under lock, so reset, close and
		// playKeyFrame can't change play state in the middle of a pass.
		synchronized(lock)
		{
			// get the switch instance
			LivePlayerSwitch livePlayerSwitch = liveSwitch.get();

			// The packet list is indexed by position while packet sequence numbers map positions
			// to lastSeq; consecutive entries are treated as consecutive sequence numbers.
			List packets = getPlayPackets(stream);
			
			// get the last key frame
			AMFPacket lastFlVideoStartPacket = stream.getLastKeyFrame();
 
			// check for enhanced seek and burst support
			if (checkStreamProperties)
			{
				// Capabilities are sampled once per reset through checkStreamProperties and reused
				// by every later call.
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				
				if(useBurstCapability)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					// A client reporting live-repeater capabilities always gets original
					// timecodes, whatever init read from the properties.
					if (client.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}
				
				checkStreamProperties = false;
			}
			// The cast throws ClassCastException for a non-Client IClient; its chunk size and
			// write listener are both needed below.
			Client wowzaClient = (Client) this.stream.getParent().getClient();
			int sendChunkSize = wowzaClient.getSendChunkSize();
			
			// video frame filter: 7 all frames, 3 drops disposable frames, 1 key and inter frames, 0 key frames only
			int liveFilter = 7;
	
			// timecode offset from filtering
			long tcOffset = 0;
			// key frame to start from, picked by instant on
			AMFPacket startKeyFrame = null;
			// Created at the first packet actually sent in this pass; it stays null when nothing
			// is sent, and then no tracker is stored.
			LiveTracker curLiveTracker = null;
			// Set when the client lag exceeds behindDropAudio; audio packets in this pass are then
			// skipped without being counted.
			boolean disableAudio = false;
	
			ClientWriteListener clientWriteListener = wowzaClient.getWriteListener();
			// A fixed prefix plus the stream's source id, so trackers for different channels on
			// the same client don't overwrite each other.
			String trackerKey = Base64.insert("", -66 - 53) + this.stream.getParent().getSrc();
	
			int playCount = packets.size();
			// The label lets break playout leave the whole block when buffer requirements aren't
			// met, while still running the average-size update, debug log and tracker save below.
			playout:
			if (playCount == 0)
			{
				// An empty cache counts as having drained once; after that instant-on is used only
				// when waitForBufferFill is set.
				bufferEmptyOnce = true;
			}
			else
			{
				// get the first packet
				AMFPacket firstPacket = (AMFPacket) packets.get(0);
				
				// check for minimum buffer requirements for the first playout.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					// true while the buffer fill still has to be checked
					boolean checkBufferFill = true;
					
					// Wall clock time, not media time, drives the maximum wait.
					long timecode = System.currentTimeMillis();
					// The wait is the smaller of the stream's buffer time and maximumLiveLatency:
					// a 3000 ms buffer with the 8000 ms default waits up to 3000 ms, and a zero
					// buffer time disables the wait.
					long waitTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);							

					// start the filter timer
					if (waitForBufferFillStarTime == -1)
					{
						// The first call only starts the timer; that call still checks the cached
						// span below.
						waitForBufferFillStarTime = timecode;
					}
					else
					{
						// if the buffer has been filling longer than the max allowed time then start playback
						if (timecode-waitForBufferFillStarTime > waitTime && !waitForBufferKeyFrame)
						{
							// Once the wall-clock wait exceeds waitTime, playback starts
							// regardless of the cached span, unless waitForBufferKeyFrame also
							// applies.
							checkBufferFill = false;
						}
					}

					// must wait for the buffer to fill if the time is not exceeded
					if (checkBufferFill && waitTime > 0)
					{
						// Holds playout while the cached span is shorter than the wait. For
						// example, packets at 1000 and 3500 span 2500 ms, which is less than 3000,
						// so nothing is sent yet.
						AMFPacket lastCurPacket = (AMFPacket)packets.get(playCount-1);
						if (lastCurPacket.getAbsTimecode() - firstPacket.getAbsTimecode() < waitTime)
						{
							break playout;
						}
						
						// count the buffered video frames
						if (waitForBufferKeyFrame && lastFlVideoStartPacket == null)
						{
							int foundVideoFrames = 0;
							int curInd = 0;
							while(curInd < playCount)
							{
								AMFPacket curFrame = (AMFPacket)packets.get(curInd);
								curInd++;
								
								if (curFrame.getType() == 9)
								{
									foundVideoFrames++;
								}
								
								if (foundVideoFrames > 2)
									break;
							}
							
							if (foundVideoFrames > 2)
							{
								break playout;								
							}
						}
					}
				}

				// check startup reqs
				long firstSeq = firstPacket.getSeq();
				// Index just after the last sent sequence. With the cache starting at seq 100 and
				// lastSeq 104, sending resumes at index 5 (seq 105). lastSeq -1 starts at 0, and a
				// lastSeq older than the cache gives a negative value clamped to 0.
				int startIndex = lastSeq == -1 ? 0 : (int) (lastSeq - firstSeq + 1);
				if (startIndex < 0)
					startIndex = 0;
				
				// found packet
				if (startIndex < playCount)
				{
					// instant on support
					if ((!bufferEmptyOnce || waitForBufferFill) && (instantOn && sendFirstKeyFrame))
					{
						long firstTimecode = -1;
						long curTimecode = -1;
						int instantOnIndex = -1;
						// The scan runs from the newest packet backwards and looks only at audio
						// and video packets; the newest of them sets firstTimecode.
						int instantOnMaxBuffer = playCount-1;
						
						// reset tracking setting
						trackerBufferTime = 0;
						long maxBufferSize = this.stream.getParent().getBufferTime();
						
						int ind = instantOnMaxBuffer;
						while(ind >= 0)
						{
							AMFPacket chkPacket = (AMFPacket) packets.get(ind);
							int chkType = chkPacket.getType();
							if (chkType == 9 || chkType == 8)
							{
								curTimecode = chkPacket.getAbsTimecode();
								if (firstTimecode == -1)
								{
									firstTimecode = curTimecode;
								}	
								else
								{
									// get buffer time with a moving window (skip the first computation to avoid setting it zero)
									if (instantOnIndex == -1)
									{
										// Updated until instantOnIndex is set, so it ends as the
										// span to the first packet beyond the buffer time, or to
										// the oldest packet if none is. For example, with a 2000
										// ms buffer, newest 10000 and packets at 9500, 8900 and
										// 7900, the spans 500, 1100 and 2100 set instantOnIndex at
										// 7900 and trackerBufferTime to 2100.
										trackerBufferTime = firstTimecode-curTimecode;
									}
									
									// set the first possible instant on index, testing to see if the buffer would be too full
									if (instantOnIndex == -1 && firstTimecode-curTimecode > maxBufferSize)
									{
										instantOnIndex = ind;
									}
								}

								// For enhanced-seek clients a key frame counts only at or beyond
								// the buffer edge, and the scan goes on to older key frames until
								// instantOnBufferTime is covered. Other clients keep the oldest
								// key frame seen up to and including the edge packet.
								if (chkType == 9 && FLVUtils.isVideoKeyFrame(chkPacket))
								{
									if (isEnhancedSeekCapable)
									{
										// find the first key frame that's in the buffer 
										if (instantOnIndex != -1)
										{
											startKeyFrame = chkPacket;
											
											// keep searching back until enough buffer time is covered
											if (instantOnBufferTime <= 0 || firstTimecode - curTimecode >= instantOnBufferTime)
												break;
										}
									}
									else
									{
										startKeyFrame = chkPacket;
									}
								}
								
								// Non-enhanced clients stop at the edge packet; its key frame
								// check has already run, so that packet can still become
								// startKeyFrame.
								if (!isEnhancedSeekCapable && instantOnIndex != -1)
								{
									break;
								}
							}
							ind--;
						}
						
						// The start index chosen here replaces the one from lastSeq; with no
						// packet beyond the buffer time playback starts from the whole cache.
						if (instantOnIndex >= 0)
						{
							startIndex = instantOnIndex;
						}
						else
						{
							startIndex = 0;
						}
					}
					
					// Starting at the first cached packet while continuing is only seamless if it
					// directly follows lastSeq; a jump means packets left the cache unsent, so
					// video must restart at a key frame.
					if (startIndex == 0)
					{
						if (lastSeq != -1)
						{
							if (((AMFPacket) packets.get(startIndex)).getSeq() != lastSeq + 1)
								waitForKeyFrame = true;
						}
					}
					
					// compute the timecode offset from the last sent packet
					ClientResponseTracker clientResponseTracker = clientWriteListener.getLastTracker();
					LiveTracker receivedLiveTracker = clientResponseTracker == null ? null : (LiveTracker) clientResponseTracker.getInfo(trackerKey);
						
					// Lag is measured only against trackers written since the current playout
					// began, and only after this player has stored one itself.
					if (receivedLiveTracker != null && lastSentLiveTracker != null && receivedLiveTracker.trackerSeq >= trackerStartSeq)
					{
						// how much of the tracked write the client has received
						long bytesSent = clientResponseTracker.getSent();
						long sizeSent = clientResponseTracker.getSize();
						
						// compute how far back the remote client is from the last sent timecode
						long lastTimecodeReceived = (receivedLiveTracker.firstTC + ((receivedLiveTracker.lastTC - receivedLiveTracker.firstTC) * bytesSent / sizeSent));
						// With the last sent tracker ending at 12000 and a 500 ms buffer window,
						// the lag is 12000 - 10200 - 500 = 1300 ms, which with default thresholds
						// selects filter 3.
						tcOffset = lastSentLiveTracker.lastTC - lastTimecodeReceived - trackerBufferTime;		// take into account the size of the buffer window
						
						if (!disableLowBandwidthThrottling)
						{
							// start dropping content based on our back up amount
							if (tcOffset > behindDropAudio)
							{
								disableAudio = true;
							}							
							if (tcOffset > behindDropKFrames)
							{
								liveFilter = 0;
							}
							else if (tcOffset > behindDropPFrames)
							{
								liveFilter = 1;
							}
							else if (tcOffset > behindDropDFrames)
							{
								liveFilter = 3;
							}								
						}
						
						// if the last frame type sent has changed	
						if (lastTCFilter != liveFilter)
						{
							// Logged only when the filter chosen from the lag changes from the
							// previous measured pass.
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.insert("", 723 / 134) + trackerKey + Base64.insert("", 23 * 7) + lastTCFilter + "" + liveFilter + Base64.insert("", 54 + 49) + tcOffset + FileChunk.copyValueOf(1156 / 207, "") + lastSentLiveTracker.lastTC + FileChunk.copyValueOf(-3 - 30, "") + receivedLiveTracker.lastTC + Base64.insert("", 7 + 70) + trackerBufferTime + Base64.insert("", 356 / 95) + lastTC);
						}
						
						lastTCFilter = liveFilter;
					}
					
					// Stays 0 when no usable tracker was available in this pass.
					lastTCOffset = tcOffset;
					
					// live frames per second support
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2 && liveFilter == 7)
						{
							liveFilter = 3;
						}
						else if (receiveVideoFPS == -3 && (liveFilter == 7 || liveFilter == 3))
						{
							liveFilter = 1;
							waitForKeyFrame = true;
						}
					}
			
					// Largest timecode difference in milliseconds between the two sources for
					// which a switch keeps the timecodes unchanged.
					int maxTimeDrift = 300;			
					
					if (livePlayerSwitch != null)
					{
						// A source not found by name leaves playPackets2 null, so no start point
						// or key frame is searched for in this pass.
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(livePlayerSwitch.getName());
						List playPackets2 = null;
						if (switchStream != null)
						{
							playPackets2 = switchStream.getPlayPackets();
						}
						
						// figure out the switch mode: 0 keeps the timecodes, 1 applies the timecode offset
						if (livePlayerSwitch.switchMode == -1)
						{
							// Transition value 12 forces mode 1 without measuring, which leaves
							// the offset at 0.
							if (livePlayerSwitch.getPlayerTransition() == 12)
							{
								livePlayerSwitch.switchMode = 1;
							}
							
							long switchTimecodeOffset = 0;
							if (livePlayerSwitch.switchMode == -1)
							{
								// Without packets in the new source the mode defaults to 1 with
								// offset 0.
								int switchMode = 1;
								if (playPackets2 != null && playPackets2.size() > 0)
								{
									long[] prevPlayTimecodes = getLastPacketTimecodes(packets);
									long[] newPlayTimecodes = getLastPacketTimecodes(playPackets2);
									long avTcOffset = -1;
									boolean avTcOffsetFound = false;
									long vTcOffset = -1;
									boolean vTcOffsetFound = false;
									// Each offset is the new source's newest timecode minus the
									// old one's for that kind. When both exist the one with the
									// smaller magnitude wins: audio 5000 and video 120 give 120,
									// within the 300 ms drift, so mode 0.
									if (prevPlayTimecodes[0] >= 0 && newPlayTimecodes[0] >= 0)
									{
										avTcOffset = newPlayTimecodes[0] - prevPlayTimecodes[0];
										avTcOffsetFound = true;
									}
									if (prevPlayTimecodes[1] >= 0 && newPlayTimecodes[1] >= 0)
									{
										vTcOffset = newPlayTimecodes[1] - prevPlayTimecodes[1];
										vTcOffsetFound = true;
									}
									
									if (avTcOffsetFound && vTcOffsetFound)
									{
										if (Math.abs(vTcOffset) < Math.abs(avTcOffset))
										{
											switchTimecodeOffset = vTcOffset;
										}
										else
										{
											switchTimecodeOffset = avTcOffset;
										}
									}
									else if (vTcOffsetFound)
									{
										switchTimecodeOffset = vTcOffset;		
									}
									else
									{
										// When neither kind is found in both sources this leaves
										// -1, which is within the drift and so gives mode 0.
										switchTimecodeOffset = avTcOffset;
									}
									
									if(Math.abs(switchTimecodeOffset) <= maxTimeDrift)
									{
										switchMode = 0;
									}
								}
	
								livePlayerSwitch.switchMode = switchMode;
							}
	
							// Mode 0 keeps the new source's timecodes unchanged; mode 1 applies
							// the measured offset to the switch target.
							switch (livePlayerSwitch.switchMode)
							{
								case 0:
									livePlayerSwitch.switchTimecodeOffset = 0;
									break;
								case 1:
									livePlayerSwitch.switchTimecodeOffset = switchTimecodeOffset;
									break;
								default:
									break;
							}
						}
						
						// find the start point in the new stream
						if (livePlayerSwitch.lastSeq == -1)
						{
							if (playPackets2 != null)
							{
								int switchCount = playPackets2.size();
								if (switchCount > 0)
								{
									long lastAudioTimecode = -1;
									long firstAudioTimecode = -1;
									long lastVideoTimecode = -1;
									long firstVideoTimecode = -1;
									// Measures how much media the old source still has queued from
									// startIndex, as the larger of its video and audio spans, so
									// the new source starts about as far back from its newest
									// packet.
									for(int ttInd=startIndex; ttInd<playCount; ttInd++)
									{
										AMFPacket curPacket2 = (AMFPacket) packets.get(ttInd);
										int curType = curPacket2.getType();
										long curTimecode = curPacket2.getAbsTimecode();

										if (curType == 8)
										{
											if (firstAudioTimecode == -1)
											{
												firstAudioTimecode = curTimecode;
											}
											lastAudioTimecode = curTimecode;
										}
										else if (curType == 9)
										{
											if (firstVideoTimecode == -1)
											{
												firstVideoTimecode = curTimecode;
											}
											lastVideoTimecode = curTimecode;
										}
									}
									
									long curTimecodeDuration = Math.max(lastVideoTimecode-firstVideoTimecode, lastAudioTimecode-firstAudioTimecode);
									int switchStartIndex = -1;
									
									lastAudioTimecode = -1;
									firstAudioTimecode = -1;
									lastVideoTimecode = -1;
									firstVideoTimecode = -1;
									// Scans the new source from the newest packet backwards until
									// an audio or video packet lies at least that duration before
									// the newest of its kind. For 800 ms queued, it stops at the
									// first packet 800 ms or more behind; if none qualifies it
									// starts from index 0.
									for(int sStartIndex=switchCount-1; sStartIndex>=0; sStartIndex--)
									{
										AMFPacket curPacket2 = (AMFPacket) playPackets2.get(sStartIndex);
										int curType = curPacket2.getType();
										long curTimecode = curPacket2.getAbsTimecode();

										if (curType == 8)
										{
											if (lastAudioTimecode == -1)
											{
												lastAudioTimecode = curTimecode;
											}
											else if (lastAudioTimecode-curTimecode >= curTimecodeDuration)
											{
												switchStartIndex = sStartIndex;
												break;
											}
										}
										else if (curType == 9)
										{
											if (lastVideoTimecode == -1)
											{
												lastVideoTimecode = curTimecode;
											}
											else if (lastVideoTimecode-curTimecode >= curTimecodeDuration)
											{
												switchStartIndex = sStartIndex;
												break;
											}
										}
									}
									
									if (switchStartIndex < 0)
									{
										switchStartIndex = 0;
									}
									
									livePlayerSwitch.lastSeq = ((AMFPacket) playPackets2.get(switchStartIndex)).getSeq();
								}
							}
						}
						
						// Runs on each call until a key frame is found, resuming just after
						// livePlayerSwitch.lastSeq, which advances to every packet scanned so none
						// is looked at twice.
						if (livePlayerSwitch.lastSeq >= 0 && livePlayerSwitch.switchVideoKeyFrameSeq < 0)
						{
							if (playPackets2 != null)
							{
								int switchCount = playPackets2.size();
								if (switchCount > 0)
								{
									AMFPacket packet = (AMFPacket) playPackets2.get(0);
									long firstSeq2 = packet.getSeq();
									// Same index arithmetic as for the main cache: first seq 400
									// and lastSeq 405 resume at index 6.
									int startIndex2 = livePlayerSwitch.lastSeq == -1 ? 0 : (int) (livePlayerSwitch.lastSeq - firstSeq2 + 1);
									if (startIndex2 < 0)
										startIndex2 = 0;
									if (startIndex2 < switchCount)
									{
										for(int tInd=startIndex2; tInd<switchCount; tInd++)
										{
											AMFPacket curPacket2 = (AMFPacket) playPackets2.get(tInd);
											long curSeq = curPacket2.getSeq();
											int curType = curPacket2.getType();

											livePlayerSwitch.lastSeq = curSeq;
			
											if (curType == 9)
											{
												// Each key frame found overwrites the previous one,
												// so the newest key frame in the scanned range wins.
												// Storing its sequence minus one lets playAll resume
												// exactly at it, and the target is its timecode plus
												// the switch offset.
												if (FLVUtils.isVideoKeyFrame(curPacket2))
												{
													long curTimecode = curPacket2.getAbsTimecode();
													livePlayerSwitch.switchVideoKeyFrameSeq = curSeq - 1;
													livePlayerSwitch.switchTimecodeTarget = curTimecode + livePlayerSwitch.switchTimecodeOffset;
												}
											}
										}
									}
								}
							}
						}
					}
	
					// After playout has started, turning video back on makes video wait for a key
					// frame; the saved flag is updated whichever way it changed.
					if (!sendFirstKeyFrame)
					{
						// restart burst since the client config changed
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
							{
								waitForKeyFrame = true;
							}
							lastReceiveVideo = receiveVideo;
						}
					}
					
					// Sized before the loop because every packetOutput call below shares this
					// buffer.
					checkWorkBuffer(sendChunkSize);
	
					long sentLastPacketSeq = -1;
					int curIndex = startIndex;
					while (curIndex < playCount)
					{
						// get the current media packet
						AMFPacket curPacket = (AMFPacket) packets.get(curIndex);
						AMFObj send_media = null;
	
						long curTimecode = curPacket.getAbsTimecode();
						long tc = 0;
						int curType = curPacket.getType();
						int packetSize = 0;
	
						if (livePlayerSwitch != null)
						{
							if (curType == 9)
							{
								// Only video packets are compared with the target, and only once
								// the new source's key frame is known; the matching packet itself
								// is not sent from the old source.
								if (livePlayerSwitch.switchVideoKeyFrameSeq >= 0)
								{
									if (curTimecode >= livePlayerSwitch.switchTimecodeTarget)
									{
										if (!livePlayerSwitch.switchTimecodeFound)
										{
											livePlayerSwitch.switchTimecodeFound = true;
										}
									}
								}
							}
							
							// stop when we found the target timecode
							if (livePlayerSwitch.switchTimecodeFound)
							{
								// The flag persists, so playAll sees it and switches sources; the
								// packet at which the loop stopped is not recorded in lastSeq.
								break;
							}
						}
	
						/**
						 * Check the current packet type.
						 */
						switch (curType)
						{
							case 8:	// audio
								// Audio is skipped while the client isn't receiving it or while
								// the lag is too high; packetSize stays 0, so it isn't counted
								// anywhere.
								if (!receiveAudio || disableAudio)
								{
									break;
								}
								
								// The first sent packet of any kind fixes firstPacketTC and gets
								// tc 0; with original timecodes it becomes 0, so later packets
								// keep their absolute values.
								if (firstPacketTC == -1)
								{
									tc = 0;
									firstPacketTC = curTimecode;
									
									if (sendOriginalTimecodes)
									{
										firstPacketTC = 0; 
									}
								}
								else
								{
									tc = curTimecode - firstPacketTC;
								}

								// Audio and video older than the first sent packet are dropped,
								// while data packets are clamped to 0 instead.
								if (tc < 0)
								{
									break;
								}

								send_media = audioCacheObj;

								lastTC = tc;
								lastAudioTC = tc;
								
								packetSize = curPacket.getSize();
								sendCounts[0] += packetSize;
								sendCounts[1] += 1;
								break;
							case 9:	// video
							{
								int vCurByte = curPacket.getFirstByte();
								int vCodec = FLVUtils.getVideoCodec(vCurByte);
	
								// When video is off, non-AVC frames are dropped outright; AVC
								// frames still pass the filter and are reduced to their header
								// further down.
								if (!receiveVideo && vCodec != 7)
									break;
	
								// check to see if we should publish this frame
								boolean doPublish = liveFilter == 7;
								if (!doPublish)
								{
									doPublish = testVideoFrame(liveFilter, vCurByte);
								}
	
								if (doPublish)
								{
									// check if the first message should be sent
									if (waitForKeyFrame)
									{
										if (!FLVUtils.isVideoKeyFrame(curPacket))
										{
											// Frames skipped while waiting for a key frame leave
											// before packetSize is set, so they aren't counted as
											// filtered video.
											break;
										}
										
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.insert("", 973 / 201));
										
										waitForKeyFrame = false;
									}
	
									if (firstPacketTC == -1)
									{
										tc = 0;
										firstPacketTC = curTimecode;
										
										if (sendOriginalTimecodes)
										{
											firstPacketTC = 0; 
										}
									}
									else
									{
										tc = curTimecode - firstPacketTC;
									}
	
									if (tc < 0)
									{
										break;
									}
	
									send_media = videoCacheObj;
	
									lastTC = tc;
									lastVideoTC = tc;
	
									// only send the AVC header part when video is disabled
									if (!receiveVideo && vCodec == 7)
									{
										int headerLen = Math.min(curPacket.getSize(), 5);
										curPacket = curPacket.clone();
										curPacket.truncatePacket(headerLen);
									}
	
									packetSize = curPacket.getSize();
									sendCounts[2] += packetSize;
									sendCounts[3] += 1;
									break;
								}
								
								// count the bytes in that packet that are not being sent
								packetSize = curPacket.getSize();
								// Frames rejected by the filter are counted in slots 6 and 7 and
								// also feed the average packet size, although they are not
								// written.
								sendCounts[6] += packetSize;
								sendCounts[7] += 1;
								break;
							}
							// Types 15 and 18 both go out on the data channel and are never
							// filtered; their size is not put in packetSize, so they don't affect
							// the average.
							case 15:
							case 18:	// data
								if (firstPacketTC == -1)
								{
									tc = 0;
									firstPacketTC = curTimecode;
									
									if (sendOriginalTimecodes)
									{
										firstPacketTC = 0; 
									}
								}
								else
								{
									tc = curTimecode - firstPacketTC;
									if (tc < 0)
									{
										tc = 0;
									}
								}
								
								send_media = dataCacheObj;
								
								lastTC = tc;
								lastDataTC = tc;
								
								sendCounts[4] += curPacket.getSize();
								sendCounts[5] += 1;
								break;
	
							default:
								// log unknown packet types
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.insert("", 39 * 15) + curPacket.getType());
								break;
						}
	
						// keep track of the play bandwidth
						if (packetSize > 0)
						{
							// The slot is count modulo 8: at count 10 slot 2 loses its old size
							// and takes the new one, keeping the total equal to the last eight
							// counted sizes.
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % (long)avgPacketSizes.length)];
							avgPacketSizeTotal += packetSize;
							avgPacketSizes[(int)(avgPacketSizeCount % (long)avgPacketSizes.length)] = packetSize;
							avgPacketSizeCount += 1;
						}
						
						// write the packets to the client
						if (send_media != null)
						{
							// write the play start message
							if (!sentPlayStart)
							{
								//	send a play stop if it has not been sent
								if (this.sendPlayStop)
								{
									send += this.stream.getParent().sendPlayStop(out, tc, this.stream.getParent().getName());
									this.sendPlayStop = false;
								}
								send += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), tc, firstPacketTC);	
								sentPlayStart = true;
								sendPlayStop = true;
								this.stream.getParent().setSendPlayStopLogEvent(true);
								
								WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 47 * 19), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.insert("", 3 * 59), "", 200, this.stream.getParent().getName());								
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

								dataCacheObj.setNew(true);
								audioCacheObj.setNew(true);
								videoCacheObj.setNew(true);
							}
							
							// Written once, before the first packet of the new source, followed by
							// the provider's metadata for that packet's absolute timecode.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								send += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), tc);

								// send IMediaStreamMetaDataProvider data
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
							    	List<AMFPacket> sendMetaDataPackets = new ArrayList<AMFPacket>();
							    	metaDataProvider.onStreamStart(sendMetaDataPackets, curPacket.getAbsTimecode());
							    	if (sendMetaDataPackets.size() > 0)
							    	{
							    		for(AMFPacket curMetaPacket : sendMetaDataPackets)
							    		{
							    			send += packetOutput(out, this.stream.getParent(), curMetaPacket, tc, dataCacheObj, workBuffer, sendChunkSize);
							    		}
							    	}
								}
							}
							
							// firstTC and lastTC use absolute timecodes of packets actually sent
							// in this pass, matching the lastTC the lag calculation subtracts
							// from.
							if (curLiveTracker == null)
							{
								curLiveTracker = new LiveTracker();
								curLiveTracker.firstTC = curTimecode;
							}
							curLiveTracker.lastTC = curTimecode;
							
							boolean sendVideoConfigPacket = false;
							// First-send setup: metadata, then the start key frame with its config
							// and the frames after it, then recording the tracker start and the
							// receive settings.
							if (sendFirstKeyFrame)
							{
								// send IMediaStreamMetaDataProvider data
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
							    	List<AMFPacket> sendMetaDataPackets = new ArrayList<AMFPacket>();
							    	metaDataProvider.onStreamStart(sendMetaDataPackets, curPacket.getAbsTimecode());
							    	if (sendMetaDataPackets.size() > 0)
							    	{
										// When the provider supplies packets they are preceded by
										// a type-18 message with one single-entry object at the
										// current rebased timecode.
										AMFDataObj metaDataObjSeek = null;
										ResponseFunction send_rf = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										send_rf.createSeekMessage(Base64.insert("", 130 / 36));
										send_rf.setSrc(this.stream.getParent().getSrc());
										send_rf.setType(18);
										send_rf.setTimecode(tc);
										metaDataObjSeek = new AMFDataObj();
										metaDataObjSeek.put(Base64.insert("", 51 * 55), new AMFDataItem(Base64.insert("", 717 / 146)));
								    	send_rf.addBody(metaDataObjSeek);
								    	send += send_rf.write(out, true, sendChunkSize);
								    	
								    	for(AMFPacket curMetaPacket : sendMetaDataPackets)
								    	{
								    		send += packetOutput(out, this.stream.getParent(), curMetaPacket, tc, dataCacheObj, workBuffer, sendChunkSize);
								    	}
							    	}
								}
								
								// The instant-on key frame is used when one was chosen; otherwise
								// the source's last key frame is used, and the resend of following
								// frames is then skipped.
								boolean useFlVideoStartPacket = true;
								if (startKeyFrame == null)
								{
									startKeyFrame = getLastKeyFrame(stream);	// get the last video Key packet
									useFlVideoStartPacket = false;
								}
								
								// A client not receiving video gets no start key frame at all.
								if (!receiveVideo)
								{
									startKeyFrame = null;
								}
								
								if (startKeyFrame != null)
								{
									if (sendFirstVideoFrame)
									{
										// send first frame video config
										AMFPacket vPacketConfig = stream.getVideoCodecConfigPacket(startKeyFrame.getAbsTimecode());
										if (vPacketConfig != null)
										{
											send += packetOutput(out, this.stream.getParent(), vPacketConfig, tc, send_media, workBuffer, sendChunkSize);
										}
										
										sendFirstVideoFrame = false;
										sendVideoConfigPacket = true;
									}
									
									if (sendVideoConfigPacket && isEnhancedSeekCapable)
									{
										send += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), startKeyFrame.getFirstByte(), true), tc, send_media, workBuffer, sendChunkSize);
									}
									
									sendCounts[2] += startKeyFrame.getSize();
									sendCounts[3] += 1;
									// The start key frame is written at the current packet's
									// rebased timecode, not its own, so the client sees it at the
									// start of the timeline.
									send += packetOutput(out, this.stream.getParent(), startKeyFrame, tc, videoCacheObj, workBuffer, sendChunkSize);
									videoCacheObj.setNew(true);

									// enhance seek support - resend all video packets from the key frame up
									if (isEnhancedSeekCapable)
									{
										long keyFrameSeq = startKeyFrame.getSeq();
										// Index of the packet after the key frame, so the key
										// frame isn't sent twice. For example, a first cached seq
										// of 200 and a key frame at 205 give index 6 (seq 206);
										// the resend stops just before the current packet.
										int keyFrameInd = (int) (keyFrameSeq - firstSeq + 1);
										// The instant-on key frame has just been sent, so the
										// frames after it can go out without waiting for another
										// key frame.
										if (useFlVideoStartPacket)
											waitForKeyFrame = false;
										
										if (useFlVideoStartPacket && keyFrameInd >= 0 && keyFrameInd < playCount)
										{
											int sentCount = 0;
											for(int ind=keyFrameInd; ind<curIndex; ind++)
											{
												AMFPacket cPacket = (AMFPacket) packets.get(ind);
												if (cPacket.getType() == 9)
												{
													int firstByteSend = cPacket.getFirstByte();
													// Disposable frames of type 3 are left out of the
													// resend; all resent frames carry the current
													// packet's timecode.
													if (FLVUtils.getFrameType(firstByteSend) != 3)
													{
														sendCounts[2] += cPacket.getSize();
														sendCounts[3] += 1;
														send += packetOutput(out, this.stream.getParent(), cPacket, tc, videoCacheObj, workBuffer, sendChunkSize);
														sentCount++;
													}
												}
											}
										}
									}
									
									if (sendVideoConfigPacket && isEnhancedSeekCapable)
									{
										send += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), startKeyFrame.getFirstByte(), false), tc, send_media, workBuffer, sendChunkSize);
									}
									
									sendVideoConfigPacket = false;
								}
								
								// init bandwidth seek point
								trackerStartSeq = curLiveTracker.trackerSeq;
								
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								if (receiveAudio)
								{
									// restart playback since we have a dummy stream and can't change it
									send += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), tc);
								}

								// send a message with the mute status
								AMFPacket flAudioSendPacket = new AMFPacket(8, stream.getSrc(), 0);	
								if (flAudioSendPacket != null)
								{
									sendCounts[0] += 0;
									sendCounts[1] += 1;
									send += packetOutput(out, this.stream.getParent(), flAudioSendPacket, tc, audioCacheObj, workBuffer, sendChunkSize);
								}
								
								lastReceiveAudio = receiveAudio;
							}
							
							// send the audio video codec config messages
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (curType == 8 && sendFirstAudioFrame)
								{
									// force audio codec setup packet
									AMFPacket flAudioSendPacket = new AMFPacket(8, stream.getSrc(), 0);	
									if (flAudioSendPacket != null)
									{
										sendCounts[0] += 0;
										sendCounts[1] += 1;
										send += packetOutput(out, this.stream.getParent(), flAudioSendPacket, tc, audioCacheObj, workBuffer, sendChunkSize);
										audioCacheObj.setNew(true);
									}
									
									// send first frame audio config
									AMFPacket aPacketConfig = stream.getAudioCodecConfigPacket(curPacket.getAbsTimecode());
									if (aPacketConfig != null)
									{
										send += packetOutput(out, this.stream.getParent(), aPacketConfig, tc, send_media, workBuffer, sendChunkSize);
									}
									
									sendFirstAudioFrame = false;											
								}
								else if (curType == 9 && sendFirstVideoFrame)
								{
									// Sending the video config also sets sendVideoConfigPacket,
									// which brackets the current packet with the enhanced-seek
									// markers.
									AMFPacket vPacketConfig = stream.getVideoCodecConfigPacket(curPacket.getAbsTimecode());
									
									if (vPacketConfig != null)
									{
										send += packetOutput(out, this.stream.getParent(), vPacketConfig, tc, send_media, workBuffer, sendChunkSize);
									}
									
									sendFirstVideoFrame = false;
									sendVideoConfigPacket = true;
								}
							}
							
							// send the enhanced seek start packets
							if (sendVideoConfigPacket && isEnhancedSeekCapable)
							{
								send += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), curPacket.getFirstByte(), true), tc, send_media, workBuffer, sendChunkSize);
							}
							
							// The current packet is written only when a channel was chosen for it
							// above; skipped packets fall through with send_media null.
							send += packetOutput(out, this.stream.getParent(), curPacket, tc, send_media, workBuffer, sendChunkSize);

							// send the enhanced seek end packets
							if (sendVideoConfigPacket && isEnhancedSeekCapable)
							{
								send += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), curPacket.getFirstByte(), false), tc, send_media, workBuffer, sendChunkSize);
							}
						}
						
						// Recorded for every packet examined, including skipped ones, so the next
						// pass never reconsiders them.
						sentLastPacketSeq = curPacket.getSeq();
	
						// check for an early playout stop
						if (playLen > 0 && tc >= Math.round(playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.copyValueOf(-1 - -19, ""), "", 200, this.stream.getParent().getName());								
								this.stream.getParent().notifyActionStop();
							}
							
							// send play complete status
							send += this.stream.getParent().sendPlayStatus(out, tc, 2, 0, 0);
	
							// send last play stop
							send += this.stream.getParent().sendPlayStop(out, tc, this.stream.getParent().getName());					
		
							playlistEnd = true;
							break;
						}
						
						curIndex++;
					}
	
					// when frames are being dropped, resume on the next key frame
					if (liveFilter == 0 || liveFilter == 1)
					{
						waitForKeyFrame = true;
					}				
					
					// lastSeq only moves when the loop examined at least one packet, so an empty
					// or held pass resumes at the same place.
					if (sentLastPacketSeq != -1)
					{
						lastSeq = sentLastPacketSeq;
					}
				}
			}
			
			// compute the average packet size
			long avgPacketSize = 0;
			// The ring is trusted only after more than 16 packets have been counted; a total of
			// 4800 gives an average of 600, which keeps referenceWrite on with the default
			// threshold of 500.
			if (avgPacketSizeCount > (long)(avgPacketSizes.length << 1))
			{
				avgPacketSize = avgPacketSizeTotal / (long)avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
				{
					referenceWrite = avgPacketSize >= (long)referenceWritePacketSizeThreshold;
				}
			}
			
			if (isDebugLog)
			{
				long curTime = System.currentTimeMillis();
				long curInterval = 0;
				// The interval is the wall-clock time since the previous debug-logged pass; the
				// first one logs 0.
				if (lastSendTime != -1)
				{
					curInterval = curTime - lastSendTime;
				}
				
				lastSendTime = curTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.insert("", 27 * 17)+this.stream.getParent().getClientId()+FileChunk.copyValueOf(65 - 59, "")+send+""+avgPacketSize+FileChunk.copyValueOf(60 + 31, "")+liveFilter+Base64.insert("", 712 / 135)+curInterval+FileChunk.copyValueOf(23 - -45, "")+tcOffset+Base64.insert("", 1470 / 228)+referenceWrite);
			}
			
			// save the last tracker value
			if (curLiveTracker != null)
			{
				// totalLen is every byte this pass reported, status messages included. The tracker
				// goes onto the pending tracker for the write, where a later pass reads it back
				// through getLastTracker.
				curLiveTracker.totalLen = send;
				lastSentLiveTracker = curLiveTracker;
				clientWriteListener.getPendingTracker().putInfo(trackerKey, curLiveTracker);
			}
		}
		
		return send;
	}

	/**
	 * Play the stream.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioCacheObj, AMFObj videoCacheObj, AMFObj dataCacheObj, long[] sendCounts)
	{
		// playLen 0 requests only the newest key frame; any other value, including the default -1,
		// plays the cache continuously.
		if (playLen == 0)
			return playKeyFrame(stream, out, audioCacheObj, videoCacheObj, dataCacheObj, sendCounts);
		else
			return playAll(stream, out, audioCacheObj, videoCacheObj, dataCacheObj, sendCounts);
	}

	/**
	 * Play
	 */
	public int play(OutputStream out, AMFObj audioCacheObj, AMFObj videoCacheObj, AMFObj dataCacheObj, long[] sendCounts)
	{
		int send = 0;
		
		if (!this.stream.getParent().isOpen())
			return send;

		// The source is looked up by the parent's current name on each call, so after a switch
		// renames the parent this follows the new source; a missing source writes nothing.
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			send += play(stream, out, audioCacheObj, videoCacheObj, dataCacheObj, sendCounts);
		}
		
		return send;
	}

	public boolean play(IMediaStream stream)
	{
		// Only checks that the parent is open; nothing is written.
		if (!this.stream.getParent().isOpen())
			return false;
		return true;
	}

	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		// The not-found notice goes out at most once per reset; the return value reports whether
		// the named source exists now.
		if (stream == null && sendStreamNotFound)
		{
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;

		return stream != null ? true : false;
	}

	public void close()
	{
		synchronized(lock)
		{
			// Only the position is cleared, so the next pass starts again from the first cached
			// packet while all other play state is kept.
			lastSeq = -1;
		}
	}
	
	/**
	 * Restores every play flag, timecode and tracker to its fresh-play value under the lock and
	 * drops any pending switch.
	 */
	protected void resetInternal(boolean logStop, boolean lookupSeq)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			this.firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			// With lookupSeq, lastSeq is set to the newest cached packet so playback starts with
			// packets arriving after the reset; instant-on can still move the start back into the
			// cache.
			if (lookupSeq)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null)
					{
						lastSeq = lastPacket.getSeq();
					}
				}
			}
		}
	}

	/**
	 * Writes the stop log entry with lastTC as the logged value if a stop is owed, then resets
	 * with lastSeq -1, so the whole cache is replayed.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);							
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(45 * 35, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.insert("", 11 * 33), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}
	
	/**
	 * The argument is passed as logStop while lookupSeq is always true, so lastSeq becomes the
	 * newest cached packet's sequence.
	 */
	public void reset(boolean preserveLastSeq)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);							
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(10 + 99, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.copyValueOf(39 * 15, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(preserveLastSeq, true);
	}
	
	/**
	 * Pause, raw pause, seek, buffer time changes and shutdown have no effect on this player.
	 */
	public void pause(int pauseCmd, long timecode)
	{}

	public void pauseRaw(int pauseCmd, long timecode)
	{}

	public void seek(int timecode)
	{}

	public void setBufferTime(int bufferLenMs)
	{}

	public void shutdown()
	{}

	public void stopName(String streamName, String imageName, String streamMediaCasterType, String streamMediaCasterParams, double playStart, double playLen, int playTransition)
	{}

	/**
	 * Reads a boolean from the properties of the parent's stream type; when it is set, the
	 * requested name is mapped through MediaStreamMediaCasterUtils before use.
	 */
	public void switchName(String streamName, String imageName, String streamMediaCasterType, String streamMediaCasterParams, double playStart, double playLen, int playTransition)
	{
		IMediaStream ms = stream.getParent();
		IApplicationInstance vhpi = ms.getStreams().getAppInstance();
		String mediaCasterType = stream.getParent().getStreamType();
	    boolean mapStreamName = false;
	    StreamItem curStream = vhpi.getVHost().getStreamTypes().getStreamDef(mediaCasterType);
	    if (curStream != null)
	    {
	    	WMSProperties messageProps = curStream.getProperties();
	    	mapStreamName = messageProps.getPropertyBoolean(Base64.insert("", 831 / 202), mapStreamName);
	    }
	    
	    if (mapStreamName)
	    	streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(vhpi, ms.getClient(), streamName);
	    
	    // Only the name, image name and transition are kept; a switch already pending is replaced
	    // by the new one.
	    liveSwitch.set(new LivePlayerSwitch(streamName, imageName, playTransition));
	}

	/**
	 * Stores only the values used by playout; the stream name itself is not changed here.
	 */
	public void setName(String streamName, String imageName, String streamMediaCasterType, String streamMediaCasterParams, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}
	
	public void interruptPlay()
	{}

	public void startPlay()
	{}

	/**
	 * A negative lastTC is logged as 0, and the value is written only when the global log value
	 * isn't set yet.
	 */
	public void updateLoggingValues()
	{
		long durationTC = (lastTC >= 0) ? lastTC : 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", 50 - 38)))
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(2 - 30, ""), new Long(durationTC));
		}
	}
	
	/**
	 * Live playback reports no length or size.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	/**
	 * Initially 7 and updated only when a lag measurement was made, so frame-rate tightening is
	 * not reflected here.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
