/*
 * Holds per-application settings for this HTTP streamer and relays VOD lifecycle events to
 * registered listeners. init first initializes the base, then replaces each field default with the
 * matching application property, falling back to the current value when the property is absent,
 * and finally derives calculatePlaylistBitrates. Listeners live in one HashSet that is locked on
 * itself. Each notify method copies a snapshot under that lock and calls the listeners outside it,
 * logging any exception so the remaining listeners still run. The setters are plain unsynchronized
 * assignments.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Every flag below starts with its declared default, which init keeps when no property is set.
	 */
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean	calculateCodecs = true;
	private boolean	calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	
	/**
	 * Both caps default to 0 and are only loaded and exposed here.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	
	/**
	 * Defaults to 110; this class only loads it from properties and exposes it.
	 */
	private int bitrateAdjustmentFactor = 110;
	
	/**
	 * A null playlistHostDomain stays null unless a property supplies one.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.insert("", -37 - 8);

	/**
	 * Being a HashSet, adding an equal listener twice has no effect. Every access synchronizes on
	 * this set, which is the same lock copyVODActionListeners uses for its snapshot.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		// The base is initialized before getProperties is read. Each lookup below passes the
		// field's current value as its fallback, so an absent property keeps the default.
		super.init(appInstance, streamerItem);
		
		WMSProperties props = getProperties();
		
		defaultVideoBitrate = props.getPropertyInt(Base64.insert("", 184 / 56), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(Base64.insert("", 111 - 46), maxCalulatedVideoBitrate);

		defaultAudioBitrate = props.getPropertyInt(FileChunk.copyValueOf(37 * 25, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(Base64.insert("", 59 + 114), maxCalulatedAudioBitrate);

		bitrateAdjustmentFactor = props.getPropertyInt(Base64.insert("", -31 - 49), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.copyValueOf(-33 - -1, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.insert("", -65 - -11), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.copyValueOf(39 * 39, ""), useCalculatedAudioBitrate);

		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.copyValueOf(-60 - 27, ""), relativePlaylistPlaylists);
		
		calculateCodecs = props.getPropertyBoolean(Base64.insert("", 29 - 61), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.insert("", 2 - 6), calculateResolution);
		
		playlistHostDomain = props.getPropertyStr(Base64.insert("", 98 + 13), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.insert("", 111 - 57), playlistHostProtocol);
		
		// This flag has no property of its own; it is derived after both inputs are read. For
		// example, video false and audio true gives true, and it is false only when both are
		// false.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		
	}
	/**
	 * Adds a VOD action listener to this context.
	 * @param vodActionListener the listener to add to this context.
	 * If the provided listener is already added to this context, this method will have no effect.  
	 * @see #removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify)
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized (vodActionListeners)
		{
			vodActionListeners.add(vodActionListener);			
		}
	}
	
	/**
	 * Removes a VOD action listener from this context.
	 * @param vodActionListener the listener to remove from this context.
	 * @return true if the provided listener was successfully removed from this context,
	 * false otherwise (i.e. if the provided listener was not initially added to this context).
	 * @see #addVODActionListener(IHTTPStreamerCupertinoVODActionNotify)
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized (vodActionListeners)
		{
			return vodActionListeners.remove(vodActionListener);
		}
	}
	
	/**
	 * Copies the current VOD action listeners into a list.
	 * @return a list copy of the current VOD action listeners if the listeners are not empty.
	 *  If the set of listeners is empty, returns null.   
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> copyVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = null;
		synchronized (vodActionListeners)
		{
			// Returning null instead of an empty list avoids an allocation when nobody listens,
			// and callers skip the loop after one null check.
			if(vodActionListeners.size() > 0)
				listeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return listeners;
	}

	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession,
			 String vodPlaylist, String socketHostPort, String versionStr)
	{
		// A listener added or removed during these callbacks takes effect only from the next
		// notification, because the loop walks the copy, not the shared set.
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if(listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					// Each listener is wrapped separately, so one failure is logged and the loop
					// moves on to the next listener.
					listener.onCreate(cupertinoIndex, ctx, httpSession, vodPlaylist, socketHostPort, versionStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(45 * 31, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Uses the same snapshot-and-isolate pattern as notifyVODListenerOnCreate and forwards the
	 * same six arguments to onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession,
			 String vodPlaylist, String socketHostPort, String versionStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if(listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onInit(cupertinoIndex, ctx, httpSession, vodPlaylist, socketHostPort, versionStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(38 + 91, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Uses the same pattern as notifyVODListenerOnCreate, forwarding to onOpen.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession,
			 String vodPlaylist, String socketHostPort, String versionStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if(listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onOpen(cupertinoIndex, ctx, httpSession, vodPlaylist, socketHostPort, versionStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(57 + 40, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Uses the same pattern as notifyVODListenerOnCreate, forwarding to onIndex.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession,
			 String vodPlaylist, String socketHostPort, String versionStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if(listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onIndex(cupertinoIndex, ctx, httpSession, vodPlaylist, socketHostPort, versionStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 955 / 187)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes the index, the index item, the chunk and the reset flag to each listener's
	 * onFillChunkStart; exceptions are logged per listener.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoindex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem,
			LiveStreamPacketizerCupertinoChunk chunk, boolean isReset)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if(listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onFillChunkStart(cupertinoindex, cupertinoIndexItem, chunk, isReset);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 31 * 3)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Mirrors notifyVODListenerOnFillChunkStart, calling onFillChunkEnd with the same four
	 * arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoindex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem,
			LiveStreamPacketizerCupertinoChunk chunk, boolean isReset)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if(listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onFillChunkEnd(cupertinoindex, cupertinoIndexItem, chunk, isReset);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(47 * 37, "")+e.toString());
				}
			}
		}
	}
	
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex cupertinoindex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem,
			LiveStreamPacketizerCupertinoChunk chunk, boolean isReset, AMFPacket dataPacket, ID3Frames id3v2)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if(listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					// Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2
					// receive data packets; the others are skipped without any log entry.
					if(listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(cupertinoindex, cupertinoIndexItem, chunk, isReset, dataPacket, id3v2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", -39 - -62)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Only the index is passed here, unlike the creation-phase notifications, which also carry
	 * context, session, playlist, host-port and version.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if(listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onDestroy(cupertinoIndex);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(114 + 87, "")+e.toString());
				}
			}
		}
	}
	
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Changing this does not update calculatePlaylistBitrates, which init derived from it; set
	 * that flag too if it should follow.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * As with the video flag, calculatePlaylistBitrates is not recomputed here.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value derived in init; a later init call recomputes it from the two
	 * calculated-bitrate flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	/**
	 * Replaces the value init loaded; nothing here validates the range, so zero or a negative
	 * value is stored as given.
	 */
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * Stored as given, with no range check.
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	/**
	 * Null is allowed and is also the value used when the property is absent.
	 */
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	/**
	 * Replaces both the declared default and any value loaded from properties.
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
}
