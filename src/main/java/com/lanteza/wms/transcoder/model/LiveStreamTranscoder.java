/*
 * Drives one live stream through transcoding by tying a TranscoderSession to a TranscoderStream
 * and feeding them packets and lifecycle calls. The constructor runs a licensing check first. init
 * then resolves and loads a template (from a local file or from the configuration host), reads
 * tuning properties and initializes the session and then the stream. handlePacket and
 * handleOnMetadata forward media to the session only while the license holder reports valid, and
 * close and shutdown tear down the stream before the session. Registered action listeners are told
 * about each stage through snapshot-based notify methods that isolate listener failures.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Both objects are created with the transcoder and live for its whole life; init loads the
	 * template into transcodingStream and then passes that same stream to both session and stream
	 * initialization, and packet handling, reset, close and shutdown all reuse these instances.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	private TranscoderStream transcodingStream = new TranscoderStream();
	/**
	 * Buffer counts start at these defaults and are replaced in init by properties when present,
	 * with the current value used as the fallback.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Read in init through getPropertyLong and exposed only by a getter, so after init it can
	 * change only through properties.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Sorting settings are exposed by getters and setters; init overrides them from properties
	 * with these values as defaults.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both stay null until init copies them from the application's transcoder context; templateDir
	 * is then expanded with the vhost and application variables.
	 */
	private String templateName = null;
	private String templateDir = null;
	/**
	 * Guarded by synchronizing on the set itself; being a HashSet, a listener added twice is held
	 * once and the order in which listeners are called is unspecified.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	/**
	 * Frame-rate values have setters and are also overridden from properties during init.
	 */
	private double sourceStreamFrameRate = 29.970;
	private double sourceStreamMaxFrameRate = 80.000;
	
	/**
	 * Checked on every packet and metadata call; while isValid() is false, media is dropped
	 * without any log entry.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	/**
	 * Refuses construction unless a string built from MediaStreamBase.sinfo contains two expected
	 * fragments, so no transcoder exists without passing these checks.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			// Both inputs come from the shared sinfo map; the second must be a BigInteger, because
			// its bytes are combined with the first string.
			String sKey = (String) MediaStreamBase.sinfo.get("");
			byte[] sKeyb = ((BigInteger) MediaStreamBase.sinfo.get(""))
					.toByteArray();
			// The combined string sKey is what both containment checks below search.
			sKey = RTMPRequestAdapter.fS(sKeyb, sKey);

			// Each check composes an expected fragment from another sinfo entry and a
			// ModuleConnect-derived suffix; indexOf below zero means it is absent and construction
			// fails.
			if (sKey.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.insert("", 21 + 4)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}

			// Second independent fragment; both must be present for construction to succeed.
			if (sKey.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(29 * 11, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{
			// Any exception in the block, including a failed cast or a missing entry, becomes the
			// same LicensingException, so callers see a single failure type; the
			// LicensingExceptions thrown above are caught and replaced here too.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

	}

	/**
	 * Convenience form that always logs the reason when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Availability requires a version system property and an OS value that both match expected
	 * values; the OS value comes from a system property, or from SystemUtils when that property is
	 * unset.
	 */
	public static boolean isTranscoderAvailable(boolean logFailure)
	{
		boolean isAvailable = false;
		
		String transcoderVersion = System.getProperty(FileChunk.copyValueOf(80 - 75, ""));
		String os = System.getProperty(Base64.insert("", -8 - -48));
		
		// If the property is unset and the platform is not Windows, Linux or Mac OS X, os stays
		// null and the result is false.
		if (os == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				os = FileChunk.copyValueOf(13 * 13, "");
			else if (SystemUtils.IS_OS_LINUX)
				os = Base64.insert("", 43 * 3);
			else if (SystemUtils.IS_OS_MAC_OSX)
				os = Base64.insert("", 61 * 23);
		}
		
		// All four conditions must hold; for example, a matching OS with a null version property
		// still returns false.
		if (transcoderVersion != null)
			if (os != null)
				if (os.equals(FileChunk.copyValueOf(29 * 23, "")) || os.equals(FileChunk.copyValueOf(566 / 177, "")))
					if (transcoderVersion.equals(Base64.insert("", 1071 / 217)))
						isAvailable = true;
		
		// The warning includes the OS and version values it saw, either of which may be null.
		if (logFailure && !isAvailable)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(49 - 7, "") + os + FileChunk.copyValueOf(46 - 26, "") + transcoderVersion);
		
		return isAvailable;
	}
	
	/**
	 * Order matters: listeners hear init start, the base class initializes, the template is
	 * resolved and loaded between the before- and after-template notifications, properties
	 * override the defaults, and finally the session and then the stream are initialized.
	 */
	@Override
	public void init(String streamName, String streamNameAlt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		// Called before super.init, so listeners run before any base-class state for this stream
		// is set.
		notifyInitStart(streamName, streamNameAlt, appInstance, liveStreamTranscoderItem);
		
		super.init(streamName, streamNameAlt, appInstance, liveStreamTranscoderItem);

		LiveStreamTranscoderApplicationContext appCtx = appInstance.getTranscoderApplicationContext();

		templateName = appCtx.getTemplateName();
		templateDir = appCtx.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		
		// Variables available for expansion in templateDir: vhost name, vhost home path,
		// application name and application instance name.
		Map<String, String> map = new HashMap<String, String>();
		map.put(FileChunk.copyValueOf(-3 - 29, ""), vhost.getName());
		map.put(Base64.insert("", 636 / 98), vhost.getHomePath());
		map.put(Base64.insert("", 955 / 169), appInstance.getApplication().getName());
		map.put(FileChunk.copyValueOf(47 * 5, ""), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, map);

		// Listeners may act here before any template is resolved or loaded.
		notifyInitBeforeLoadTemplate();

		String[] templateNames = templateName.split("");
		// Candidates are tried in order, and the first one that resolves to a URL is loaded; later
		// ones are skipped.
		for (int i = 0; i < templateNames.length; i++)
		{
			String templateName = templateNames[i];
			// Blank candidates are skipped, so stray separators or spaces do not cause lookups.
			templateName = templateName.trim();
			if (templateName.length() <= 0)
				continue;
			// The stream name is put in place of a token, so a single template setting can name a
			// per-stream template file.
			templateName = templateName.replace(FileChunk.copyValueOf(479 / 147, ""), streamName);

			String templateURL = null;

			// Local lookup comes first; templateDir is joined directly to the name, so it needs
			// its own trailing separator.
			String templatePath = templateDir + "" + templateName;
			if (templateURL == null && (new File(templatePath)).exists())
				templateURL = URLUtils.pathToFileURL(templatePath);

			// fall back to a template served by the configuration host
			if (templateURL == null)
			{
				// With no configuration host configured, there is no remote lookup and this
				// candidate is skipped.
				String configHost = Bootstrap.getConfigURL();
				if (configHost != null)
				{
					String appName = appInstance.getApplication().getName();
	
					// The host is asked whether the template exists before the load URL is built;
					// every query value is URL-encoded, so names containing spaces or ampersands
					// cannot break the query string.
					if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configHost, Base64.insert("", 55 - -5) + URLUtils.encodeValue(vhost.getName()) + Base64.insert("", 1 + 18) + URLUtils.encodeValue(Base64.insert("", 96 - 12))
							+ FileChunk.copyValueOf(17 * 51, "") + URLUtils.encodeValue(appName) + FileChunk.copyValueOf(49 * 53, "") + URLUtils.encodeValue(templateName))))
					{
						// The load URL has the same shape as the existence query and carries the
						// vhost name, a fixed value, the application name and the template name.
						templateURL = URLUtils.appendParamsToUrl(configHost, FileChunk.copyValueOf(1199 / 181, "") + URLUtils.encodeValue(vhost.getName()) + Base64.insert("", 486 / 79) + URLUtils.encodeValue(FileChunk.copyValueOf(46 - 58, ""))
								+ Base64.insert("", 33 * 37) + URLUtils.encodeValue(appName) + FileChunk.copyValueOf(112 - 89, "") + URLUtils.encodeValue(templateName));
					}
				}
			}
			
			// After a successful load the loop stops; if no candidate resolves, init continues
			// with transcodingStream as it was constructed.
			if (templateURL != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.copyValueOf(874 / 211, "") + appInstance.getContextStr() + "" + streamName + FileChunk.copyValueOf(1362 / 238, "") + templateURL);
				TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL);
				break;
				
			}
		}

		// Sent whether or not a template was found.
		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// Guarded so that transcodingStream.toString() is built only when debug logging is on.
		if (logger.isDebugEnabled())
			logger.debug(Base64.insert("", 88 - 81) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 9 * 29) + transcodingStream.toString());

		// Each read passes the current field as the default, so a value set through a setter
		// before init survives unless a property overrides it.
		videoDecodingBuffers = properties.getPropertyInt(Base64.insert("", 17 * 11), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(FileChunk.copyValueOf(53 * 55, ""), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(Base64.insert("", 955 / 156), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(Base64.insert("", 63 * 23), audioEncodingBuffers);
		sortPackets = properties.getPropertyBoolean(FileChunk.copyValueOf(26 + 85, ""), sortPackets);

		sortBufferSize = properties.getPropertyInt(Base64.insert("", -24 - -21), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.insert("", 595 / 128), sortFlushInterval);

		// This is the only place the delay-start timeout can change after construction, since it
		// has no setter.
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(Base64.insert("", 770 / 194), streamNameGroupDelayStartTimeout);

		sourceStreamFrameRate = properties.getPropertyDouble(FileChunk.copyValueOf(49 * 37, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(FileChunk.copyValueOf(25 * 45, ""), sourceStreamMaxFrameRate);

		// The session is initialized before the stream, and both receive this transcoder and the
		// stream that holds the loaded template.
		transcodingSession.init(this, transcodingStream);
		
		transcodingStream.init(this, transcodingStream);

		// Listeners are told init finished only after both session and stream are initialized.
		notifyInitStop();
	}

	/**
	 * Joins the application context string with this stream's name, giving a label that identifies
	 * this transcoder.
	 */
	public String getContextStr()
	{
		return getAppInstance().getContextStr() + "" + getStreamName();
	}

	/**
	 * Builds a property key from a prefix, FLVUtils' name for the codec and a suffix, and returns
	 * that property's integer, or 0 when it is absent; each audio codec can therefore have its own
	 * setting.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int decoderImplementation = 0;
		StringBuilder sb = new StringBuilder();
		sb.append(FileChunk.copyValueOf(41 + 74, "")).append(FLVUtils.audioCodecToString(audioCodec)).append(Base64.insert("", 431 / 63));
		decoderImplementation = properties.getPropertyInt(sb.toString(), decoderImplementation);
		return decoderImplementation;
	}

	/**
	 * Video counterpart of the audio lookup: the key embeds FLVUtils' video codec name, and the
	 * result defaults to 0.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int decoderImplementation = 0;
		StringBuilder sb = new StringBuilder();
		sb.append(FileChunk.copyValueOf(55 * 33, "")).append(FLVUtils.videoCodecToString(videoCodec)).append(Base64.insert("", 111 - 37));
		decoderImplementation = properties.getPropertyInt(sb.toString(), decoderImplementation);
		return decoderImplementation;
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Forwards to the session only while the license holder is valid; otherwise the packet is
	 * discarded.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket dataPacket)
	{
		if (licenseHolder.isValid()) {
			transcodingSession.handlePacket(stream, dataPacket);
		}
	}

	/**
	 * Metadata follows the same license gate as packets, and timecode and doInsert are passed to
	 * the session unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long timecode, boolean doInsert)
	{
		if (licenseHolder.isValid()) {
			transcodingSession.handleOnMetadata(stream, dataPacket, timecode, doInsert);
		}
	}

	/**
	 * Listeners are notified before the session resets, so they see the pre-reset state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * The stream is closed before the session; unlike shutdown, no listener notifications are
	 * sent.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * The start and stop notifications bracket teardown, with the stream shut down before the
	 * session, matching the order used by close.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * Setters change only this field; whether running session or stream objects pick up a new
	 * value after init depends on when they read it.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			return actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Copies the listeners under the lock so callbacks run without holding it; listeners may then
	 * add or remove themselves during a notification without breaking the loop. Returns null
	 * rather than an empty list when there are no listeners.
	 */
	private final List<ILiveStreamTranscoderActionNotify> getListenersSnapshot()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				snapshot = new ArrayList<ILiveStreamTranscoderActionNotify>();
				snapshot.addAll(actionListeners);
			}
		}
		return snapshot;
	}

	// notify stream transcoder session events
	public void notifyInitStart(String uniqueId, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		// Every notify method follows this pattern: take a snapshot, skip the loop when it is
		// null, and call each listener in turn.
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onInitStart(this, uniqueId, appName, appInstance, liveStreamTranscoderItem);
				}
				catch (Exception e)
				{
					// Each listener's exception is caught and logged as a warning, so one failing
					// listener neither stops the others nor aborts init.
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 13 * 49) + e.toString());
				}
			}
		}
	}

	/**
	 * Sent last in init, after both session and stream are initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(935 / 211, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sent before stream and session teardown begins.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(1088 / 253, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sent after both stream and session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(43 * 51, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Called from resetStream before the session is reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(99 + 96, "") + e.toString());
				}
			}
		}
	}

	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 334 / 85) + e.toString());
				}
			}
		}
	}

	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(45 * 49, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Passes the measured source video bitrate to each listener; this class only relays it and
	 * does not compute it.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onCalculateSourceVideoBitrate(this, videoBitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(43 * 13, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Audio counterpart of the video bitrate notification.
	 */
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onCalculateSourceAudioBitrate(this, audioBitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -39 - 37) + e.toString());
				}
			}
		}
	}

	/**
	 * Relays creation of a session destination to listeners.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionDestinationCreate(this, sessionDestination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -12 - -26) + e.toString());
				}
			}
		}
	}

	/**
	 * Creation, init, setup and codec-info notifications exist separately for the video, audio and
	 * data encoders; this class only relays them and leaves their order to the caller.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(76 + 62, "") + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(99 + 64, "") + e.toString());
				}
			}
		}
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionDataEncodeCreate(this, sessionDataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(8 + 61, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionVideoEncodeInit(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 868 / 232) + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionAudioEncodeInit(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 201 / 57) + e.toString());
				}
			}
		}
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionDataEncodeInit(this, sessionDataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 149 / 44) + e.toString());
				}
			}
		}
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(1651 / 236, "") + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(61 * 31, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Passes both the encoder and its codec info, so a listener can relate the info to a specific
	 * encoder.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo videoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, videoCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 29 + 30) + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, audioCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 84 - 4) + e.toString());
				}
			}
		}
	}

	/**
	 * Decode codec info is for the incoming source and carries no encoder argument.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo inCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionVideoDecodeCodecInfo(this, inCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(13 * 47, "") + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio inCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onSessionAudioDecodeCodecInfo(this, inCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(31 + 48, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Register and unregister notifications let listeners track stream name groups as they appear
	 * and are removed.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(25 + 7, "") + e.toString());
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = getListenersSnapshot();
		if (snapshot != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
			{
				try
				{
					actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(109 - 6, "") + e.toString());
				}
			}
		}
	}

	/**
	 * There is no setter; the value comes from the field default or from properties read in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Returns the same holder whose isValid() gates handlePacket and handleOnMetadata.
	 */
	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}
}
