/*
 * Feeds packets, metadata and stream commands for one live stream to its transcoders, one entry at
 * a time, on a thread pool. The public entry methods add a PacketHolder to a queue under the lock
 * and submit run() only when no pass is active, so at most one pass runs and queue order is kept.
 * Each pass takes up to maxCycleCount entries and sends each to every named transcoder the stream
 * still returns. A TranscoderInfo per transcoder tracks codecs, so a codec change resets that
 * transcoder and a stored AAC or H.264 config packet goes ahead of the first media packet. Only
 * names from the last setLiveStreamTranscoders call receive entries.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
 	/**
 	 * Command codes stored in PacketHolder.command; run() picks its branch from this value.
 	 */
 	public static final int COMMAND_PACKET = 1;
 	public static final int COMMAND_RESETSTREAM = 2;	
  	public static final int COMMAND_CLOSE = 3;
  	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	/**
	 * Each submission of this runner to the pool is one drain pass of the queue.
	 */
	private ThreadPool threadPool = null;
	/**
	 * run() does not read this map; it looks each transcoder up through
	 * stream.getLiveStreamTranscoder by name.
	 */
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Per-transcoder codec state keyed by name, created in run() on a name's first entry and read
	 * or written only there.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = null;
	private IMediaStream stream = null;
	/**
	 * FIFO of entries not yet handled; guarded by lock.
	 */
	private List<PacketHolder> packetQueue = null;
	private List<String> transcoderNames = null;
	/**
	 * True from the moment a pass is submitted until it finishes; guarded by lock, it keeps a
	 * second pass from being submitted.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Caps the entries handled per pass so one stream cannot hold a pool thread; remaining entries
	 * are picked up by a fresh pass.
	 */
	private int maxCycleCount = 20;

    public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
    {
    	this.transcoderInfos = new HashMap<String, TranscoderInfo>();
    	this.packetQueue = new ArrayList<PacketHolder>();
		this.transcoderNames = new ArrayList<String>();
        this.threadPool = threadPool;
    	this.stream = stream;
    }
    
    public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
    {
    	this.liveStreamTranscoders = liveStreamTranscoders;
    	
    	// The keys are copied into the list, so run() iterates the names as they were at this
    	// call.
    	transcoderNames.clear();
    	transcoderNames.addAll(liveStreamTranscoders.keySet());
    }
    
    public void resetTimecodes()
    {
        synchronized(lock)
        {
        	// A reset is queued like any packet, so it takes effect exactly between the packets
        	// queued before and after it.
        	packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
        	
            // If a pass is already active it will reach this entry, or the pass that replaces it
            // at the end of run() will.
            if (!running)
            {
            	running = true;
            	threadPool.execute(this);
            }
        }
    }

    public void handleOnMetadata(AMFPacket packet, long timecode, boolean forceUpdate)
    {
        synchronized(lock)
        {
        	// The timecode and forceUpdate value travel with the packet and are handed unchanged
        	// to each transcoder's handleOnMetadata.
        	packetQueue.add(new PacketHolder(packet, timecode, forceUpdate));
            
            if (!running)
            {
            	running = true;
                threadPool.execute(this);
            }
        }
    }
    
    public void handlePacket(AMFPacket packet)
    {
        synchronized(lock)
        {   
        	packetQueue.add(new PacketHolder(packet));

            if (!running)
            {
            	running = true;
                threadPool.execute(this);
            }
        }
    }

    public void close()
    {
        synchronized(lock)
        {
        	// Close and shutdown both clear each transcoder's state; shutdown also notifies the
        	// application instance and updates the license counter.
        	packetQueue.add(new PacketHolder(COMMAND_CLOSE));
        	
            if (!running)
            {
            	running = true;
                
                threadPool.execute(this);
            }
        }
    }
    
    public void shutdown()
    {
        synchronized(lock)
        {
        	packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
        	
            if (!running)
            {
            	running = true;
                threadPool.execute(this);
            }
        }
    }
    
    /**
     * Called from the end of run() after running is cleared, so it submits a new pass only when
     * entries are still waiting.
     */
    private final void scheduleIfQueued() {
    	synchronized(lock)
        {
        	if (!running && packetQueue.size() > 0)
            {
            	running = true;
            	threadPool.execute(this);
            }
        }
    }
    
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * Values of 0 or less make each pass exit before taking any entry.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		int cycles = 0;
		PacketHolder packetHolder = null;
		boolean exitLoop = false;

        while(!exitLoop)
        {
        	try
			{
        		packetHolder = null;
        		synchronized(lock)
        		{
					// Cycles is counted before the check, so with the default 20 the twenty-first
					// iteration exits after twenty entries were taken.
					cycles++;
        			if (cycles > maxCycleCount)
        				exitLoop = true;
        			else if (packetQueue.size() > 0)
        			{
        				packetHolder = packetQueue.remove(0);
        			}
        			else		// packet queue is empty so fall through and set running to false
        			{
        				exitLoop = true;
        			}
        		}

        		// Transcoder calls are made outside the lock, so producers can keep queueing while
        		// an entry is handled.
        		if (packetHolder != null)
        		{
	            	for(String transcoderName : transcoderNames)
	            	{
	            		ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
	            		// A name the stream no longer returns is skipped for this entry; its
	            		// stored state is kept as it was.
	            		if (liveStreamTranscoder == null)
	            			continue;
	            		
		            	TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
		            	// The first entry seen for a name gets fresh state, both codecs unknown
		            	// and both config packets pending.
		            	if (transcoderInfo == null)
		            	{
		            		transcoderInfo = new TranscoderInfo();
		            		transcoderInfos.put(transcoderName, transcoderInfo);
		            	}

		            	if (packetHolder.command == COMMAND_PACKET)
		            	{
		            		boolean isCodecChanged = false;
		    	            int packetType = packetHolder.packet.getType();
		    	            
			            	// Types 8 and 9 are the FLV audio and video tag types; any other type
			            	// skips codec tracking and config handling and is passed straight on.
			            	if (packetType == 8) // audio
			            	{
			                  	// Empty packets are not inspected for a codec.
			                  	if (packetHolder.packet.getSize() > 0)
			                  	{
				                  	int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);

				                  	// The first nonempty audio packet fixes the codec; any later
				                  	// packet with another codec marks a change.
				                  	if (transcoderInfo.audioCodec < 0)
				                  		transcoderInfo.audioCodec = audioCodec;
				                  	else if (transcoderInfo.audioCodec != audioCodec)
				                  	{
				                  		isCodecChanged = true;
				                  	}
			                  	}
			            	}
			            	else if (packetType == 9) // video
			            	{
			                  	if (packetHolder.packet.getSize() > 0)
			                  	{
				                  	int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
				                  	
				                  	if (transcoderInfo.videoCodec < 0)
				                  		transcoderInfo.videoCodec = videoCodec;
				                  	else if (transcoderInfo.videoCodec != videoCodec)
				                  	{
				                  		isCodecChanged = true;
				                  	}
			                  	}
			            	}
			            	
			            	if (isCodecChanged)
			            	{
			            		// The reset sets both codecs back to -1 and both pending flags to
			            		// true, so this same packet goes through the config step below and
			            		// the new codec is recorded from the next nonempty packet of that
			            		// type.
			            		resetTranscoder(liveStreamTranscoder, transcoderInfo);
			            	}
	            			
	            			// send the codec config packet ahead of the first audio/video packet
			            	AMFPacket udpatedPacket = null;
			            	// At most one of the two branches runs per packet, chosen by the
			            	// packet's own type.
			            	if (transcoderInfo.audioPending || transcoderInfo.videoPending)
			            	{
			            		if (transcoderInfo.audioPending && packetType == 8)
			            		{
			            			// The flag is cleared first and set again when the packet is
			            			// empty or no stored config is found, so the check repeats on
			            			// the next audio packet; codecs other than 10 and packets that
			            			// are themselves config need nothing prepended.
			            			transcoderInfo.audioPending = false;
			                      	if (packetHolder.packet.getSize() <= 0)
			                      	{
			                      		transcoderInfo.audioPending = true;
			                      	}
			                      	else
			                      	{
				                      	int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
				                      	// 10: AAC
				                      	if (audioCodec != 10 || FLVUtils.isAudioCodecConfig(packetHolder.packet))
				                      	{
				                              	// send audio
				                      	}
				                      	else
				                      	{
				                      		// The stored config matching this packet's absolute
				                      		// timecode is fetched from the stream.
				                      		udpatedPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
				                          	if (udpatedPacket == null)
				                          	{
				                          		transcoderInfo.audioPending = true;
				                          	}
				                      	}
			                      	}
			            		}
			            		else if (transcoderInfo.videoPending && packetType == 9)
			            		{
			            			transcoderInfo.videoPending = false;
			                      	if (packetHolder.packet.getSize() <= 0)
			                      	{
			                      		transcoderInfo.videoPending = true;
			                      	}
			                      	else
			                      	{
				                      	int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
				                      	// 7: H.264
				                      	if (videoCodec != 7 || FLVUtils.isVideoCodecConfig(packetHolder.packet))
				                      	{
				                              	// send video
				                      	}
				                      	else
				                      	{
				                      		udpatedPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
				                          	if (udpatedPacket == null)
				                          	{
				                          		transcoderInfo.videoPending = true;
				                          	}
				                      	}
			                      	}
			            		}
			            	}
			            	
			            	LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
			            	if (udpatedPacket != null)
			            	{
			            		// A new packet with the config's type, source and size is stamped
			            		// with the media packet's absolute timecode and is delivered right
			            		// before it.
			            		AMFPacket updatedPacketTemp = new AMFPacket(udpatedPacket.getType(), udpatedPacket.getSrc(), udpatedPacket.getSize());
			            		updatedPacketTemp.setAbsTimecode(packetHolder.packet.getAbsTimecode());
			            		updatedPacketTemp.addData(udpatedPacket.getData(), 0, udpatedPacket.getSize());
			            		// Each transcoder call needs a license holder that reports valid;
			            		// without one the transcoder gets nothing, but its state above
			            		// still changes.
			            		if (lh != null && lh.isValid())
			            			liveStreamTranscoder.handlePacket(stream, updatedPacketTemp);
			            	}
			            	if (lh != null && lh.isValid())
	            				liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
		            	}
		            	else if (packetHolder.command == COMMAND_ONMETADATA)
		            	{
			            	LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
			            	if (lh != null && lh.isValid())
			            		liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
		            	}
		            	else if (packetHolder.command == COMMAND_RESETSTREAM)
		            	{
		            		// A queued reset clears the state and restarts the transcoder's stream
		            		// just as a detected codec change does.
		            		resetTranscoder(liveStreamTranscoder, transcoderInfo);
		            	}
		            	else if (packetHolder.command == COMMAND_CLOSE)
		            	{
		            		try
			            	{
			            		// Failures here are logged and the loop goes on to the next
			            		// transcoder, so one failing close does not block the others.
			            		transcoderInfo.reset();
		
			            		LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
				            	if (lh != null && lh.isValid())
				            		liveStreamTranscoder.close(stream);						
			            	}
			            	catch (Exception e)
			            	{
			            		WMSLogger log = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
			            		log.error(Base64.insert("", 60 - -27)+e.toString());
			            	}
		            	}
		            	else if (packetHolder.command == COMMAND_SHUTDOWN)
		            	{
		            		try
			            	{
			            		transcoderInfo.reset();
		
			            		LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
				            	if (lh != null && lh.isValid())
				            	{
						            liveStreamTranscoder.shutdown(stream);
						            // The application instance is notified only after the
						            // transcoder's own shutdown returns.
						            stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
				            	}
			            	}
			            	catch (Exception e)
			            	{
			            		WMSLogger log = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
			            		log.error(Base64.insert("", 7*57)+e.toString());
			            	}		            		
	    
	            			// This step runs whenever a license holder exists, whether or not it
	            			// reports valid.
	            			LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
			            	if (lh != null)
			            	{
					        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					        	int index = 1;
					        	
					        	BigInteger lb = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-36-36, ""));
					        	BigInteger lc = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(35*7, ""));
					        	
					    		byte[] dataarray1 = lb.toByteArray();
					    		byte[] dataarray2 = lc.toByteArray();
					    	    byte[] da = null;    		
					    		
					    		byte[] newlc = new byte[ModuleConnect.lc.length];
					    		System.arraycopy(ModuleConnect.lc, 0, newlc, 0, ModuleConnect.lc.length);
					    		
					    		for(int i=0; i<newlc.length; i++)
					    		{
					    			newlc[i] = (byte)(newlc[i] ^ dataarray1[(i+11)%dataarray1.length]);
					    		}
					    		// The disconnect on the application instance's counter at index 1
					    		// is made while holding the server's counter for the same index.
					    		synchronized(Server.getInstance().getLicenseCounter(index))
					    		{
				            		((ApplicationInstance)appInstance).getLicenseCounter(index).disconnect(lh, newlc);
					    		}
					    		byte[] byteArray1 = new byte[ModuleConnect.lc.length];
					    		System.arraycopy(ModuleConnect.lc, 0, byteArray1, 0, ModuleConnect.lc.length);
					    		
					    		// Each byte is recomputed from ModuleConnect.lc and the two values
					    		// and compared with the buffer given to disconnect; a mismatch
					    		// logs the values and ends the process.
					    		for(int i=0; i<ModuleConnect.lc.length; i++)
					    		{
					    			byte bc = byteArray1[i];
					    			byte b1 = byteArray1[i] = (byte)(byteArray1[i] ^ dataarray1[(i+11)%dataarray1.length]);
					    			byte b2 = byteArray1[i] = (byte)(byteArray1[i] ^ dataarray2[(i+8)%dataarray2.length]);
					    			if (newlc[i] != byteArray1[i])
					    			{
						        		WMSLogger log = WMSLoggerFactory.getLogger(null);
						        		log.error(Base64.insert("",27*51)+i+FileChunk.copyValueOf(19+82, "")+newlc[i] + Base64.insert("",-66-61)+byteArray1[i]+FileChunk.copyValueOf(-46 - -24, "")+bc+""+b1+""+b2+""+Base64.insert("",-51-36)+dataarray1.length+""+dataarray2.length+FileChunk.copyValueOf(49*29, "")+newlc.length+""+ModuleConnect.lc.length+""+byteArray1.length+"");
					    				System.exit(1);
					    			}
					    		}					    		
			            	}
		            	}
	            	}
        		}
			}
			catch(Exception e)
			{
				// Any other exception is logged and the loop continues with the next entry; the
				// failed entry is not retried.
				WMSLogger log = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
				log.error(Base64.insert("", 563/110)+e.toString());
			}
        }
        
        // Clearing running and rescheduling in one lock hold means an entry added meanwhile is
        // either scheduled by its producer or found here; the lock is reentrant, so
        // scheduleIfQueued can take it again.
        synchronized(lock)
        {
        	running = false;
        	scheduleIfQueued();
        }
    }
	
	/**
	 * One queued entry; command decides which of the other fields run() reads.
	 */
	class PacketHolder 
	{
		AMFPacket packet = null;
		long timecode = 0;
		/**
		 * Holds the forceUpdate value of a metadata entry; unused by other commands.
		 */
		boolean flag = false;
		int command = COMMAND_PACKET;
		
		/**
		 * Used for the reset, close and shutdown commands, which carry no packet.
		 */
		public PacketHolder(int command)
		{
			this.command = command;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
		
		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.command = COMMAND_ONMETADATA;
		}
	}
	
	/**
	 * A codec of -1 means none seen yet; a pending flag means the config packet for that track has
	 * not yet gone to the transcoder.
	 */
	class TranscoderInfo
	{
		boolean audioPending = true;
		boolean videoPending = true;		
      	int videoCodec = -1;
      	int audioCodec = -1;
      	
      	/**
      	 * Brings the state back to its initial values so the next packets are handled as the start
      	 * of a new stream.
      	 */
      	final void reset()
      	{
      		audioPending = true;
    		videoPending = true;
          	audioCodec = -1;
          	videoCodec = -1;
      	}
	}
	
	/**
	 * The state is reset for every transcoder, but resetStream is called only when its license
	 * holder reports valid.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
    	if (lh != null && lh.isValid())
    		liveStreamTranscoder.resetStream(stream);
	}
}
